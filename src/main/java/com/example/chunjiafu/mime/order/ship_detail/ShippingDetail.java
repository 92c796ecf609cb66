/*
 * Shows the shipment tracking screen for one order. The order id, tracking number, carrier name
 * and product image URL come from the launching Intent, and a background thread sends them with
 * the saved user token as the getShippingTraces request. The reply reaches the handler as a
 * Message. The handler turns each trace into a row map in list, appends a built merchant-shipped
 * row and gives list to ShipDetailAdapter. With no connection, the tracking layout is hidden and a
 * retry view is shown; its button re-runs the request, and isFirstClick keeps repeated taps from
 * starting a second request before the first one ends.
 */
package com.example.chunjiafu.mime.order.ship_detail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是我的订单的物流追踪界面，从卖家发货到买家收货的整个过程
 */

public class ShippingDetail extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "春之惠";

    private RecyclerView ship_detail_rv;
    private TextView ship_cn,ship_order,user_address,ship_fail;
    private ImageView good_image,copyBtn;

    private ClipboardManager mClipboardManager; // 定义剪贴板管理器对象
    private ClipData mClipData; // 定义一个剪贴板内容对象

    /**
     * Reassigned by the worker thread before each send; handleMessage reads its own parameter, not
     * this field.
     */
    private Message msg;
    private int order_id;
    private NestedScrollView container;
    private LinearLayout network_container;
    private Button refreshBtn; // 再次刷新按钮

    private String imgUrl_1,shipping_cn,shipping_order,userToken;
    /**
     * Adapter rows, each a map with acceptStation, timeM, timeH and action keys, plus actionList
     * on real trace rows. Created once in onCreate; this class only appends to it and never
     * removes rows.
     */
    private List<Map<String,Object>> list = null;
    private ShipDetailAdapter shipDetailAdapter = null;
    private AlertDialog loading_dialog;
    /**
     * Also reset to true on the no-network path, so a retry that finds no network can be tapped
     * again.
     */
    private Boolean isFirstClick = true; // 事件锁，防止重复点击button开启多个线程进行网络请求，
    // 子线程完毕之后再解锁，方便下次点击按钮使用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_shipping_detail);

        // A missing extra gives 0, and that 0 is still sent as order_id.
        order_id = getIntent().getIntExtra("order_id", 0);
        shipping_order = getIntent().getStringExtra("shipping_order");
        shipping_cn = getIntent().getStringExtra("shipping_cn");
        imgUrl_1 = getIntent().getStringExtra("imgUrl_1");

        list = new ArrayList<>();

        mClipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        // Read once here and reused by every request this screen starts.
        userToken = Helper.getUserInfo(getApplicationContext(),"user_token");

        initView();
    }

    private void initView() {
        ship_detail_rv = findViewById(R.id.ship_detail_rv);
        good_image = findViewById(R.id.good_image);
        ship_cn = findViewById(R.id.ship_cn);
        ship_order = findViewById(R.id.ship_order);
        ship_fail = findViewById(R.id.ship_fail);
        user_address = findViewById(R.id.user_address);
        copyBtn = findViewById(R.id.copyBtn);
        copyBtn.setOnClickListener(this);
        container = findViewById(R.id.container);
        network_container = findViewById(R.id.network_container);
        refreshBtn = findViewById(R.id.refreshBtn);

        // The adapter and all view references must exist before getShippingTraces runs, because
        // both its offline branch and the handler write to them.
        createAdapter();
        initToolBar();
        getShippingTraces();
    }

    // 创建toolbar处理函数
    private void initToolBar(){
        //找到toolbar控件
        Toolbar toolbar = findViewById(R.id.toolbar);
        //设置toolbar标题
        toolbar.setTitle("物流详情");
        setSupportActionBar(toolbar);
        //在setSupportActionBar方法之后设置导航点击事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(); // 返回上一层Activity
            }
        });
    }

    private void createAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        ship_detail_rv.setLayoutManager(linearLayoutManager);
        shipDetailAdapter = new ShipDetailAdapter(this);
        ship_detail_rv.setAdapter(shipDetailAdapter);
    }

    private void getShippingTraces() {
        try{
            // This check decides the path: the retry view when offline, or the loading dialog plus
            // worker thread when online.
            Boolean isConnectedNet = InfoVerify.isConnectedNet(getApplicationContext());
            if(!isConnectedNet){
                // 如果没有网络
                isFirstClick = true;
                ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                container.setVisibility(View.GONE); // 不显示物流界面
                network_container.setVisibility(View.VISIBLE);

                // Registered again on every offline pass, which replaces the previous listener on
                // the same button.
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isFirstClick){
                            isFirstClick = false;
                            // 如果是第一次点击 button
                            getShippingTraces(); // 再次连接网络，获取物流信息
                        }
                    }
                });
            }else{

                // Shown on the UI thread before the worker starts; the worker dismisses it once
                // the request returns, whether or not it got a result.
                loading_dialog = AlertDialogUtils.showLoadingDialog(ShippingDetail.this); // 调用loading
                // 创建线程
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        Map<String,Object> map = new HashMap<>();
                        map.put("order_id",order_id);
                        map.put("shippingOrder",shipping_order);
                        map.put("user_token",userToken); // 带上用户的token
                        // Blocks only the worker thread. A null result is reported later by the
                        // handler as a network error.
                        JSONObject jsonObject = Helper.httpRequest("getShippingTraces",map);
                        // Unlocked before the message is sent, so a retry tap made after the
                        // response has arrived is accepted.
                        isFirstClick = true;
                        loading_dialog.dismiss(); // 关闭 loading

                        // obtainMessage binds the message to handler, so the response is processed
                        // on the handler's looper thread, where the views can be changed.
                        msg = handler.obtainMessage();
                        msg.what = 1; // 请求的是后台 getShippingTraces 方法
                        msg.obj = jsonObject; // 回调 getShippingTraces 的数据
                        handler.sendMessage(msg);
                    }
                };
                // 启动线程
                thread.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 创建用来传递数据的hander消息处理机制
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1 is handled, and only the worker thread sends it.
            if(msg.what == 1){
                try {
                    JSONObject jsonObject = (JSONObject) msg.obj; // 将传过来的数据转换成 JSONObject 对象
                    if (jsonObject==null){
                        ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                    }else{
                        // 表示服务器返回数据成功
                        int code = jsonObject.getInt("code");
                        // Any other code leaves the screen exactly as it was, with no toast and no
                        // view change.
                        if(code == 1000){
                            // 请求JSON快递物流数据成功

                            container.setVisibility(View.VISIBLE);
                            network_container.setVisibility(View.GONE);

                            JSONObject data = jsonObject.getJSONObject("data");
                            // 获取是否成功状态
                            Boolean success = Boolean.valueOf(data.getBoolean("Success"));
                            if(success){
                                // 成功
                                JSONArray Traces = data.getJSONArray("Traces"); // 获取物流节点信息
                                ship_detail_rv.setVisibility(View.VISIBLE);
                                ship_fail.setVisibility(View.GONE);

                                Map<String,Object> map = null;

                                // With no traces, the only row added is the merchant row, timed
                                // from add_shipper_time. That map has no actionList key.
                                if(Traces.length() == 0){

                                    // 显示商家已发货，并拼接发货时间
                                    String[] split_time = splitTime(data.getString("add_shipper_time"));
                                    // 开始将初始物流状态添加到 集合 list 中
                                    map = new HashMap<>();
                                    map.put("acceptStation","商家已发货，正在通知快递公司取件");
                                    map.put("timeM",split_time[0]);
                                    map.put("timeH",split_time[1]);

                                }else{
                                    // One list is shared by every row map of this response.
                                    // Because all rows hold the same reference, each row sees
                                    // every Action "2" index, including indices added after that
                                    // row was built.
                                    List<Integer> list_run = new ArrayList<>(); // 判断哪些该样式为异常
                                    // The string "null" is the placeholder for a missing Action.
                                    // It is set again on each trace, so a value never carries over
                                    // to the next trace.
                                    String acceptStation = "null";
                                    String action = "null";
                                    for(int i=0;i<Traces.length();i++){
                                        // 循环添加包裹信息节点
                                        JSONObject trace = Traces.getJSONObject(i);
                                        map = new HashMap<>();
                                        if(trace.has("Action")){
                                            // 如果返回值出现了该值，就要先拼接两个值，如果没有的话，就不用拼接
                                            action = trace.getString("Action");
                                            // For example, Location "A" and AcceptStation "B" give
                                            // the row text 【A】B.
                                            acceptStation = "【"+trace.getString("Location")+"】"+trace.getString("AcceptStation");
                                        }else{
                                            // 直接获取 AcceptStation 的值
                                            acceptStation = trace.getString("AcceptStation");
                                            action = "null";
                                        }
                                        // 获取 AcceptTime，并且分割
                                        String[] split_time = splitTime(trace.getString("AcceptTime"));

                                        // 开始传值到集合 list 中
                                        map.put("acceptStation",acceptStation);
                                        map.put("action",action);
                                        map.put("timeM",split_time[0]);
                                        map.put("timeH",split_time[1]);
                                        map.put("actionList",list_run); // 需要标记为异常的节点下标
                                        list.add(map);

                                        // i is the position in Traces. It equals the row's
                                        // position in list only if list was empty before this
                                        // response.
                                        if(trace.has("Action") && trace.getString("Action").equals("2")){
                                            // 出现了 Action 值为 2 的物流状态，设置这个下标到集合 list_run 中
                                            list_run.add(i);
                                        }

                                    } // 循环物流信息数据完成

                                    // 选中最后一条物流信息，并拼接计算商家发货节点的时间
                                    JSONObject last_traces = Traces.getJSONObject(Traces.length()-1);
                                    String[] last_split_time = splitTime(last_traces.get("AcceptTime").toString());
                                    // 开始拆分数据

                                    String[] day_time = ToolUtils.splitStr(last_split_time[0],"-");
                                    String[] run_time = ToolUtils.splitStr(last_split_time[1],":");

                                    // 获取01时的时间
                                    int day = Integer.parseInt(day_time[1]);// 日
                                    int h = Integer.parseInt(run_time[0]); // 几时
                                    int m = Integer.parseInt(run_time[1]); // 几分

                                    // 开始计算时间差
                                    String day_active;
                                    // Worked values: day 1 stays "01", day 6 becomes "05", day 28
                                    // becomes "27", and day 10 becomes "9".
                                    if(day <=1){
                                        // 日为 1 时
                                        day_active = "0"+String.valueOf(day);
                                    }else{
                                        if(day >= 10){
                                            day_active = String.valueOf(day-1);
                                        }else{
                                            day_active = "0"+String.valueOf(day-1);
                                        }
                                    }

                                    String h_active = null;
                                    // 开始加在 时分 上
                                    if(h<10){
                                        h_active = "0"+String.valueOf(h); // 如果几时小于10，就要拼接0了
                                    }else{

                                        if(h < 15){
                                            // 如果小于15点的话
                                            h_active = String.valueOf(h); // 几时不用变
                                        }else{
                                            h = h-5;
                                            h_active = String.valueOf(h);
                                        }
                                    }
                                    String m_active;
                                    // Minutes follow the same pattern: under 10 padded and kept,
                                    // 10 to 17 kept, 18 or more minus eight. So 45 becomes 37, and
                                    // a reduced value is never below 10.
                                    if(m<10){
                                        m_active = "0"+String.valueOf(m); // 如果几分小于10，就要拼接0了
                                    }else{
                                        if(m < 18){
                                            // 如果小于18分的话
                                            m_active = String.valueOf(m); // 几分不用变
                                        }else{
                                            // 否则分钟再减去8分钟
                                            m = m - 8;
                                            m_active = String.valueOf(m);
                                        }
                                    }

                                    // 拼接月日
                                    String end_day_time = day_time[0]+"-"+day_active;
                                    // 拼接时分
                                    String end_run_time = h_active+":"+m_active;


                                    // 拼接商家发货节点
                                    map = new HashMap<>();
                                    map.put("acceptStation","商家已发货，正在通知快递公司取件");
                                    map.put("timeM",end_day_time);
                                    map.put("timeH",end_run_time);

                                } // 开始加入商家发货节点信息，至此循环获取物流节点信息完成

                                // Both branches reach this point with map holding the merchant
                                // row. It gets action "null" here and is appended after all trace
                                // rows, so it is the final row.
                                map.put("action","null");
                                list.add(map);

                                // 获取收货地址信息
                                String address = data.getString("address");
                                // 获取手机号信息
                                String cn_phone = data.getString("mobile");
                                // 截取成只能看到前三个和后四个的形式
                                String cn_mobile = cn_phone.substring(0,3)+"****"+cn_phone.substring(7,11);
                                user_address.setText("【收货地址】"+address+"  "+cn_mobile);

                                // 设置第一张图片到左边
                                Glide.with(ShippingDetail.this).load(imgUrl_1).into(good_image);

                                // 设置 物流公司快递单号
                                ship_cn.setText(shipping_cn);
                                ship_order.setText(shipping_order); // 获取物流订单号

                                // 设置适配器内容，集合数据
                                shipDetailAdapter.setData(list);
                                shipDetailAdapter.notifyDataSetChanged();
                            }else{
                                // 失败
                                ship_detail_rv.setVisibility(View.GONE);
                                ship_fail.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private String[] splitTime(String time){
        // 这是将 2020-11-28 19:08:12 的数据拼接成 11-28 19:08 的形式
        String[] strings = new String[2];
        // Expects the date and time separated by a single space, with hyphens and colons. The year
        // and seconds are dropped. Input without a space throws ArrayIndexOutOfBoundsException,
        // which the handler's JSONException catch does not cover.
        String[] split_time = time.split(" ");
        String[] day_time = split_time[0].split("-"); // 日期的时间
        String[] run_time = split_time[1].split(":"); // 运输的时间
        String day_str = day_time[1]+"-"+day_time[2]; // 切割好的日期
        String time_str = run_time[0]+":"+run_time[1]; // 切割好的时间
        strings[0] = day_str;
        strings[1] = time_str;
        return strings;
    }

    @Override
    public void onClick(View view) {
        // copyBtn is the only view registered with this listener in this class. It copies the
        // tracking number taken from the Intent, using the clipboard manager obtained in onCreate.
        switch (view.getId()){
            case R.id.copyBtn:
                // 实现点击复制订单物流单号
                ToolUtils.copyText(getApplicationContext(),mClipData,mClipboardManager,shipping_order);
                break;
            default:
                break;
        }
    }
}
