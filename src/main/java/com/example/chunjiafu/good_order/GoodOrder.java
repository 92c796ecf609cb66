/*
 * Builds the confirm-order screen from two background requests started in onCreate: one getGoods
 * call per row for prices, stock and specs, and one RecList call to pick the shipping address.
 * Worker threads only post results to the main-looper handler, which updates the views, the total
 * and address_id. Submitting sends the orderable rows and the address to createOrder; on success
 * GoodPayment opens with the returned amount, order_sn and order_id, and this screen closes. The
 * address choice passes to and from GoodAddress through MyApplication (aid, handleAid).
 */
package com.example.chunjiafu.good_order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.good_address.GoodAddress;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order confirmation. Input: Bundle "list" (one element, the rows {sku_id, goods_nums}) and
 * "cart_flag". Each row is priced with getGoods, the address comes from RecList, and createOrder
 * makes the order before GoodPayment opens. Messages: 1 goods rows, 2 address list, 3 order.
 */
public class GoodOrder extends AppCompatActivity {
    private MyApplication app;
    private String userToken;
    private String cart_flag;
    private List<Map<String, Object>> goodsRows;
    /**
     * Priced rows from getGoods; the total and the submitted goods are both read from this list,
     * never from goodsRows.
     */
    private List<Map<String, Object>> orderList = new ArrayList<>();
    private GoodOrderAdapter goodOrderAdapter;
    private TextView address_user, address_detail, no_address, total_price;
    private AlertDialog loading_dialog;
    /** id of the address the order goes to; 0 = none */
    private int address_id = 0;
    /**
     * Blocks a double submit: it is cleared when createOrder starts and set again when the reply
     * arrives.
     */
    private Boolean isFirstClick = true;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissLoading();
                    // null means a request failed; the list and the total keep their earlier
                    // state.
                    if (msg.obj == null) {
                        ToolUtils.midToast(GoodOrder.this, "网络异常，请检查网络", 1000);
                        break;
                    }
                    orderList = (List<Map<String, Object>>) msg.obj;
                    goodOrderAdapter.setData(orderList);
                    showTotal();
                    break;
                case 2:
                    try {
                        JSONObject obj = (JSONObject) msg.obj;
                        if (obj == null) {
                            ToolUtils.midToast(GoodOrder.this, "网络异常，请检查网络", 1000);
                            break;
                        }
                        JSONObject chosen = null;
                        // Any other status, or no match, leaves chosen null, and showAddress turns
                        // that into the no-address state.
                        if (obj.getInt("status") == 1000) {
                            // the asked-for address, else the default one
                            JSONArray data = obj.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject address = data.getJSONObject(i);
                                // An id match wins over a default found earlier; e.g. a list
                                // [default 5, 8] with arg1 8 picks 8, and with arg1 3 picks 5.
                                if (address.getInt("id") == msg.arg1) {
                                    chosen = address;
                                    break;
                                }
                                if (chosen == null && address.getInt("is_default") == 1) {
                                    chosen = address;
                                }
                            }
                        }
                        showAddress(chosen);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    dismissLoading();
                    // Re-enabled on every reply, so after a failure the user can submit again.
                    isFirstClick = true;
                    try {
                        JSONObject obj = (JSONObject) msg.obj;
                        if (obj == null) {
                            ToolUtils.midToast(GoodOrder.this, "网络异常，请检查网络", 1000);
                        } else if (obj.getInt("status") == 1000) {
                            JSONObject data = obj.getJSONObject("data");
                            // Coming from the cart, this sets the application's cart refresh flag
                            // and sets its cart count value to "-1".
                            if ("isFromCart".equals(cart_flag)) {
                                app.setCartRefresh(true);
                                app.setCartGoodsNums("-1");
                            }
                            Intent intent = new Intent(GoodOrder.this, GoodPayment.class);
                            intent.putExtra("amount", data.getString("amount"));
                            intent.putExtra("order_sn", data.getString("order_sn"));
                            intent.putExtra("order_id", data.getString("order_id"));
                            startActivity(intent);
                            // Closing here means going back from GoodPayment does not land on this
                            // already submitted form.
                            finish();
                        } else {
                            ToolUtils.midToast(GoodOrder.this, obj.getString("msg"), 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which a plain
            // Handler leaves empty.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_good_order);
        app = (MyApplication) getApplication();
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        Bundle bundle = getIntent().getExtras();
        // Assumes the extras and "list" are present and that element 0 is the rows list, with maps
        // holding sku_id and goods_nums.
        ArrayList lists = bundle.getParcelableArrayList("list");
        goodsRows = (List<Map<String, Object>>) lists.get(0);
        cart_flag = bundle.getString("cart_flag");
        initView();
        // The two loads run at the same time, and their replies can arrive in either order because
        // they update separate views.
        getOrderGoods();
        getAddress(0);
    }

    /**
     * GoodAddress hands its choice back through the application: aid + handleAid, or aid 0 when
     * the address in use was deleted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // handleAid marks an explicit pick in GoodAddress, which is then loaded by id; otherwise a
        // changed aid, e.g. 0 after the used address was deleted, reloads the default. When
        // neither has changed, nothing is fetched again.
        if (app.getHandleAid()) {
            app.setHandleAid(false);
            getAddress(app.getAid());
        } else if (app.getAid() != address_id) {
            getAddress(0);
        }
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("确认订单");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        address_user = findViewById(R.id.address_user);
        address_detail = findViewById(R.id.address_detail);
        no_address = findViewById(R.id.no_address);
        total_price = findViewById(R.id.total_price);
        RecyclerView goodOrder_rv = findViewById(R.id.goodOrder_rv);
        goodOrder_rv.setLayoutManager(new LinearLayoutManager(this));
        goodOrderAdapter = new GoodOrderAdapter(this);
        goodOrder_rv.setAdapter(goodOrderAdapter);
        findViewById(R.id.address_layout).setOnClickListener(v -> {
            // Publishes the current id so GoodAddress can tell which address is in use.
            app.setAid(address_id);
            startActivity(new Intent(this, GoodAddress.class));
        });
        Button submitBtn = findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(v -> submitOrder());
    }

    /**
     * One getGoods call per row. stock -1 marks a count above the stock. A sku the server no
     * longer knows is left out.
     */
    private void getOrderGoods() {
        // Message 1 dismisses this dialog whether or not the rows came back.
        loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        boolean isVip = Helper.getIsVip(getApplicationContext(), "isVip");
        new Thread(() -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            try {
                for (Map<String, Object> row : goodsRows) {
                    int sku_id = Integer.parseInt(row.get("sku_id").toString());
                    int nums = Integer.parseInt(row.get("goods_nums").toString());
                    Map<String, Object> param = new HashMap<>();
                    param.put("sku_id", sku_id);
                    JSONObject obj = Helper.httpRequest("getGoods", param);
                    // A null reply drops every row, including those already priced, so message 1
                    // shows the network error.
                    if (obj == null) {
                        rows = null;
                        break;
                    }
                    // getGoods replies carry their result in "code"; a row with any value other
                    // than 1000 is skipped.
                    if (obj.getInt("code") != 1000) {
                        continue;
                    }
                    JSONObject data = obj.getJSONObject("data");
                    JSONObject good = data.getJSONObject("goods");
                    StringBuilder specs = new StringBuilder();
                    JSONArray attrCate = data.getJSONArray("attrCate");
                    for (int i = 0; i < attrCate.length(); i++) {
                        // Joins each attribute's selected value with a full-width comma, e.g. two
                        // attributes give "red ，L".
                        specs.append(i == 0 ? "" : " ，").append(attrCate.getJSONObject(i).getString("selected_attr"));
                    }
                    int stock = good.getInt("stock");
                    Map<String, Object> map = new HashMap<>();
                    map.put("sku_id", sku_id);
                    map.put("goods_nums", nums);
                    map.put("image", Helper.fixImgUrl(good.getString("image")));
                    map.put("show_name", good.getString("goods_show_name"));
                    map.put("goods_specs", specs.toString());
                    map.put("goods_count", String.valueOf(nums));
                    map.put("goods_price", good.getString("goods_price"));
                    map.put("member_price", good.getString("member_price"));
                    map.put("isVip", isVip);
                    map.put("is_on_sale", good.getInt("is_on_sale"));
                    // e.g. stock 3 with 5 ordered stores -1; stock 0 stays 0, and a count within
                    // stock keeps the real stock. Both -1 and 0 fail isOrderable.
                    map.put("stock", stock > 0 && nums > stock ? -1 : stock);
                    rows.add(map);
                }
            } catch (JSONException e) {
                // A parse error keeps the rows built so far, and they are still posted.
                e.printStackTrace();
            }
            handler.sendMessage(handler.obtainMessage(1, rows));
        }).start();
    }

    private void getAddress(int aid) {
        new Thread(() -> {
            Map<String, Object> param = new HashMap<>();
            param.put("user_token", userToken);
            JSONObject obj = Helper.httpRequest("RecList", param);
            // The requested aid travels in arg1 so the handler can match it against the returned
            // list.
            handler.sendMessage(handler.obtainMessage(2, aid, 0, obj));
        }).start();
    }

    private void showAddress(JSONObject address) throws JSONException {
        if (address == null) {
            address_id = 0;
            address_user.setVisibility(View.GONE);
            address_detail.setVisibility(View.GONE);
            no_address.setVisibility(View.VISIBLE);
        } else {
            address_id = address.getInt("id");
            address_user.setText(address.getString("consignee") + "  " + address.getString("mobile"));
            address_detail.setText(address.getString("provinces") + " " + address.getString("citys") + " "
                    + address.getString("districts") + " " + address.getString("address"));
            address_user.setVisibility(View.VISIBLE);
            address_detail.setVisibility(View.VISIBLE);
            no_address.setVisibility(View.GONE);
        }
        // Mirrors the shown address into the application, so onRestart sees no change unless
        // GoodAddress alters it.
        app.setAid(address_id);
    }

    /** Off-sale, sold-out and short-stock rows are shown but not ordered. */
    private boolean isOrderable(Map<String, Object> row) {
        // getOrderGoods stores both values as boxed Integers, so these casts hold.
        return (int) row.get("is_on_sale") == 1 && (int) row.get("stock") > 0;
    }

    private void showTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> row : orderList) {
            if (isOrderable(row)) {
                String member = row.get("member_price").toString();
                // A member pays member_price unless it is "0.00", in which case goods_price is
                // used; e.g. price 12.50, member 10.00 and 3 items give 30.00 for a member.
                // BigDecimal keeps the sum exact before rounding to two places.
                String price = (Boolean) row.get("isVip") && !member.equals("0.00") ? member : row.get("goods_price").toString();
                total = total.add(new BigDecimal(price).multiply(BigDecimal.valueOf((int) row.get("goods_nums"))));
            }
        }
        total_price.setText("￥" + total.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }

