/*
 * Shows an evaluation center: a two-tab list of ordered goods that either still wait for a review
 * (order_code 4) or already have one (order_code 98). getOrderLists fetches one page on a worker
 * thread and posts the JSON reply to handler. The handler runs on the main thread, flattens each
 * order's goods into maps in order_goodLists and hands that list to EvalCenterAdapter, which sits
 * inside a LoadMoreAdapter that draws the footer. Reaching the bottom of the scroll view raises
 * pageIndex and appends the next page. A tab switch, the offline refresh button or a flag in
 * MyApplication starts over from page 1. order_code and pageIndex are read both on the UI side and
 * in replies, and each reply carries both so stale ones can be dropped.
 */
package com.example.chunjiafu.mime.order.eval_center;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.order.my_evaluation.MyEvaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvalCenter extends AppCompatActivity implements View.OnClickListener {

    private NestedScrollView eval_center_gv;
    private Toolbar toolbar;
    private TextView emptyTxt , tab1 , tab2 , current_tab;
    private RecyclerView evalCenter_rv;
    private LinearLayout noData , network_container;
    private Button goBtn , refreshBtn;
    /**
     * Current list filter, sent with each request and compared against each reply; starts from the
     * "order_code" intent extra (0 if absent) and becomes 4 or 98 on a tab switch.
     */
    private int order_code;
    private String userToken;
    /**
     * Rows shown by the adapter. Each page's goods are appended here, and a reload swaps in a new
     * empty list instead of clearing it, so the adapter keeps the old list until the next setData.
     */
    private List<Map<String , Object>> order_goodLists = null;
    private String txt;
    private LoadMoreAdapter loadMoreAdapter = null;
    private EvalCenterAdapter evalCenterAdapter = null;
    private AlertDialog loading_dialog;
    /**
     * 1-based page last requested; loadingMore raises it before the request goes out, so it is
     * never behind the page of a pending reply.
     */
    private int pageIndex = 1;
    /**
     * Page size sent to the server, also used to decide when the last page has been reached.
     */
    private int limit = 20;
    /**
     * max_page from the latest reply; 0 until one arrives, which keeps loadingMore from asking for
     * page 2 before page 1 has landed.
     */
    private int maxPage = 0;
    /**
     * count from the latest page block, compared with the number of orders in a page.
     */
    private int count = 0;
    /**
     * A tab is enabled only while the other one is active, so tapping the active tab does nothing;
     * tab1 starts as the active one.
     */
    private Boolean isTab1Enable = false;
    private Boolean isTab2Enable = true;
    private SwipeRefreshLayout swipeRefresh;
    private Message msg;
    /**
     * Guards the offline refresh button: the first tap clears it, and it is set again once a
     * request returns or fails the connectivity check, so repeated taps start only one retry.
     */
    private Boolean isFirstClick = true;
    private MyApplication app;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView( R.layout.activity_eval_center );
        order_code = getIntent().getIntExtra( "order_code" , 0 );
        txt = getIntent().getStringExtra( "txt" );
        // Read once at creation and sent with every page request.
        userToken = Helper.getUserInfo(getApplicationContext() , "user_token");
        order_goodLists = new ArrayList<>(  );
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app = (MyApplication) getApplication();
        // MyApplication holds a one-shot flag; when it is set, the list reloads from page 1 on
        // return to this screen, and the flag is cleared either way so the next resume does not
        // reload.
        if(app.getEvalCenter()){
            order_goodLists = new ArrayList<>(  );
            pageIndex = 1;
            getOrderLists( order_code );
        }
        app.setEvalCenter( false );
    }

    private void initView(){
        eval_center_gv = findViewById( R.id.eval_center_gv );
        evalCenter_rv = findViewById( R.id.evalCenter_rv );
        noData = findViewById( R.id.noData );
        emptyTxt = findViewById( R.id.txt );
        goBtn = findViewById( R.id.goBtn );
        goBtn.setOnClickListener( this );
        tab1 = findViewById( R.id.tab1 );
        tab2 = findViewById( R.id.tab2 );
        tab1.setSelected( true );
        current_tab = tab1;
        current_tab.setBackgroundResource( R.drawable.order_tab_active_border );
        tab1.setOnClickListener( this );
        tab2.setOnClickListener( this );
        network_container = findViewById( R.id.network_container );
        refreshBtn = findViewById( R.id.refreshBtn );
        // Adapters must exist before the first load, because the handler writes to them.
        createAdapter();
        initToolBar();
        getOrderLists( order_code );
        setScrollView();
    }

    private void initToolBar(){
        toolbar = findViewById( R.id.toolbar );
        toolbar.setTitle( "评价中心" );
        setSupportActionBar( toolbar );
        //设置导航按钮点击事件
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } );
    }

    /**
     * Requests page pageIndex of the list for order_code, or shows the offline panel when there is
     * no connection; any exception is only printed.
     */
    private void getOrderLists(final int order_code){
        try{
            if(InfoVerify.isConnectedNet( getApplicationContext() )){
                // Only a first-page load shows the blocking dialog; later pages rely on the
                // LoadMoreAdapter footer.
                if(pageIndex == 1){
                    loading_dialog = AlertDialogUtils.showLoadingDialog( EvalCenter.this );
                }
                // Copies pageIndex now, because by the time the thread reads it, loadingMore or a
                // tab switch may already have changed the field.
                final int page = pageIndex;
                //开启子线程获取评价列表
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Map<String , Object> param = new HashMap<>(  );
                        param.put( "order_code",order_code );
                        param.put( "page" , page );
                        param.put( "limit" , limit );
                        param.put( "user_token",userToken );
                        // Blocking network call, which is why it runs on a separate thread.
                        JSONObject interRes = Helper.httpRequest( "getOrderLists" , param );
                        // Re-arms the refresh button now that the request has returned.
                        isFirstClick = true;
                        // Each request takes its own message, marked with the tab and page it asked for.
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = order_code;
                        msg.arg2 = page;
                        msg.obj = interRes;
                        handler.sendMessage( msg );
                        // Same page-1 test as above, so this closes the dialog opened for a
                        // first-page load.
                        if(page == 1){
                            loading_dialog.dismiss();
                        }

                    }
                }.start();


            }else{
                isFirstClick = true;
                ToolUtils.midToast( getApplicationContext(),"网络异常，请检查网络",1000 );
                // Offline: replaces the list area with the network error panel.
                eval_center_gv.setVisibility( View.GONE );
                network_container.setVisibility( View.VISIBLE );
                // The listener is installed again on each offline attempt; a tap starts over from
                // page 1 with a new list.
                refreshBtn.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                         if (isFirstClick) {
                             isFirstClick = false;
                             order_goodLists = new ArrayList<>(  );
                             pageIndex = 1;
                             getOrderLists( order_code );
                         }
                    }
                } );
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void createAdapter(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        evalCenter_rv.setLayoutManager( linearLayoutManager );
        evalCenterAdapter = new EvalCenterAdapter(this);
        // The RecyclerView holds the LoadMoreAdapter wrapper rather than EvalCenterAdapter, which
        // is why data changes are notified on loadMoreAdapter.
        loadMoreAdapter = new LoadMoreAdapter( evalCenterAdapter );
        evalCenter_rv.setAdapter( loadMoreAdapter );
        itemClick();
    }

    private void itemClick(){
        evalCenterAdapter.setOnRecyclerItemClickListener( new EvalCenterAdapter.OnRecyclerItemClickListener() {
            @Override
            public void OnItemClick(View v, EvalCenterAdapter.ViewName viewName, int position) {
                // Both buttons open MyEvaluation with the same goods fields read from
                // order_goodLists at that position; intFlag is 1 from the first button and 2 from
                // the second. A tap on the row itself matches neither case and does nothing.
                switch ( v.getId() ){
                    case R.id.eval_btn1:
                        Intent intent1 = new Intent( EvalCenter.this , MyEvaluation.class );
                        // order_id is stored in the map as an Integer, so toString followed by
                        // parseInt gives back the same number.
                        intent1.putExtra( "order_id" , Integer.parseInt(order_goodLists.get( position ).get( "order_id" ).toString()) );
                        intent1.putExtra( "sku" , order_goodLists.get( position ).get( "sku" ).toString() );
                        intent1.putExtra( "image" , order_goodLists.get( position ).get( "image" ).toString() );
                        intent1.putExtra( "show_name" , order_goodLists.get( position ).get( "show_name" ).toString() );
                        intent1.putExtra( "specs" , order_goodLists.get( position ).get( "specs" ).toString() );
                        intent1.putExtra( "intFlag",1 );
                        startActivity( intent1 );
                        break;
                    case R.id.eval_btn2:
                        Intent intent = new Intent( EvalCenter.this , MyEvaluation.class );
                        intent.putExtra( "order_id" , Integer.parseInt(order_goodLists.get( position ).get( "order_id" ).toString()) );
                        intent.putExtra( "sku" , order_goodLists.get( position ).get( "sku" ).toString() );
                        intent.putExtra( "image" , order_goodLists.get( position ).get( "image" ).toString() );
                        intent.putExtra( "show_name" , order_goodLists.get( position ).get( "show_name" ).toString() );
                        intent.putExtra( "specs" , order_goodLists.get( position ).get( "specs" ).toString() );
                        intent.putExtra( "intFlag",2 );
                        startActivity( intent );
                        break;
                }
            }
        } );
    }

    /**
     * Created on the main thread, so handleMessage runs there and may update views. Only what == 1
     * is handled. A null result or any code other than 1000 leaves the screen unchanged. A reply
     * asked for before the last tab switch or reload (another tab, or a page past the one now
     * reached) is dropped.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && msg.arg1 == order_code && msg.arg2 <= pageIndex){
                try{
                    JSONObject interRes = (JSONObject) msg.obj;
                    if(interRes != null){
                        int code = interRes.getInt( "code" );
                        if(code == 1000){
                            // A successful reply also hides any offline panel left by an earlier
                            // failed attempt.
                            eval_center_gv.setVisibility( View.VISIBLE );
                            network_container.setVisibility( View.GONE );
                            JSONObject dataRes = interRes.getJSONObject( "data" );
                            JSONArray order_lists = dataRes.getJSONArray( "order_lists" );
                            JSONObject pageRes = dataRes.getJSONObject( "page" );
                            // Both values are overwritten by every page reply.
                            maxPage = pageRes.getInt( "max_page" );
                            count = pageRes.getInt( "count" );
                            if(order_lists.length() != 0){
                                // Pending tab: keeps only goods whose is_commented is 0, one row
                                // per goods across all orders on the page. Content is a fixed
                                // prompt and grade is the string "null", since these goods have no
                                // review yet.
                                if(order_code == 4){
                                    for(int i = 0 ; i < order_lists.length() ; i++){
                                        JSONArray order_goods = order_lists.getJSONObject( i ).getJSONArray( "order_goods" );
                                        for(int j = 0 ; j < order_goods.length() ; j++){
                                            JSONObject currentOrderGoods = order_goods.getJSONObject( j );
                                            if(currentOrderGoods.getInt( "is_commented" ) != 0){
                                                continue;
                                            }
                                            Map<String,Object> currentMap = new HashMap<>(  );
                                            String image = Helper.fixImgUrl(currentOrderGoods.getString( "image" ));
                                            String specs = currentOrderGoods.getString( "attributes_list_name" );
                                            String[] specsArr = ToolUtils.splitStr( specs , "#" );
                                            currentMap.put( "order_id" , currentOrderGoods.getInt( "order_id" ) );
                                            currentMap.put( "sku" , currentOrderGoods.getString( "sku" ) );
                                            currentMap.put( "image",image );
                                            currentMap.put( "show_name",currentOrderGoods.getString( "goods_show_name" ) );
                                            // specs is pieces 0 and 1 of ToolUtils.splitStr on
                                            // "#", joined by a comma, so attributes_list_name must
                                            // yield at least two pieces. If "红色#XL" splits into
                                            // two, the result is "红色,XL".
                                            currentMap.put( "specs",specsArr[0] +","+ specsArr[1] );
                                            currentMap.put( "content","您还没有进行评价" );
                                            currentMap.put( "grade","null" );
                                            order_goodLists.add( currentMap );
                                        }
                                    }
                                }else if (order_code == 98){
                                    for(int i = 0 ; i < order_lists.length() ; i++){
                                        JSONArray order_goods = order_lists.getJSONObject( i ).getJSONArray( "order_goods" );
                                        for(int j = 0 ; j < order_goods.length() ; j++){
                                            JSONObject currentOrderGoods = order_goods.getJSONObject( j );
                                            if(currentOrderGoods.getInt( "is_commented" ) == 1){
                                                Map<String,Object> currentMap = new HashMap<>(  );
                                                String image = Helper.fixImgUrl(currentOrderGoods.getString( "image" ));
                                                String specs = currentOrderGoods.getString( "attributes_list_name" );
                                                String[] specsArr = ToolUtils.splitStr( specs , "#" );
                                                String content = !TextUtils.isEmpty(currentOrderGoods.getString( "content" )) ? currentOrderGoods.get( "content" ).toString():"您没有填写评价内容";
                                                currentMap.put( "order_id" , currentOrderGoods.getInt( "order_id" ) );
                                                currentMap.put( "sku" , currentOrderGoods.getString( "sku" ) );
                                                currentMap.put( "image",image );
                                                currentMap.put( "show_name",currentOrderGoods.getString( "goods_show_name" ) );
                                                currentMap.put( "specs",specsArr[0] +","+ specsArr[1] );
                                                currentMap.put( "content", content );
                                                currentMap.put( "grade",currentOrderGoods.getString( "grade" ) );
                                                order_goodLists.add( currentMap );
                                            }
                                        }
                                    }
                                    Log.i( TAG , "handleMessage: " );
                                }

                            }
                            // Ends paging when the list holds fewer than limit rows, when this
                            // page had fewer than limit orders, or when its order count equals
                            // count. With limit 20, a page of 12 orders sets LOADING_END. Rows
                            // count goods while order_lists counts orders, so these tests measure
                            // different things.
                            if(order_goodLists.size() < limit || order_lists.length() < limit || order_lists.length() == count){
                                loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
                                Log.i( TAG , "handleMessage: "+"jiopp" );
                            }
                            // On an empty result the no-data panel gets tab-specific text; goBtn
                            // appears only on the pending tab, and through onClick it switches to
                            // the reviewed tab.
                            if(order_goodLists.size() != 0){
                                evalCenter_rv.setVisibility( View.VISIBLE );
                                noData.setVisibility( View.GONE );
                            }else{
                                evalCenter_rv.setVisibility( View.GONE );
                                noData.setVisibility( View.VISIBLE );
                                if(order_code == 4){
                                    goBtn.setVisibility( View.VISIBLE );
                                    emptyTxt.setText( "没有待评价的商品噢~~~" );
                                }else if(order_code == 98){
                                    emptyTxt.setText( "还没有已完成的评价呢..." );
                                    goBtn.setVisibility( View.GONE );
                                }
                            }
                            // setData keeps a reference to order_goodLists, so rows appended by
                            // later pages appear at the next notify.
                            evalCenterAdapter.setData( order_goodLists,order_code );
                            loadMoreAdapter.notifyDataSetChanged();
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Removes the highlight from both tabs so that only the one set afterwards shows as active.
     */
    private void clearBack(){
        tab1.setBackgroundResource( R.drawable.order_tab_default_border );
        tab2.setBackgroundResource( R.drawable.order_tab_default_border );
    }

    private void setScrollView(){
        eval_center_gv.setOnScrollChangeListener( new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fires only at the exact bottom, where scrollY equals content height minus
                // viewport height, e.g. 3000 - 1800 = 1200.
                if(scrollY == v.getChildAt( 0 ).getMeasuredHeight() - v.getMeasuredHeight()){
                    loadingMore();
                }
            }
        } );
    }


    private void loadingMore(){
        // Nothing is requested once the last known page is reached; a maxPage of 0 before any
        // reply also blocks loading.
        if(pageIndex < maxPage){
            // Incremented before the request, so the handler's page check accepts the reply for
            // this page.
            pageIndex ++;
            getOrderLists( order_code );
            // Switches the footer to its loading state while the next page is fetched.
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
            loadMoreAdapter.notifyDataSetChanged();
        }
    }


    private static  final String TAG = "春之惠";

    @Override
    public void onClick(View v) {
        current_tab.setSelected( false );
        switch ( v.getId() ){
            case R.id.tab1:
                if(isTab1Enable){
                    clearBack();
                    tab1.setBackgroundResource( R.drawable.order_tab_active_border );
                    tab1.setSelected( true );
                    current_tab = tab1;
                    // Changing order_code and resetting pageIndex before the request makes the
                    // handler drop replies still in flight for the other tab.
                    order_code = 4;
                    order_goodLists = new ArrayList<>(  );
                    pageIndex = 1;
                    // Brings the new list back to the top.
                    eval_center_gv.smoothScrollTo( 0 ,0 );
                    loadMoreAdapter.setLoadState( 5 );
                    getOrderLists( order_code );
                    isTab2Enable = true;
                    isTab1Enable = false;
                }
                break;
            case R.id.tab2:
            // goBtn from the empty pending panel shares this path, so it opens the reviewed tab.
            case R.id.goBtn:
                if(isTab2Enable){
                    clearBack();
                    tab2.setBackgroundResource( R.drawable.order_tab_active_border );
                    tab2.setSelected( true );
                    current_tab = tab2;
                    order_code = 98;
                    order_goodLists = new ArrayList<>(  );
                    pageIndex = 1;
                    eval_center_gv.smoothScrollTo( 0 ,0 );
                    loadMoreAdapter.setLoadState( 5 );
                    getOrderLists( order_code );
                    isTab1Enable = true;
                    isTab2Enable = false;
                }
                break;
        }
    }
}
