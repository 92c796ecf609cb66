/*
 * Shows the user's after-sale orders as a paged list and handles the actions on each row. initData
 * fetches one page on a worker thread and posts the JSON to the main-looper handler as message 1.
 * The handler turns each order into a map of as_order_id, state and goods and appends it to
 * dataList, which the list adapter holds by reference. Scrolling the NestedScrollView to its
 * bottom raises pageIndex and fetches again until maxPage is reached, and onResume reloads from
 * page 1 when the static isRefresh flag is set. A confirmed delete calls the server off the main
 * thread and posts message 3, whose handler removes the row by its as_order_id.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRefundSaleList extends AppCompatActivity {
    private static final String TAG = "chunjiafu";
    private RecyclerView afterSaleList;
    private ViewRefundSaleListAdapter refundSaleListAdapter;
    private List<Map<String, Object>> dataList;
    private String userToken;
    /**
     * 1-based page number sent as "page"; 1 also decides whether the full-screen loading dialog is
     * shown.
     */
    private int pageIndex = 1;
    /**
     * Page size sent as "limit", also used in the handler to decide whether more pages can follow.
     */
    private int limit = 12;
    /**
     * Filled from data.page.max_page in each reply and checked by loadingMore before it asks for
     * the next page.
     */
    private int maxPage = 0;
    /**
     * Filled from data.page.count; the handler compares it with the number of rows in a reply.
     */
    private int count = 0;
    private NestedScrollView refund_sale_gv;
    private LoadMoreAdapter loadMoreAdapter;
    private LinearLayout noNetwork;
    private TextView retry;
    private LinearLayout nodata;
    private ImageView img_tip;
    private TextView txt_tip;
    private Toolbar toolbar;



    /**
     * Stays false while the delete confirm dialog is open, so a second tap on delete cannot open
     * another dialog; each dialog button sets it back to true.
     */
    private boolean isPreventContinuousClicks=true;

    /* 如果点击到退货页面返回此页面时，需要进行刷新，此变量用来判断是否需要刷新 */
    public static boolean isRefresh = false;

    /* 加载dialog */
    private AlertDialog loading_dialog;

    /* 防止重复点击刷新页面 */
    private Boolean isFirstClick = true;
    /**
     * Reused for each order the handler parses, but a fresh HashMap is assigned every time, so the
     * rows in dataList do not share a map.
     */
    Map<String, Object> orderMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colour string is ARGB, so the leading FF makes the status bar fully opaque.
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_refund_sale_list);
        // Read once here; every list and delete request sends this token.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        initView();
    }

    /**
     * 生命周期响应
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Only reloads when isRefresh is true; it is set to false afterwards so later resumes keep
        // the loaded pages.
        if (isRefresh) {
            // The clear also empties the list the adapter still holds, until the handler gives it
            // the new list through setData.
            dataList.clear();
            dataList = new ArrayList<>();
            // Page 1 makes initData show the loading dialog and restart paging.
            pageIndex = 1;
            initData();
            isRefresh = false;
        }
    }

    /**
     * 初始化视图
     */
    private void initView() {

        noNetwork = findViewById(R.id.noNetwork);
        nodata = findViewById(R.id.nodata);
        img_tip = findViewById(R.id.img_tip); //提示图片
        txt_tip = findViewById(R.id.txt_tip); //提示文字
        retry = findViewById(R.id.click_retry);
        afterSaleList = findViewById(R.id.refund_sale);
        refund_sale_gv = findViewById(R.id.refund_sale_gv);
        dataList = new ArrayList<>();
        pageIndex = 1;
        // The request starts before createAdapter runs, which still works because its reply is
        // handled on the main looper only after onCreate returns.
        initData();

        // 初始化 Toolbar
        initToolBar();

        // 初始化适配器
        createAdapter();

        setScrollView(); // 绑定nestedscrollview的滚动事件

    }

    /**
     * 初始化Toolbar
     */
    private void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("退款/售后");
        // The toolbar must be the support action bar before the navigation listener is set, or the
        // back arrow has nothing to handle.
        setSupportActionBar(toolbar); //先为 Activity 配置一个 支持的 ActionBar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewRefundSaleList.this.finish();
            }
        });
    }

    /**
     * 初始化数据区
     */
    public void initData() {
        try {
            // Offline: hide the list, show the no-network view and wire retry to reload from page
            // 1.
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                // Re-armed so that the next retry tap is accepted.
                isFirstClick = true;
                noNetwork.setVisibility(View.VISIBLE);
                refund_sale_gv.setVisibility(View.GONE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // isFirstClick lets one retry through until the request thread sets it
                        // back to true, so quick repeated taps start only one reload.
                        if (isFirstClick) {
                            isFirstClick = false;
                            dataList = new ArrayList<>();
                            pageIndex = 1;
                            initData();
                        }
                    }
                });
            }
            else {
                if (pageIndex == 1) {
                    // Only the first page gets the blocking dialog; later pages show the loading
                    // footer that loadingMore sets.
                    loading_dialog = AlertDialogUtils.showLoadingDialog(this);
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);
                        map.put("limit", limit);
                        map.put("page", pageIndex);
                        // Blocking network call, which is why it runs on this thread and not the
                        // UI thread.
                        JSONObject result = Helper.httpRequest("get_as_order_list", map); //获得数据
                        loading_dialog.dismiss();
                        isFirstClick = true;

                        // get data
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }
                }).start();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    try {
                        JSONObject result = (JSONObject) msg.obj;
                        if (result == null) {
                            // A null reply leaves the screen as it is.
                            break;
                        }
                        // 1000 is the success code; any other code changes nothing on screen.
                        if (result.getInt("code") == 1000) {
                            noNetwork.setVisibility(View.GONE);
                            refund_sale_gv.setVisibility(View.VISIBLE);
                            JSONObject data = (JSONObject)result.get("data");
                            JSONArray as_order_lists = data.getJSONArray("as_order_lists");
                            JSONObject page = data.getJSONObject("page");
                            maxPage = page.getInt("max_page");
                            count = page.getInt("count");
                            // Orders are appended, so each new page is added below the rows
                            // already loaded.
                            if (as_order_lists.length() > 0) {
                                for (int i = 0; i < as_order_lists.length(); i++) {
                                    orderMap = new HashMap<String, Object>();
                                    int as_order_id = as_order_lists.getJSONObject(i).getInt("as_order_id");
                                    int state = as_order_lists.getJSONObject(i).getInt("state");
                                    JSONArray goods = as_order_lists.getJSONObject(i).getJSONArray("after_sale_order_goods");
                                    List<Map<String, Object>> good_array = new ArrayList<>();
                                    for (int j = 0; j < goods.length(); j++) {
                                        JSONObject good = goods.getJSONObject(j);
                                        Map<String, Object> map = new HashMap<>();
                                        // The image path is passed through Helper.fixImgUrl before
                                        // it is stored; price holds the apply_refund_amount
                                        // string.
                                        map.put("image",Helper.fixImgUrl(good.getString("image")));
                                        map.put("name", good.getString("goods_show_name"));
                                        map.put("attr", good.getString("attributes_list_name"));
                                        map.put("price", good.getString("apply_refund_amount"));
                                        good_array.add(map);
                                    }
                                    orderMap.put("as_order_id", as_order_id);
                                    orderMap.put("state", state);
                                    orderMap.put("goods", good_array);
                                    dataList.add(orderMap);
                                }
                            }
                            // Marks the end of the list. Example with limit 12: a first page of 5
                            // orders leaves dataList at 5, which is under 12, so it ends; a full
                            // page of 12 when count is 12 ends through the last check.
                            if (dataList.size() < limit || as_order_lists.length() < limit || as_order_lists.length() == count) {
                                loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
                                Log.i(TAG, "handleMessage: jiopp");
                            }

                            // 判段是否为空
                            if (dataList.size() == 0) {
                                nodata.setVisibility(View.VISIBLE);
                                refund_sale_gv.setVisibility(View.GONE);
                            }
                            else {
                                nodata.setVisibility(View.GONE);
                                refund_sale_gv.setVisibility(View.VISIBLE);
                            }

                            refundSaleListAdapter.setData(dataList);
                            // Notified through the wrapping LoadMoreAdapter, which is the adapter
                            // attached to the RecyclerView, so the rows and the footer redraw
                            // together.
                            loadMoreAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 3: {
                    try {
                        JSONObject json = (JSONObject) msg.obj;
                        // JSONObject.put with a null value stores no key, so a null server reply
                        // reaches the network-error toast below.
                        if (json.has("obj")) {
                            // The row is looked up by its as_order_id now: rows deleted or reloaded
                            // since the tap have moved it, or it is gone (position stays -1).
                            int position = -1;
                            for (int i = 0; i < dataList.size(); i++) {
                                // Both sides are boxed Integers, so equals compares their values;
                                // if an id appeared twice, the last match would be used.
                                if (dataList.get(i).get("as_order_id").equals(json.getInt("id"))) {
                                    position = i;
                                }
                            }
                            JSONObject result = (JSONObject) json.get("obj");
                            if (result.getInt("code") == 1000) {
                                // The row is removed from the view and from dataList at that position.
                                if (position >= 0) {
                                    loadMoreAdapter.notifyItemRemoved(position);
                                    dataList.remove(position);
                                }
                                refundSaleListAdapter.setData(dataList);
                                Log.i(TAG, "handleMessage: " + dataList);
                                if (dataList.isEmpty()) {
                                    Log.i(TAG, "handleMessage: sssss");
                                    nodata.setVisibility(View.VISIBLE);
                                    afterSaleList.setVisibility(View.GONE);
                                } else {
                                    nodata.setVisibility(View.GONE);
                                    afterSaleList.setVisibility(View.VISIBLE);
                                }
                                // The server's msg is shown whether the delete succeeded or not.
                                InfoVerify.midToast(getApplicationContext(), result.getString("msg"));
                            } else {
                                InfoVerify.midToast(getApplicationContext(), result.getString("msg"));
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            return false;
        }
    });

    /**
     * 创建适配器
     */
    private void createAdapter() {
        // The RecyclerView shows LoadMoreAdapter wrapped around the list adapter, so the footer
        // row sits after the order rows.
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        afterSaleList.setLayoutManager(manager);
        refundSaleListAdapter = new ViewRefundSaleListAdapter(getApplicationContext());
        loadMoreAdapter = new LoadMoreAdapter(refundSaleListAdapter);
        afterSaleList.setAdapter(loadMoreAdapter);
        itemClick();
    }

    /**
     * 设置适配器点击事件
     */
    private void itemClick() {
        refundSaleListAdapter.setMonRecycerItemClickListener(new ViewRefundSaleListAdapter.OnRecycerItemClickListener() {
            @Override
            public void OnItemClick(View view, ViewRefundSaleListAdapter.ViewName viewName, int position) {
                // Dispatches on the id of the tapped button inside the row, not on the viewName
                // argument.
                switch (view.getId()) {
                    case R.id.return_goods: //售后申请
                        getGoodReturn(position);
                        Log.i(TAG, "OnItemClick: aaa");
                        break;
                    case R.id.del_order: //删除订单
                        getGoodDelDialog(position);
                        Log.i(TAG, "OnItemClick: bb");
                        break;
                    case R.id.view_details: //查看详情
                        goRefundGoodDetail(position);
                        Log.i(TAG, "OnItemClick: ccc");
                        break;
                }
            }
        });

    }

    /**
     * 售后申请价跳转
     */
    public void getGoodReturn(int position){
        // Goes ahead only when InfoVerify.isFastClick() returns true.
        if (InfoVerify.isFastClick()) {
            Intent intent = new Intent(getApplicationContext(), ViewRefundGoodReturn.class);
            // Ids are stored as boxed Integers, so a cast is needed before the int is taken.
            intent.putExtra("as_order_id", ((Integer) dataList.get(position).get("as_order_id")).intValue()); // 这个订单
            // Started with request code 1.
            startActivityForResult(intent, 1);
        }
    }

    /**
     * 删除售后订单事件
     */
    public void getGoodDelDialog(final int position){
        if(isPreventContinuousClicks){
            isPreventContinuousClicks = false;
            AlertDialogUtils customAlertDialog = AlertDialogUtils.getInstance();
            customAlertDialog.showConfirmDialog(ViewRefundSaleList.this, "确定要删除此订单吗？", "删除之后订单无法恢复，请慎重考虑!");
            customAlertDialog.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onPositiveButtonClick(AlertDialog alertDialog) {
                    isPreventContinuousClicks=true;
                    alertDialog.dismiss();
                    try {
                        // The id is read when the user confirms, from the position captured at the
                        // tap; the handler later finds the row again by this id.
                        final int delid = (Integer) dataList.get(position).get("as_order_id");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("as_order_id", delid);
                                    map.put("user_token", userToken);
                                    JSONObject result = Helper.httpRequest("del_as_order", map);
                                    // The reply is wrapped with the id because the handler only
                                    // receives msg.obj.
                                    JSONObject json = new JSONObject();
                                    // The as_order_id travels with the result so the handler
                                    // knows which row to remove.
                                    json.put("id", delid);
                                    json.put("obj", result);
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.obj = json;
                                    handler.sendMessage(msg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNegativeButtonClick(AlertDialog alertDialog) {
                    isPreventContinuousClicks=true;
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * 查看退货详情
     */
    public void goRefundGoodDetail(int position){
        if (InfoVerify.isFastClick()) {
            Intent intent = new Intent(getApplicationContext(), ViewRefundGoodDetail.class);
            intent.putExtra("as_order_id", ((Integer) dataList.get(position).get("as_order_id")).intValue());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * nestedscrollview滚动监听事件
     */
    private void setScrollView() {
        refund_sale_gv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //scrollY 当前滑动位置 ，oldSctollY 原始位置
                //当滑动到最底部时
                if(scrollY == v.getChildAt(0).getMeasuredHeight()-v.getMeasuredHeight()){
                    loadingMore(); // 开始加载
                }
            }
        });
    }

    /**
     * 滚动到底部进行加载更多
     */
    private void loadingMore() {
        // Example: with maxPage 3, a call at page 1 fetches page 2, and a call at page 3 does
        // nothing.
        if (pageIndex < maxPage) {
            pageIndex ++;
            initData();
            // The footer is switched to loading while the request thread is still running.
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
            loadMoreAdapter.notifyDataSetChanged();
        }
    }
}
