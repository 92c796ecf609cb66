/*
 * Shows one order's details and runs the actions allowed in its current state. onCreate reads the
 * order id, list index, list-tab code and source tag from the intent. viewOrder then fetches the
 * order on a worker thread and posts the reply to the handler, whose case 1 calls getData to fill
 * the header, address, prices, goods rows, buttons and detail block. Delete, confirm-receipt,
 * reorder and shipping requests use the same thread-then-handler route, told apart by the
 * message's what code (2, 3, 4, 5). Comment state, refresh flags and lists of list-tab codes are
 * shared with other screens through MyApplication fields. isFirstClick is cleared when a guarded
 * action starts and set again when its request or dialog finishes.
 */
package com.example.chunjiafu.mime.order.order_detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;
import com.example.chunjiafu.mime.order.my_order_evaluation.MyOrderEvaluation;
import com.example.chunjiafu.mime.order.order_eval.OrderEval;
import com.example.chunjiafu.mime.order.order_ship.OrderShipping;
import com.example.chunjiafu.mime.order.ship_detail.ShippingDetail;
import com.example.chunjiafu.mime.refundsale.ViewRefundChoiceService;
import com.example.chunjiafu.mime.refundsale.ViewRefundMidMultiple;
import com.example.chunjiafu.mime.refundsale.ViewRefundOption;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetails extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "示例商城";
    private ImageView title_image;
    private TextView title_txt;
    private TextView user_name;
    private TextView user_phone;
    private TextView user_address;
    private TextView order_time;
    private TextView order_state;
    private RelativeLayout integral_layout;
    private TextView total_amount;     // 合计
    private TextView shipping_price;
    private TextView pay_amount;      //实付款
    private TextView user_money;

    private RecyclerView order_detail_rv;
    private Toolbar toolbar;

    private OrderDetailsAdapter orderDetailsAdapter = null;
    /**
     * Goods rows built by getData, one map per order item; the adapter, item clicks, reorder,
     * evaluation and refund flows all read this list. getData only appends, so every reload first
     * replaces it with a new empty list.
     */
    private List<Map<String, Object>> list = null;

    private Button order_delBtn;
    private Button order_buyBtn;
    private Button order_payBtn;
    private Button order_shipBtn;
    private Button order_conBtn;
    private Button order_evalBtn;
    private Button order_addevalBtn;
    private Button after_saleBtn;
    private Button order_replyBtn;

    /**
     * Last message built by a worker thread; each thread obtains a fresh Message from the handler
     * before filling and sending it.
     */
    private Message msg;
    private AlertDialog.Builder builder;
    /**
     * Order id from the intent, -1 when the extra is missing; every request about this order and
     * every goods row carries this value rather than the id in the response.
     */
    private int order_id;
    /**
     * Order status from the server, 1 to 9 as handled by getOrderTitle and showBtn; onResume
     * overwrites it with 4 or 5 after an evaluation screen returns.
     */
    private int order_code;
    /**
     * -1 when the caller passed no index; any other value makes onResume report this row's new
     * comment state back through MyApplication.
     */
    private int index;//标记的索引值
    /**
     * 2 is the start value and means neither case: in status 4 it hides the evaluation button, and
     * in status 5 it hides the follow-up button.
     */
    private int is_commented = 2;//0评价，1追评
    private AlertDialogUtils dialogUtils;
    private MyApplication app;

    private LinearLayout container;
    private LinearLayout network_container;
    private Button refreshBtn;
    private androidx.appcompat.app.AlertDialog loading_dialog;

    /**
     * Both come from shipping_code and shipping_time in the response. Code 1 with time 0 hides the
     * shipping button in statuses 4 and 5, and goShipDetail branches on code 1 or 3.
     */
    private int ship_code;
    private int ship_time;
    /**
     * Set only in showDetail's full-detail branch and copied by the shipping-number copy icon; it
     * stays null until that branch runs.
     */
    private String ship_sn;
    /**
     * total_amount from the response, passed to the payment screen; totalAmount below holds the
     * same text for the refund option screen.
     */
    private String amount;
    private String order_sn;
    private LinearLayout detail_1;
    private LinearLayout detail_2;
    private LinearLayout detail_3;
    private TextView detail1_or_sn;
    private TextView detail1_or_time;
    private TextView detail2_or_sn;
    private TextView detail2_or_time;
    private TextView detail2_pay_time;
    private TextView detail2_pay_way;
    private TextView detail3_or_sn;
    private TextView detail3_ship_comp;
    private TextView detail3_ship_sn;
    private TextView detail3_or_time;
    private TextView detail3_pay_time;
    private TextView detail3_ship_time;
    private TextView detail3_pay_way;
    private LinearLayout detail3_shipCom;
    private LinearLayout detail3_slide;
    private LinearLayout detail3_ship;
    private LinearLayout detail3_shipTime;
    private ImageView orSn_copy1;
    private ImageView orSn_copy2;
    private ImageView orSn_copy3;
    private ImageView shipSn_copy;

    private ClipData mClipData;
    private ClipboardManager mClipboardManager;
    private LinearLayout open_btn;
    private LinearLayout pickUp_btn;
    private LinearLayout details_two;

    /**
     * Holds either isFromOrderSearch or isFromOrderDetail. It selects which list-tab codes are
     * stored in MyApplication after a confirm or refund, and whether the search screen is told to
     * refresh.
     */
    private String is_from_where;//标记来源是订单详情还是订单搜索，默认是订单详情
    /**
     * List-tab code of the caller, 0 when absent. The values 2, 3, 98 and 99 choose the tab-code
     * lists in handleOrderReply and handler case 3, and the value is passed on to the evaluation
     * screens.
     */
    private int iOrder_code = 0;
    /**
     * Filled by handleSecondBuy with every row's sku id and stored in MyApplication only after the
     * reorder request succeeds.
     */
    private List<Integer> sku_ids = null;
    /**
     * Starts true and changes only when the response contains apply_after_sale; false makes the
     * refund button show a deadline message instead of opening the refund flow.
     */
    private boolean isCanRefund = true;
    /**
     * Guard for the delete, reorder, confirm, shipping and retry actions: a tap clears it, and the
     * request thread or dialog callback sets it true again, so repeated taps meanwhile are
     * ignored.
     */
    private Boolean isFirstClick = true;

    private String userToken;
    private String phone;
    private String totalAmount;
    private int afterSaleOrderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));//改变状态栏的颜色
        setContentView(R.layout.activity_order_details);

        order_id = getIntent().getIntExtra("order_id", -1);
        index = getIntent().getIntExtra("index", -1);
        iOrder_code = getIntent().getIntExtra("order_code", 0);

        // A missing or empty source extra falls back to the order-detail tag, so the later equals
        // calls on is_from_where never run on null.
        if (TextUtils.isEmpty(getIntent().getStringExtra("is_from_where"))) {
            is_from_where = "isFromOrderDetail";
        } else {
            is_from_where = getIntent().getStringExtra("is_from_where");
        }

        // Used with mClipData by the copy icons to put the order number or shipping number on the
        // clipboard.
        mClipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
        // Read once here; every request this screen sends includes this token.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        // The list must exist before initView, because initView ends with viewOrder and getData
        // appends rows to it.
        list = new ArrayList<>();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // app is first assigned here; the click handlers, handleEvaluation and the handler use it
        // after this point.
        app = (MyApplication) getApplication();
        // 3 means no evaluation has been reported since the last resume. handleEvaluation stores
        // is_commented in app before leaving, so on return the value seen here is that one or
        // whatever the evaluation screen wrote. Any value other than 3 is taken as a finished
        // evaluation.
        if (app.getIs_commented() != 3) {
            /**
             * app.getIs_commented()不等于3表示已经进行过评价或追评
             * 0表示进行了评论，1表示进行了追评
             */
            if (app.getIs_commented() == 0) {
                order_code = 4;
                is_commented = app.getIs_commented();
            } else {
                order_code = 5;
                is_commented = app.getIs_commented();
            }

            // The buttons and title are redrawn from local values only, without fetching the order
            // again.
            showBtn(order_code, ship_code, ship_time, app.getIs_commented());
            //更新订单主题
            try {
                JSONObject object = getOrderTitle(order_code);
                title_image.setImageResource(object.getInt("image"));
                title_txt.setText(object.getString("title"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When the screen was opened with a list index, the row position and its new comment
            // state are handed to the list screen through MyApplication.
            if (index != -1) {
                Map<String, Object> map = new HashMap<>();
                map.put("index", index);
                map.put("is_commented", is_commented);
                app.setSearch_commented_list(map);
            }
        }
        // Resetting to 3 stops this branch from running again on the next resume unless another
        // screen writes a new value.
        app.setIs_commented(3);
        // Another screen raises this flag to force a reload; the list is replaced first because
        // getData appends, and the flag is cleared afterwards.
        if (app.getOrderDetailRefresh()) {
            list = new ArrayList<>();
            viewOrder();
        }
        app.setOrderDetailRefresh(false);
    }

    private void initView() {
        title_image = findViewById(R.id.title_image);
        title_txt = findViewById(R.id.title_txt);
        user_name = findViewById(R.id.user_name);
        user_phone = findViewById(R.id.user_phone);
        user_address = findViewById(R.id.user_address);
        order_time = findViewById(R.id.order_time);
        order_state = findViewById(R.id.order_state);
        integral_layout = findViewById(R.id.integral_layout);
        total_amount = findViewById(R.id.total_amount);
        shipping_price = findViewById(R.id.shipping_price);
        pay_amount = findViewById(R.id.pay_amount);
        user_money = findViewById(R.id.user_money);
        order_detail_rv = findViewById(R.id.order_detail_rv);
        open_btn = findViewById(R.id.open_btn);
        pickUp_btn = findViewById(R.id.pickUp_btn);
        details_two = findViewById(R.id.details_two);

        order_delBtn = findViewById(R.id.order_delBtn);
        order_buyBtn = findViewById(R.id.order_buyBtn);
        order_payBtn = findViewById(R.id.order_payBtn);
        order_shipBtn = findViewById(R.id.order_shipBtn);
        order_conBtn = findViewById(R.id.order_conBtn);
        order_evalBtn = findViewById(R.id.order_evalBtn);
        order_addevalBtn = findViewById(R.id.order_addevalBtn);
        after_saleBtn=findViewById(R.id.after_saleBtn);
        after_saleBtn.setOnClickListener(this);
        order_replyBtn = findViewById(R.id.order_replyBtn);
        order_delBtn.setOnClickListener(this);
        order_buyBtn.setOnClickListener(this);
        order_payBtn.setOnClickListener(this);
        order_shipBtn.setOnClickListener(this);
        order_conBtn.setOnClickListener(this);
        order_evalBtn.setOnClickListener(this);
        order_addevalBtn.setOnClickListener(this);
        order_replyBtn.setOnClickListener(this);

        detail_1 = findViewById(R.id.detail_1);
        detail_2 = findViewById(R.id.detail_2);
        detail_3 = findViewById(R.id.detail_3);

        detail1_or_sn = findViewById(R.id.detail1_or_sn);
        detail1_or_time = findViewById(R.id.detail1_or_time);
        detail2_or_sn = findViewById(R.id.detail2_or_sn);
        detail2_or_time = findViewById(R.id.detail2_or_time);
        detail2_pay_time = findViewById(R.id.detail2_pay_time);
        detail2_pay_way = findViewById(R.id.detail2_pay_way);
        detail3_or_sn = findViewById(R.id.detail3_or_sn);
        detail3_ship_comp = findViewById(R.id.detail3_ship_comp);
        detail3_ship_sn = findViewById(R.id.detail3_ship_sn);
        detail3_or_time = findViewById(R.id.detail3_or_time);
        detail3_pay_time = findViewById(R.id.detail3_pay_time);
        detail3_ship_time = findViewById(R.id.detail3_ship_time);

        detail3_shipCom = findViewById(R.id.detail3_shipCom);
        detail3_slide = findViewById(R.id.detail3_slide);
        detail3_ship = findViewById(R.id.detail3_ship);
        detail3_shipTime = findViewById(R.id.detail3_shipTime);

        detail3_pay_way = findViewById(R.id.detail3_pay_way);
        orSn_copy1 = findViewById(R.id.orSn_copy1);
        orSn_copy2 = findViewById(R.id.orSn_copy2);
        orSn_copy3 = findViewById(R.id.orSn_copy3);
        shipSn_copy = findViewById(R.id.shipSn_copy);
        orSn_copy1.setOnClickListener(this);
        orSn_copy2.setOnClickListener(this);
        orSn_copy3.setOnClickListener(this);
        shipSn_copy.setOnClickListener(this);

        open_btn.setOnClickListener(this);
        pickUp_btn.setOnClickListener(this);

        container = findViewById(R.id.container);
        network_container = findViewById(R.id.network_container);
        refreshBtn = findViewById(R.id.refreshBtn);

        // The adapter and its item listener must exist before viewOrder, because getData hands its
        // rows to orderDetailsAdapter.
        createAdapter();
        initToolBar();
        viewOrder();
    }

    private void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("订单详情");
        setSupportActionBar(toolbar);
        // The toolbar arrow only finishes; setting result code 234 happens only on the back-key
        // path in onKeyDown.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Handles the viewOrder reply on the main thread. A null reply means the request failed and
     * shows a network toast; code 1000 fills the screen; any other code toasts the server's msg. A
     * missing key throws JSONException, which is printed and leaves the screen partly filled.
     */
    private void getData(JSONObject jo) {
        try {
            if (jo != null) {
                if (jo.getInt("code") == 1000) {
                    // On success the content view replaces the offline view that viewOrder may
                    // have shown earlier.
                    container.setVisibility(View.VISIBLE);
                    network_container.setVisibility(View.GONE);
                    JSONObject data = jo.getJSONObject("data");
                    order_code = data.getInt("order_code");
                    // Requests keep using the order_id from the intent, while afterSaleOrderId
                    // from the response goes to the refund screens.
                    afterSaleOrderId=data.getInt("order_id");
                    amount = data.getString("total_amount");
                    order_sn = data.getString("order_sn");

                    ship_code = data.getInt("shipping_code");
                    ship_time = data.getInt("shipping_time");
                    phone=data.getString("mobile");
                    totalAmount=data.getString("total_amount");
                    //更新订单主题
                    JSONObject object = getOrderTitle(order_code);
                    title_image.setImageResource(object.getInt("image"));
                    title_txt.setText(object.getString("title"));

                    //更新收件人信息
                    user_name.setText(data.getString("consignee"));
                    user_phone.setText(data.getString("mobile"));
                    user_address.setText(data.getString("address"));

                    //更新下单时间和订单状态
                    order_time.setText(data.getString("order_time_format"));
                    order_state.setText(ToolUtils.getCodeState(order_code));
                    // apply_after_sale is optional; when it is absent, isCanRefund keeps its
                    // earlier value, which is true on first load.
                    if (data.has("apply_after_sale")) {
                        isCanRefund = data.getBoolean("apply_after_sale");
                    }

                    //更新价格列表
                    total_amount.setText("￥" + data.getString("total_amount"));
                    pay_amount.setText(data.getString("pay_amount"));
                    shipping_price.setText("￥" + data.getString("shipping_price"));
                    // The test is on the exact text, so the deduction row hides only when
                    // user_money is the string 0.00; for 5.00 the row shows -￥5.00.
                    if (!data.getString("user_money").equals("0.00")) {
                        integral_layout.setVisibility(View.VISIBLE);
                        user_money.setText("-￥" + data.getString("user_money"));
                    } else {
                        integral_layout.setVisibility(View.GONE);
                    }
                    // Each goods object becomes one row map. Counts, prices and refundable amounts
                    // stay strings, and can_refund_count and can_refund_amount are stored under
                    // the keys can_count and can_amount, which handleOrderReply reads back.
                    JSONArray goods = data.getJSONArray("order_goods");
                    for (int i = 0; i < goods.length(); i++) {
                        JSONObject good = goods.getJSONObject(i);
                        Map<String, Object> map = new HashMap<>();
                        String imgUrl = Helper.fixImgUrl(good.getString("image"));
                        map.put("order_id", order_id);
                        map.put("sku", good.getString("sku"));
                        map.put("image", imgUrl);
                        map.put("sku_id", good.getInt("sku_id"));
                        map.put("goods_id", good.getInt("goods_id"));
                        map.put("order_goods_id", good.getInt("order_goods_id"));
                        map.put("is_delete", good.getInt("is_delete"));
                        map.put("is_on_sale", good.getInt("is_on_sale"));
                        map.put("goods_show_name", good.getString("goods_show_name"));
                        map.put("attributes_list_name", good.getString("attributes_list_name"));
                        map.put("actually_price", good.getString("actually_price"));
                        map.put("goods_count", good.getString("goods_count"));
                        map.put("can_count", good.getString("can_refund_count"));
                        map.put("can_amount", good.getString("can_refund_amount"));
                        list.add(map);
                    }

                    //for循环判断is_commented，如果有是无评价，则置否
                    if (order_code == 4) {
                        for (int i = 0; i < goods.length(); i++) {
                            JSONObject good = goods.getJSONObject(i);
                            if (good.getInt("is_commented") == 0) {
                                if (is_commented != 0) {
                                    is_commented = 0;
                                }
                            }

                        }
                    } else if (order_code == 5) {
                        for (int i = 0; i < goods.length(); i++) {
                            JSONObject good = goods.getJSONObject(i);
                            if (good.getInt("is_commented") == 1) {
                                if (is_commented != 1) {
                                    is_commented = 1;
                                }
                            }
                        }
                    }

                    // The rows are handed to the adapter and redrawn before the buttons and detail
                    // block, which depend only on the status fields.
                    orderDetailsAdapter.setData(list);
                    orderDetailsAdapter.notifyDataSetChanged();
                    showBtn(order_code, ship_code, ship_time, is_commented);
                    showDetail(data, order_code);

                } else {
                    Toast.makeText(this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a connection, shows the loading dialog and fetches the order on a worker thread,
     * posting the reply as what 1. Without one, it shows the offline view and wires the refresh
     * button to retry once. Any exception thrown while starting is printed and leaves the screen
     * unchanged.
     */
    private void viewOrder() {
        try {
            if (InfoVerify.isConnectedNet(getApplicationContext())) {
                loading_dialog = AlertDialogUtils.showLoadingDialog(this);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> bodyMap = new HashMap<>();
                        bodyMap.put("order_id", order_id);
                        bodyMap.put("user_token", userToken);
                        JSONObject jo = Helper.httpRequest("viewOrder", bodyMap);
                        // The guard is set again as soon as the request returns, before the reply
                        // reaches the main thread.
                        isFirstClick = true;
                        // The dialog is closed before the reply is posted, whether the request
                        // succeeded or returned null.
                        loading_dialog.dismiss();
                        msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jo;
                        handler.sendMessage(msg);
                    }
                }.start();
            } else {
                isFirstClick = true;
                ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                // The retry listener is set again on each offline attempt; isFirstClick lets only
                // the first tap start a fetch, and the list is reset before fetching because
                // getData appends.
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFirstClick) {
                            isFirstClick = false;
                            list = new ArrayList<>();
                            viewOrder();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 不同订单状态显示不同的主题和图片
     *
     * @param order_code
     * @return
     */
    private JSONObject getOrderTitle(int order_code) {
        // Statuses 1 to 9 each get a drawable id and a title. 7 and 8 share one entry, 5 reuses
        // the drawable of 7 and 8, and 9 reuses the drawable of 1. Any other code returns null.
        JSONObject jo = null;
        switch (order_code) {
            case 1:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state1);
                    jo.put("title", "待付款");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state2);
                    jo.put("title", "待发货");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state3);
                    jo.put("title", "商家已发货");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state5);
                    jo.put("title", "待评价");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state4);
                    jo.put("title", "已评价");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state6);
                    jo.put("title", "申请售后中");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 7:
            case 8:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state4);
                    jo.put("title", "交易关闭");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 9:
                try {
                    jo = new JSONObject();
                    jo.put("image", R.drawable.state1);
                    jo.put("title", "交易已取消");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return jo;
    }

    /**
     * 根据不同的订单状态显示不同的按钮
     *
     * @param order_code
     */
    private void showBtn(int order_code, int ship_code, int ship_time, int is_commented) {
        // Every status from 1 to 9 sets all nine action buttons; any other code leaves them as
        // they were. The refund button (order_replyBtn) shows in statuses 2 to 5, while
        // after_saleBtn shows only in statuses 6 to 8.
        switch (order_code) {
            case 1:
                //取消订单，付款
                order_delBtn.setVisibility(View.VISIBLE);
                order_payBtn.setVisibility(View.VISIBLE);
                order_buyBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.GONE);
                order_shipBtn.setVisibility(View.GONE);
                order_evalBtn.setVisibility(View.GONE);
                order_addevalBtn.setVisibility(View.GONE);
                after_saleBtn.setVisibility(View.GONE);
                order_replyBtn.setVisibility(View.GONE);
                break;
            case 2:
                //二次购买，确认收货，售后
                order_delBtn.setVisibility(View.GONE);
                order_buyBtn.setVisibility(View.VISIBLE);
                order_payBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.VISIBLE);
                order_shipBtn.setVisibility(View.GONE);
                order_evalBtn.setVisibility(View.GONE);
                order_addevalBtn.setVisibility(View.GONE);
                after_saleBtn.setVisibility(View.GONE);
                order_replyBtn.setVisibility(View.VISIBLE);
                break;
            case 3:
                //确认收货，查看物流
                order_delBtn.setVisibility(View.GONE);
                order_buyBtn.setVisibility(View.GONE);
                order_payBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.VISIBLE);
                if (ship_code == 1 && ship_time == 0) {
                    order_shipBtn.setVisibility(View.GONE);
                } else {
                    order_shipBtn.setVisibility(View.VISIBLE);
                }
                order_shipBtn.setVisibility(View.VISIBLE);
                order_evalBtn.setVisibility(View.GONE);
                order_addevalBtn.setVisibility(View.GONE);
                after_saleBtn.setVisibility(View.GONE);
                order_replyBtn.setVisibility(View.VISIBLE);
                break;
            case 4:
                //二次购买，查看物流，评价
                order_delBtn.setVisibility(View.GONE);
                order_buyBtn.setVisibility(View.VISIBLE);
                order_payBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.GONE);
                // ship_code 1 with ship_time 0 hides the shipping button; any other pair, such as
                // ship_code 3 with ship_time 0, shows it.
                if (ship_code == 1 && ship_time == 0) {
                    order_shipBtn.setVisibility(View.GONE);
                } else {
                    order_shipBtn.setVisibility(View.VISIBLE);
                }
                // The same button serves both cases: is_commented 0 labels it evaluate, 1 labels
                // it follow-up, and any other value hides it.
                if (is_commented == 0) {
                    order_evalBtn.setText("评价");
                    order_evalBtn.setVisibility(View.VISIBLE);
                } else if (is_commented == 1) {
                    order_evalBtn.setText("追评");
                    order_evalBtn.setVisibility(View.VISIBLE);
                } else {
                    order_evalBtn.setVisibility(View.GONE);
                }
                order_addevalBtn.setVisibility(View.GONE);
                after_saleBtn.setVisibility(View.GONE);
                order_replyBtn.setVisibility(View.VISIBLE);
                break;
            case 5:
                //二次购买，查看物流
                order_delBtn.setVisibility(View.GONE);
                order_buyBtn.setVisibility(View.VISIBLE);
                order_payBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.GONE);
                if (ship_code == 1 && ship_time == 0) {
                    order_shipBtn.setVisibility(View.GONE);
                } else {
                    order_shipBtn.setVisibility(View.VISIBLE);
                }
                order_evalBtn.setVisibility(View.GONE);
                // In status 5 the follow-up button shows for any comment state except the start
                // value 2.
                if (is_commented != 2) {
                    order_addevalBtn.setVisibility(View.VISIBLE);
                } else {
                    order_addevalBtn.setVisibility(View.GONE);
                }
                after_saleBtn.setVisibility(View.GONE);
                order_replyBtn.setVisibility(View.VISIBLE);
                break;
            case 6:
            case 7:
            case 8:
                //售后
                order_delBtn.setVisibility(View.GONE);
                order_buyBtn.setVisibility(View.GONE);
                order_payBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.GONE);
                order_shipBtn.setVisibility(View.GONE);
                order_evalBtn.setVisibility(View.GONE);
                order_addevalBtn.setVisibility(View.GONE);
                after_saleBtn.setVisibility(View.VISIBLE);
                order_replyBtn.setVisibility(View.GONE);
                break;
            case 9:
                //删除订单，二次购买
                order_delBtn.setVisibility(View.VISIBLE);
                order_buyBtn.setVisibility(View.VISIBLE);
                order_payBtn.setVisibility(View.GONE);
                order_conBtn.setVisibility(View.GONE);
                order_shipBtn.setVisibility(View.GONE);
                order_evalBtn.setVisibility(View.GONE);
                order_addevalBtn.setVisibility(View.GONE);
                after_saleBtn.setVisibility(View.GONE);
                order_replyBtn.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows one of three info blocks: statuses 1 and 9 get order number and time; 2 and 8 add pay
     * time and pay way; every other status gets the full block with shipping details. A
     * JSONException is printed and leaves the block as far as it got.
     */
    private void showDetail(JSONObject data, int order_code) {
        try {
            switch (order_code) {
                case 1:
                case 9:
                    detail_1.setVisibility(View.VISIBLE);
                    detail_2.setVisibility(View.GONE);
                    detail_3.setVisibility(View.GONE);
                    detail1_or_sn.setText(data.getString("order_sn"));
                    detail1_or_time.setText(data.getString("order_time_format"));
                    break;
                case 2:
                case 8:
                    detail_1.setVisibility(View.GONE);
                    detail_2.setVisibility(View.VISIBLE);
                    detail_3.setVisibility(View.GONE);
                    detail2_or_sn.setText(data.getString("order_sn"));
                    detail2_or_time.setText(data.getString("order_time_format"));
                    detail2_pay_time.setText(data.getString("pay_time_format"));
                    detail2_pay_way.setText(fun_getPayWayTxt(data.getString("pay_code")));
                    break;
                default:
                    detail_1.setVisibility(View.GONE);
                    detail_2.setVisibility(View.GONE);
                    detail_3.setVisibility(View.VISIBLE);
                    // The first goods item is read even when the order-level fields are used; when
                    // the goods array is empty this throws, so the rest of the full block is not
                    // filled.
                    JSONArray array = data.getJSONArray("order_goods");
                    JSONObject jo = array.getJSONObject(0);
                    detail3_or_sn.setText(data.getString("order_sn"));

                    // shipping_code 3 takes the company, number and time from the first goods
                    // item; any other code takes them from the order level.
                    if (data.getInt("shipping_code") == 3) {
                        detail3_shipCom.setVisibility(View.VISIBLE);
                        detail3_slide.setVisibility(View.GONE);
                        detail3_ship_comp.setText(jo.getString("shipping_company_name"));
                    } else {
                        // An empty order-level company name hides the company row and shows the
                        // other row, except in status 6, where both stay hidden.
                        if (!TextUtils.isEmpty(data.getString("shipping_company_name"))) {
                            detail3_shipCom.setVisibility(View.VISIBLE);
                            detail3_slide.setVisibility(View.GONE);
                            detail3_ship_comp.setText(data.getString("shipping_company_name"));
                        } else {
                            detail3_shipCom.setVisibility(View.GONE);
                            detail3_slide.setVisibility(View.VISIBLE);
                            if ((data.getInt("order_code") == 6) && (TextUtils.isEmpty(data.getString("shipping_company_name")))) {
                                detail3_slide.setVisibility(View.GONE);
                            }
                        }
                    }

                    //物流单号判断为空
                    if (data.getInt("shipping_code") == 3) {
                        detail3_ship.setVisibility(View.VISIBLE);
                        ship_sn = jo.getString("shipping_order");
                        detail3_ship_sn.setText(jo.getString("shipping_order"));
                        // org.json's getString returns the text null for a JSON null value, so
                        // this comparison hides the number row when the server sends null; ship_sn
                        // is still set to that text.
                        if ("null".equals(jo.getString("shipping_order"))) {
                            detail3_ship.setVisibility(View.GONE);
                        }
                    } else {
                        detail3_ship.setVisibility(View.VISIBLE);
                        ship_sn = data.getString("shipping_order");
                        detail3_ship_sn.setText(data.getString("shipping_order"));
                        if ("null".equals(data.getString("shipping_order"))) {
                            detail3_ship.setVisibility(View.GONE);
                        }
                    }

                    detail3_or_time.setText(data.getString("order_time_format"));
                    detail3_pay_time.setText(data.getString("pay_time_format"));

                    if (data.getInt("shipping_code") == 3) {
                        detail3_shipTime.setVisibility(View.VISIBLE);
                        detail3_ship_time.setText(jo.getString("shipping_time_format"));
                        // The shipping time row is shown first and hidden again when the time text
                        // is empty.
                        if (TextUtils.isEmpty(jo.getString("shipping_time_format"))) {
                            detail3_shipTime.setVisibility(View.GONE);
                        }
                    } else {
                        detail3_shipTime.setVisibility(View.VISIBLE);
                        detail3_ship_time.setText(data.getString("shipping_time_format"));
                        if (TextUtils.isEmpty(data.getString("shipping_time_format"))) {
                            detail3_shipTime.setVisibility(View.GONE);
                        }
                    }
                    detail3_pay_way.setText(fun_getPayWayTxt(data.getString("pay_code")));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the pay codes "1", "2" and "3" to three payment-method labels; any other code,
     * including an empty string, gets the fallback label.
     */
    private String fun_getPayWayTxt(String pay_code) {
        if (pay_code.equals("1")) {
            return "微信支付";
        } else if (pay_code.equals("2")) {
            return "支付宝支付";
        } else if (pay_code.equals("3")) {
            return "银联支付";
        } else {
            return "其他";
        }
    }

    private void createAdapter() {
        // The adapter is created before any data arrives; getData later supplies rows through
        // setData.
        LinearLayoutManager manager = new LinearLayoutManager(this);

        order_detail_rv.setLayoutManager(manager);
        orderDetailsAdapter = new OrderDetailsAdapter(this);
        order_detail_rv.setAdapter(orderDetailsAdapter);
        itemClick();
    }

    /**
     * item的点击事件
     */
    private void itemClick() {
        // position indexes this activity's list, the same rows handed to the adapter. Ids are
        // stored as Integer and read back through toString and parseInt. Only an item with
        // is_on_sale 1 and is_delete 0 opens the goods page; any other item shows a
        // removed-from-sale toast.
        orderDetailsAdapter.setOnRecyclerItemClickListener(new OrderDetailsAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(int position) {
                int sku_id = Integer.parseInt(list.get(position).get("sku_id").toString());
                int goods_id = Integer.parseInt(list.get(position).get("goods_id").toString());
                int is_on_sale = Integer.parseInt(list.get(position).get("is_on_sale").toString());
                int is_delete = Integer.parseInt(list.get(position).get("is_delete").toString());
                if (is_on_sale == 1 && is_delete == 0) {
                    Intent intent = new Intent(OrderDetails.this, GoodDetail.class);
                    intent.putExtra("sku_id", sku_id);
                    intent.putExtra("goods_id", goods_id);
                    startActivity(intent);
                } else {
                    ToolUtils.midToast(OrderDetails.this, "该商品已下架", 1500);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Delete, reorder, confirm and shipping go through the isFirstClick guard, and the refund
        // button goes through InfoVerify.isFastClick.
        switch (v.getId()) {
            case R.id.order_delBtn:
                //删除订单
                if (isFirstClick) {
                    isFirstClick = false;
                    delOrder();
                }
                break;
            case R.id.order_buyBtn:
                //再次购买
                if (isFirstClick) {
                    isFirstClick = false;
                    handleSecondBuy(list);
                }

                break;
            case R.id.order_payBtn:
                //付款
                goGoodPayment();
                break;
            case R.id.order_conBtn:
                //确认收货
                if (isFirstClick) {
                    isFirstClick = false;
                    confirmOrder();
                }
                break;
            case R.id.order_shipBtn:
                //查看物流
                if (isFirstClick) {
                    isFirstClick = false;
                    goShipDetail();
                }
                break;
            case R.id.order_evalBtn:
                //评价
                handleEvaluation();
                break;
            case R.id.order_addevalBtn:
                //追评
                handleEvaluation();
                break;
            case R.id.after_saleBtn:
               //售后申请
                startActivity(new Intent(getApplicationContext(), ViewRefundSaleList.class));
                break;
            case R.id.order_replyBtn:
                if (InfoVerify.isFastClick()) {
                    handleOrderReply();
                }
                break;
            case R.id.orSn_copy1:
            case R.id.orSn_copy2:
            case R.id.orSn_copy3:
                //复制订单编号
                ToolUtils.copyText(this.getApplicationContext(), mClipData, mClipboardManager, order_sn);
                break;
            case R.id.shipSn_copy:
                //复制物流单号
                ToolUtils.copyText(this.getApplicationContext(), mClipData, mClipboardManager, ship_sn);
                break;
            case R.id.open_btn:
                //展开订单商品
                details_two.setVisibility(View.VISIBLE);
                open_btn.setVisibility(View.GONE);
                break;
            case R.id.pickUp_btn:
                details_two.setVisibility(View.GONE);
                open_btn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Starts the refund flow unless the server reported apply_after_sale false. Before leaving, it
     * stores in MyApplication the list-tab codes to refresh on return. From search these are 2, 3,
     * 98 and 99; from detail they are the current tab plus 99, or all four when the tab is 99. Any
     * other tab code, such as 0 when none was passed, stores null.
     */
    private void handleOrderReply() {
        if (!isCanRefund) {
            InfoVerify.midToast(getApplicationContext(), "该订单已过售后期限");
        } else {
            //判断可取消的跳转哪个订单，然后再返回的时候跳转对应的订单页面
            List<Integer> sale_order_codes = null;
            if (is_from_where.equals("isFromOrderSearch")) {
                sale_order_codes = new ArrayList<>();
                sale_order_codes.add(2);
                sale_order_codes.add(3);
                sale_order_codes.add(98);
                sale_order_codes.add(99);
            } else if (is_from_where.equals("isFromOrderDetail")) {
                if (iOrder_code == 2) {
                    sale_order_codes = new ArrayList<>();
                    sale_order_codes.add(2);
                    sale_order_codes.add(99);

                } else if (iOrder_code == 3) {
                    sale_order_codes = new ArrayList<>();
                    sale_order_codes.add(3);
                    sale_order_codes.add(99);
                } else if (iOrder_code == 98) {
                    sale_order_codes = new ArrayList<>();
                    sale_order_codes.add(98);
                    sale_order_codes.add(99);
                } else if (iOrder_code == 99) {
                    sale_order_codes = new ArrayList<>();
                    sale_order_codes.add(2);
                    sale_order_codes.add(3);
                    sale_order_codes.add(98);
                    sale_order_codes.add(99);
                }
            }

            app.setSale_order_codes(sale_order_codes);
            //需要判断是否跳转到ViewRefundMidMultiple页面时，在此页面取消了售后申请，刷新页面
            ViewRefundMidMultiple.isRefresh = false;

            /** order_code == 2 表示直接跳转到售后order_id对应的所有商品 */
            if (order_code == 2) {
                Intent intent = new Intent(getApplicationContext(), ViewRefundOption.class);
                Bundle bundle = new Bundle();
                bundle.putInt("oderId", afterSaleOrderId);
                bundle.putInt("type", 3);
                bundle.putString("phone",phone);
                bundle.putString("amount",totalAmount);
                intent.putExtras(bundle);
                InfoVerify.isHaveOrderGoodId = false;
                startActivityForResult(intent, 110);
            } else {
                /** order_code != 2 表示跳转到售后订单商品中的某一件*/
                //当订单中只有一件可退货的商品的时候
                if (list.size() == 1) {
                    if (Integer.parseInt((String) list.get(0).get("can_count")) == 0) {
                        order_replyBtn.setEnabled(false);
                    }
                    Intent intent = new Intent(this, ViewRefundChoiceService.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ogid", (int) list.get(0).get("order_goods_id"));
                    bundle.putInt("oid", afterSaleOrderId);
                    bundle.putString("image", (String) list.get(0).get("image"));
                    bundle.putString("name", (String) list.get(0).get("goods_show_name"));
                    bundle.putString("attr", (String) list.get(0).get("attributes_list_name"));
                    bundle.putString("count", (String) list.get(0).get("can_count"));
                    intent.putExtras(bundle);
                    InfoVerify.isHaveOrderGoodId = true;
                    startActivityForResult(intent, 110);
                } else if (list.size() > 1) {
                    Intent intent = new Intent(this, ViewRefundMidMultiple.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("order_id", afterSaleOrderId);
                    intent.putExtras(bundle);
                    InfoVerify.isHaveOrderGoodId = true;
                    startActivityForResult(intent, 110);
                }
            }
        }
    }

    /**
     * 订单详情页面的商品二次购买
     * @param goods
     */
    private void handleSecondBuy(List<Map<String, Object>> goods) {
        // Builds one entry per row with sku_id and goods_num, where goods_num is the goods_count
        // string, and collects the sku ids as ints for the cart. The body is sent as JSON, and the
        // reply returns as what 4.
        final List<Map<String, Object>> goodLists = new ArrayList<>();
        sku_ids = new ArrayList<>();
        for (int i = 0; i < goods.size(); i++) {
            Map<String, Object> good = goods.get(i);
            Map<String, Object> map = new HashMap<>();
            map.put("sku_id", good.get("sku_id"));
            map.put("goods_num", good.get("goods_count"));
            goodLists.add(map);
            sku_ids.add(Integer.parseInt(good.get("sku_id").toString()));

        }
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> bodyMap = new HashMap<>();
                    bodyMap.put("goods", goodLists);
                    bodyMap.put("user_token", userToken);
                    JSONObject jo = Helper.httpRequestJson("addManyGoods", new JSONObject(bodyMap));
                    // The guard is set again after the request returns, whatever its outcome, so a
                    // failed reorder can be retried.
                    isFirstClick = true;//重新赋值为true
                    msg = handler.obtainMessage();
                    msg.what = 4;
                    msg.obj = jo;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Payment gets the order id as a String, while the other screens get it as an int.
     */
    private void goGoodPayment() {
        Intent intent = new Intent(this, GoodPayment.class);
        intent.putExtra("amount", amount);
        intent.putExtra("order_sn", order_sn);
        intent.putExtra("order_id", String.valueOf(order_id));
        startActivity(intent);
    }

    /**
     * 确认收货
     */
    private void confirmOrder() {
        // The confirm dialog comes from a shared AlertDialogUtils instance and its listener is set
        // after the dialog is shown. Both buttons set the guard again; only the positive one sends
        // confirmOrder and posts the reply as what 3.
        dialogUtils = AlertDialogUtils.getInstance();
        dialogUtils.showConfirmDialog(this, "确认收货？", "为了保证您的售后权益，请收到商品检查无误后再确认收货");
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
                loading_dialog = AlertDialogUtils.showLoadingDialog(OrderDetails.this);
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Map<String, Object> bodyMap = new HashMap<>();
                            bodyMap.put("order_id", order_id);
                            bodyMap.put("user_token", userToken);
                            JSONObject jo = Helper.httpRequest("confirmOrder", bodyMap);
                            loading_dialog.dismiss();

                            msg = handler.obtainMessage();
                            msg.what = 3;
                            msg.obj = jo;
                            handler.sendMessage(msg);

                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegativeButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除订单
     */
    private void delOrder() {
        // Same dialog pattern as confirmOrder: the positive button sends delOrder and posts the
        // reply as what 2, and either button sets the guard again.
        dialogUtils = AlertDialogUtils.getInstance();
        dialogUtils.showConfirmDialog(this, "确定删除此订单吗？", "删除之后订单无法恢复，请慎重考虑!");
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
                loading_dialog = AlertDialogUtils.showLoadingDialog(OrderDetails.this);
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Map<String, Object> bodyMap = new HashMap<>();
                            bodyMap.put("order_id", order_id);
                            bodyMap.put("user_token", userToken);
                            JSONObject jo = Helper.httpRequest("delOrder", bodyMap);
                            loading_dialog.dismiss();

                            msg = handler.obtainMessage();
                            msg.what = 2;
                            msg.obj = jo;
                            handler.sendMessage(msg);
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegativeButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
            }
        });
    }

    /**
     * 查看物流
     */
    private void goShipDetail() {
        // ship_code 1 fetches the order again and opens ShippingDetail from handler case 5, with
        // the first item's image. ship_code 3 opens OrderShipping at once. Any other code opens
        // nothing and re-arms the guard.
        if (ship_code == 1) {
            try {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> bodyMap = new HashMap<>();
                        bodyMap.put("order_id", order_id);
                        bodyMap.put("user_token", userToken);
                        JSONObject jo = Helper.httpRequest("viewOrder", bodyMap);
                        // The guard is set again when the reply returns, before handler case 5
                        // opens the shipping screen.
                        isFirstClick = true;
                        msg = handler.obtainMessage();
                        msg.obj = jo;
                        msg.what = 5;
                        handler.sendMessage(msg);
                    }
                }.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (ship_code == 3) {
            isFirstClick = true;
            Intent intent = new Intent(this, OrderShipping.class);
            intent.putExtra("order_id", order_id);
            startActivity(intent);
        } else {
            isFirstClick = true;
        }
    }

    /**
     * 去评价
     */
    private void handleEvaluation() {
        // No rows does nothing. One row opens MyOrderEvaluation with is_flag 1; the ArrayList
        // passed as order_goods has one element, the whole row list, not the row map. More rows
        // open OrderEval by order id. Both paths store is_commented in app first, which onResume
        // reads on return.
        if (list.size() > 0) {
            if (list.size() == 1) {
                app.setIs_commented(is_commented);
                Intent intent = new Intent(this, MyOrderEvaluation.class);
                Bundle bundle = new Bundle();
                ArrayList arrayList = new ArrayList<>();
                arrayList.add(list);
                bundle.putParcelableArrayList("order_goods", arrayList);
                bundle.putInt("is_commented", is_commented);
                bundle.putInt("is_flag", 1);//1代表只有一件商品可以评价
                bundle.putString("is_from_where", is_from_where);
                bundle.putInt("order_code", iOrder_code);
                intent.putExtras(bundle);

                startActivity(intent);
            } else {
                app.setIs_commented(is_commented);
                Intent intent = new Intent(this, OrderEval.class);
                intent.putExtra("order_id", order_id);
                intent.putExtra("is_from_where", is_from_where);
                intent.putExtra("order_code", iOrder_code);
                startActivity(intent);
            }
        }
    }

    /**
     * Receives the worker threads' replies on the main thread and dispatches on what: 1 view, 2
     * delete, 3 confirm, 4 reorder, 5 shipping. A null reply shows a network toast; a non-1000
     * code shows the server message, except in case 5, where it is ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    JSONObject jo = (JSONObject) msg.obj;
                    getData(jo);
                    break;
                case 2:
                    try {
                        JSONObject reply = (JSONObject) msg.obj;
                        if (reply != null) {
                            String message = reply.getString("msg");
                            if (reply.getInt("code") == 1000) {
                                //设置两种状态的商品数量-1
                                List<Integer> del_order_codes = new ArrayList<>();
                                del_order_codes.add(99);//已删除订单
                                del_order_codes.add(1);//代付款订单
                                app.setDel_order_codes(del_order_codes);

                                if (is_from_where.equals("isFromOrderSearch")) {
                                    app.setOrderSearchReFresh(true);
                                }

                                Toast.makeText(OrderDetails.this, message, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(OrderDetails.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        JSONObject reply = (JSONObject) msg.obj;
                        if (reply != null) {
                            String message = reply.getString("msg");
                            if (reply.getInt("code") == 1000) {
                                //设置订单搜索和订单列表的刷新
                                List<Integer> order_codes = null;
                                if (is_from_where.equals("isFromOrderSearch")) {
                                    order_codes = new ArrayList<>();
                                    order_codes.add(2);
                                    order_codes.add(3);
                                    order_codes.add(98);
                                    order_codes.add(99);
                                } else if (is_from_where.equals("isFromOrderDetail")) {
                                    if (iOrder_code == 99) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(2);
                                        order_codes.add(3);
                                        order_codes.add(98);
                                    } else if (iOrder_code == 2) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(2);
                                        order_codes.add(99);
                                        order_codes.add(98);
                                    } else if (iOrder_code == 3) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(3);
                                        order_codes.add(99);
                                        order_codes.add(98);
                                    }
                                }

                                app.setCom_order_codes(order_codes);

                                if (is_from_where.equals("isFromOrderSearch")) {
                                    app.setOrderSearchReFresh(true);
                                }

                                // The order is fetched again with a fresh list, so the status,
                                // buttons and detail block show the received state.
                                list = new ArrayList<>();
                                viewOrder();
                                Toast.makeText(OrderDetails.this, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(OrderDetails.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(OrderDetails.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    //再次购买请求下来的数据
                    try {
                        JSONObject reply = (JSONObject) msg.obj;
                        if (reply != null) {

                            if (reply.getInt("code") == 1000) {
                                // A successful reorder asks the cart to refresh, stores the cart
                                // count text -1 and the reordered sku ids, then opens MainActivity
                                // on the cart tab through index_flag 2.
                                app.setCartRefresh(true);
                                app.setCartGoodsNums("-1");
                                app.setSku_ids(sku_ids);
                                Intent intent = new Intent(OrderDetails.this, MainActivity.class);
                                intent.putExtra("index_flag", 2);//标识购物车从底部进入
                                startActivity(intent);
                            } else {
                                ToolUtils.midToast(getApplicationContext(), reply.getString("msg"), 1000);
                            }
                        } else {
                            ToolUtils.midToast(OrderDetails.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    /** 查看物流 */
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        if (object != null) {
                            if (object.getInt("code") == 1000) {
                                // Opens the shipping screen with the order-level shipping number
                                // and company and the first item's image; an empty goods array
                                // throws JSONException here and nothing opens.
                                JSONObject data = object.getJSONObject("data");
                                JSONArray arrayGoods = data.getJSONArray("order_goods");
                                String shipping_order = data.getString("shipping_order");
                                String shipping_company_name = data.getString("shipping_company_name");
                                String imgUrl_1 = Helper.fixImgUrl(arrayGoods.getJSONObject(0).getString("image"));
                                Intent intent = new Intent(OrderDetails.this, ShippingDetail.class);
                                intent.putExtra("order_id", order_id);
                                intent.putExtra("shipping_order", shipping_order);
                                intent.putExtra("shipping_cn", shipping_company_name);
                                intent.putExtra("imgUrl_1", imgUrl_1);
                                startActivity(intent);
                            }
                        } else {
                            ToolUtils.midToast(OrderDetails.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with result code 234 and an empty intent; super.onKeyDown still
        // runs afterwards with the same event.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            //带结果跳转
            Intent intent = new Intent();
            setResult(234,intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
