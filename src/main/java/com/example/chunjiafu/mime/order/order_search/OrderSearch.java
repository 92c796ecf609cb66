/*
 * Searches the signed-in user's orders by keyword and shows them in a paged RecyclerView, with
 * actions on each row. Typing keeps inputValue current. The search button, the keyboard action or
 * the retry button calls getOrderListsByKeyword, which runs the request on a worker thread and
 * posts the reply to handler; case 1 of handler passes it to getData, which appends rows to
 * orderSearchLists. Row buttons either open other screens or start more worker threads (delete,
 * confirm receipt, rebuy, shipping lookup) that post to other handler cases. The isFirstClick flag
 * blocks repeated taps on the search triggers and on the ship, delete, rebuy and confirm actions,
 * and MyApplication fields carry refresh and comment state between this screen and the screens it
 * opens.
 */
package com.example.chunjiafu.mime.order.order_search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;
import com.example.chunjiafu.mime.order.my_order.MyOrderFragmentAdapter;
import com.example.chunjiafu.mime.order.my_order_evaluation.MyOrderEvaluation;
import com.example.chunjiafu.mime.order.order_detail.OrderDetails;
import com.example.chunjiafu.mime.order.order_eval.OrderEval;
import com.example.chunjiafu.mime.order.order_ship.OrderShipping;
import com.example.chunjiafu.mime.order.ship_detail.ShippingDetail;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as the click listener for the back, search and clear buttons; row buttons are
 * routed through the adapter listener set in itemClick.
 */
