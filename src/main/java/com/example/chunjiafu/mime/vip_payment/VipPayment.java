/*
 * Runs a checkout screen for a VIP order and drives its payment through one of two channels,
 * WeChat Pay or Alipay. The order id, serial number and amount arrive as Intent extras, and the
 * user picks exactly one channel. A tap on the pay button starts a background thread that asks the
 * server for payment parameters. Each worker thread posts its JSON or SDK result to the shared
 * handler, which runs on the main thread and picks the next step. For Alipay the chain is server
 * order string, then PayTask, then a server success report and a jump to MainActivity; for WeChat
 * the handler builds a PayReq and hands it to the WeChat app.
 */
package com.example.chunjiafu.mime.vip_payment;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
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

public class VipPayment extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "春之惠";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private View top_nav;
    private ImageView backoff;
    private TextView vip_amount;
    private TextView back_text;
    private CheckBox weChatPay_cb;
    private CheckBox aliPay_cb;
    private Button vipPayBtn;
    private MyApplication app;


    /* 支付相关 */
    private String userToken;
    /**
     * These three values come from the Intent extras "order_id", "order_sn" and "amount", and are
     * null when an extra is absent; amount is shown as text and sent unchanged as
     * order_total_amount.
     */
    private String vip_order_id;
    private String order_sn;
    /**
     * Read only once, in initView, to choose which checkbox starts active; after that the current
     * choice lives in the checkbox states, not here.
     */
    private String payMethod = "weChatPay";
    private String amount;
    /**
     * Blocks double submission: onClick sets it before any thread starts, and every failure branch
     * clears it again; the WeChat branch clears it just before sendReq, while the Alipay 9000
     * branch leaves it set.
     */
    private boolean bFastClick = false;
    /**
     * Holds the order string the server returns in data.result; the handler writes it on the main
     * thread before AliPay() starts the thread that reads it.
     */
    private String authInfo = "";
    /**
     * msg.what values route each worker result to its case in handler; 1, 3, 4 and 5 each have a
     * case there.
     */
    private static final int ALIPAY_SDK_PAY_FLAG = 1;
    private static final int ALIPAY_SDK_AUTH_FLAG = 2;
    private static final int ALIPAY_SERVER_AUTH_FLAG = 3;
    private static final int WECHAT_PAY_FLAG = 4;
    private static final int ALIPAY_SUCCESS_FLAG = 5;
    /**
     * Created and registered in onCreate, before any isWXAppInstalled or sendReq call can reach
     * it.
     */
    private IWXAPI api; //通过微信开放平台提供的微信api对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_vip_payment);

        // Every server request sends this stored token alongside the order fields.
        userToken = Helper.getUserInfo(this.getApplicationContext(), "user_token");
        vip_order_id = this.getIntent().getStringExtra("order_id");
        order_sn = this.getIntent().getStringExtra("order_sn");
        amount = this.getIntent().getStringExtra("amount");

        // registerApp runs right after creation so that later PayReq sends go out under this app
        // id.
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false);
        api.registerApp(WECHAT_APP_ID);
        // Used only in the Alipay success branch, to clear the fromGoodDetail flag before going to
        // the main screen.
        app = (MyApplication) this.getApplication();

        // initView must run after the extras are read, because it writes amount into the button
        // and the amount label.
        initView();
    }

    /**
     * Checks WeChat and disables its box so the user cannot uncheck it and leave no channel
     * chosen, then unchecks and re-enables the Alipay box; the unchecked box fires its listener
     * with isChecked false, which does nothing.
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

        back_text = findViewById(R.id.back_text);

        vipPayBtn = findViewById(R.id.btn_pay);
        vipPayBtn.setOnClickListener(this);
        // String concatenation shows a missing amount extra as the text "null".
        vipPayBtn.setText("确认支付 ￥" + amount);

        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        vip_amount = findViewById(R.id.vip_amount);
        vip_amount.setText(amount);
        weChatPay_cb = findViewById(R.id.weChatPay);
        aliPay_cb = findViewById(R.id.aliPay);

        // The initial channel is set before the listeners are attached below, so this call does
        // not fire them.
        if (payMethod.equals("weChatPay")) activeWechatPay(); else activeAliPay();

        weChatPay_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a check reacts; the uncheck caused by the other box's active method is
                // ignored, which stops the two listeners from calling each other.
                if (isChecked) {
                    activeWechatPay();
                }
            }
        });

        aliPay_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    activeAliPay();
                }
            }
        });

        initTitle();
    }

    private void initTitle() {
        back_text.setText("春加福收银台");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Built in a field initializer with no Looper argument, so it binds to the thread that creates
     * the activity; all UI changes and state resets after a network or SDK call happen here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ALIPAY_SDK_PAY_FLAG:
                    // msg.obj here is the Map returned by payV2 in AliPay().
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    Log.d(TAG, "ALIPAY_SDK_PAY_FLAG_handleMessage: " + payResult.getResult());
                    String resultStatus = payResult.getResultStatus();
                    String status = alipayStatus(resultStatus);
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // A local 9000 status is reported to the server, whose reply returns as
                        // ALIPAY_SUCCESS_FLAG.
                        alipaySuccess();
                    } else {
                        bFastClick = false;
                        Toast.makeText(VipPayment.this, status, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Server reply with the Alipay order string; a null reply is treated as a network
                // error, and only code 1000 moves on to the SDK call.
                case ALIPAY_SERVER_AUTH_FLAG:
                    try {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject == null) {
                            bFastClick = false;
                            ToolUtils.midToast(VipPayment.this, "网络异常，请检查网络", 1000);
                            return;
                        }
                        int code = jsonObject.getInt("code");
                        if (code == 1000) {
                            JSONObject json = jsonObject.getJSONObject("data");
                            authInfo = json.getString("result");
                            // AliPay() reads authInfo on a new thread, so the assignment above
                            // must come first.
                            AliPay();
                        } else {
                            bFastClick = false;
                            ToolUtils.midToast(VipPayment.this, jsonObject.getString("msg"), 1000);
                        }
                    } catch (JSONException e) {
                        bFastClick = false;
                        e.printStackTrace();
                    }
                    break;
                case WECHAT_PAY_FLAG:
                    // Server reply with the WeChat payment fields; WeChat is checked for again
                    // because it is also checked before the request is sent.
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    int code;
                    try {
                        if (jsonObject != null) {
                            code = jsonObject.getInt("code");
                            if (code == 1000) {
                                JSONObject json = jsonObject.getJSONObject("data");
                                if (api.isWXAppInstalled()) {
                                    PayReq req = new PayReq();
                                    req.appId = json.getString("appId");
                                    req.partnerId = json.getString("partnerId");// 微信支付分配的商户号
                                    req.prepayId = json.getString("prepayId");// 预支付交易会话ID
                                    req.packageValue = json.getString("packageValue");   // 扩展字段
                                    req.nonceStr = json.getString("nonceStr");    // 随机字符串
                                    req.timeStamp = json.getString("timeStamp");// 时间戳
                                    req.sign = json.getString("sign");  // 签名
                                    // This tag travels with the request to the WeChat result
                                    // callback, which is handled outside this class.
                                    req.extData = "vip_order";
                                    // Saved before sendReq so that the order id is still available
                                    // once WeChat returns control to the app.
                                    ToolUtils.setVipOrderId(getApplicationContext(), vip_order_id);  //保存vip订单id
                                    bFastClick = false;
                                    api.sendReq(req);
                                } else {
                                    bFastClick = false;
                                    ToolUtils.midToast(getApplicationContext(), "未安装微信，请先安装微信再支付", 1000);
                                }
                            } else {
                                bFastClick = false;
                                ToolUtils.midToast(getApplicationContext(), jsonObject.getString("msg"), 1000);
                            }
                        } else {
                            bFastClick = false;
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        bFastClick = false;
                        e.printStackTrace();
                    }
                    break;
                // Server answer to the success report: code 1000 saves the order id and restarts
                // the app on MainActivity; any other code or a null reply shows a toast and closes
                // this screen.
                case ALIPAY_SUCCESS_FLAG:
                    try {
                        JSONObject getJson = (JSONObject) msg.obj;
                        if (getJson != null) {
                            if (getJson.getInt("code") == 1000) {
                                ToolUtils.setVipOrderId(getApplicationContext(), vip_order_id);
                                app.setFromGoodDetail(false);
                                Intent intent = new Intent(VipPayment.this, MainActivity.class);
                                // setFlags replaces all flags, so it has to come before addFlags;
                                // the intent ends up with NO_HISTORY, NEW_TASK and CLEAR_TASK
                                // together.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//清空任务栈后启动主页
                                // index_flag 3 is passed to MainActivity on every successful
                                // Alipay return.
                                intent.putExtra("index_flag", 3);
                                startActivity(intent);
                            } else {
                                Toast.makeText(VipPayment.this, getJson.getString("msg"), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(VipPayment.this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the order as a form map through httpRequest and always posts the result, even when it
     * is null; the WECHAT_PAY_FLAG case handles the null.
     */
    private void orderVipPayApp() {
        try {
            // The surrounding try only covers creating and starting the thread; an exception
            // thrown inside run() is not caught by it.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> maps = new HashMap<String, Object>();
                    maps.put("order_sn", order_sn);
                    maps.put("order_total_amount", amount);
                    maps.put("user_token", userToken);
                    JSONObject json = Helper.httpRequest("orderVipPayApp", maps);
                    Message msg = handler.obtainMessage();
                    msg.what = WECHAT_PAY_FLAG;
                    msg.obj = json;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * payV2 is run on a worker thread and its result Map is posted back, so the activity only
     * handles it on the main thread.
     */
    private void AliPay() {
        try {
            new Thread() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(VipPayment.this);
                    Map<String, String> result = alipay.payV2(authInfo, true);
                    Message msg = new Message();
                    msg.what = ALIPAY_SDK_PAY_FLAG;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the WeChat request, this one sends the same three fields as a JSON body through
     * httpRequestJson to "orderVipAlipayApp".
     */
    private void alipayParam() {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> maps = new HashMap<String, Object>();
                    maps.put("order_sn", order_sn);
                    maps.put("order_total_amount", amount);
                    maps.put("user_token", userToken);
                    JSONObject json = Helper.httpRequestJson("orderVipAlipayApp", new JSONObject(maps));
                    Message msg = handler.obtainMessage();
                    msg.what = ALIPAY_SERVER_AUTH_FLAG;
                    msg.obj = json;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns an Alipay resultStatus into toast text; for example "6001" gives the cancel text, and
     * any code not listed, such as "4000", falls to the default failure text.
     */
    private String alipayStatus(String code) {
        String status;
        switch (code) {
            case "9000":
                status = "支付成功";
                break;
            case "8000":
                status = "支付结果确认中";
                break;
            case "6001":
                status = "支付取消";
                break;
            case "6002":
                status = "网络异常";
                break;
            case "5000":
                status = "重复请求";
                break;
            default:
                status = "支付失败";
        }
        return status;
    }

    /**
     * Reports the payment using order_id, not order_sn, together with the user token.
     */
    private void alipaySuccess() {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> maps = new HashMap<String, Object>();
                    maps.put("order_id", vip_order_id);
                    maps.put("user_token", userToken);
                    JSONObject json = Helper.httpRequestJson("orderVipAlipaySuccess", new JSONObject(maps));
                    Message msg = handler.obtainMessage();
                    msg.what = ALIPAY_SUCCESS_FLAG;
                    msg.obj = json;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pay:
                // A second tap while a request chain is still running returns here without doing
                // anything.
                if (bFastClick) return;
                bFastClick = true;
                // Alipay is tested first; the checkboxes are kept exclusive, so at most one branch
                // can match.
                if (aliPay_cb.isChecked()) {
                    alipayParam();
                } else if (weChatPay_cb.isChecked()) {
                    // Checks for WeChat before the network call, so no server request is made when
                    // the app is missing.
                    if (api.isWXAppInstalled()) {  //判断是否安装微信
                        orderVipPayApp(); //向服务器获取微信支付参数
                        Log.d(TAG, "onClick: weChatPay");
                    } else {
                        bFastClick = false;
                        ToolUtils.midToast(VipPayment.this, "未安装微信，请先安装微信再支付", 1000);
                    }
                } else {
                    Log.d(TAG, "onClick: none");
                    bFastClick = false;
                }
                break;
        }
    }
}
