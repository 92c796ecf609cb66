/*
 * Lists the goods of one order so the user can pick the item to request a refund for. onCreate
 * reads the user token and the order_id extra, then calls initData, which fetches the order on a
 * worker thread and posts the reply as message 1 to a main-looper handler. The handler turns each
 * order_goods entry into a map, sets a new list adapter, and only then wires item taps; each tap
 * opens ViewRefundChoiceService with that item's details. The static isRefresh flag is set from
 * outside and makes onResume reload the list.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRefundMidMultiple extends AppCompatActivity {
    private TextView back_text,txt_retry;
    private ImageView backoff;
    private View top_nav;
    private LinearLayout noNet;
    private ListView listView;
    private String userToken,goodImg,goodName,goodAttr,goodCount;
    /**
     * oId is the order being shown; ogid is taken from the tapped row just before the next screen
     * is launched.
     */
    private int oId,ogid;
    private List<Map<String, Object>> refundGoodList;
    private RefundMidMultipleAdapter refundMidMultipleAdapter;
    LoadingDialog dialog;
    Map<String, Object> goodsMap;
    /**
     * Static so another screen can set it; onResume reads it and clears it after starting a
     * reload.
     */
    public static boolean isRefresh=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_refund_good_multiple_list);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("申请退款");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // getExtras() must be non-null here, so the screen has to be started with an order_id
        // extra.
        oId=getIntent().getExtras().getInt("order_id");
        listView=findViewById(R.id.refund_multiple);

        refundGoodList=new ArrayList<>();
        noNet=findViewById(R.id.nonet);
        txt_retry=findViewById(R.id.click_retry);
        initData();
    }

    public void initData() {
        try {
            // When offline only the no-network panel is shown, and its retry text calls initData
            // again; the list is left untouched.
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                noNet.setVisibility(View.VISIBLE);
                txt_retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initData();
                    }
                });
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The message comes from the main-looper handler, so the reply is
                        // processed on the main thread, where the list view can be updated.
                        Message message = handler.obtainMessage();
                        Map<String, Object> map = new HashMap<>();
                        map.put("order_id", oId);
                        map.put("user_token", userToken);
                        JSONObject jsonObject = Helper.httpRequest("viewOrder", map);
                        message.obj = jsonObject;
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private Handler handler=new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(msg.what==1){
                JSONObject obj=(JSONObject) msg.obj;
                // A null response (the request failed) leaves the screen as it was.
                if (obj==null){
                    return false;
                }
                try {
                    int code=obj.getInt("code");
                    // On code 1000 each order_goods entry becomes one map holding the keys that
                    // the adapter and the tap handler read; any other code shows the server's msg
                    // as a toast.
                    if(code==1000){
                        noNet.setVisibility(View.GONE);
                        JSONObject object=obj.getJSONObject("data");
                        JSONArray array=object.getJSONArray("order_goods");
                        for (int i=0;i<array.length();i++){
                            JSONObject jsonObject=array.getJSONObject(i);
                            goodsMap=new HashMap<>();
                            String image=Helper.fixImgUrl(jsonObject.getString("image"));
                            goodsMap.put("order_id",jsonObject.getInt("order_id"));
                            goodsMap.put("image",image);
                            goodsMap.put("goods_id",jsonObject.getInt("goods_id"));
                            goodsMap.put("order_goods_id",jsonObject.getInt("order_goods_id"));
                            goodsMap.put("goods_show_name",jsonObject.getString("goods_show_name"));
                            goodsMap.put("attributes_list_name",jsonObject.getString("attributes_list_name"));
                            // can_refund_count is kept as a string under can_count and is later
                            // passed on unchanged as the count extra.
                            goodsMap.put("can_count",jsonObject.getString("can_refund_count"));
                            // Rows are appended to the current list, so a reload depends on
                            // onResume having swapped in an empty list first.
                            refundGoodList.add(goodsMap);
                        }
                        // A new adapter over the same list is created for each successful reply,
                        // and getSelectService must run after it because it attaches the tap
                        // listener to this adapter.
                        refundMidMultipleAdapter=new RefundMidMultipleAdapter(getApplicationContext(),refundGoodList);
                        listView.setAdapter(refundMidMultipleAdapter);
                        getSelectService();
                    }else{
                        InfoVerify.midToast(getApplicationContext(),obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return false;
        }
    });

    public void getSelectService(){
        refundMidMultipleAdapter.setOnItemClickListener(new RefundMidMultipleAdapter.OnItemClick() {
            @Override
            public void onClick(int position) {
                if(InfoVerify.isFastClick()){
                    // position indexes refundGoodList, the same list the adapter shows, so the row
                    // tapped and the map read here match.
                    ogid=(Integer) refundGoodList.get(position).get("order_goods_id");
                    goodImg=(String)refundGoodList.get(position).get("image");
                    goodName=(String)refundGoodList.get(position).get("goods_show_name");
                    goodAttr=(String)refundGoodList.get(position).get("attributes_list_name");
                    goodCount=(String)refundGoodList.get(position).get("can_count");
                    Intent intent=new Intent(getApplicationContext(),ViewRefundChoiceService.class);
                    Bundle extras=new Bundle();
                    extras.putInt("ogid",ogid);
                    extras.putInt("oid",oId);
                    extras.putString("image",goodImg);
                    extras.putString("name",goodName);
                    extras.putString("attr",goodAttr);
                    extras.putString("count",goodCount);
                    intent.putExtras(extras);
                    startActivityForResult(intent,33);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reload swaps in a fresh list, refetches and clears the flag at once; the rows reappear
        // only when the new reply reaches the handler.
        if (isRefresh) {
            refundGoodList.clear();
            refundGoodList=new ArrayList<>();
            initData();
            isRefresh = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen and is then still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