public class OrderSearch extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "ShopApp";
    /**
     * userToken is read once in onCreate and is sent with every request in this class. inputValue
     * holds the trimmed search text, kept current by the TextWatcher, and is sent as the keyword.
     */
    private String userToken,inputValue;
    /**
     * Set when a search starts, so that clearing the text later also empties the adapter; it is
     * cleared again after that single reset.
     */
    private Boolean isSearch = false;
    /**
     * The 1-based page that the next request asks for. Each new search, reload or refresh resets
     * it to 1, and loadingMore advances it only while it is below maxPage.
     */
    private int pageIndex = 1;
    /**
     * Page size sent to the server. getData also reads a list shorter than this as "no more
     * pages".
     */
    private int limit = 20;
    /**
     * maxPage and count are overwritten from the page object of each successful reply. maxPage
     * limits loadingMore, and count, the total number of matches, ends paging once the list holds
     * that many rows.
     */
    private int maxPage = 0;
    private int count = 0;
    /**
     * Order-list code from the launching Intent, or -1 when it is missing. It is forwarded to the
     * detail and evaluation screens and decides which code lists are published after a delete or a
     * confirmed receipt.
     */
    private int order_code;
    /**
     * Rows shown by the adapter, one map per order holding a nested goods list. The list is null
     * until the first search and again after the text is cleared; getData treats null as a signal
     * to drop a reply that arrives late.
     */
    private List<Map<String,Object>> orderSearchLists = null;
    private MyOrderFragmentAdapter myOrderFragmentAdapter = null;
    private LoadMoreAdapter loadMoreAdapter = null;
    /**
     * Parsed SKU ids from the last rebuy. Handler case 4 hands them to the application object when
     * the cart add succeeds.
     */
    private List<Integer> sku_ids = null;
    /**
     * Shared by all worker threads; each thread assigns it and sends it within the same run.
     */
    private Message msg;
    private AlertDialogUtils dialogUtils;
    private androidx.appcompat.app.AlertDialog loading_dialog;
    /**
     * Tap guard. Starting an action sets it to false, and the worker thread, the dialog buttons or
     * the non-request branches set it back to true, so taps made while a request is running are
     * ignored.
     */
    private Boolean isFirstClick = true;
    /**
     * Assigned in onResume, which runs before any user interaction, so the handler and click paths
     * can use it.
     */
    private MyApplication app;
    private AlertDialog.Builder builder;
    private RecyclerView order_search_rv;
    private EditText search_et;
    private Button search_btn,refreshBtn;
    private ImageView clear_btn, toolbar_back;
    /**
     * noData, container and network_container are switched between the result list, the empty
     * message and the offline panel with its retry button.
     */
    private LinearLayout noData,container,network_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only reads inputs and wires the views here; no request is sent until the user starts a
        // search.
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_order_search);
        userToken = Helper.getUserInfo(this.getApplicationContext(),"user_token");
        pageIndex = 1;
        Intent intent = getIntent();
        // Defaults to -1 when the caller passed no order_code, and -1 then falls into the else
        // branches of handler cases 2 and 3.
        order_code = intent.getIntExtra("order_code",-1);
        initView();
    }

    @Override
    protected void onResume() {
        // Applies changes made on screens opened from here. Each of three MyApplication slots may
        // hold a map with a row index and a new is_commented value; each slot that is present is
        // written into that row and the list is redrawn. Every slot is then cleared, so each
        // change is applied only once. A separate refresh flag reloads the whole search instead.
        super.onResume();
        app = (MyApplication) getApplication();
        if (app.getCommented_list() != null){
            // The map holds plain Objects, so the values go through toString and parseInt. For
            // example, index "3" and is_commented "1" set row 3's is_commented to 1, which changes
            // which evaluation button the adapter shows.
            int is_commented = Integer.parseInt(app.getCommented_list().get("is_commented").toString());
            int pos = Integer.parseInt(app.getCommented_list().get("index").toString());
            orderSearchLists.get(pos).put("is_commented", is_commented);
            Log.i(TAG, "onResume: " + orderSearchLists.get(pos));
            myOrderFragmentAdapter.setData(orderSearchLists);
            loadMoreAdapter.notifyDataSetChanged();
        }
        // Cleared whether or not it was set, so a stale value can never be applied twice.
        app.setCommented_list(null);
        if (app.getCommented_list2() != null){
            int is_commented = Integer.parseInt(app.getCommented_list2().get("is_commented").toString());
            int pos = Integer.parseInt(app.getCommented_list2().get("index").toString());
            orderSearchLists.get(pos).put("is_commented", is_commented);
            Log.i(TAG, "onResume: " + String.valueOf(orderSearchLists.get(pos)));
            myOrderFragmentAdapter.setData(orderSearchLists);
            loadMoreAdapter.notifyDataSetChanged();
        }
        app.setCommented_list2(null);
        // The third slot uses the same format as the two slots filled by fun_setCommented_list and
        // fun_setCommented_list2, but this class never fills it.
        if (app.getSearch_commented_list() != null){
            int is_commented = Integer.parseInt(app.getSearch_commented_list().get("is_commented").toString());
            int pos = Integer.parseInt(app.getSearch_commented_list().get("index").toString());
            orderSearchLists.get(pos).put("is_commented", is_commented);
            myOrderFragmentAdapter.setData(orderSearchLists);
            loadMoreAdapter.notifyDataSetChanged();
        }
        app.setSearch_commented_list(null);
        // A reload starts from a new empty list at page 1, so getData appends page 1 into it
        // instead of onto the old rows.
        if (app.getOrderSearchReFresh()){
            orderSearchLists = new ArrayList<>();
            pageIndex = 1;
            getOrderListsByKeyword();
        }
        app.setOrderSearchReFresh(false);
    }

    /**
     * Finds the views and attaches every listener. This must finish before any search, because the
     * handler, getData and the listeners all use these view and adapter fields.
     */
    private void initView() {
        order_search_rv = findViewById(R.id.order_search_rv);
        search_btn = findViewById(R.id.search_btn);
        clear_btn = findViewById(R.id.clear_btn);
        search_et = findViewById(R.id.search_et);
        search_btn.setOnClickListener(this);
        clear_btn.setOnClickListener(this);
        noData = findViewById(R.id.noData);
        toolbar_back = findViewById(R.id.toolbar_back);
        toolbar_back.setOnClickListener(this);
        container = findViewById(R.id.container);
        network_container = findViewById(R.id.network_container);
        refreshBtn = findViewById(R.id.refreshBtn);
        setRecyclerOnScrollListener();
        createAdapter();
        editTextChange();
        editTextTouch();
    }

    /**
     * Runs on the thread that built the activity and receives the worker results by their what
     * code: 1 is a search page, 2 a delete reply, 3 a confirm-receipt reply, 4 a rebuy reply and 5
     * the order data used for shipping details. Cases 2, 3 and 5 expect a wrapper whose jo key
     * holds the server reply. When the reply was null, JSONObject.put removed the key, so a
     * missing jo key is treated as a network failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    JSONObject jo = (JSONObject) msg.obj;
                    // getData handles null replies and server errors itself.
                    getData(jo);
                    break;
                case 2:
                    try {
                        JSONObject ret = (JSONObject) msg.obj;
                        if (ret.has("jo")){
                            JSONObject reply = ret.getJSONObject("jo");
                            String replyMsg = reply.getString("msg");
                            // 1000 is the code this class treats as success; for any other code
                            // the server's own msg text is shown.
                            if(reply.getInt("code") == 1000){
                                // position is the row index captured when delete was tapped. The
                                // row leaves both the list and the adapter, and fun_isEmpty
                                // switches to the empty view if it was the last row.
                                int pos = Integer.parseInt(ret.get("position").toString());
                                loadMoreAdapter.notifyItemRemoved(pos);
                                orderSearchLists.remove(pos);
                                myOrderFragmentAdapter.setData(orderSearchLists);
                                loadMoreAdapter.notifyDataSetChanged();
                                fun_isEmpty(orderSearchLists);
                                // --- 记录删除订单后需刷新的相关order_code ---
                                List<Integer> del_order_codes = null;
                                // The published codes depend on the list this screen was opened
                                // from. Codes 1 and 98 put their own code first and then add 99;
                                // 99 and any other value, including the -1 default, both give 99,
                                // 1, 98.
                                if (order_code == 99){
                                    del_order_codes = new ArrayList<>();
                                    del_order_codes.add(99);
                                    del_order_codes.add(1);
                                    del_order_codes.add(98);
                                }else if (order_code == 1){
                                    del_order_codes = new ArrayList<>();
                                    del_order_codes.add(1);
                                    del_order_codes.add(99);
                                }else if(order_code == 98){
                                    del_order_codes = new ArrayList<>();
                                    del_order_codes.add(98);
                                    del_order_codes.add(99);
                                }else {
                                    del_order_codes = new ArrayList<>();
                                    del_order_codes.add(99);
                                    del_order_codes.add(1);
                                    del_order_codes.add(98);
                                }
                                // Stored on the application object for other screens; this class
                                // never reads it back.
                                app.setDel_order_codes(del_order_codes);
                                Toast.makeText(OrderSearch.this,replyMsg, Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(OrderSearch.this,replyMsg, Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        JSONObject ret = (JSONObject) msg.obj;
                        if (ret.has("jo")){
                            JSONObject reply = ret.getJSONObject("jo");
                            String replyMsg = reply.getString("msg");
                            if(reply.getInt("code") == 1000){
                                // A confirmed receipt changes the row's state, so the whole search
                                // is reloaded from page 1 rather than editing one row.
                                orderSearchLists = new ArrayList<>();
                                pageIndex = 1;
                                getOrderListsByKeyword();
                                // --- 记录确认收货后需刷新的相关order_code ---
                                List<Integer> com_order_codes = null;
                                // Same scheme as the delete case: codes 2 and 3 lead with their
                                // own code and add 99 and 98, while 99 and any other value give
                                // all four codes, in the order shown.
                                if (order_code == 99){
                                    com_order_codes = new ArrayList<>();
                                    com_order_codes.add(99);
                                    com_order_codes.add(2);
                                    com_order_codes.add(3);
                                    com_order_codes.add(98);
                                }else if (order_code == 2){
                                    com_order_codes = new ArrayList<>();
                                    com_order_codes.add(2);
                                    com_order_codes.add(99);
                                    com_order_codes.add(98);
                                }else if(order_code == 3){
                                    com_order_codes = new ArrayList<>();
                                    com_order_codes.add(3);
                                    com_order_codes.add(99);
                                    com_order_codes.add(98);
                                }else {
                                    com_order_codes = new ArrayList<>();
                                    com_order_codes.add(2);
                                    com_order_codes.add(3);
                                    com_order_codes.add(98);
                                    com_order_codes.add(99);
                                }
                                app.setCom_order_codes(com_order_codes);
                                Toast.makeText(OrderSearch.this,replyMsg, Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // --- 回购 start ---
                case 4:
                    try {
                        // The rebuy reply is posted directly rather than wrapped, so here a null
                        // object is the network-failure case.
                        JSONObject backSkuLists = (JSONObject) msg.obj;
                        if (backSkuLists != null){
                            if (backSkuLists.getInt("code") == 1000){
                                // On success the cart is marked for refresh, its goods count is
                                // set to "-1", and the SKU ids collected by handleSecondBuy are
                                // handed over before MainActivity opens with index_flag 2.
                                app.setCartRefresh(true);
                                app.setCartGoodsNums("-1");
                                app.setSku_ids(sku_ids);
                                Intent intent = new Intent(OrderSearch.this, MainActivity.class);
                                intent .putExtra("index_flag", 2);
                                startActivity(intent);
                            }else {
                                ToolUtils.midToast(getApplicationContext(),backSkuLists.getString("msg"),1000);
                            }
                        }else {
                            ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // --- 回购 end ---
                case 5:
                    try {
                        JSONObject ret = (JSONObject) msg.obj;
                        if (ret.has("jo")){
                            JSONObject reply = ret.getJSONObject("jo");
                            // order_id is read from the wrapper, where the worker stored it,
                            // because the viewOrder reply is used here only for goods and shipping
                            // fields.
                            int order_id = ret.getInt("order_id");
                            if(reply.getInt("code") == 1000){
                                JSONObject data = reply.getJSONObject("data");
                                JSONArray order_goods = data.getJSONArray("order_goods");
                                String shipping_order = data.getString("shipping_order");
                                String shipping_cn = data.getString("shipping_company_name");
                                // Only the first goods item's image is passed on. An empty
                                // order_goods array makes getJSONObject(0) throw, and the catch
                                // below only logs it.
                                String imgUrl_1 = Helper.fixImgUrl(order_goods.getJSONObject(0).getString("image"));
                                Intent intent = new Intent(OrderSearch.this, ShippingDetail.class);
                                intent.putExtra("order_id", order_id);
                                intent.putExtra("shipping_order", shipping_order);
                                intent.putExtra("shipping_cn", shipping_cn);
                                intent.putExtra("imgUrl_1", imgUrl_1);
                                startActivity(intent);
                            }
                        }else {
                            ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    /**
     * Turns one page of the search reply into row maps and appends them to orderSearchLists, so
     * each page adds to the pages already loaded. It then picks the empty or list view and the
     * footer state, and pushes the list into the adapter. Null replies and non-1000 codes only
     * show a toast and leave the list unchanged.
     */
    private void getData(JSONObject jo) {
        try {
            if (jo == null) {
                ToolUtils.midToast(this.getApplicationContext(), "网络异常，请检查网络",1000);
                return;
            }else if (orderSearchLists == null) {
                // The search text was cleared while this page was on its way, so it is dropped.
                return;
            }else if (jo.getInt("code") == 1000) {
                // A successful reply also hides the offline panel that an earlier failed attempt
                // may have shown.
                container.setVisibility(View.VISIBLE);
                network_container.setVisibility(View.GONE);
                JSONObject data = jo.getJSONObject("data");
                JSONArray orderLists = data.getJSONArray("order_lists");
                JSONObject pageObj = data.getJSONObject("page");
                // Overwritten on every page, so the latest reply decides whether loadingMore may
                // continue.
                maxPage = pageObj.getInt("max_page");
                count = pageObj.getInt("count");
                if (orderLists.length() != 0) {
                    for (int i = 0; i < orderLists.length(); i++) {
                        JSONObject jsonObject = orderLists.getJSONObject(i);
                        JSONArray orderGoods = jsonObject.getJSONArray("order_goods");
                        // This local value shadows the order_code field for the rest of the loop
                        // body, so the evaluation logic below reads each order's own code.
                        int order_code = jsonObject.getInt("order_code");
                        List<Map<String, Object>> goodLists = new ArrayList<>();
                        for (int g = 0; g < orderGoods.length(); g++) {
                            JSONObject goodsData = orderGoods.getJSONObject(g);
                            Map<String, Object> goodsMap = new HashMap<>();
                            // Image paths go through Helper.fixImgUrl before they are stored, and
                            // the adapter receives the result.
                            String image = Helper.fixImgUrl(goodsData.getString("image"));
                            goodsMap.put("order_id", goodsData.getInt("order_id"));
                            goodsMap.put("sku", goodsData.getString("sku"));
                            goodsMap.put("sku_id", goodsData.getString("sku_id"));
                            goodsMap.put("image", image);
                            goodsMap.put("image", image);
                            goodsMap.put("goods_count", goodsData.getString("goods_count"));
                            goodsMap.put("goods_show_name", goodsData.getString("goods_show_name"));
                            goodsMap.put("total_amount", goodsData.getString("total_amount"));
                            goodsMap.put("attributes_list_name", goodsData.getString("attributes_list_name"));
                            goodLists.add(goodsMap);
                        }

                        // --- 评价 start ---
                        int is_eval = 2;
                        // is_eval starts at 2 and changes only for codes 4 and 5. For code 4 it
                        // becomes 0 if any goods item has is_commented 0; for code 5 it becomes 1
                        // if any item has is_commented 1. For example, code 4 with items at 1 and
                        // 0 gives 0, code 4 with every item at 1 stays 2, and code 5 with items at
                        // 0 and 1 gives 1.
                        if (order_code == 4){
                            for (int k = 0; k < orderGoods.length(); k++) {
                                int is_commented = orderGoods.getJSONObject(k).getInt("is_commented");
                                if (is_commented == 0 && is_eval != 0){
                                    is_eval = 0;
                                }
                            }
                        }else if (order_code == 5){
                            for (int k = 0; k < orderGoods.length(); k++) {
                                int is_commented = orderGoods.getJSONObject(k).getInt("is_commented");
                                if (is_commented == 1 && is_eval != 1){
                                    is_eval = 1;
                                }
                            }
                        }
                        // --- 评价 end ---

                        Map<String, Object> orderMap = new HashMap<>();
                        // --- 订单评价 start ---
                        orderMap.put("is_commented",is_eval);
                        // --- 订单评价 end ---
                        String orderState = ToolUtils.getCodeState(jsonObject.getInt("order_code"));
                        // Numbers and amounts are stored as the server sent them; only order_state
                        // is derived, through ToolUtils.getCodeState.
                        orderMap.put("order_id", jsonObject.getInt("order_id"));
                        orderMap.put("order_code", jsonObject.getInt("order_code"));
                        orderMap.put("shipping_code",jsonObject.getInt("shipping_code"));
                        orderMap.put("shipping_time",jsonObject.getInt("shipping_time"));
                        orderMap.put("order_sn",jsonObject.getString("order_sn"));
                        orderMap.put("order_state",orderState);
                        orderMap.put("total_amount",jsonObject.getString("total_amount"));
                        orderMap.put("user_money",jsonObject.getString("user_money"));
                        orderMap.put("pay_amount",jsonObject.getString("pay_amount"));
                        orderMap.put("goods",goodLists);
                        orderSearchLists.add(orderMap);
                    }
                }
                // Decides the view from the whole accumulated list, so a later page with no orders
                // still keeps the earlier rows visible.
                fun_isEmpty(orderSearchLists);
                // The footer shows the end state when the list is shorter than one page or has
                // reached the server's total. For example, with limit 20 and count 45, page 1
                // leaves 20 rows and paging continues; page 3 brings the list to 45, which equals
                // count, so paging ends. Otherwise the footer gets the literal state 5.
                if (orderSearchLists.size() < limit || orderSearchLists.size() == count) {
                    loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
                } else {
                    loadMoreAdapter.setLoadState(5);
                }
                myOrderFragmentAdapter.setData(orderSearchLists);
                loadMoreAdapter.notifyDataSetChanged();
            } else {
                ToolUtils.midToast(this.getApplicationContext(), jo.getString("msg"), 1000);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field, and the method works on whichever list it receives.
     */
    private void fun_isEmpty(List<Map<String, Object>> orderSearchLists) {
        if (orderSearchLists.size() != 0) {
            order_search_rv.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
        } else {
            order_search_rv.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        }
    }

    /**
     *按关键字搜索订单
     */
    private void getOrderListsByKeyword() {
        // Offline, no thread starts; the offline panel is shown instead. Online, the request runs
        // on a new thread, and its reply, even when null, is always posted as what 1 so that
        // getData can report the failure.
        try {
            // isFirstClick is reset so that search works again. refreshBtn retries with whatever
            // pageIndex and keyword are current at the time of the tap, and its own isFirstClick
            // check ignores taps while the retry runs.
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                isFirstClick = true;
                ToolUtils.midToast(this.getApplicationContext(), "网络异常，请检查网络",1000);
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFirstClick){
                            isFirstClick = false;
                            getOrderListsByKeyword();
                        }
                    }
                });
            } else {
                // 当第一页时显示加载窗
                if (pageIndex == 1) {
                    // Only a first page shows the blocking dialog; later pages show progress
                    // through the LOADING footer that loadingMore sets.
                    loading_dialog = AlertDialogUtils.showLoadingDialog(this);
                }
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // The request carries keyword, page, limit and user_token; inputValue and
                        // pageIndex are read when the thread runs, not when it was started.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("keyword",inputValue);
                        map.put("page",pageIndex);
                        map.put("limit",limit);
                        map.put("user_token",userToken);
                        JSONObject jo = Helper.httpRequest("getOrderListsByKeyword", map);
                        // Reset on the worker thread as soon as the reply arrives, before the
                        // handler has processed it.
                        isFirstClick = true;
                        msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jo;
                        handler.sendMessage(msg);
                        // Dismisses the dialog only for page 1, the same case in which it was
                        // shown.
                        if (pageIndex == 1) {
                            loading_dialog.dismiss();
                        }
                    }
                }.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * LoadMoreAdapter wraps MyOrderFragmentAdapter to add the footer. Rows go to the inner adapter
     * through setData, and redraws go through the outer one, which the RecyclerView actually
     * holds.
     */
    private void createAdapter(){
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(OrderSearch.this);
        order_search_rv.setLayoutManager(layoutManager);
        myOrderFragmentAdapter = new MyOrderFragmentAdapter(this);
        loadMoreAdapter = new LoadMoreAdapter(myOrderFragmentAdapter);
        order_search_rv.setAdapter(loadMoreAdapter);
        itemClick();
    }

    private void itemClick(){
        // Routes each row tap by the view id of the tapped control; pos is the row index into
        // orderSearchLists. Actions that send a request check and clear isFirstClick, and their
        // worker thread or dialog sets it back.
        myOrderFragmentAdapter.setOnRecyclerItemClickListener(new MyOrderFragmentAdapter.OnRecyclerItemClickListener() {
            int order_id;
            int shipping_code;
            @Override
            public void onRecyclerItemClick(View view, MyOrderFragmentAdapter.ViewName viewName, int pos) {
                switch (view.getId()){
                    // 付款
                    case R.id.order_payBtn:
                        // Payment only opens another screen and makes no request here, so it is
                        // not guarded.
                        goGoodPayment(pos);
                   break;
                    // 物流
                    case R.id.order_shipBtn:
                        if (isFirstClick){
                            isFirstClick = false;
                            goShipDetail(pos);
                        }
                        break;
                    // 删除
                    case R.id.order_delBtn:
                        if (isFirstClick){
                            isFirstClick = false;
                            delOrder(pos);
                        }
                        break;
                    // 二次购买
                    case R.id.order_buyBtn:
                        // 回购
                        if (isFirstClick){
                            isFirstClick = false;
                            handleSecondBuy(pos);
                        }
                        break;
                    // 确认收货
                    case R.id.order_conBtn:
                        if (isFirstClick){
                            isFirstClick = false;
                            confirmOrder(pos);
                        }
                        break;
                    // 评价
                    case R.id.order_evalBtn:
                    // Both evaluation buttons lead to the same handler; handleEvaluation uses the
                    // row's is_commented to tell first and follow-up reviews apart downstream.
                    case R.id.order_addevalBtn:
                        handleEvaluation(pos);
                        break;
                    // 售后
                    case R.id.after_saleBtn:
                        // Opens the refund and after-sale list, which does not depend on the
                        // tapped row.
                        Intent intent = new Intent(getApplicationContext(),ViewRefundSaleList.class);
                        startActivity(intent);
                        break;
                    default:
                        // Any other tap on the row opens OrderDetails with request code 234;
                        // onActivityResult uses that code to decide whether to reload.
                        if (orderSearchLists.size() > 0){
                            Intent order_details = new Intent(OrderSearch.this, OrderDetails.class);
                            order_details.putExtra("order_id", Integer.parseInt(orderSearchLists.get(pos).get("order_id").toString()));
                            order_details.putExtra("index", pos);
                            order_details.putExtra("order_code",order_code);
                            order_details.putExtra("is_from_where", "isFromOrderSearch");
                            startActivityForResult(order_details,234);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Stores the row index and its current is_commented in the first MyApplication slot, which
     * onResume reads back. It is used for single-item orders.
     */
    private void fun_setCommented_list(int pos, int is_commented) {
        Map<String, Object> map = new HashMap<>();
        map.put("index", pos);
        map.put("is_commented", is_commented);
        app.setCommented_list(map);
    }

    /**
     * Same map shape in the second slot, used for orders with several goods items, so the two
     * evaluation screens report back through different slots.
     */
    private void fun_setCommented_list2(int pos, int is_commented) {
        Map<String, Object> map = new HashMap<>();
        map.put("index", pos);
        map.put("is_commented", is_commented);
        app.setCommented_list2(map);
    }

    /**
     * Every branch releases the tap guard: the worker resets it for shipping_code 1, and the other
     * branches reset it at once. Code 1 passes the order data through handler case 5 to
     * ShippingDetail, while code 3 needs no request.
     */
    private void goShipDetail(int pos) {
        if (orderSearchLists.size() > 0){
            final int order_id = Integer.parseInt(orderSearchLists.get(pos).get("order_id").toString());
            int shipping_code = Integer.parseInt(orderSearchLists.get(pos).get("shipping_code").toString());
            /**
             * shipping_code为1时请求订单物流信息，为3时打开OrderShipping
             */
            if (shipping_code == 1){
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("order_id", order_id);
                                map.put("user_token", userToken);
                                JSONObject jo = Helper.httpRequest("viewOrder", map);
                                // The reply is wrapped together with order_id so that handler case
                                // 5 can open ShippingDetail without looking the row up again.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("jo", jo);
                                jsonObject.put("order_id", order_id);
                                isFirstClick = true;
                                msg = handler.obtainMessage();
                                msg.obj = jsonObject;
                                msg.what = 5;
                                handler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else if(shipping_code == 3){
                isFirstClick = true;
                Intent ship_intent = new Intent(OrderSearch.this, OrderShipping.class);
                ship_intent.putExtra("order_id", order_id);
                startActivity(ship_intent);
            }else {
                isFirstClick = true;
            }
        }
    }


    /**
     * 删除订单
     * @param pos
     */
    private void delOrder(int pos) {
        /**
         * 删除订单
         */
        final int order_id = Integer.parseInt(orderSearchLists.get(pos).get("order_id").toString());
        // The button listener is attached after showConfirmDialog, and only the positive button
        // starts the delete worker.
        dialogUtils = AlertDialogUtils.getInstance();
        // 创建一个消息对话框
        AlertDialogUtils.showConfirmDialog(this, "确定删除此订单吗？", "删除之后订单无法恢复，请慎重考虑");
        // 为确认框设置监听
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                // The guard is released when either button is pressed, rather than when the delete
                // reply arrives.
                isFirstClick = true;
                dialog.dismiss();
                // 显示确定按钮后窗口
                loading_dialog = AlertDialogUtils.showLoadingDialog(OrderSearch.this);
                try {
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("order_id",order_id);
                                map.put("user_token",userToken);
                                JSONObject jo = Helper.httpRequest("delOrder",map);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("jo",jo);
                                // pos is sent back with the reply so that handler case 2 removes
                                // the same row that was tapped.
                                jsonObject.put("position",pos);
                                loading_dialog.dismiss();
                                msg = handler.obtainMessage();
                                msg.what = 2;
                                msg.obj = jsonObject;
                                handler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }catch (Exception e){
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
     * 二次购买
     * @param pos
     */
    private void handleSecondBuy(int pos) {
        // Builds the rebuy request from the row's goods. Each item becomes sku_id plus goods_num,
        // taken from goods_count, and sku_ids collects the parsed ids for handler case 4. For
        // example, items with sku_id "7" count "2" and sku_id "9" count "1" send goods [{sku_id
        // "7", goods_num "2"}, {sku_id "9", goods_num "1"}] and store sku_ids [7, 9].
        if (orderSearchLists.size() > 0){
            final List<Map<String, Object>> goodsList = (List<Map<String, Object>>) orderSearchLists.get(pos).get("goods");
            final List<Map<String, Object>> goodLists = new ArrayList<>();
            sku_ids = new ArrayList<>();
            for (int i = 0; i < goodsList.size(); i++) {
                Map<String, Object> goodsMap = goodsList.get(i);
                Map<String, Object> goodsItem = new HashMap<>();
                goodsItem.put("sku_id",goodsMap.get("sku_id"));
                goodsItem.put("goods_num",goodsMap.get("goods_count"));
                goodLists.add(goodsItem);
                // parseInt throws on a sku_id that is not numeric; nothing catches that here, so
                // the rebuy stops before any request is sent.
                sku_ids.add(Integer.parseInt(goodsMap.get("sku_id").toString()));
            }
            try{
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> params = new HashMap<>();
                        params.put("goods",goodLists);
                        params.put("user_token",userToken);
                        // The goods list is sent as a JSON body through httpRequestJson, unlike
                        // the form-style Helper.httpRequest used by the other requests in this
                        // class.
                        JSONObject backSkuLists = Helper.httpRequestJson("addManyGoods",new JSONObject(params));
                        isFirstClick = true;
                        msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = backSkuLists;
                        handler.sendMessage(msg);
                    }
                }.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * 跳转到去付款界面
     * @param pos
     */
    private void goGoodPayment(int pos) {
        // Sends the order's total_amount, not pay_amount, as the amount, and passes order_id as a
        // String, unlike the int extras used for other screens.
        if (orderSearchLists.size() > 0){
            String total_amount = orderSearchLists.get(pos).get("total_amount").toString();
            String order_id = orderSearchLists.get(pos).get("order_id").toString();
            String order_sn = orderSearchLists.get(pos).get("order_sn").toString();
            Intent intent = new Intent(this, GoodPayment.class);
            intent.putExtra("amount",total_amount);
            intent.putExtra("order_sn",order_sn);
            intent.putExtra("order_id",order_id);
            startActivity(intent);
        }
    }

    /**
     * 确认收货
     * @param pos
     */
    private void confirmOrder(int pos) {
        // Same confirm-then-worker flow as delOrder; its reply goes to handler case 3, which
        // reloads the search on success.
        final int order_id = Integer.parseInt(orderSearchLists.get(pos).get("order_id").toString());
        dialogUtils = AlertDialogUtils.getInstance();
        // 创建一个消息对话框
        AlertDialogUtils.showConfirmDialog(this, "确认收货?", "为了保证您的售后权益，请收到商品检查无误后再确认收货");
        // 为确认框设置监听
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
                // 显示确定按钮后窗口
                loading_dialog = AlertDialogUtils.showLoadingDialog(OrderSearch.this);
                try {
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("order_id",order_id);
                                map.put("user_token",userToken);
                                JSONObject jo = Helper.httpRequest("confirmOrder",map);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("jo",jo);
                                jsonObject.put("position",pos);
                                // The loading dialog is dismissed before the result is posted, so
                                // it is gone even when the reply is a failure.
                                loading_dialog.dismiss();
                                msg = handler.obtainMessage();
                                msg.what = 3;
                                msg.obj = jsonObject;
                                handler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }catch (Exception e){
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

    // 处理评价
    private void handleEvaluation(int pos) {
        // Orders with one goods item open MyOrderEvaluation, with the goods list carried inside a
        // Bundle and the row recorded in the first slot. Orders with several items open OrderEval
        // by order_id and use the second slot. onResume later writes the reported is_commented
        // back into row pos.
        if (orderSearchLists.size() > 0){
            final List<Map<String, Object>> goodsList = (List<Map<String, Object>>) orderSearchLists.get(pos).get("goods");
            // The row's is_commented value is passed on and
            // stored together with the row index.
            int is_commented = Integer.parseInt(orderSearchLists.get(pos).get("is_commented").toString());
            // An order with no goods items also takes the else branch and opens OrderEval.
            if (goodsList.size() == 1){
                fun_setCommented_list(pos, is_commented);
                Intent intent = new Intent(this, MyOrderEvaluation.class);
                Bundle bundle = new Bundle();
                ArrayList goodsArrayList = new ArrayList<>();
                goodsArrayList.add(goodsList);
                bundle.putParcelableArrayList("order_goods", goodsArrayList);
                bundle.putInt("is_commented", is_commented);
                bundle.putInt("is_flag", 1);
                bundle.putString("is_from_where","isFromOrderSearch");
                bundle.putInt("order_code",order_code);
                intent.putExtras(bundle);
                startActivity(intent);
            }else{
                fun_setCommented_list2(pos, is_commented);
                Intent intent = new Intent(this, OrderEval.class);
                intent.putExtra("order_id", Integer.parseInt(orderSearchLists.get(pos).get("order_id").toString()));
                intent.putExtra("is_from_where", "isFromOrderSearch");
                intent.putExtra("order_code",order_code);
                startActivity(intent);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void editTextTouch(){
        // On finger down this shows the cursor at the end of the text and shows the search button;
        // the clear button appears only when the text is not blank. Returning false leaves the
        // event unconsumed, so the EditText still handles focus and the keyboard.
        search_et.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                search_et.setCursorVisible(true);
                search_et.setSelection(search_et.getText().length());
                search_btn.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(search_et.getText().toString().trim())){
                    clear_btn.setVisibility(View.INVISIBLE);
                }else {
                    clear_btn.setVisibility(View.VISIBLE);
                }
            }
            return false;
        });
    }

    private void editTextChange(){
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. Blank text hides the clear button, sets orderSearchLists
                // to null, resets the page and hides all three panels; if a search had run, the
                // adapter is given null and redrawn once.
                inputValue = s.toString().trim();
                if (TextUtils.isEmpty(inputValue)){
                    clear_btn.setVisibility(View.INVISIBLE);
                    // Null here makes getData drop any page reply that is still in flight, rather
                    // than showing results for the old keyword.
                    orderSearchLists = null;
                    pageIndex = 1;
                    noData.setVisibility(View.GONE);
                    order_search_rv.setVisibility(View.GONE);
                    network_container.setVisibility(View.GONE);
                    if (isSearch){
                        myOrderFragmentAdapter.setData(orderSearchLists);
                        loadMoreAdapter.notifyDataSetChanged();
                        isSearch = false;
                    }
                }else {
                    clear_btn.setVisibility(View.VISIBLE);
                }
            }

        });
        // The keyboard's action key starts a search behind the same guard as search_btn. Returning
        // false lets the EditText go on with its default handling of the action.
        search_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isFirstClick){
                    isFirstClick = false;
                    handle_searchBtn();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_back:
                finish();
                break;
            case R.id.search_btn:
                if (isFirstClick){
                    isFirstClick = false;
                    handle_searchBtn();
                }
                break;
            case R.id.clear_btn:
                // Setting empty text fires afterTextChanged, which does the actual reset of the
                // list and views.
                search_et.setText("");
                break;
            default:break;
        }
    }

    private void handle_searchBtn(){
        // The list is replaced and the page reset before the text is checked, so even a blank
        // attempt leaves an empty list instead of null.
        orderSearchLists = new ArrayList<>();
        pageIndex = 1;
        // Blank input only releases the guard. Non-blank input hides both buttons, scrolls to the
        // top, hides the cursor and the soft keyboard, and then fetches page 1.
        if (!TextUtils.isEmpty(inputValue)){
            search_btn.setVisibility(View.GONE);
            clear_btn.setVisibility(View.INVISIBLE);
            isSearch = true;
            order_search_rv.scrollToPosition(0);
            // --- 隐藏光标 start ---
            search_et.setCursorVisible(false);
            // --- 隐藏光标 end ---
            // --- 隐藏软键盘 start ---
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The decor view's window token is used, so the keyboard closes whichever view has
            // focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            // --- 隐藏软键盘 end ---
            getOrderListsByKeyword();
        } else {
            isFirstClick = true;
        }
    }

    private void setRecyclerOnScrollListener(){
        // Asks for the next page when scrolling comes to rest with the last item fully visible and
        // the latest scroll had a positive dy. For example, with 21 items, a last completely
        // visible position of 20 qualifies, while a drag back toward the top at the end does not.
        order_search_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Records whether the latest onScrolled delta had a positive dy, so a settle after
            // scrolling back up does not trigger loading.
            private boolean isSlidingUpward = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // 当不滑动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 获取最后一个完全显示的ItemPosition
                    int lastVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
                    int totalItemCount = manager.getItemCount();
                    // 判断是否到底了
                    if (lastVisibleItemPosition == (totalItemCount - 1) && isSlidingUpward) {
                        //执行加载数据操作：
                        loadingMore();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isSlidingUpward = dy > 0;
            }
        });
    }

    /**
     * 加载更多
     */
    private void loadingMore() {
        // Requests the next page only while pageIndex is below maxPage, and sets the LOADING
        // footer. For example, with maxPage 3 and pageIndex 3 no request is sent. Apart from that,
        // a list already holding count rows switches the footer to the end state.
        if(pageIndex < maxPage){
            pageIndex = pageIndex + 1;
            getOrderListsByKeyword();
            // Set after the worker thread has started; getData later replaces this state when the
            // page arrives.
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
            loadMoreAdapter.notifyDataSetChanged();
        }
        if (orderSearchLists.size() == count){
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 234 matches the requestCode used when OrderDetails was started from itemClick. The
        // reload happens only if OrderDetails also returned 234 and set the sale flag; the flag is
        // cleared after any 234/234 result.
        if (requestCode == 234 && resultCode == 234){
            if (app.getSaleFromOrderSearch()){
                orderSearchLists = new ArrayList<>();
                pageIndex = 1;
                getOrderListsByKeyword();
            }
            app.setSaleFromOrderSearch(false);
        }
    }
}
