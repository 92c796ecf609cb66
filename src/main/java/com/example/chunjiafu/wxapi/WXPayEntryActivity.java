/*
 * Handles the result that WeChat Pay sends back after a payment. onCreate and onNewIntent hand the
 * incoming intent to the IWXAPI, which calls onResp. On success, extData picks the route:
 * "vip_order" reads the stored VIP order id, and any other value is used as the order id itself. A
 * worker thread then posts that id with the user token to the server, and on code 1000 or 1001
 * restarts MainActivity in a fresh task. Failures show a toast, and the stored VIP order id is
 * cleared after every response.
 */
package com.example.chunjiafu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "春之惠";

    private IWXAPI api;

    /**
     * Read once in onCreate and sent with every confirmation request.
     */
    private String userToken;

    private MyApplication app;

    private String vip_order_id;     // vip订单号
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_w_x_pay_entry);
        // Loaded before handleIntent, so the token is already set when onResp starts the request
        // threads.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        app = ((MyApplication)getApplication());
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent rather than the one that launched
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // The cast runs before the type check, so it assumes every response delivered here is a
        // PayResp.
        PayResp response=(PayResp)baseResp;
        Log.i(TAG, "onResp: aaa" + response);
        String extData = response.extData;
        if(baseResp.getType()== ConstantsAPI.COMMAND_PAY_BY_WX){
            // Per the toasts, -1 is a payment error and -2 a user cancel; any other code shows
            // nothing but still finishes.
            switch (baseResp.errCode){
                case 0:{//成功
                    switch (extData){
                        case "vip_order":
                            // The VIP id comes from ToolUtils storage under "vip_order_id", not
                            // from the response, and is read before it is cleared below.
                            vip_order_id = ToolUtils.getVipOrderId(this.getApplicationContext(), "vip_order_id");
                            orderVipPaySuccess(vip_order_id);
                            break;
                        default:
                            paySuccess(extData);
                            break;
                    }
                }
                break;
                case -1:
                    Toast.makeText(this,"支付错误",Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(this,"用户取消了订单",Toast.LENGTH_SHORT).show();
                    break;
            }
            // finish runs as soon as the thread is started, so the activity closes before the
            // server answers, and any navigation comes from the thread.
            finish();
        }
        // Runs for every response and outcome, so a stored VIP id is used by at most one callback.
        ToolUtils.setVipOrderId(this.getApplicationContext(), "");
    }

    /**
     * 普通订单支付成功
     */
    private void paySuccess(String order_id){
        try {
            // The request runs on a new thread, so onResp returns without waiting for the server.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    JSONObject json;
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("order_id", order_id);
                        params.put("user_token", userToken);
                        json = new JSONObject(params);
                        json = Helper.httpRequestJson("paySuccess", json);
                        if(json!=null){
                            // Only codes 1000 and 1001 navigate; any other code, a null reply or a
                            // JSONException leaves the user with no further screen change.
                            if(json.getInt("code") == 1001 || json.getInt("code") == 1000) {
                                // Only the regular-order path resets this flag before navigating.
                                app.setFromGoodDetail(false);
                                Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                // addFlags keeps NO_HISTORY, and NEW_TASK with CLEAR_TASK drops
                                // the existing back stack so MainActivity becomes the root.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("index_flag", 3);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * vip订单支付成功
     */
    private void orderVipPaySuccess(String vip_order_id) {
        try {
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    JSONObject json;
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("order_id", vip_order_id);
                        params.put("user_token", userToken);
                        json = new JSONObject(params);
                        // Same flow as paySuccess, but it calls a separate endpoint and leaves
                        // fromGoodDetail unchanged.
                        json = Helper.httpRequestJson("orderVipPaySuccess", json);
                        if(json!=null){
                            if(json.getInt("code") == 1001 || json.getInt("code") == 1000) {
                                Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("index_flag", 3);
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
