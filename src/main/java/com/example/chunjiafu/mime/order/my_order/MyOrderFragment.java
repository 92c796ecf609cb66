/*
 * Shows one status-filtered, page-by-page list of the user's orders and the actions on each order.
 * getOrderLists fetches a page on a worker thread and posts the JSON to handler. Handler case 1
 * passes it to getOrderListData, which appends rows to list and pushes them through
 * MyOrderFragmentAdapter, wrapped by LoadMoreAdapter. Row buttons start delete, confirm-receipt,
 * rebuy and tracking requests the same way, and each reply comes back under its own message code.
 * State shared with other screens lives in MyApplication: lists of status codes whose lists must
 * reload, and maps naming a row whose is_commented value must be patched. onResume consumes both.
 */
package com.example.chunjiafu.mime.order.my_order;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link MyOrderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyOrderFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ShopDemo";

    private static final int mParam1 = 99;
    private static final int mParam2 = 1;

    /**
     * Status code this list is filtered by. It is sent as order_code in every getOrderLists
     * request and compared against the code lists in MyApplication to decide whether this list
     * reloads.
     */
    private int order_code;
    /**
     * Rows shown by the adapter, one map per order, each with a goods key holding a list of
     * per-good maps. Pages are appended to it, and it is replaced by a new empty list whenever
     * loading restarts from page 1.
     */
    private List<Map<String, Object>> list = null ;
    private View rootView;
    private String userToken;
    private MyOrderFragmentAdapter myOrderFragmentAdapter = null;
    private LoadMoreAdapter loadMoreAdapter = null;
    private TextView title;
    private RecyclerView orderFragment_rv; // 订单列表
    private SwipeRefreshLayout swipeFresh_layout; // 下拉刷新
    private LinearLayoutManager linearLayoutManager;
    private AlertDialog.Builder builder; // 弹窗提示框
    /**
     * pageIndex is the last page requested and limit is the page size sent to the server. maxPage
     * and count come from the page object of the latest reply; loadingMore stops once pageIndex
     * reaches maxPage.
     */
    private int pageIndex, limit=20, maxPage=0, count=0; // 页数
    private androidx.appcompat.app.AlertDialog loading_dialog;
    /**
     * Reused by every worker thread in this class to post its result to handler.
     */
    private Message msg;
    private LinearLayout swipeFresh_tip, noData, network_container; // 下拉刷新提示, 没有订单时的提示, 网络异常时的布局
    private Button refreshBtn; // 网络较差点击刷新的按钮
    private MyApplication app;
    /**
     * SKU ids of the last rebuy request, kept here so handler case 4 can hand them to
     * MyApplication after the server answers.
     */
    private List<Integer> sku_ids = null;
    /**
     * Tap guard. It is set false when a guarded action starts and back to true when its request
     * returns or its dialog is answered, so repeated taps start only one action.
     */
    private Boolean isFirstClick = true;
    /**
     * True while no first-page loading dialog is showing. getOrderLists shows the dialog only when
     * this is true, and the worker sets it back after dismissing the dialog.
     */
    private boolean isLoading = true;
    private AlertDialogUtils dialogUtils;

    public MyOrderFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param order_code 订单状态码
     * @param pageIndex 页码
     * @return A new instance of fragment MyOrderFragment.
     */
    public static MyOrderFragment newInstance(int order_code, int pageIndex) {
        // Stores the status code and page under the keys mParam1 and mParam2, which onCreate reads
        // back.
        MyOrderFragment fragment = new MyOrderFragment();
        Bundle args = new Bundle();
        args.putInt("mParam1", order_code);
        args.putInt("mParam2", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page argument is read here, but pageIndex is set to 1 just below, so every list
        // starts from its first page.
        if (getArguments() != null) {
            order_code = getArguments().getInt("mParam1");
            pageIndex = getArguments().getInt("mParam2");
        }
        // 初始化
        list = new ArrayList<>();
        pageIndex = 1;
        // 获取用户的令牌
        userToken = Helper.getUserInfo(getContext(), "user_token");
        // The application object holds the cross-screen refresh state that onResume reads and that
        // the handler cases write.
        app = ((MyApplication) getActivity().getApplication());
    }

    @Override
    public void onResume() {
        super.onResume();
        /** 根据其他列表的操作结果刷新当前列表 */
        if (app.getDel_order_codes() != null) {
            List<Integer> temp_list = app.getDel_order_codes();
            for (int i = 0; i < temp_list.size(); i++) {
                if (temp_list.get(i) == order_code) {
                    handle_refreshData(order_code);
                    temp_list.remove(i);
                }
            }
            if (temp_list.size() != 0) {
                app.setDel_order_codes(temp_list);
            } else {
                app.setDel_order_codes(null);
            }
        }

        // Codes queued by a confirmed receipt in handler case 3, handled the same way.
        if (app.getCom_order_codes() != null) {
            List<Integer> temp_list = app.getCom_order_codes();
            for (int i = 0; i < temp_list.size(); i++) {
                if (temp_list.get(i) == order_code) {
                    handle_refreshData(order_code);
                    temp_list.remove(i);
                }
            }
            if (temp_list.size() != 0) {
                app.setCom_order_codes(temp_list);
            } else {
                app.setCom_order_codes(null);
            }
        }

        // Set by handleEvaluation before the single-good evaluation screen opens: index is a row
        // position in list, and is_commented is the value written back into that row. The map is
        // cleared after the check, so it is applied on one resume only. The adapters exist here
        // because onCreateView runs before onResume.
        if (app.getCommented_list() != null) {
            int is_commented = Integer.parseInt(app.getCommented_list().get("is_commented").toString());
            int index = Integer.parseInt(app.getCommented_list().get("index").toString());
            list.get(index).put("is_commented", is_commented);
            myOrderFragmentAdapter.setData(list);
            loadMoreAdapter.notifyDataSetChanged();
        }
        app.setCommented_list(null);

        // Same as above for the multi-good evaluation path, which handleEvaluation records in this
        // second map.
        if (app.getCommented_list1() != null) {
            int is_commented = Integer.parseInt(app.getCommented_list1().get("is_commented").toString());
            int index = Integer.parseInt(app.getCommented_list1().get("index").toString());
            list.get(index).put("is_commented", is_commented);
            myOrderFragmentAdapter.setData(list);
            loadMoreAdapter.notifyDataSetChanged();
        }
        app.setCommented_list1(null);



        // Codes under eval_order_codes are consumed the same way; this class never sets them
        // itself.
        if (app.getEval_order_codes() != null) {
            List<Integer> temp_list = app.getEval_order_codes();
            for (int i = 0; i < temp_list.size(); i++) {
                if (temp_list.get(i) == order_code) {
                    handle_refreshData(order_code);
                    temp_list.remove(i);
                }
            }
            if (temp_list.size() != 0) {
                app.setEval_order_codes(temp_list);
            } else {
                app.setEval_order_codes(null);
            }
        }

        // Sale codes are only checked while the MyOrderRefresh flag is set. The flag is cleared
        // only once the sale code list is empty, so a code left over for another list keeps the
        // flag set.
        if (app.getMyOrderRefresh()) {
            if (app.getSale_order_codes() != null) {
                List<Integer> temp_list = app.getSale_order_codes();
                for (int i = 0; i < temp_list.size(); i++) {
                    if (temp_list.get(i) == order_code) {
                        handle_refreshData(order_code);
                        temp_list.remove(i);
                    }
                }
                if (temp_list.size() != 0) {
                    app.setSale_order_codes(temp_list);
                } else {
                    app.setSale_order_codes(null);
                    app.setMyOrderRefresh(false);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is kept across view recreation. initView still runs every time, so
            // views are looked up again and the list is fetched again from page 1.
            rootView = inflater.inflate(R.layout.fragment_my_order, container, false);
        }
        initView();
        return rootView;
    }


    /** 刷新我的订单中的数据 */
    private void handle_refreshData(int order_code) {
        // Starts a fresh load from page 1 for the given code, scrolls to the top and shows the
        // pull-down tip for two seconds. Every caller passes this list's own code.
        list = new ArrayList<>();
        pageIndex = 1;
        getOrderLists(order_code);
        orderFragment_rv.scrollToPosition(0);
        showSwipeTips();
    }

    private void initView() {
        // Views are looked up again on each onCreateView because the root view may be reused. Then
        // the adapter chain, swipe and scroll listeners, and the first page request are set up in
        // that order, since the reply to getOrderLists expects the adapters and views to exist.
        title = rootView.findViewById(R.id.title);
        orderFragment_rv = rootView.findViewById(R.id.orderFragement_rv);
        noData = rootView.findViewById(R.id.noData); // 暂无订单的整个布局
        swipeFresh_layout = rootView.findViewById(R.id.swipeFresh_layout); // 下拉刷新
        swipeFresh_layout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark); // 刷新图标颜色
        swipeFresh_tip = rootView.findViewById(R.id.swipeFresh_tip); // 下拉刷新提示

        network_container = rootView.findViewById(R.id.network_container);
        refreshBtn = rootView.findViewById(R.id.refreshBtn);


        // 订单适配器
        createOrderAdapter();

        // 设置刷新器
        setSwipeFresh();
        // 列表滑动事件
        setRecyclerOnScrollListener();
        // 展示列表内容
        list = new ArrayList<>();
        pageIndex = 1;
        getOrderLists(order_code);
    }

    /**
     * 解析数据
     */
    private void getOrderListData(JSONObject jo) {
        try {
            // A null reply means the request failed. The rows already shown and the visible
            // layouts stay unchanged.
            if (jo == null) {
                ToolUtils.midToast(getContext(), "网络异常，请检查网络", 1000);
                return;
            }
            // Only code 1000 counts as success. Any other code shows the server's msg and leaves
            // the list as it was.
            if (jo.getInt("code") != 1000) {
                ToolUtils.midToast(getContext(), jo.getString("msg"), 1000);
                return;
            }
            // A successful reply switches from the network-error layout back to the list.
            swipeFresh_layout.setVisibility(View.VISIBLE);
            network_container.setVisibility(View.GONE);
            JSONObject data = jo.getJSONObject("data"); // data
            JSONArray orderLists = data.getJSONArray("order_lists"); // order_lists
            JSONObject page = data.getJSONObject("page"); // page
            // maxPage bounds loadingMore, and count is compared below with the number of rows
            // held.
            maxPage = page.getInt("max_page"); // 页数
            count = page.getInt("count"); // 记录总数
            if (orderLists.length() != 0) {
                // Each order becomes one map appended to list, so pages accumulate until a refresh
                // replaces list.
                for (int i = 0; i < orderLists.length(); i++) {
                    JSONObject orderData = orderLists.getJSONObject(i); // 单条订单数据
                    JSONArray orderGoods = orderData.getJSONArray("order_goods"); // 当前单条订单的商品数据
                    int order_code = orderData.getInt("order_code"); // 订单状态码
                    List<Map<String, Object>> goodlist = new ArrayList<>(); // 订单中的商品列表
                    // 商品列表
                    for (int j = 0; j < orderGoods.length(); j++) {
                        // Goods values are stored as strings except order_id; sku_id is parsed
                        // back to an int in handleSecondBuy.
                        JSONObject goodsData = orderGoods.getJSONObject(j);
                        Map<String, Object> goodsMap = new HashMap<>();
                        String image = Helper.fixImgUrl(goodsData.getString("image"));
                        goodsMap.put("order_id", goodsData.getInt("order_id")); //订单id
                        goodsMap.put("sku_id", goodsData.getString("sku_id")); //商品SKUid
                        goodsMap.put("sku", goodsData.getString("sku")); //商品SKU名字
                        goodsMap.put("image", image); //商品图片
                        goodsMap.put("goods_count", goodsData.getString("goods_count")); //商品购买数量
                        goodsMap.put("goods_show_name", goodsData.getString("goods_show_name")); //商品名
                        goodsMap.put("total_amount", goodsData.getString("total_amount")); //商品购买总金额(买的数量*商品售价)
                        goodsMap.put("attributes_list_name", goodsData.getString("attributes_list_name"));
                        goodlist.add(goodsMap);
                    }

                    // 先对评价做一个处理
                    int iscommented = 2;
                    // The row's is_commented starts at 2. For status 4 it becomes 0 if any good
                    // has is_commented 0; for status 5 it becomes 1 if any good has is_commented
                    // 1; all other statuses keep 2. Example: status 4 with goods marked 1 and 0
                    // gives 0, while goods marked 1 and 1 keep 2.
                    if (order_code==4) {
                        for (int m=0; m < orderGoods.length(); m++) {
                            JSONObject good = orderGoods.getJSONObject(m);
                            if (good.getInt("is_commented") == 0) {
                                if (iscommented != 0) {
                                    iscommented = 0;
                                }
                            }
                        }
                    } else if (order_code==5) {
                        for (int m=0; m < orderGoods.length(); m++) {
                            JSONObject good = orderGoods.getJSONObject(m);

                            if (good.getInt("is_commented") == 1) {

                                if (iscommented != 1) {

                                    iscommented = 1;
                                }
                            }
                        }
                    }

                    Map<String,Object> orderMap = new HashMap<>();
                    orderMap.put("is_commented", iscommented);
                    // The label is derived from the numeric status code by ToolUtils.getCodeState.
                    String order_state = ToolUtils.getCodeState(orderData.getInt("order_code"));
                    orderMap.put("order_id", orderData.getInt("order_id")); //订单id
                    orderMap.put("order_code", orderData.getInt("order_code")); //订单状态码
                    orderMap.put("shipping_code", orderData.getInt("shipping_code")); //订单的配送方式 1.快递 2.自提 3.外送
                    orderMap.put("shipping_time", orderData.getInt("shipping_time")); //签收时间
                    orderMap.put("order_sn", orderData.getString("order_sn")); //订单编号
                    orderMap.put("order_state", order_state); //订单状态值
                    orderMap.put("total_amount", orderData.getString("total_amount")); //商品总价值(不含运费)
                    orderMap.put("user_money", orderData.getString("user_money")); //使用余额支付金额
                    orderMap.put("pay_amount",orderData.getString("pay_amount")); //支付金额
                    orderMap.put("goods", goodlist);
                    list.add(orderMap);
                }
            }
            // Runs after every successful reply, so an empty first page shows the no-order layout.
            fun_isEmpty(list);

            // The footer gets the end state when the rows held are fewer than one page or equal
            // the total count, and state 5 otherwise. Example with limit 20 and count 45: after
            // page 1, 20 rows give state 5; after page 3, 45 rows equal count and give the end
            // state.
            if ( list.size()<(limit) || list.size()==count) {
                loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END); // 加载结束
            } else {
                loadMoreAdapter.setLoadState(5);
            }

            // The inner adapter always receives the whole accumulated list, not just the new page;
            // the notification goes to the wrapping adapter.
            myOrderFragmentAdapter.setData(list);
            loadMoreAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fun_isEmpty(List<Map<String, Object>> list) {
        // Toggles between the list and the no-order layout depending on whether any row is held.
        if (list.size() != 0) {
            orderFragment_rv.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
        } else {
            orderFragment_rv.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        }
    }


    // 获取订单列表
    private void getOrderLists(final int order_code) {

        try {
            // Offline: the list area is replaced by the network-error layout, and the refresh
            // button gets a listener that retries from page 1 for the same code.
            if (!InfoVerify.isConnectedNet(getContext())) { // 判断网络是否畅通
                // Released here so the first tap on the refresh button is accepted.
                isFirstClick = true;
                ToolUtils.midToast(getContext(), "网络异常，请检查网络", 1000);
                swipeFresh_layout.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);

                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guard stays false until the retried request returns, so further taps
                        // are ignored meanwhile.
                        if (isFirstClick) {
                            isFirstClick = false;
                            // 初始化
                            list = new ArrayList<>();
                            pageIndex = 1;
                            getOrderLists(order_code);
                        }
                    }
                });

            } else {

                // The blocking loading dialog appears only for a first page, not for pages added
                // by scrolling.
                if (pageIndex == 1 && isLoading) { // 加载第一页时显示加载框

                    loading_dialog = AlertDialogUtils.showLoadingDialog(getContext());
                    isLoading = false;

                }

                // The request runs off the main thread. Its reply reaches handler as message 1,
                // which parses it and stops the refresh animation.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        // 取得网络我的订单数据
                        Map<String, Object> map = new HashMap<>();
                        map.put("order_code", order_code);
                        // pageIndex is read when the worker runs, so it carries the page the
                        // caller set just before.
                        map.put("page", pageIndex);
                        map.put("limit", limit);
                        map.put("user_token", userToken);
                        JSONObject jo = Helper.httpRequest("getOrderLists", map);
                        // Re-enables guarded taps once the request has returned, whatever its
                        // outcome.
                        isFirstClick = true;
                        msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jo;
                        handler.sendMessage(msg);

                        // Dismisses the dialog shown above for page 1 and allows it to be shown
                        // again on the next first-page load.
                        if (pageIndex == 1) { // 第一页加载完毕，关闭加载框

                            loading_dialog.dismiss();
                            isLoading = true;

                        }
                    }
                }.start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createOrderAdapter() {
        // The RecyclerView holds LoadMoreAdapter, which wraps MyOrderFragmentAdapter. Data is
        // given to the inner adapter through setData, and change notifications go to the outer
        // one.
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        orderFragment_rv.setLayoutManager(linearLayoutManager);
        myOrderFragmentAdapter = new MyOrderFragmentAdapter(getContext());
        loadMoreAdapter = new LoadMoreAdapter(myOrderFragmentAdapter);
        orderFragment_rv.setAdapter(loadMoreAdapter);
        itemClick();
    }

    private void itemClick() {

        // Clicks are dispatched by the id of the tapped view. Delete, confirm, tracking and rebuy
        // are guarded by isFirstClick; payment, evaluation and the after-sale list are not.
        myOrderFragmentAdapter.setOnRecyclerItemClickListener(new MyOrderFragmentAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onRecyclerItemClick(View v, MyOrderFragmentAdapter.ViewName viewName, int position) {

                switch (v.getId()) {
                    case R.id.order_payBtn: // 付款
                        goGoodPayment(position);
                        break;
                    case R.id.order_delBtn: // 删除订单
                        if (isFirstClick) {
                            isFirstClick = false;
                            delOrder(position);
                        }
                        break;
                    case R.id.order_conBtn: // 确认收货
                        if (isFirstClick) {
                            isFirstClick = false;
                            confirmOrder(position);
                        }
                        break;
                    case R.id.order_shipBtn: // 查看物流
                        if (isFirstClick) {
                            isFirstClick = false;
                            goShipDetail(position);
                        }
                        break;
                    case R.id.order_buyBtn: // 再次购买
                        if (isFirstClick) {
                            isFirstClick = false;
                            handleSecondBuy(position);
                        }
                        break;
                    case R.id.order_evalBtn: // 评价
                    case R.id.order_addevalBtn: // 追加评价
                        handleEvaluation(position);
                        break;
                    case R.id.after_saleBtn: // 售后订单
                        Intent intent = new Intent(getActivity(), ViewRefundSaleList.class);
                        startActivity(intent);
                        break;
                    default: // 点击单独任一商品item当前订单内的所有商品，进入订单详情

                        // Any other view opens the order details for the tapped row. It passes
                        // this list's status code rather than the row's, and sets the static
                        // InfoVerify.isCanAfterSale to false only when the row's own status code
                        // is 9.
                        if (list.size() > 0) {

                            Intent intent1 = new Intent(getContext(), OrderDetails.class);
                            intent1.putExtra("order_id", Integer.parseInt(list.get(position).get("order_id").toString()));
                            intent1.putExtra("index", -1);
                            intent1.putExtra("order_code", order_code);
                            intent1.putExtra("is_from_where", "");
                            startActivity(intent1);

                            if (Integer.parseInt(list.get(position).get("order_code").toString()) == 9) {
                                InfoVerify.isCanAfterSale = false;
                            } else {
                                InfoVerify.isCanAfterSale = true;
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * 查看物流
     */
    private void goShipDetail(int position) {

        if ( list.size() > 0 ) {
            // Order id and delivery code are read from the tapped row. The delivery code decides
            // the branch below.
            int order_id = Integer.parseInt(list.get(position).get("order_id").toString()); // 订单id

            int shipping_code = Integer.parseInt(list.get(position).get("shipping_code").toString());

            // 1 is courier delivery: the order is fetched first for its tracking number (handled
            // as what=5). 3 opens the delivery screen directly. Any other code opens nothing.
            if ( shipping_code == 1 ) {

                try {
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Map<String, Object> map = new HashMap<>();
                                map.put("order_id", order_id);
                                map.put("user_token", userToken);
                                JSONObject jo = Helper.httpRequest("viewOrder", map);
                                // The order id travels with the reply so case 5 can pass it to the
                                // tracking screen. If jo is null, put removes the key, so case 5
                                // finds no jo and shows the network message.
                                JSONObject wrapper = new JSONObject();
                                wrapper.put("jo", jo);
                                wrapper.put("order_id", order_id);
                                isFirstClick = true;
                                msg = handler.obtainMessage();
                                msg.obj = wrapper;
                                msg.what = 5;
                                handler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if ( shipping_code == 3 ) {
                // No request is made on these branches, so the tap guard is released at once.
                isFirstClick = true;
                Intent intent = new Intent(getContext(), OrderShipping.class);
                intent.putExtra("order_id", order_id);
                startActivity(intent);
            } else {
                isFirstClick = true;
            }

        }
    }

    private void confirmOrder(int position) {
        // The order id is taken when the dialog opens, so the confirmed order is the row that was
        // tapped.
        final int order_id = Integer.parseInt(list.get(position).get("order_id").toString());

        // The listener is set on the shared AlertDialogUtils instance. The positive button
        // releases the guard, shows a loading dialog and sends confirmOrder on a worker thread;
        // the negative button only releases the guard and closes the dialog.
        dialogUtils = AlertDialogUtils.getInstance();
        AlertDialogUtils.showConfirmDialog(getContext(),"确认收货？","为了保证您的售后权益，请收到商品检查无误后再确认收货");
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
                loading_dialog = AlertDialogUtils.showLoadingDialog(getContext());
                // 确认收货
                try {
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Map<String, Object> params = new HashMap<>();
                                params.put("order_id", order_id);
                                params.put("user_token", userToken);
                                JSONObject jo = Helper.httpRequest("confirmOrder", params);
                                // The row position is sent along so handler case 3 can remove that
                                // row.
                                JSONObject wrapper = new JSONObject();
                                wrapper.put("jo", jo);
                                wrapper.put("position", position);

                                loading_dialog.dismiss();

                                msg = handler.obtainMessage();
                                msg.what = 3;
                                msg.obj = wrapper;
                                handler.sendMessage(msg);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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
     * 对订单中的所有商品再次购买，加入购物车
     */
    private void handleSecondBuy(int position) {
        if (list.size() > 0) {
            // Each good of the order becomes a pair of sku_id and goods_num, taken from
            // goods_count. All pairs go in one addManyGoods request.
            final List goods = (List) list.get(position).get("goods");

            // 构造请求参数并发送请求
            final List<Object> goodLists = new ArrayList<>();
            sku_ids = new ArrayList<>();
            for (int i = 0; i < goods.size(); i++) {
                Map goodsMap = (Map) goods.get(i);
                Map<String,Object> temp_map = new HashMap<>();
                temp_map.put("sku_id", goodsMap.get("sku_id"));
                temp_map.put("goods_num", goodsMap.get("goods_count"));
                goodLists.add(temp_map);
                // Collected as ints for MyApplication after a successful reply.
                sku_ids.add(Integer.parseInt(goodsMap.get("sku_id").toString()));
            }
            // 调用方法，请求添加多件商品
            try {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> params = new HashMap<>();
                        params.put("goods", goodLists);
                        params.put("user_token", userToken);
                        // Sent as a JSON body through httpRequestJson; the reply comes back as
                        // message 4, which also tells the user when it is null.
                        JSONObject jo = Helper.httpRequestJson("addManyGoods", new JSONObject(params));
                        isFirstClick = true;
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
    }

    /**
     *
     * @param position 传递到付款页面
     */
    private void goGoodPayment(int position) {
        if ( list.size() > 0 ) {
            // All three values go to the payment screen as strings; amount is the row's
            // total_amount.
            String amount = list.get(position).get("total_amount").toString();
            String order_id = list.get(position).get("order_id").toString();
            String order_sn = list.get(position).get("order_sn").toString();

            Intent intent1 = new Intent(getContext(), GoodPayment.class);
            intent1.putExtra("amount", amount);
            intent1.putExtra("order_sn", order_sn);
            intent1.putExtra("order_id", order_id);
            startActivity(intent1);
        }

    }

    /**
     * 删除订单
     * @param position 索引
     */
    private void delOrder(int position) {
        // Same flow as confirmOrder. The id is read now, and the positive button sends delOrder on
        // a worker thread, then posts message 2 with the reply and the row position.
        final int order_id = Integer.parseInt(list.get(position).get("order_id").toString());

        dialogUtils = AlertDialogUtils.getInstance();
        AlertDialogUtils.showConfirmDialog(getContext(),"确定删除此订单吗？","删除之后订单无法恢复，请慎重考虑!");
        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onPositiveButtonClick(androidx.appcompat.app.AlertDialog dialog) {
                isFirstClick = true;
                dialog.dismiss();
                loading_dialog = AlertDialogUtils.showLoadingDialog(getContext());
                // 删除订单
                try {
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Map<String, Object> params = new HashMap<>();
                                params.put("order_id", order_id);
                                params.put("user_token", userToken);
                                JSONObject jo = Helper.httpRequest("delOrder", params);
                                JSONObject wrapper = new JSONObject();
                                wrapper.put("jo", jo);
                                wrapper.put("position", position);

                                loading_dialog.dismiss();
                                msg = handler.obtainMessage();
                                msg.what = 2;
                                msg.obj = wrapper;
                                handler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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

    private void handleEvaluation(int position) {
        // An order with one good opens MyOrderEvaluation with that good list, wrapped in an
        // ArrayList and passed as a parcelable list. An order with several goods opens OrderEval
        // with the order id. Before either opens, the row index and its current is_commented are
        // stored in MyApplication for onResume to write back.
        if (list.size() > 0) {
            List goods = (List) list.get(position).get("goods");
            int is_commented = Integer.parseInt(list.get(position).get("is_commented").toString());
            if (goods.size() == 1) {
                fun_setCommented_list(position, is_commented);
                Intent intent = new Intent(getContext(), MyOrderEvaluation.class);
                Bundle bundle = new Bundle();
                ArrayList items = new ArrayList<>();
                items.add(goods);
                bundle.putParcelableArrayList("order_goods", items);
                bundle.putInt("is_commented", is_commented);
                bundle.putInt("is_flag", 1);
                bundle.putString("is_from_where", "isFromMyOrder");
                bundle.putInt("order_code", order_code);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                fun_setCommented_list1(position, is_commented);
                Log.i(TAG, "onRecyclerItemClick: " + app.getCommented_list1());
                Intent intent1 = new Intent(getContext(), OrderEval.class);
                intent1.putExtra("order_id", Integer.parseInt(list.get(position).get("order_id").toString()));
                intent1.putExtra("order_code", order_code);
                intent1.putExtra("is_from_where", "isFromMyOrder");
                startActivity(intent1);
            }
        }
    }

    private void fun_setCommented_list(int index, int is_commented) {
        // Keys index and is_commented are the ones onResume reads back from the first slot.
        Map<String, Object> map = new HashMap<>();
        map.put("index", index);
        map.put("is_commented", is_commented);
        app.setCommented_list(map);
    }

    private void fun_setCommented_list1(int index, int is_commented) {
        // Same map shape, stored in the second slot, which onResume reads for the multi-good path.
        Map<String, Object> map = new HashMap<>();
        map.put("index", index);
        map.put("is_commented", is_commented);
        app.setCommented_list1(map);
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Every worker in this class reports through it by message code: 1
     * list page, 2 delete, 3 confirm receipt, 4 rebuy, 5 tracking.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: { // 获取订单数据
                    JSONObject jo = (JSONObject) msg.obj;
                    getOrderListData(jo);
                    // Runs after every page reply, so a pull-down refresh always ends its
                    // animation, even when the reply failed.
                    swipeFresh_layout.setRefreshing(false); // 刷新完毕取消刷新动画
                    break;
                }
                case 2: // 删除订单
                    try {
                        JSONObject wrapper = (JSONObject) msg.obj;
                        // has fails when the request returned null, because put drops null values.
                        if ( wrapper.has("jo")) {
                            JSONObject jo = wrapper.getJSONObject("jo");
                            if ( jo.getInt("code") == 1000 ) {
                                int position = Integer.parseInt(wrapper.get("position").toString());
                                // The removal is announced for the old position before the row
                                // leaves list, and a full data-set change follows.
                                loadMoreAdapter.notifyItemRemoved(position);
                                list.remove(position);
                                myOrderFragmentAdapter.setData(list);
                                loadMoreAdapter.notifyDataSetChanged();

                                fun_isEmpty(list);
                                List<Integer> temp_codes;
                                // Codes of other lists that must reload after a delete: from list
                                // 99 these are 1 and 98; from any other list, 99. The onResume of
                                // those lists consumes them.
                                if (order_code == 99) {
                                    temp_codes = new ArrayList<>();
                                    temp_codes.add(1);
                                    temp_codes.add(98);
                                } else if (order_code == 1) {
                                    temp_codes = new ArrayList<>();
                                    temp_codes.add(99);
                                } else {
                                    temp_codes = new ArrayList<>();
                                    temp_codes.add(99);
                                }
                                app.setDel_order_codes(temp_codes);
                                Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(getContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3: // 确认收货
                    try {
                        JSONObject wrapper = (JSONObject) msg.obj;
                        if (wrapper.has("jo")) {
                            JSONObject jo = wrapper.getJSONObject("jo");
                            if ( jo.getInt("code") == 1000 ) {
                                // On list 99 the order stays in the list, so the whole list
                                // reloads; on any other list, only the confirmed row is removed.
                                if (order_code == 99) {
                                    handle_refreshData(order_code);
                                } else {
                                    int position = Integer.parseInt(wrapper.get("position").toString());
                                    loadMoreAdapter.notifyItemRemoved(position);
                                    list.remove(position);
                                    myOrderFragmentAdapter.setData(list);
                                    loadMoreAdapter.notifyDataSetChanged();
                                    fun_isEmpty(list);
                                }


                                // Codes queued for other lists: from 99 these are 2, 3 and 98;
                                // from 2 or 3 they are 99 and 98; any other code stores null. A
                                // reply other than 1000 shows no message here.
                                List<Integer> temp_codes = null;
                                if (order_code == 99) {
                                    temp_codes = new ArrayList<>();
                                    temp_codes.add(2);
                                    temp_codes.add(3);
                                    temp_codes.add(98);
                                } else if (order_code == 2) {
                                    temp_codes = new ArrayList<>();
                                    temp_codes.add(99);
                                    temp_codes.add(98);
                                } else if (order_code == 3) {
                                    temp_codes = new ArrayList<>();
                                    temp_codes.add(99);
                                    temp_codes.add(98);
                                }
                                app.setCom_order_codes(temp_codes);
                                Toast.makeText(getContext(), jo.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(getContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4: // 再次购买
                    try {
                        JSONObject jo = (JSONObject) msg.obj;
                        if (jo != null) {
                            if (jo.getInt("code") == 1000) {
                                // On success the cart is flagged for refresh, the added SKU ids
                                // are handed over, and MainActivity opens with index_flag 2.
                                app.setCartRefresh(true);
                                app.setCartGoodsNums("-1");
                                app.setSku_ids(sku_ids);
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.putExtra("index_flag", 2);
                                startActivity(intent);
                            } else {
                                ToolUtils.midToast(getContext(),jo.getString("msg"),1000);
                            }
                        } else {
                            ToolUtils.midToast(getContext(),"网络异常，请检查网络",1000);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5: // 查看物流
                    try {
                        JSONObject wrapper = (JSONObject) msg.obj;

                        if (wrapper.has("jo")) {
                            JSONObject jo = wrapper.getJSONObject("jo");
                            int order_id = wrapper.getInt("order_id");
                            if ( jo.getInt("code") == 1000 ) {
                                // The tracking screen gets the shipping number, company name and
                                // image of the order's first good. A reply other than 1000 opens
                                // nothing.
                                JSONObject data = jo.getJSONObject("data");
                                JSONArray order_goods = data.getJSONArray("order_goods");
                                String shipping_order = data.getString("shipping_order");
                                String shipping_cn = data.getString("shipping_company_name");
                                String imgUrl_1 = Helper.fixImgUrl(order_goods.getJSONObject(0).getString("image"));
                                Intent intent2 = new Intent(getContext(), ShippingDetail.class);
                                intent2.putExtra("order_id", order_id);
                                intent2.putExtra("shipping_order", shipping_order);
                                intent2.putExtra("shipping_cn", shipping_cn);
                                intent2.putExtra("imgUrl_1", imgUrl_1);
                                startActivity(intent2);
                            }
                        } else {
                            ToolUtils.midToast(getContext(),"网络异常，请检查网络",1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void setRecyclerOnScrollListener() {
        // The kept root view keeps its list, so the listener of an earlier view is replaced.
        orderFragment_rv.clearOnScrollListeners();
        // Loads the next page when scrolling stops with the last item fully visible, but only if
        // the last scroll step had a positive dy. Settling at the end after a downward scroll
        // loads nothing.
        orderFragment_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean isSlidingUpward = false; // 是否向上滑动
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // 当不滑动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 获取最后一个完全显示的itemPosition
                    int lastItemPosition = manager.findLastCompletelyVisibleItemPosition();
                    int itemCount = manager.getItemCount();

                    // 判断是否滑动到了最后一个item，并且是向上滑动
                    if (lastItemPosition == (itemCount - 1) && isSlidingUpward) {
                        // 加载更多
                        loadingMore();
                    }
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 大于0表示正在向上滑动，小于等于0表示停止或向下滑动
                isSlidingUpward = dy > 0;
            }
        });
    }

    private void loadingMore() {
        // Example: with maxPage 3 and pageIndex 3 nothing happens. With pageIndex 2, page 3 is
        // requested and the footer shows the loading state until message 1 sets it again.
        if (pageIndex < maxPage) {
            pageIndex += 1;
            getOrderLists(order_code);
            // 将加载状态改为正在加载
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
            loadMoreAdapter.notifyDataSetChanged();
        }
    }

    private void setSwipeFresh() {
        // 下拉刷新
        swipeFresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 初始化
                list = new ArrayList<>();
                pageIndex = 1;
                getOrderLists(order_code);
                orderFragment_rv.scrollToPosition(0); // 滚动到首个数据
                swipeFresh_tip.setVisibility(View.INVISIBLE); // 取消提示
            }
        });
    }

    private void showSwipeTips() {

        swipeFresh_tip.setVisibility(View.VISIBLE); // 展示提示

        // The tip is hidden two seconds later by a Runnable posted to a Handler on the current
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeFresh_tip.setVisibility(View.INVISIBLE);// 取消提示
            }
        }, 2000);
    }


    @Override
    public void onClick(View v) {
        // Only order_delBtn is matched, and that case only writes a log line.
        switch (v.getId()) {
            case R.id.order_delBtn:
                Log.i(TAG, "onClick: 11");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