    private void submitOrder() {
        if (!isFirstClick) {
            return;
        }
        // address_id 0 means no address was found or chosen.
        if (address_id == 0) {
            ToolUtils.midToast(this, "请选择收货地址", 1000);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray goods = new JSONArray();
            for (Map<String, Object> row : orderList) {
                if (isOrderable(row)) {
                    JSONObject item = new JSONObject();
                    item.put("sku_id", row.get("sku_id"));
                    item.put("goods_nums", row.get("goods_nums"));
                    goods.put(item);
                }
            }
            // When every row is off sale or short of stock, nothing is sent and no request starts.
            if (goods.length() == 0) {
                ToolUtils.midToast(this, "没有可购买的商品", 1000);
                return;
            }
            body.put("user_token", userToken);
            body.put("aid", address_id);
            body.put("cart_flag", cart_flag);
            body.put("goods", goods);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The connectivity check runs before the guard is cleared, so a tap made while offline can
        // be retried.
        if (!InfoVerify.isConnectedNet(this)) {
            ToolUtils.midToast(this, "网络异常，请检查网络", 1000);
            return;
        }
        isFirstClick = false;
        loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        new Thread(() -> {
            // Sends a JSON body, unlike the map-based requests above.
            JSONObject obj = Helper.httpRequestJson("createOrder", body);
            handler.sendMessage(handler.obtainMessage(3, obj));
        }).start();
    }

    private void dismissLoading() {
        // Setting the field to null makes a second call do nothing.
        if (loading_dialog != null) {
            loading_dialog.dismiss();
            loading_dialog = null;
        }
    }
}
