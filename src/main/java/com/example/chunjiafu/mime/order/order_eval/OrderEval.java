/*
 * Screen that lists the goods of one order so they can be reviewed. onCreate reads the order id,
 * order code and origin from the Intent and calls initView, which binds the views, builds the
 * adapter, starts the order request on a worker thread and sets up the toolbar. The reply reaches
 * the main thread through handler, which turns each goods object into a map, combines the items'
 * comment states into one status stored in MyApplication, and hands the list to the adapter.
 * Tapping a row's button opens MyOrderEvaluation carrying that single goods item.
 */
package com.example.chunjiafu.mime.order.order_eval;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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
import com.example.chunjiafu.mime.order.my_order_evaluation.MyOrderEvaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 晒图评价
 */
public class OrderEval extends AppCompatActivity {

    private RecyclerView order_eval_rv;
    private static final String TAG = "春之惠";
    private Toolbar toolbar;
    private OrderEvalAdapter orderEvalAdapter = null;
    /**
     * Rows collected from the reply. The handler only appends to it, so each new request starts
     * from a fresh list; otherwise goods would appear twice.
     */
    private List<Map<String,Object>> order_list = null;
    /**
     * Order code from the Intent (0 if absent), forwarded unchanged to MyOrderEvaluation.
     */
    private int iOrder_code;


    private int order_id;
    private String userToken;



    /*网络异常情况*/
    private LinearLayout container,network_container;
    private Button refreshBtn;

    /**
     * Assigned in onResume, not onCreate. Both the handler and onResume read it.
     */
    private MyApplication app;

    /**
     * Origin tag from the Intent, passed on to MyOrderEvaluation; getStringExtra gives null if the
     * extra was not set.
     */
    private String is_from_where = "";




