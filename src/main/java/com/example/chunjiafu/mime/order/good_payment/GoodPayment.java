/*
 * Shows a checkout screen for an order whose amount, order_sn and order_id arrive as Intent
 * extras, and lets the user choose one of two payment checkboxes, which are kept mutually
 * exclusive. Tapping the pay button starts a worker thread that posts the order data to a server
 * endpoint through Helper.httpRequestJson and hands the JSON reply to the main-thread handler. For
 * WeChat, the handler copies the signed fields into a PayReq for the WeChat SDK. For Alipay, it
 * stores the returned order string and runs PayTask on another thread; a "9000" status then
 * triggers one more server call, and a code 1000 reply there restarts MainActivity in a fresh
 * task. The bFastClick flag is shared across all these steps and blocks repeat taps until a path
 * fails or hands off.
 */
package com.example.chunjiafu.mime.order.good_payment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.alipay.AuthResult;
import com.example.chunjiafu.alipay.PayResult;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodPayment extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView or_sn, or_amount;
    private Button payment_btn;
    private CheckBox weChatPay_cb, aliPay_cb;
    /**
     * payMethod only decides which checkbox starts selected in initView and is never reassigned,
     * so onClick goes by the checkbox states rather than this field. The three Intent-backed
     * strings are null if the caller omitted the extra.
     */
    private String payMethod = "weChatPay", amount, order_sn, userToken, order_id;
    private IWXAPI api;
    private MyApplication app;
    /**
     * Set on the first pay tap and cleared on every failure branch and just before the WeChat
     * hand-off; the Alipay success path does not clear it.
     */
    private boolean bFastClick = false;
    private AlertDialog loading_dialog;

    private static final String TAG = "DemoShop";

    /**
     * Values for Message.what, set by each worker thread so that handleMessage can tell which
     * reply has arrived.
     */
    private static final int ALIPAY_SDK_PAY_FLAG = 1;
    private static final int ALIPAY_SDK_AUTH_FLAG = 2;
    private static final int ALIPAY_SERVER_AUTH_FLAG = 3;
    private static final int WECHAT_PAY_FLAG = 4;
    private static final int ALIPAY_SUCCESS_FLAG = 5;

    /**
     * Holds the signed order string from the alipayApp endpoint; AliPay reads it, so it must be
     * assigned first, which the ALIPAY_SERVER_AUTH_FLAG case does right before calling AliPay.
     */
    private String authInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_good_payment);

        // These must be read before initView, which writes amount and order_sn into the views.
        amount = getIntent().getStringExtra("amount");
        order_sn = getIntent().getStringExtra("order_sn");
        order_id = getIntent().getStringExtra("order_id");

        // Sent as user_token with every server request on this screen.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        //应用在微信开放平台上申请到的appid
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");

        // Kept so the Alipay success path can clear the fromGoodDetail flag before navigating.
        app = (MyApplication) getApplication();

        initView();
    }

    /**
     * Disabling the checked box stops the user from unchecking it by tapping it again, so exactly
     * one method stays selected; the other box is re-enabled so the user can switch.
     */
    private void activeWechatPay() {
        weChatPay_cb.setChecked(true);
        weChatPay_cb.setEnabled(false);

        aliPay_cb.setChecked(false);
        aliPay_cb.setEnabled(true);
    }

    private void activeAliPay() {
        aliPay_cb.setChecked(true);
        aliPay_cb.setEnabled(false);

        weChatPay_cb.setChecked(false);
        weChatPay_cb.setEnabled(true);
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        or_sn = findViewById(R.id.or_sn);
        or_amount = findViewById(R.id.or_amount);
        weChatPay_cb = findViewById(R.id.weChatPay);
        aliPay_cb = findViewById(R.id.aliPay);

        // payMethod starts as "weChatPay", so WeChat is preselected on every launch.
        if (payMethod.equals("weChatPay")) {
            activeWechatPay();
        } else {
            activeAliPay();
        }

        payment_btn = findViewById(R.id.payment_btn);
        payment_btn.setOnClickListener(this);
        // amount is concatenated as received; a missing extra would show the text null.
        payment_btn.setText("确认支付 ￥" + amount);

        or_sn.setText("订单编号：" + order_sn);
        or_amount.setText(amount);
        // Both listeners act only when a box becomes checked. When activeWechatPay unchecks
        // aliPay_cb, that listener fires with isChecked false and returns without doing anything,
        // which keeps the two listeners from calling each other.
        weChatPay_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    activeWechatPay();
                }
            }
        });
        aliPay_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    activeAliPay();
                }
            }
        });

        initToolBar();
    }

    private void initToolBar() {
        toolbar.setTitle("示例商城收银台");
        setSupportActionBar(toolbar);
        // The toolbar's back arrow simply closes the screen without changing any order state.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Only the pay button is registered with this listener, so only that case appears.
        switch (view.getId()) {
            case R.id.payment_btn:
                // For example, a second tap while the server request is still in flight finds
                // bFastClick true and only gets the "please wait" toast.
                if (!bFastClick) {
                    bFastClick = true;
                    // Alipay is checked first. Thanks to the invariant kept by the active*
                    // helpers, at most one of the two boxes is checked.
                    if (aliPay_cb.isChecked()) {
                        alipayParam();
                    } else {
                        if (weChatPay_cb.isChecked()) {
                            // WeChat is checked before any server call so that no order request
                            // goes out when the app is missing; the handler checks again because
                            // the reply arrives later.
                            if (api.isWXAppInstalled()) {
                                orderPayApp();
                            } else {
                                bFastClick = false;
                                ToolUtils.midToast(this, "未安装微信，请先安装微信再支付", 1000);
                            }
                        } else {
                            // Given the checkbox invariant this branch is not expected, but it
                            // still clears the guard so the button stays usable.
                            bFastClick = false;
                        }
                    }
                } else {
                    ToolUtils.midToast(this, "正在支付跳转请稍候", 1000);
                }
                break;
        }
    }

    private void AliAuth() {
        try {
            Thread authThread = new Thread() {
                public void run() {
                    Map<String, String> result = null;
                    AuthTask authTask = new AuthTask(GoodPayment.this);
                    result = authTask.authV2(authInfo, true);
                    Log.d(TAG, "AliAuth" + result);
                    Message msg = new Message();
                    msg.what = GoodPayment.ALIPAY_SDK_AUTH_FLAG;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };

            authThread.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * payV2 blocks until the Alipay flow returns, so it runs on its own thread; its result map
     * goes back to the handler tagged ALIPAY_SDK_PAY_FLAG.
     */
    private void AliPay() {
        try {
            Thread thread = new Thread() {
                public void run() {
                    PayTask alipay = new PayTask(GoodPayment.this);

                    Map<String, String> result = alipay.payV2(authInfo, true);
                    Log.d(TAG, "AliPay: " + result);
                    Message msg = new Message();
                    msg.what = ALIPAY_SDK_PAY_FLAG;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            thread.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Created during field initialisation on the main thread, so the no-argument constructor binds
     * it to the main looper. Every reply is therefore processed on the UI thread, and bFastClick
     * is only cleared here or in onClick.
     */
    Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ALIPAY_SDK_AUTH_FLAG:
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();
                    Log.d(TAG, "ALIPAY_SDK_AUTH_FLAG: " + resultStatus);
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        ToolUtils.midToast(GoodPayment.this, "支付成功", 1000);
                    } else {
                        ToolUtils.midToast(GoodPayment.this, "支付失败，" + resultStatus, 1000);
                    }
                    break;
                case ALIPAY_SDK_PAY_FLAG:
                    // PayResult reads the raw map from payV2; its status drives both the toast
                    // text and whether the server is told about the payment.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Log.d(TAG, "ALIPAY_SDK_PAY_FLAG_handleMessage: " + payResult.getResult());
                    String status = payResult.getResultStatus();
                    // For example, "6001" maps to the cancel message, which the else branch below
                    // shows after clearing the guard.
                    String re_msg = alipayStatus(status);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(status, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        alipaySuccess();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        bFastClick = false;
                        Toast.makeText(GoodPayment.this, re_msg, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Reply from the alipayApp endpoint. A null reply is shown as a network error;
                // only code 1000 moves on to the Alipay SDK.
                case ALIPAY_SERVER_AUTH_FLAG:
                    try {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                // data.result becomes the string that payV2 receives.
                                authInfo = dataObj.getString("result");
                                AliPay();
                            } else {
                                bFastClick = false;
                                ToolUtils.midToast(GoodPayment.this, jsonObject.getString("msg"), 1000);
                            }
                        } else
                        {
                            bFastClick = false;
                            ToolUtils.midToast(GoodPayment.this,"网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        bFastClick = false;
                        e.printStackTrace();
                    }
                    break;
                // Reply from the orderPayApp endpoint, with the same null and code handling as the
                // Alipay case.
                case WECHAT_PAY_FLAG:
                    try {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                if (api.isWXAppInstalled()) {
                                    // Each PayReq field is copied from the key of the same name in
                                    // data; a missing key throws JSONException, and the catch
                                    // below clears the guard.
                                    PayReq request = new PayReq();
                                    request.appId = dataObj.getString("appId");
                                    request.partnerId = dataObj.getString("partnerId");
                                    request.prepayId = dataObj.getString("prepayId");
                                    request.packageValue = dataObj.getString("packageValue");
                                    request.nonceStr = dataObj.getString("nonceStr");
                                    request.timeStamp = dataObj.getString("timeStamp");
                                    request.sign = dataObj.getString("sign");

                                    //随支付请求附带订单id
                                    request.extData = order_id;
                                    // This class receives no WeChat payment result, so the guard
                                    // is cleared here at hand-off rather than on completion.
                                    bFastClick = false;
                                    api.sendReq(request);
                                } else {
                                    bFastClick = false;
                                    Toast.makeText(GoodPayment.this, "未安装微信，请先安装微信再支付", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                bFastClick = false;
                                ToolUtils.midToast(GoodPayment.this, jsonObject.getString("msg"), 1000);
                            }
                        } else
                        {
                            bFastClick = false;
                            ToolUtils.midToast(GoodPayment.this,"网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        bFastClick = false;
                        e.printStackTrace();
                    }
                    break;
                // Reply from the alipaySuccess endpoint, reached only after the SDK reported
                // "9000".
                case ALIPAY_SUCCESS_FLAG:
                    try {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                // Cleared before MainActivity starts so the new task does not see
                                // the flag still set.
                                app.setFromGoodDetail(false);

                                // NEW_TASK together with CLEAR_TASK discards this screen and
                                // everything below it, so the back button cannot return to the
                                // paid order.
                                Intent intent = new Intent(GoodPayment.this, MainActivity.class);
                                //FLAG_ACTIVITY_NO_HISTORY:启动的Activity不保留在历史栈中
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                //FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK:清空当前任务栈，以新任务启动MainActivity
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("index_flag", 3);
                                startActivity(intent);
                            } else {
                                // On a server error or a null reply the screen finishes instead of
                                // clearing the guard, since the payment itself was reported as
                                // successful.
                                Toast.makeText(GoodPayment.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else
                        {
                            Toast.makeText(GoodPayment.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Sends order_sn, the amount and the token to the alipayApp endpoint from a worker thread so
     * the HTTP call does not block the UI; its reply reaches the handler as
     * ALIPAY_SERVER_AUTH_FLAG.
     */
    private void alipayParam()
    {
        try {
            Thread alipayParamThread = new Thread()
            {
                @Override
                public void run() {
                    super.run();

                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("order_sn", order_sn);
                    paramsMap.put("order_total_amount", amount);
                    paramsMap.put("user_token", userToken);
                    JSONObject jsonObject = new JSONObject(paramsMap);
                    JSONObject subject = Helper.httpRequestJson("alipayApp", jsonObject);
                    // obtainMessage takes a pooled Message that already targets this handler;
                    // sendMessage then queues it on the main looper.
                    Message message = handler.obtainMessage();
                    message.what = GoodPayment.ALIPAY_SERVER_AUTH_FLAG;
                    message.obj = subject;
                    handler.sendMessage(message);
                }
            };
            alipayParamThread.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same request body as alipayParam but sent to the orderPayApp endpoint, with the reply tagged
     * WECHAT_PAY_FLAG.
     */
    private void orderPayApp()
    {
        try {
            Thread orderPayAppThread = new Thread()
            {
                @Override
                public void run() {
                    super.run();

                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("order_sn", order_sn);
                    paramsMap.put("order_total_amount", amount);
                    paramsMap.put("user_token", userToken);
                    JSONObject jsonObject = new JSONObject(paramsMap);
                    JSONObject subject = Helper.httpRequestJson("orderPayApp", jsonObject);
                    Message message = handler.obtainMessage();
                    message.what = GoodPayment.WECHAT_PAY_FLAG;
                    message.obj = subject;
                    handler.sendMessage(message);
                }
            };
            orderPayAppThread.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void showAlert(Context ctx, String info)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
        builder.setPositiveButton("确定", null);
        android.app.AlertDialog dialog = builder.create();
        dialog.setMessage(info);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d(TAG, "showAlertOnClick: 关闭");
            }
        });
        dialog.show();
    }

    /**
     * Converts an Alipay resultStatus into the toast text; any code not listed, such as "4000",
     * falls through to the generic failure message.
     */
    private String alipayStatus(String status)
    {
        switch (status) {
            case "9000":
                return "支付成功";
            case "8000":
                return "支付结果确认中";
            case "5000":
                return "重复请求";
            case "6001":
                return "支付取消";
            case "6002":
                return "网络异常";
            default:
                return "支付失败";
        }
    }

    /**
     * Sends order_id, not order_sn, along with the token to the alipaySuccess endpoint; the reply
     * is handled under ALIPAY_SUCCESS_FLAG.
     */
    private void alipaySuccess() {
        try {
            Thread orderUpdateThread = new Thread()
            {
                @Override
                public void run() {
                    super.run();

                    Map<String, String> paramsMap = new HashMap<>();
                    paramsMap.put("order_id", order_id);
                    paramsMap.put("user_token", userToken);
                    JSONObject jsonObject = new JSONObject(paramsMap);
                    JSONObject subject = Helper.httpRequestJson("alipaySuccess", jsonObject);
                    Message message = handler.obtainMessage();
                    message.what = GoodPayment.ALIPAY_SUCCESS_FLAG;
                    message.obj = subject;
                    handler.sendMessage(message);
                }
            };
            orderUpdateThread.start();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
