/*
 * Lists the shipped packages of one order and opens the tracking detail of the package the user
 * taps. onCreate reads the order id from the Intent and the stored user token, then builds the
 * toolbar, the adapter and its click listener before starting the first request. viewOrder checks
 * connectivity, sends a viewOrder request on a background thread, and passes the JSON reply to the
 * main-thread Handler. The Handler turns each entry of order_goods into one row map and refreshes
 * the adapter. The activity's list field is the same object the adapter displays, so rows and
 * click lookups by position stay in step.
 */
package com.example.chunjiafu.mime.order.order_ship;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.order.ship_detail.ShippingDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderShipping extends AppCompatActivity {
    private static final String TAG = "ShopApp";
    /**
     * Number of packages in the last reply, used only for the title text.
     */
    private int slide_num;
    private RecyclerView order_ship_rv;
    private OrderShipAdapter orderShipAdapter;
    private TextView slide_title;
    /**
     * Replaced with a new list on each retry and appended to by the Handler. After setData, the
     * adapter holds this same object.
     */
    private List<Map<String,Object>> list=null;
    private String userToken;
    private int order_id;
    private Message msg;
    private LinearLayout container;
    private LinearLayout network_container;
    private Button refreshBtn;
    private AlertDialog loading_dialog;
    /**
     * Gates the retry button so that repeated taps start only one request. It is set back to true
     * when a request returns or when the offline check fails again.
     */
    private Boolean isFirstClick=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_order_shipping);
        userToken = Helper.getUserInfo(getApplicationContext(),"user_token");
        Intent intent=this.getIntent();
        // If the extra is missing, 0 is sent as the order id.
        order_id=intent.getIntExtra("order_id",0);
        list = new ArrayList<>();
        initView();
    }

    private void initView() {
        slide_title=findViewById(R.id.slide_title);
        order_ship_rv=findViewById(R.id.orderShip_rv);
        container=findViewById(R.id.container);
        network_container=findViewById(R.id.network_container);
        refreshBtn=findViewById(R.id.refreshBtn);
        initToolBar();//设置 toolbar
        createAdapter();//创建 adapter
        viewOrder();//获取 查看物流 数据
    }

    private void initToolBar() {
        Toolbar toolbar=this.findViewById(R.id.toolbar);
        toolbar.setTitle("查看物流");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void createAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        order_ship_rv.setLayoutManager(linearLayoutManager);
        orderShipAdapter = new OrderShipAdapter(this);
        order_ship_rv.setAdapter(orderShipAdapter);
        itemClick();
    }

    private void itemClick() {
        orderShipAdapter.setOnRecyclerItemClickListener(new OrderShipAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onRecyclerItemClick(View view, OrderShipAdapter.ViewName viewName, int position) {
                // The ship button and any other view both fall into the same branch, so a tap
                // anywhere on a row opens that package's tracking detail.
                switch(view.getId()) {
                    case R.id.order_shipBtn: default:
                        // The size check ignores taps made before any data has arrived. The
                        // position comes from the adapter and indexes this same shared list.
                        if(list.size()>0) {
                            String shipping_order = list.get(position).get("shipping_order").toString();
                            String shipping_cn = list.get(position).get("shipping_cn").toString();
                            String imgUrl_1=list.get(position).get("good_image").toString();
                            Intent intent=new Intent(OrderShipping.this,ShippingDetail.class);
                            // The detail screen receives the order id plus the tapped package's
                            // tracking number, carrier name and image URL.
                            intent.putExtra("order_id",order_id);
                            intent.putExtra("shipping_order",shipping_order);
                            intent.putExtra("shipping_cn",shipping_cn);
                            intent.putExtra("imgUrl_1",imgUrl_1);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
    }

    private void viewOrder() {
        try {
            // When offline, the content is hidden and the retry panel is shown. The retry listener
            // is set again on every offline pass, and each new listener replaces the previous one.
            if(!InfoVerify.isConnectedNet(getApplicationContext())){//网络状态异常
                isFirstClick=true;
                ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isFirstClick) {
                            isFirstClick=false;
                            // A new list keeps the next reply from being appended to rows from an
                            // earlier load.
                            list = new ArrayList<>();
                            viewOrder();
                        }
                    }
                });
                return;
            }
            // The loading dialog is shown before the worker starts, and the worker dismisses it
            // once the reply is back.
            loading_dialog= AlertDialogUtils.showLoadingDialog(this);
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    Map<String,Object> params = new HashMap<>();
                    params.put("order_id",order_id);
                    params.put("user_token",userToken);
                    // This call blocks the worker until the reply arrives. A null reply is still
                    // posted, and the Handler then shows the network toast.
                    JSONObject jsonObject = Helper.httpRequest("viewOrder",params);
                    isFirstClick=true;
                    loading_dialog.dismiss();
                    // obtainMessage takes a Message from the pool. what=1 is the only type that
                    // handleMessage acts on.
                    msg = handler.obtainMessage();
                    msg.what=1;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                };
            }.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The Handler is created without a Looper argument while the activity is built on the main
     * thread, so it binds to the main looper and the view updates below run on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                try {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    if(jsonObject!=null) {
                        // Only code 1000 fills the list. Any other code leaves the screen
                        // unchanged and shows no message.
                        if(jsonObject.getInt("code")==1000) {
                            container.setVisibility(View.VISIBLE);
                            network_container.setVisibility(View.GONE);
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray order_goods = data.getJSONArray("order_goods");
                            // For example, three entries in order_goods give three rows and a
                            // title saying the goods were split into 3 packages.
                            slide_num = order_goods.length();
                            for(int i=0;i<order_goods.length();i++){
                                Log.i(TAG, "run:uu "+i);
                                JSONObject order_good = order_goods.getJSONObject(i);
                                // The order-level code, number and pay time are copied into every
                                // row, while the image, count, tracking number and carrier come
                                // from the good itself. This makes each map complete on its own
                                // for both the adapter and the click handler.
                                Map<String,Object> map = new HashMap<>();
                                //存储订单的基本信息
                                map.put("order_code",data.getInt("order_code"));
                                map.put("order_sn",data.getString("order_sn"));
                                map.put("order_payTime",data.getString("pay_time_format"));
                                map.put("good_image", Helper.fixImgUrl(order_good.getString("image")));
                                map.put("good_num",order_good.getInt("goods_count"));
                                map.put("shipping_order",order_good.getString("shipping_order"));
                                map.put("shipping_cn",order_good.getString("shipping_company_name"));
                                list.add(map);

                            }
                            slide_title.setText("以下商品被拆分成"+slide_num+"个包裹");
                            // The same list object is passed on every reply, and
                            // notifyDataSetChanged redraws all rows.
                            orderShipAdapter.setData(list);
                            orderShipAdapter.notifyDataSetChanged();
                        }
                    }else{
                        ToolUtils.midToast(getApplicationContext(),"网络异常，请检查网络",1000);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };
}