    /***
     * 请求回来的数据 放在handler里面 线程安全*/
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // A Handler built without a Looper argument binds to the thread that creates the
            // activity, so this runs on the main thread and may touch views. The worker thread in
            // viewOrder posts the reply here as what == 1, with the JSONObject (possibly null) as
            // obj.
            if (msg.what ==1){
                try {
                    JSONObject jsonObject_result = (JSONObject) msg.obj;

                    if(jsonObject_result!=null){
                        // Only code 1000 is handled. Any other code changes nothing on screen and
                        // shows no message.
                        if(jsonObject_result.getInt("code")==1000){
                            //有数据时显示内容，隐藏无网络提示
                            container.setVisibility(View.VISIBLE);
                            network_container.setVisibility(View.GONE);


                            JSONObject data = jsonObject_result.getJSONObject("data");
                            JSONArray jsonArray = data.getJSONArray("order_goods");
                            int order_code = data.getInt("order_code");
                            // 99 means no status has been set yet. It stays 99 when the order has
                            // no goods, or when order_code is neither 4 nor 5.
                            int is_commented_temp = 99;


                            for(int i = 0 ;i<jsonArray.length();i++){
                                JSONObject good = jsonArray.getJSONObject(i);
                                int is_commented = good.getInt("is_commented");
                                Map<String,Object> map = new HashMap<>();
                                String image = Helper.fixImgUrl(good.getString("image"));
                                map.put("order_id" , good.getInt("order_id"));
                                map.put("sku" , good.getString("sku"));
                                map.put("is_commented" , is_commented);
                                map.put("image" , image);
                                map.put("goods_show_name" , good.getString("goods_show_name"));
                                map.put("attributes_list_name" , good.getString("attributes_list_name"));
                                order_list.add(map);


//                                循环状态赋值，只判断商品状态：
                                if(order_code==4){
                                    if(is_commented_temp==0 || is_commented==0){
                                        is_commented_temp=0;//未评价。
                                    }else{
                                        if(is_commented==1){
                                            is_commented_temp=1;//已评价。
                                        }else{
                                            is_commented_temp=2;//已追评。
                                        }
                                    }
                                }else if(order_code==5){
                                    // For order_code 5 the result is 2 only while every item so
                                    // far is 2. Once any other value appears it becomes 1 and
                                    // stays 1. Example: 2,2 gives 2; 2,1,2 gives 2, 1, 1.
                                    if(is_commented_temp!=1 && is_commented==2){
                                        is_commented_temp=2;//已追评。
                                    }else{
                                        is_commented_temp=1;//已评价。
                                    }
                                }
                            }

                            //因为有些需要待评价和待追评，所以需要放到is_commented_temp
                            if(app.getCommented_list1()!=null){
                                // The combined status is written into whichever of the two shared
                                // maps exist in MyApplication, and it is then also stored on the
                                // app object. This makes it readable through MyApplication outside
                                // this activity.
                                Map<String, Object> commented_list = app.getCommented_list1();
                                commented_list.put("is_commented",is_commented_temp);
                                Log.i(TAG, "handleMessage: "+app.getCommented_list1());
                                app.setCommented_list1(commented_list);
                            }
                            if(app.getCommented_list2()!=null){
                                Map<String, Object> commented_list = app.getCommented_list2();
                                commented_list.put("is_commented",is_commented_temp);
                                Log.i(TAG, "handleMessage: "+app.getCommented_list2());
                                app.setCommented_list2(commented_list);
                            }
                            //因为有些需要待评价和待追评，所以需要放到is_commented_temp
                            app.setIs_commented(is_commented_temp);
                            // setData calls notifyDataSetChanged, so the rows appear at once;
                            // order_list itself stays the adapter's data object.
                            orderEvalAdapter.setData(order_list);
                        }
                    }else{
                        // Reached when the request produced null. Only a toast is shown, and the
                        // content and error panels keep their current visibility.
                        ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*修改顶部颜色*/
        getWindow().setStatusBarColor(Color.parseColor("#ffdb2643"));
        setContentView(R.layout.activity_order__eval);

        //获取用户token
        userToken = Helper.getUserInfo(getApplicationContext(),"user_token");
        order_id = getIntent().getIntExtra("order_id",0);
        iOrder_code = getIntent().getIntExtra("order_code",0);
        is_from_where = getIntent().getStringExtra("is_from_where");
        order_list = new ArrayList<>();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume. When the getOrderEval flag is true, the screen rebuilds and
        // reloads from an empty list. The flag is then cleared, so each raised flag causes only
        // one reload.
        app = (MyApplication) getApplication();
        if(app.getOrderEval()){
            order_list = new ArrayList<>();
            initView();
        }
        app.setOrderEval(false);
    }

    /**
     * @describe 初始化视图
     */
    private void initView() {
        // Also called from onResume, so each call re-creates the adapter and issues a new request;
        // order_list is reset before every call.
        order_eval_rv = findViewById(R.id.order_eval_rv);


        //网络异常情况
        container = findViewById(R.id.container);
        network_container = findViewById(R.id.network_container);
        refreshBtn = findViewById(R.id.refreshBtn);


        createAdapter();
        viewOrder();
        initToolBar();
    }

    /**
     * @describe 加载toolbar
     */
    private void initToolBar(){
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("晒图评价");
        setSupportActionBar(toolbar);
        //顶部导航
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * @describe 初始化adapter
     */
    private void createAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(OrderEval.this);
        order_eval_rv.setLayoutManager(linearLayoutManager);
        orderEvalAdapter = new OrderEvalAdapter(OrderEval.this);
        order_eval_rv.setAdapter(orderEvalAdapter);
        // The click listener has to be attached to every new adapter, because createAdapter
        // replaces the previous one each time.
        onItemClick();
    }

    /**
     * @describe 加载订单点击
     */
    private void onItemClick(){
        orderEvalAdapter.setOnOrderEvalItemClickListener(new OrderEvalAdapter.OnOrderEvalItemClickListener() {
            @Override
            public void onItemClick(View v, OrderEvalAdapter.ViewName viewName, int position) {
                // Both buttons open the same screen with is_flag 2. oe_btn1 is the review button
                // shown for status 0; oe_btn2 is the follow-up button shown for status 1, and it
                // is disabled for 2 and -1.
                switch (v.getId()){
                    case R.id.oe_btn1:
                        if(order_list.size()>0){
                            fun_setIntent(order_list,2,position);
                        }
                        break;
                    case R.id.oe_btn2:
                        fun_setIntent(order_list,2,position);
                        break;
                }
            }
        });
    }

    /**
     * @describe 跳转页面携带参数
     * @param order_list：传递订单集合进行解析
     * @param is_flag：判断是否是到待追评页面
     * @param position：集合中那个需要跳转
     */
    private void fun_setIntent(List<Map<String, Object>> order_list, int is_flag,int position) {
        //每个item里面包含 order_id、sku、is_commented、image、goods_show_name、attributes_list_name
        List<Map<String, Object>> list = new ArrayList<>();
        // position comes from getAdapterPosition and must be a valid index into order_list.
        Map<String, Object> goodsMap = order_list.get(position);
        list.add(goodsMap);
        //由于传递集合需要二维集合传递过去
        Intent intent = new Intent(OrderEval.this,MyOrderEvaluation.class);
        Bundle bundle = new Bundle();
        List<List<Map<String, Object>>> lmap = new ArrayList<>();
        // The goods item is wrapped twice, as a one-element list inside a one-element list, and
        // stored under order_goods through a raw ArrayList cast.
        lmap.add(list);
        bundle.putParcelableArrayList("order_goods", (ArrayList) lmap);
        // is_commented is put into the map as an Integer, so parsing its string form gives back
        // the same number.
        bundle.putInt("is_commented", Integer.parseInt(goodsMap.get("is_commented").toString()));
        bundle.putInt("is_flag",is_flag);
        bundle.putInt("order_code",iOrder_code);
        bundle.putString("is_from_where",is_from_where);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * @describe 请求订单信息
     */
    private Boolean isFirstClick = true;
    private void viewOrder(){
        // Without a connection no request is made. The content is hidden, the network error panel
        // is shown, and the refresh button is set to retry viewOrder with a fresh list.
        try {
            //判断是否有网络
            if(!InfoVerify.isConnectedNet(getApplicationContext())){
                // isFirstClick stops repeated taps on refresh from starting several requests. It
                // is set false on the first tap, and back to true when a request finishes or the
                // network check fails again.
                isFirstClick = true;
                ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //重新检测网络
                        if(isFirstClick){
                            isFirstClick = false;
                            order_list = new ArrayList<>();
                            viewOrder();
                        }
                    }
                });
            }else{
                // The loading dialog is shown before the thread starts and dismissed once the HTTP
                // call returns, whatever the result.
                final AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(OrderEval.this);
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Map<String,Object> params = new HashMap<>();
                        //请求订单详情
                        params.put("order_id",order_id);
                        params.put("user_token",userToken);
                        // A blocking network call, hence the worker thread; the reply is passed to
                        // handler instead of touching views here.
                        JSONObject jsonObject = Helper.httpRequest("viewOrder", params);
                        isFirstClick = true;
                        loading_dialog.dismiss();
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jsonObject;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
