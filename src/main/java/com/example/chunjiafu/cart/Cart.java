/*
 * Runs the shopping cart screen as a fragment. It fetches the cart from the server on worker
 * threads and handles each reply on the main thread through one Handler, keyed by message code: 1
 * for load, 2 for price total, 3 for delete and 5 for a quantity change. Loaded rows live as maps
 * in cartList, which the CartAdapter displays, and tick state lives in the adapter's map keyed by
 * sku_id. ja_goods holds the ticked valid rows as sku_id and goods_nums pairs and feeds both the
 * price request and checkout, while delgoodsId collects ids for deletion. The row listeners are
 * attached only after a load reply has built a new adapter.
 */
package com.example.chunjiafu.cart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.LoadingDialog;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_order.GoodOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cart extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static int i_goodId;
    public static boolean isSale;
    private String mParam1;
    private String mParam2;
    LoadingDialog dialog;
    View selectPopup;
    private MyApplication app;
    private View view;
    private RecyclerView mRecyclerView;
    private int i_id;
    /**
     * Static, so it is shared by every Cart instance and outlives the fragment. It is true between
     * an edit click and a complete click. The checkbox listener reads it to decide whether invalid
     * rows must be ticked for the all-check box to stay on.
     */
    private static boolean isEditStatus = false;
    private static boolean isComputeStatus = false;
    private CartAdapter cartAdapter;
    private CheckBox checkBox;
    private TextView txt_edit;
    private PullRefreshView pullRefreshView;
    /**
     * Reassigned from cartAdapter.getIsSelected() before each use. It is keyed by sku_id, with
     * true for a ticked row.
     */
    private Map<Integer,Boolean> isSelected;
    private JSONObject resData=null;
    /**
     * Sent as page and limit on every load. pageIndex is never changed in this class, so each load
     * asks for the first 60 rows.
     */
    private int pageIndex = 1;
    private int pageSize = 60;
    private String userToken;
    private LinearLayout nodata;
    private TextView retry;
    /**
     * Holds one map per cart row, with keys such as sku_id, goods_count (a string), isValid and
     * repurchase. A worker thread replaces it with a fresh list just before each load request.
     * Message 1 then fills it, or sets it to null when the server returns no goods.
     */
    private ArrayList<Map<String,Object>> cartList;
    private ImageView img_tip;
    private TextView txt_tip,txt_complete;
    /**
     * Sum of goods_nums over ja_goods. getComputePrice computes it before the price reply arrives,
     * and message 2 shows it on the settlement button.
     */
    private int totalNum=0;
    private String totalPrice;
    private TextView total,total_txt;
    /**
     * Requested quantity of the latest change. Message 5 overwrites it from the message's arg2
     * before using it.
     */
    private Integer finalI_count;
    /**
     * Ticked rows as objects {sku_id, goods_nums}. The price request takes it when sent, and the
     * settlement and delete buttons read it when clicked.
     */
    private JSONArray ja_goods=new JSONArray();
    private JSONArray del_goods=new JSONArray();
    private Button btn_settlement,btn_del;
    /**
     * sku ids for the delGoods request. Select-all fills it with every row's id, and the delete
     * click appends each id found in ja_goods.
     */
    private JSONArray delgoodsId=new JSONArray();
    /**
     * Ids handed over through MyApplication to pre-select rows on the next load. They are cleared
     * after that one load.
     */
    private List<Integer> sku_ids=null;
    /**
     * Row position carried by the latest quantity reply (message 5).
     */
    private int index;
    /**
     * Reused as the current row during a load. Each row gets a new HashMap, so rows do not share
     * one map.
     */
    Map<String ,Object> map;

    /**
     * Bound to the main looper, so every view update below runs on the UI thread. The worker
     * threads only build requests and post their results here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(),new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            JSONObject object;
            switch (msg.what) {
                // Load reply. A null reply is ignored, and the view is left unchanged.
                case 1:
                    object = (JSONObject) msg.obj;
                    if (object == null) break;
                    try {
                        // Code 1000 is the only success path. Any other code is treated as a lost
                        // session, and unLogin clears the stored user info.
                        if (object.getInt("code") == 1000) {
                            resData = object.getJSONObject("data");
                            JSONArray goods = resData.getJSONArray("goods");
                            // Each goods object becomes one row map. Prices and count stay as
                            // strings and stock as an int, while sale keeps the raw is_on_sale
                            // string that getItemJump compares with "1".
                            if (goods.length() > 0) {
                                sku_ids = app.getSku_ids();
                                JSONArray ja = new JSONArray();
                                for (int i = 0; i < goods.length(); i++) {
                                    boolean validity = true;
                                    map = new HashMap<>();
                                    map.put("sku_id",goods.getJSONObject(i).getInt("sku_id"));
                                    map.put("goods_id",goods.getJSONObject(i).getInt("goods_id"));
                                    map.put("good_image", goods.getJSONObject(i).getString("image"));
                                    map.put("show_name",goods.getJSONObject(i).getString("show_name"));
                                    map.put("attr01",goods.getJSONObject(i).getString("attr_1"));
                                    map.put("attr02", goods.getJSONObject(i).getString("attr_2"));
                                    map.put("goods_price",goods.getJSONObject(i).getString("goods_price"));
                                    map.put("member_price",goods.getJSONObject(i).getString("member_price"));
                                    map.put("goods_count",goods.getJSONObject(i).getString("goods_count"));
                                    map.put("sale",goods.getJSONObject(i).getString("is_on_sale"));
                                    map.put("stock",goods.getJSONObject(i).getInt("stock"));
                                    // Only the string "1" counts as on sale; "0" or any other
                                    // value gives false.
                                    boolean is_on_sale = goods.getJSONObject(i).getString("is_on_sale").equals("1");
                                    map.put("is_on_sale",is_on_sale);
                                    map.put("isCheck", false);
                                    String msgTxt = "";
                                    // On sale with nonzero stock is valid with an empty message.
                                    // On sale with stock 0 shows 无货 (out of stock), and not on
                                    // sale shows 已下架 (off the shelf) whatever the stock. For
                                    // example, is_on_sale "1" with stock 0 gives msg 无货 and
                                    // isValid false.
                                    if (is_on_sale) {
                                        if (goods.getJSONObject(i).getInt("stock") != 0) {
                                            msgTxt = "";
                                            validity = true;
                                        } else {
                                            msgTxt = "无货";
                                            validity = false;
                                        }
                                    } else {
                                        msgTxt = "已下架";
                                        validity = false;
                                    }
                                    map.put("msg", msgTxt);
                                    map.put("isValid", validity);
                                    // pre-select items passed in through the application
                                    boolean isFind = false;
                                    Integer sku_id = goods.getJSONObject(i).getInt("sku_id");
                                    // Each row's sku_id is compared by value with the handed-over
                                    // ids. A match appends {sku_id, goods_nums} to ja and points
                                    // ja_goods at ja, so ja_goods ends up holding the matched rows
                                    // in server order. For example, ids [7, 9] with rows sku 9
                                    // count "2" then sku 7 count "1" give [{9,2},{7,1}].
                                    if (sku_ids != null) {
                                        for (int z = 0; z < sku_ids.size(); z++) {
                                            JSONObject json_obj = new JSONObject();
                                            if (sku_ids.get(z).equals(sku_id)) {
                                                sku_id = goods.getJSONObject(i).getInt("sku_id");
                                                Integer goods_nums = Integer.valueOf(goods.getJSONObject(i).getString("goods_count"));
                                                json_obj.put("sku_id", sku_id);
                                                json_obj.put("goods_nums", goods_nums);
                                                ja.put(json_obj);
                                                ja_goods = ja;
                                                isFind = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Both flags follow the match, and repurchase is what the
                                    // all-check logic reads later.
                                    map.put("is_checked", isFind);
                                    map.put("repurchase", isFind);
                                    cartList.add(map);
                                }
                                // Pre-selected rows are priced right away, so the total and the
                                // button count show them once the price reply arrives.
                                if (ja_goods.length() != 0 ) {
                                    getComputePrice();
                                }

                                // Clearing the ids makes the pre-selection apply to this one load
                                // only.
                                app.setSku_ids(null);

                            } else {
                                // null marks an empty cart. The branch below then shows the empty
                                // image and disables the all-check box, edit and settlement.
                                cartList = null;
                            }
                            if (cartList == null) {
                                nodata.setVisibility(View.VISIBLE);
                                img_tip.setVisibility(View.VISIBLE);
                                img_tip.setImageResource(R.drawable.cart_empty);
                                txt_tip.setVisibility(View.VISIBLE);
                                retry.setVisibility(View.GONE);
                                pullRefreshView.setVisibility(View.GONE);
                                checkBox.setEnabled(false);
                                txt_edit.setEnabled(false);
                                btn_settlement.setEnabled(false);
                            } else {
                                nodata.setVisibility(View.GONE);
                                img_tip.setVisibility(View.GONE);
                                txt_tip.setVisibility(View.GONE);
                                retry.setVisibility(View.GONE);
                                pullRefreshView.setVisibility(View.VISIBLE);
                                checkBox.setEnabled(true);
                                txt_edit.setEnabled(true);
                                btn_settlement.setEnabled(true);
                                // A new adapter is built on every successful load, so every
                                // listener is attached again here. The listener setters act on
                                // this adapter instance and need it to exist first.
                                mRecyclerView = pullRefreshView.getRecyclerView();
                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                                mRecyclerView.setLayoutManager(linearLayoutManager);
                                cartAdapter = new CartAdapter(getActivity(), cartList);
                                mRecyclerView.setAdapter(cartAdapter);
                                pullRefreshView.setVerticalScrollBarEnabled(false);
                                getSubClick();
                                getAddClick();
                                getSelectClick();
                                getAllSelectClick();
                                getItemJump();
                                // This only installs the settlement click listener; the checkout
                                // data is read from ja_goods at click time.
                                try {
                                    getGoodsSettlement();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                cartAdapter.notifyDataSetChanged();
                                // Clearing the app flag stops onResume from reloading again until
                                // something sets the flag.
                                app.setCartRefresh(false);
                            }
                        }else{
                            unLogin();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Price reply. On code 1000, data is the total as a string, and the button shows
                // totalNum, which getComputePrice already set. Otherwise the server's msg is
                // toasted and both values fall back to 0.
                case 2:
                    object = (JSONObject) msg.obj;
                    try {
                        if (object != null) {
                            if (object.getInt("code") == 1000) {
                                totalPrice = object.getString("data");
                                total.setText(totalPrice);
                                btn_settlement.setText("结算" + totalNum);

                            } else {
                                InfoVerify.midToast(getContext(), object.getString("msg"));
                                total.setText("0.00");
                                btn_settlement.setText("结算0");
                            }
                            cartAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Delete reply. On success, rows are removed according to the adapter's tick map,
                // not the ids that were sent. The loop walks from the end so a removal does not
                // shift a row not yet visited; with rows 0 and 2 ticked out of three, index 2 goes
                // first, then 0.
                case 3:
                    object = (JSONObject) msg.obj;
                    if (object == null) break;
                    try {
                        if (object.getInt("code") == 1000) {
                            isSelected = cartAdapter.getIsSelected();
                            for (int item = cartList.size() - 1; item >= 0; item--) {
                                if (isSelected.get((Integer) cartList.get(item).get("sku_id")) == true) {
                                    cartList.remove(cartList.get(item));
                                }
                            }
                            // An emptied list switches to the empty-cart view but keeps the same
                            // adapter, which receives the empty list below.
                            if (cartList.isEmpty()) {
                                nodata.setVisibility(View.VISIBLE);
                                img_tip.setVisibility(View.VISIBLE);
                                img_tip.setImageResource(R.drawable.cart_empty);
                                txt_tip.setVisibility(View.VISIBLE);
                                retry.setVisibility(View.GONE);
                                pullRefreshView.setVisibility(View.GONE);
                                checkBox.setEnabled(false);
                                txt_edit.setEnabled(false);
                                total.setText("0.00");
                                btn_settlement.setText("结算0");
                            }

                            // Selections and totals reset after any successful delete, because the
                            // ticked rows are gone.
                            ja_goods = new JSONArray("[]");
                            delgoodsId = new JSONArray("[]");
                            total.setText("0.00");
                            btn_settlement.setText("结算0");
                            cartAdapter.setData(cartList);
                            cartAdapter.notifyDataSetChanged();
                            InfoVerify.midToast(getActivity(), "删除成功");
                            app.setCartGoodsNums("-1");
                            app.setResultCode(123);

                        } else {
                            InfoVerify.midToast(getContext(), object.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Quantity reply, where arg1 is the row and arg2 the requested count. data is read
                // before code is checked, so a reply without a data object goes to the catch and
                // leaves the row unchanged.
                case 5:
                    JSONObject result = (JSONObject) msg.obj;
                    if (result == null) break;
                    index = msg.arg1;
                    finalI_count = msg.arg2;
                    i_id = (Integer) cartList.get(index).get("sku_id");
                    try {
                        int code = result.getInt("code");
                        JSONObject data = result.getJSONObject("data");
                        if (code == 1000) {
                            // Code 1000 commits the count the user asked for, taken from
                            // finalI_count. index is the row this request was sent for.
                            cartList.get(index).put("goods_count", ""+String.valueOf(finalI_count));
                            cartAdapter.notifyDataSetChanged();
                        }else if(code == 1004){
                            int stock = data.getInt("stock");
                            if(stock != 0){
                                cartList.get(index).put("goods_count", ""+stock);
                                InfoVerify.midToast(getContext(),"最多只能买"+stock+"件");
                            }else{
                                cartList.get(index).put("isValid", false);
                                cartAdapter.setCartId(i_id);
                                cartAdapter.setTxt("无货");
                                cartAdapter.notifyDataSetChanged();
                                InfoVerify.midToast(getContext(),"该商品已无货");
                            }
                            cartAdapter.notifyDataSetChanged();
                        }else if(code == 1003){
                            InfoVerify.midToast(getContext(), result.getString("msg"));
                            cartList.get(index).put("isValid", false);
                            cartAdapter.setCartId(i_id);
                            cartAdapter.setTxt("已下架");
                            cartAdapter.notifyDataSetChanged();
                        }
                        // Runs for every code, so ja_goods and the price follow the new count or
                        // validity. A row that became invalid drops out of ja_goods here.
                        selectGoods();
                        cartAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });



    /**
     * Stores both strings in the arguments Bundle, which the framework keeps across recreation.
     * onCreate reads them back.
     */
    public static Cart newInstance(String param1, String param2) {
        Cart fragment = new Cart();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is read here so onCreateView can choose between the logged-out view and a
        // load; onResume reads it again.
        userToken = Helper.getUserInfo(getContext(), "user_token");
        app = (MyApplication) getActivity().getApplication();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is created again. It is first
        // detached from any old parent, because adding a view that already has a parent throws
        // IllegalStateException.
        if(view==null) {
            view = inflater.inflate(R.layout.fragment_cart, container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (null!=parent){
            parent.removeView(view);
        }
        total_txt=view.findViewById(R.id.total_txt);
        total=view.findViewById(R.id.total);
        checkBox=view.findViewById(R.id.allCheck);
        txt_edit = view.findViewById(R.id.cart_edit);
        getEditClick();
        txt_complete=view.findViewById(R.id.cart_finish);
        getCompleteClick();

        btn_settlement=view.findViewById(R.id.settlement);
        total.setText("0.00");
        btn_settlement.setText("结算0");
        btn_del=view.findViewById(R.id.delete);
        getProductDeletion();
        pullRefreshView=view.findViewById(R.id.cart_list);
        nodata=view.findViewById(R.id.nodata);
        img_tip=view.findViewById(R.id.img_tip);
        txt_tip=view.findViewById(R.id.txt_tip);
        retry=view.findViewById(R.id.click_retry);
        // With no token, the empty-cart view is shown and no request is sent. Otherwise the load
        // runs here only when the app's refresh flag is false. onResume runs after this method and
        // loads when the flag is true, so one view creation does not load twice.
        if(userToken.isEmpty()){
            pullRefreshView.setEnabled(false);
            txt_edit.setEnabled(false);
            btn_settlement.setEnabled(false);
            checkBox.setEnabled(false);
            nodata.setVisibility(View.VISIBLE);
            img_tip.setVisibility(View.VISIBLE);
            img_tip.setImageResource(R.drawable.cart_empty);
            txt_tip.setVisibility(View.VISIBLE);
            pullRefreshView.setVisibility(View.GONE);
        }else{
            if(!app.getCartRefresh()){
                initCart();
            }
        }
        // Pull-to-refresh waits 1000 ms, then reloads and clears the selection and totals. The
        // clearing finishes before the load reply is handled, since that reply is queued on the
        // same main thread, so rows pre-selected by message 1 survive it.
        pullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initCart();
                        checkBox.setChecked(false);
                        total.setText("0.00");
                        try {
                            ja_goods = new JSONArray("[]");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            delgoodsId = new JSONArray("[]");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        btn_settlement.setText("结算0");
                        pullRefreshView.refreshComplete();
                    }
                },1000);
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is read again because login state can change while the fragment is paused. A
        // reload runs only when the app's refresh flag asks for one.
        userToken = Helper.getUserInfo(getContext(), "user_token");
        if(!userToken.isEmpty()){
            if(app.getCartRefresh()){
                initCart();
                checkBox.setChecked(false);
                total.setText("0.00");
                btn_settlement.setText("结算0");
                try {
                    ja_goods = new JSONArray("[]");
                    delgoodsId = new JSONArray("[]");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else{
            unLogin();
        }

    }
    /**
     * Shows the empty-cart view and disables the controls. It also clears the UserInfo preferences
     * synchronously with commit.
     */
    private void unLogin(){

        nodata.setVisibility(View.VISIBLE);
        img_tip.setVisibility(View.VISIBLE);
        img_tip.setImageResource(R.drawable.cart_empty);
        txt_tip.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        pullRefreshView.setVisibility(View.GONE);
        checkBox.setEnabled(false);
        txt_edit.setEnabled(false);
        btn_settlement.setEnabled(false);
        getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
    }
    /**
     * Without a connection, it shows the no-network image and a retry link that calls initCart
     * again, and it clears both selection arrays. With a connection, a worker thread posts the
     * first page's reply as message 1. It always returns null.
     */
    public JSONObject initCart() {
        try {
               if(!InfoVerify.isConnectedNet(getActivity())){
                   nodata.setVisibility(View.VISIBLE);
                   img_tip.setVisibility(View.VISIBLE);
                   retry.setVisibility(View.VISIBLE);
                   img_tip.setImageResource(R.drawable.no_net);
                   txt_edit.setEnabled(false);
                   retry.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View view) {
                           initCart();
                       }
                   });
                  checkBox.setEnabled(false);
                  ja_goods = new JSONArray("[]");
                   delgoodsId=new JSONArray("[]");
                  pullRefreshView.setVisibility(View.GONE);
               }else{

               new Thread(() -> {
                   // prepare gives the worker a Looper. Calling quitSafely before loop makes loop
                   // return at once, so the thread ends after posting.
                   Looper.prepare();
                   Message message = handler.obtainMessage();
                   Map<String, Object> map = new HashMap<>();
                   map.put("page", pageIndex);
                   map.put("limit", pageSize);
                   map.put("user_token", userToken);
                   // cartList is replaced on the worker before the request, so message 1 appends
                   // rows to a fresh list.
                   cartList = new ArrayList<>();
                   JSONObject object=Helper.httpRequest("getShoppingCart", map);
                   message.obj =object;
                   message.what = 1;
                   handler.sendMessage(message);
                   Looper.myLooper().quitSafely();
                   Looper.loop();
               }).start();
               }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A decrement is sent only for counts above 1, so this button never asks for less than 1. A
     * count of "3" sends 2, and "1" sends nothing.
     */
    public void getSubClick() {
        cartAdapter.setSubClickListener(new CartAdapter.OnSubClickListener() {
            JSONArray jsonArray = null;

            @Override
            public void OnSubClick(int position) throws JSONException {
                isSelected = cartAdapter.getIsSelected();
                jsonArray = new JSONArray();
                i_id = (Integer) cartList.get(position).get("sku_id");
                String p_number = (String) cartList.get(position).get("goods_count");
                Integer i_count = Integer.valueOf(p_number);
                if (i_count > 1) {
                    i_count = i_count - 1;
                    // The request's message carries this value too; message 5 writes it into the
                    // row once the server accepts it.
                    finalI_count = i_count;
                    getChangeGoodsNum(i_id, i_count,position);
                }
                cartAdapter.notifyDataSetChanged();

            }
        });
    }
    /**
     * The increment has no client-side limit. A count above stock comes back as code 1004, and
     * message 5 clamps it.
     */
    public void getAddClick() {
        cartAdapter.setAddClickListener(new CartAdapter.OnAddClickListener() {
            JSONArray jsonArray = null;

            @Override
            public void OnAddClick(int position) throws JSONException {
                isSelected = cartAdapter.getIsSelected();
                jsonArray = new JSONArray();
                i_id = (Integer) cartList.get(position).get("sku_id");
                String p_number = (String) cartList.get(position).get("goods_count");
                Integer i_count = Integer.valueOf(p_number) + 1;
                finalI_count = i_count;
                getChangeGoodsNum(i_id, i_count,position);
                cartAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * Sends the new count for one sku from a worker thread and posts the reply as message 5. The
     * handler drops a null reply.
     */
    public void getChangeGoodsNum(int sku_id, int good_num,int p) {
        try {
            new Thread(() -> {
                Looper.prepare();
                Message message = handler.obtainMessage();
                Map<String, Object> map = new HashMap<>();
                map.put("user_token", userToken);
                map.put("goods_num", good_num);
                map.put("sku_id", sku_id);
                JSONObject object = Helper.httpRequest("updateGoodsNums", map);
                // The message carries this request's row and count, so message 5 reads them even
                // when another change is in flight.
                message.arg1 = p;
                message.arg2 = good_num;
                message.obj = object;
                message.what = 5;
                handler.sendMessage(message);
                Looper.myLooper().quitSafely();
                Looper.loop();

            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * On each row tick, it rebuilds the all-check state and the list of ticked rows. In edit mode
     * every row needs repurchase true for the all-check box to stay on; otherwise only valid rows
     * count. The state comes from repurchase, not from the adapter's tick map.
     */
    public void getSelectClick() {
        cartAdapter.setCheckboxClickListener(new CartAdapter.OnCheckboxClickListener() {
            JSONArray jsonArray = null;
            @Override
            public void OnCheckboxClick(int position) throws JSONException {
                isSelected = cartAdapter.getIsSelected();
                jsonArray = new JSONArray();
                delgoodsId=new JSONArray();
                boolean status=true;
                for (int i = 0; i < cartList.size(); i++) {
                    int skuId = (Integer) cartList.get(i).get("sku_id");
                    Map<String, Object> map = cartList.get(i);
                    boolean isValid = (boolean) map.get("isValid");
                    boolean repurchase = (boolean) map.get("repurchase");
                    if (isEditStatus) {
                        if (!repurchase) {
                            status = false;
                        }
                    } else {
                        if (isValid) {
                            if (!repurchase) {
                                status = false;
                            }
                        }
                    }

                    // Every ticked row goes into jsonArray, valid or not, and delgoodsId is reset
                    // to empty on each tick.
                    Integer i_count = Integer.valueOf((String) cartList.get(i).get("goods_count"));
                    JSONObject jsonObject = new JSONObject();
                    Boolean isOk = isSelected.get(cartList.get(i).get("sku_id"));
                    if (isOk) {
                        jsonObject.put("sku_id", skuId);
                        jsonObject.put("goods_nums", i_count);
                        jsonArray.put(jsonObject);
                    }
                }
                // selectGoods runs first and prices only the valid ticked rows. ja_goods is then
                // replaced by jsonArray, which also holds ticked invalid rows, and the settlement
                // and delete buttons read that.
                selectGoods();
                ja_goods = jsonArray;
                checkBox.setChecked(status);
                cartAdapter.notifyDataSetChanged();
            }
        });
    }
    /**
     * All-check box. When ticked, it marks every row in the adapter's map and as repurchase, puts
     * each sku id in delgoodsId, and reprices through selectGoods, which counts only valid rows.
     * When cleared, it unticks every row and zeroes the totals and both arrays. With no loaded
     * list, it only disables the controls.
     */
    private void getAllSelectClick() {
        checkBox.setOnClickListener(new View.OnClickListener() {
            JSONArray del_good = null;
            @Override
            public void onClick(View view) {
                if(cartList==null){
                    checkBox.setEnabled(false);
                    txt_edit.setEnabled(false);
                    btn_settlement.setEnabled(false);
                }else {
                    isSelected = cartAdapter.getIsSelected();
                    if (checkBox.isChecked()) {
                        delgoodsId = new JSONArray();
                        del_good = new JSONArray();
                        for (int i = 0; i < cartList.size(); i++) {
                            int skuId = (Integer) cartList.get(i).get("sku_id");
                            cartAdapter.getIsSelected().put((Integer) cartList.get(i).get("sku_id"), true);
                            Boolean isOk = isSelected.get(cartList.get(i).get("sku_id"));
                            if (isOk) {
                                del_good.put(skuId);
                            }
                            cartList.get(i).put("repurchase", true);
                        }
                        delgoodsId = del_good;
                        checkBox.setChecked(true);
                        selectGoods();
                    } else {
                        delgoodsId = new JSONArray();
                        for (int i = 0; i < cartList.size(); i++) {
                            cartAdapter.getIsSelected().put((Integer) cartList.get(i).get("sku_id"), false);
                            cartList.get(i).put("repurchase", false);
                        }
                        checkBox.setChecked(false);
                        total.setText("0.00");
                        btn_settlement.setText("结算0");
                        try {
                            ja_goods = new JSONArray("[]");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        delgoodsId = new JSONArray();
                    }

                    cartAdapter.notifyDataSetChanged();
                }
            }

        });
    }
    /**
     * Rebuilds ja_goods from rows that are both valid and ticked, then asks for a price, or zeroes
     * the totals when none qualify. For example, A valid and ticked with "2", B invalid and
     * ticked, and C valid but unticked give [{A,2}].
     */
    public void selectGoods() {
        try {
            isSelected = cartAdapter.getIsSelected();
            JSONArray array = new JSONArray();
            for(int i=0;i<cartList.size();i++) {
                JSONObject json_obj = new JSONObject();
                if ((boolean) cartList.get(i).get("isValid")) {
                    Boolean isOk = isSelected.get(cartList.get(i).get("sku_id"));
                    if (isOk) {
                        int sku_id = (Integer) cartList.get(i).get("sku_id");
                        Integer goods_nums = Integer.valueOf((String) cartList.get(i).get("goods_count"));
                        json_obj.put("sku_id", sku_id);
                        json_obj.put("goods_nums", goods_nums);
                        array.put(json_obj);
                    }
                }
                // Assigned inside the loop, but it points at the same array each time, so after
                // the loop it holds every qualifying row.
                ja_goods = array;
            }
            if (ja_goods.length() != 0) {
                getComputePrice();
            } else {
                total.setText("0.00");
                btn_settlement.setText("结算0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The request body takes the current ja_goods, so reassigning the field later does not change
     * a request in flight. totalNum is summed here on the calling thread and is ready when message
     * 2 shows it: [{sku,2},{sku,3}] gives 5 and the button text 结算5. Callers in this class invoke
     * it only with a non-empty ja_goods.
     */
    public void getComputePrice() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("user_token", userToken);
            jo.put("goods", ja_goods);
            new Thread(() -> {
                Message msg= handler.obtainMessage();
                JSONObject object = Helper.httpRequestJson("selectGoods", jo, "POST");
                msg.what = 2;
                msg.obj =object;
                handler.sendMessage(msg);
            }).start();
            int totalNum=0;
            for (int j = 0; j < ja_goods.length(); j++) {
                totalNum += ja_goods.getJSONObject(j).getInt("goods_nums");
                this.totalNum=totalNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Opens the goods detail with the row's sku_id and goods_id only when isFastClick returns true
     * and the raw sale string is "1". Otherwise it toasts that the item is off the shelf.
     */
    public void getItemJump() {
        cartAdapter.setOnItemJumpClick(pos -> {
            if (InfoVerify.isFastClick()) {
                if (cartList.get(pos).get("sale").equals("1")) {
                    int sku_id =Integer.parseInt(cartList.get(pos).get("sku_id").toString());
                    int goods_id =Integer.parseInt(cartList.get(pos).get("goods_id").toString());
                    Intent intent = new Intent(getContext(), GoodDetail.class);
                    intent.putExtra("sku_id", sku_id);
                    intent.putExtra("goods_id", goods_id);
                    startActivity(intent);

                } else {
                    InfoVerify.midToast(getContext(), "该商品已下架");
                }
            }
        });
    }
    /**
     * On click, each ja_goods entry is copied into a map, and GoodOrder is started with that list
     * wrapped in another list under "list" and cart_flag "isFromCart". An empty ja_goods, or
     * isFastClick returning false, does nothing.
     */
    public void getGoodsSettlement() throws JSONException {
        btn_settlement.setOnClickListener(view -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            if (ja_goods.length() != 0 && InfoVerify.isFastClick()) {
                for (int i = 0; i < ja_goods.length(); i++) {
                    Map<String, Object> selected = new HashMap<String, Object>();
                    try {
                        selected.put("sku_id", ja_goods.getJSONObject(i).getInt("sku_id"));
                        selected.put("goods_nums", ja_goods.getJSONObject(i).getInt("goods_nums"));
                        list.add(selected);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent(getActivity(), GoodOrder.class);
                Bundle bundle = new Bundle();
                ArrayList listsList = new ArrayList<>();
                listsList.add(list);
                bundle.putParcelableArrayList("list", listsList);
                bundle.putString("cart_flag","isFromCart");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
    /**
     * On click with a connection, it appends each sku id in ja_goods to delgoodsId. If any id is
     * present, a worker thread posts delGoods with empty false, and message 3 handles the reply.
     * Without a connection nothing happens.
     */
    public void getProductDeletion() {
        btn_del.setOnClickListener(new View.OnClickListener() {
            HashMap<String, Object> delGood = null;

            @Override
            public void onClick(View view) {
                try {
                    if(InfoVerify.isConnectedNet(getActivity())) {
                        //判断购物车中是否已选择商品
                            for (int i = 0; i < ja_goods.length(); i++) {
                                JSONObject object = (JSONObject) ja_goods.get(i);
                                int jo_skuId = object.getInt("sku_id");
                                delgoodsId.put(jo_skuId);
                            }
                        if (delgoodsId.length() != 0) {
                            new Thread(() -> {
                                try {
                                    Message msg = handler.obtainMessage();
                                    JSONObject delJObject = new JSONObject();
                                    delJObject.put("sku_ids", delgoodsId);
                                    delJObject.put("user_token", userToken);
                                    delJObject.put("empty", false);
                                    JSONObject object = Helper.httpRequestJson("delGoods", delJObject, "POST");
                                    msg.what = 3;
                                    msg.obj = object;
                                    handler.sendMessage(msg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }).start();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Edit mode swaps the total and settlement button for the delete button. If the all-check box
     * is ticked, every row is marked repurchase, because in edit mode invalid rows count toward
     * the all-check state too.
     */
    public void getEditClick() {
        txt_edit.setOnClickListener(view -> {
            txt_edit.setVisibility(View.INVISIBLE);
            txt_complete.setVisibility(View.VISIBLE);
            total.setVisibility(View.INVISIBLE);
            total_txt.setVisibility(View.INVISIBLE);
            btn_settlement.setVisibility(View.INVISIBLE);
            btn_del.setVisibility(View.VISIBLE);
            isEditStatus = true;
            isSelected = cartAdapter.getIsSelected();
            if (checkBox.isChecked()) {
                for (int i = 0; i < cartList.size(); i++) {
                    cartList.get(i).put("repurchase", true);
                }
            }

            cartAdapter.setNotDisabled(true);
            cartAdapter.notifyDataSetChanged();
        });
    }
    /**
     * Leaves edit mode and restores the checkout controls. An empty list resets the all-check box
     * and totals. A ticked all-check box sets each row's repurchase to match isValid, so invalid
     * rows stop counting toward it.
     */
    public void getCompleteClick() {
        txt_complete.setOnClickListener(view -> {
            txt_edit.setVisibility(View.VISIBLE);
            txt_complete.setVisibility(View.INVISIBLE);
            total.setVisibility(View.VISIBLE);
            total_txt.setVisibility(View.VISIBLE);
            btn_settlement.setVisibility(View.VISIBLE);
            btn_del.setVisibility(View.GONE);
            isEditStatus=false;
            cartAdapter.setNotDisabled(false);
            cartAdapter.notifyDataSetChanged();
            isSelected = cartAdapter.getIsSelected();
            if(cartList.isEmpty()){
                checkBox.setChecked(false);
                total.setText("0.00");
                btn_settlement.setText("结算0");
            }
            if (checkBox.isChecked()) {
                for (int i = 0; i < cartList.size(); i++) {
                    Map<String, Object> map = cartList.get(i);
                    boolean isValid = (boolean) map.get("isValid");
                    if (isValid) {
                        cartList.get(i).put("repurchase", true);
                    } else {
                        cartList.get(i).put("repurchase", false);
                    }
                }
            }
        });
    }
    /**
     * Not called from this class. It installs a listener that, for each row sharing the tapped
     * row's sku_id, inflates item_popup and shows a popup anchored to the tapped view. It also
     * toasts the text of whichever radio button gets checked.
     */
    public void setSelectedPrice() {
        cartAdapter.setOnItemSelected((position, v) -> {
            int skuId = (Integer) cartList.get(position).get("sku_id");
            for (int i = 0; i < cartList.size(); i++) {
                int rowSkuId= (Integer) cartList.get(i).get("sku_id");
                if(skuId==rowSkuId){
                    System.out.println(skuId==rowSkuId);
                    selectPopup = LayoutInflater.from(getActivity()).inflate(R.layout.item_popup, null, false);
                    RadioGroup radioGroup = selectPopup.findViewById(R.id.radioGroup);
                    final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setAnimationStyle(R.anim.anim_pop);
                    popupWindow.setTouchable(true);
                    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return false;
                        }
                    });
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindow.showAsDropDown(v);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getHeight());
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            RadioButton rb = selectPopup.findViewById(checkedId);
                            Toast.makeText(getActivity(), "按钮组值发生改变,你选了" + rb.getText(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }
}
