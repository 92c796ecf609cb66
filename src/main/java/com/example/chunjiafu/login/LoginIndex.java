/*
 * Signs a user in by phone and SMS code, by phone and password, or through WeChat, then stores the
 * returned session and opens MainActivity. Network calls go through Helper.httpRequest on
 * background threads. Most replies are posted to the main-thread handler as a Message whose what
 * code picks the branch: 7 for the main-form code, 1 for the dialog code, 3 for phone binding and
 * 5 for WeChat login. The SMS and password logins instead handle their replies on the worker
 * thread. WeChat sign-in starts from a click and resumes in onResume once the static s_code holds
 * a new code; a -1000 reply then opens a dialog that binds a phone using the returned unionid.
 */
package com.example.chunjiafu.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.TimeCount;
import com.example.chunjiafu.custom.LoadingDialog;
import com.example.chunjiafu.mime.mime.activity.ViewUserProto;
import com.example.chunjiafu.mime.mime.privacy.Privacy;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.example.chunjiafu.common.InfoVerify.isCanClicked;
import static com.example.chunjiafu.common.InfoVerify.isConnectedNet;
import static com.example.chunjiafu.common.InfoVerify.isFastClick;
import static com.example.chunjiafu.common.InfoVerify.isHasLogins;
import static com.example.chunjiafu.common.InfoVerify.isMobileNO;
import static com.example.chunjiafu.common.InfoVerify.isPassword;
import static com.example.chunjiafu.common.InfoVerify.midToast;

/**
 * Serves as the click listener for most controls on the form, and onClick dispatches on the
 * clicked view's id.
 */
public class LoginIndex extends AppCompatActivity implements View.OnClickListener {
    // 微信返回code
    public static String s_code = "";
    private TextView back_text;
    private View top_nav;

    private ImageView backoff;
    private EditText etPhone;
    private EditText etVerify;
    private TextView tvVerCode;
    private TextView request_code;
    private TextView txtregister;
    private TextView pwdLogin;
    private TextView tvPasswd;
    private TextView tvForgotPwd;
    private TextView tvLoginCode;
    private TextView tvProto;
    private TextView tvPrivacy;
    private CheckBox cbAgree;
    private Button login;
    private ImageView request_wx;
    private String TAG = "123456666666";

    /**
     * Session id from the latest successful valid_mobile reply, whether from the main form (case
     * 7) or the binding dialog (case 1). smsLogin and bindWeChatApp send it back with the code. It
     * stays null until one of those replies arrives.
     */
    public String sid;
    public String jsonString;
    /**
     * unionid taken from a -1000 WeChat login reply; setWxAuthor sends it to bindWeChatApp
     * together with the phone and code.
     */
    private String unid;
    /**
     * Value of the types parameter for both valid_mobile requests, main form and dialog alike.
     */
    public String sms = "sms";

    private ReceiveBroadCast receiveBroadCast;

    /**
     * Phone-binding dialog, null until wxAuthorized runs; handler case 3 dismisses it after a
     * successful binding.
     */
    private Dialog dialog;
    private View v_authorization;
    private TextView ver_code;
    private Button btn_wxAuthorization, btn_cancel;
    /**
     * Fields inside the binding dialog. getVerCode, setWxAuthor and handler case 3 read phone, and
     * case 1 fills code.
     */
    private EditText phone, code;
    LoadingDialog load_dialog;

    /**
     * Countdown on the main form's request_code button. It is kept in a field so that switching to
     * code login can cancel it; it stays null until case 7 first succeeds.
     */
    private TimeCount timeCount;
    private boolean isVIP;
    /**
     * Sent as invitation_id with smsLogin; it starts empty and is not reassigned in this class.
     */
    private String invitation_id = "";
    private int countSeconds = 60;
    /**
     * True while the form is in password mode; btn_login uses it to choose submitLoginPasswd over
     * submitLoginInfo.
     */
    private boolean changeState = false;
    /**
     * Last WeChat code acted on. onResume compares s_code to it, so each new code triggers a
     * single wxLgoinApp request.
     */
    private String wx_code = "";
    private boolean isCancelCountTime = false;
    private boolean isFastClick = true;
    private Context context;
    /**
     * Caller marker from the intent. The value isFromRegister makes the register link finish
     * instead of opening LoginRegister again.
     */
    private String isFromWhere = "";

    private AlertDialog.Builder builder;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_login_index);
        // This is null when the extra is absent. The register branch puts the literal on the left
        // of equals, so null simply means the screen was not opened from register.
        isFromWhere = getIntent().getStringExtra("isFromWhere");
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        back_text.setText("登录");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvProto = findViewById(R.id.proto);
        tvPrivacy = findViewById(R.id.privacy);
        tvProto.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);

        cbAgree = findViewById(R.id.checked);
        // Mirrors the checked state onto the selected state; the agreement itself is read later
        // through isChecked.
        cbAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbAgree.setSelected(isChecked);
            }
        });

        etPhone = findViewById(R.id.obtain_phone);
        // etVerify is shared by both modes and holds either the SMS code or the password. onClick
        // swaps its hint, input type and length limit when the mode changes.
        etVerify = findViewById(R.id.obtain_code);
        tvVerCode = findViewById(R.id.verification_code);
        request_code = findViewById(R.id.request_code);
        tvPasswd = findViewById(R.id.variable_passwd);
        tvForgotPwd = findViewById(R.id.forget_pwd);
        tvForgotPwd.setOnClickListener(this);
        tvLoginCode = findViewById(R.id.use_verify_login);
        tvLoginCode.setOnClickListener(this);
        pwdLogin = findViewById(R.id.use_pwd_login);
        pwdLogin.setOnClickListener(this);
        login = findViewById(R.id.btn_login);
        request_wx = findViewById(R.id.request_wx);
        request_wx.setOnClickListener(this);

        etPhone.setOnClickListener(this);
        request_code.setOnClickListener(this);
        login.setOnClickListener(this);
        txtregister = findViewById(R.id.use_reg);
        txtregister.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a connection it toasts and skips the WeChat check, so a pending s_code is
        // handled on a later resume instead of being lost.
        if (!isConnectedNet(getApplicationContext())) {
            midToast(getApplicationContext(), "未连接网络");
            return;
        }
        // s_code is public and static, so it is set from outside this instance; a non-empty value
        // that differs from wx_code means a new WeChat code. Example: with s_code "a1" and wx_code
        // "", wx_code becomes "a1" and getAccessToken runs; a later resume with s_code still "a1"
        // does nothing.
        if (!s_code.isEmpty()) {
            if (!wx_code.equals(s_code)) {
                wx_code = s_code;
                getAccessToken();//获取token
            }

        }


    }

    /**
     * The handler is bound to the main looper, so every branch below touches views on the UI
     * thread even though the messages come from worker threads. Returning false lets the plain
     * Handler fall through to its own empty handleMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 绑定弹窗获取验证码
                    JSONObject vc = (JSONObject) msg.obj;
                    // A null reply is dropped without any message to the user.
                    if (vc == null) break;
                    try {
                        // Code-request replies report success in status, while the login and
                        // binding replies in cases 3 and 5 use code. Both use 1000 for success.
                        int resCode = vc.getInt("status");
                        if (resCode == 1000) {
                            // This timer is not kept, so it cannot be cancelled later, unlike
                            // timeCount.
                            new TimeCount(60500, 1000, ver_code).start();
                            JSONObject data = vc.getJSONObject("data");
                            // When the reply carries valid_code, it is written straight into the
                            // dialog's code field.
                            if (data.has("valid_code")) //验证码
                            {
                                code.setText(data.getString("valid_code"));
                            }
                            // Overwrites the shared sid, so a binding request made after this uses
                            // the dialog's session.
                            sid = data.getString("sid");
                        } else {
                            midToast(getApplicationContext(), vc.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // 微信绑定手机号
                    JSONObject login = (JSONObject) msg.obj;
                    if (login == null) break;
                    try {
                        JSONObject login_data;
                        // The locals code and phone shadow the dialog fields of the same names,
                        // which is why the typed number is read through LoginIndex.this.phone.
                        int code = login.getInt("code");
                        String phone = LoginIndex.this.phone.getText().toString();
                        if (code == 1000) {
                            login_data = login.getJSONObject("data");
                            String userToken = login_data.getString("user_token");
                            // The reply's isVIP is 1 for a VIP account; any other number counts as
                            // not VIP.
                            if (login_data.getInt("isVIP") == 1) {
                                isVIP = true;
                            } else {
                                isVIP = false;
                            }
                            Helper.setUserInfo(getApplicationContext(), userToken, phone, isVIP);
                            int invite = login_data.getInt("user_id");
                            // The user_id is kept in the INVITE preferences under invite. commit
                            // writes synchronously, so the value is stored before the activity
                            // switch.
                            SharedPreferences sp = getApplicationContext().getSharedPreferences("INVITE", getApplicationContext().MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putInt("invite", invite);
                            edit.commit();

                            // isHasLogins is a static flag from InfoVerify, so the logged-in state
                            // is visible outside this screen.
                            isHasLogins = true;
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), MainActivity.class);
                            // Every login success path in this class passes fragment_flag 1 to
                            // MainActivity.
                            intent.putExtra("fragment_flag", 1);
                            startActivity(intent);
                            finish();
                            // dialog exists on this path, because case 3 is only posted from the
                            // binding dialog's button.
                            dialog.dismiss();
                        } else {
                            midToast(getApplicationContext(), login.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    // 微信登录
                    JSONObject data = null;
                    JSONObject resObj = (JSONObject) msg.obj;
                    if (resObj == null) break;
                    try {
                        // A WeChat login reply: 1000 means the WeChat account already has a user,
                        // and -1000 means a phone must be bound first. Any other code is ignored
                        // without a toast.
                        int status = resObj.getInt("code");
                        if (status == 1000) {
                            data = resObj.getJSONObject("data");
                            String userToken = data.getString("user_token");
                            // Unlike the phone-based logins, the stored mobile comes from the
                            // reply, since the user typed none.
                            String phone = data.getString("mobile");
                            if (data.getInt("isVIP") == 1) {
                                isVIP = true;
                            } else {
                                isVIP = false;
                            }

                            int invite = data.getInt("user_id");
                            SharedPreferences sp = getApplicationContext().getSharedPreferences("INVITE", getApplicationContext().MODE_PRIVATE);
                            SharedPreferences.Editor edit = sp.edit();
                            edit.putInt("invite", invite);
                            edit.commit();
                            Helper.setUserInfo(getApplicationContext(), userToken, phone, isVIP);
                            isHasLogins = true;
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), MainActivity.class);
                            intent.putExtra("fragment_flag", 1);
                            startActivity(intent);
                            finish();
                        } else if (status == -1000) { //需绑定手机号
                            data = resObj.getJSONObject("data");
                            unid = data.getString("unionid");
                            // wxAuthorized builds views, which it can do here because this handler
                            // runs on the main looper.
                            wxAuthorized();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 7:
                    JSONObject valid_data = (JSONObject) msg.obj;
                    if (valid_data == null) break;
                    try {
                        // Success of the main form's code request. A failure status shows nothing
                        // here, unlike case 1, which toasts the server's msg.
                        int resCode = valid_data.getInt("status");
                        if (resCode == 1000) {
                            // Marks timeCount as running, so switching back to code login knows
                            // to stop it.
                            isCancelCountTime = true;
                            timeCount = new TimeCount(60500, 1000, request_code);
                            timeCount.start();
                            JSONObject codeData = valid_data.getJSONObject("data");
                            if (codeData.has("valid_code")) //验证码
                            {
                                // Prefills etVerify when the reply carries the code.
                                etVerify.setText(codeData.getString("valid_code"));
                            }
                            sid = codeData.getString("sid");
                            Log.e(TAG, "------: " + sid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onClick(View v) {
        // The info links, forgot-password and request_code branches return early when
        // isFastClick() is false, before starting anything.
        switch (v.getId()) {
            case R.id.forget_pwd: //忘记密码
                if (!isFastClick()) {
                    return;
                }
                Intent intent_pwd = new Intent(getApplicationContext(), LoginForgetPwd.class);
                startActivity(intent_pwd);
                break;
            case R.id.proto: //使用协议
                if (!isFastClick()) {
                    return;
                }
                Intent intent_proto = new Intent(getApplicationContext(), ViewUserProto.class);
                intent_proto.putExtra("txt", "用户协议");
                startActivity(intent_proto);
                break;
            case R.id.privacy: //隐私政策
                if (!isFastClick()) {
                    return;
                }
                Intent intent_privacy = new Intent(getApplicationContext(), Privacy.class);
                startActivity(intent_privacy);
                break;
            case R.id.use_pwd_login: //密码登录
                // Switches to password mode. It shows the password label and forgot link, hides
                // the code button, clears etVerify, and makes it a hidden text field of at most 16
                // characters.
                tvPasswd.setVisibility(View.VISIBLE);
                tvVerCode.setVisibility(View.GONE);
                tvForgotPwd.setVisibility(View.VISIBLE);
                request_code.setVisibility(View.GONE);
                tvLoginCode.setVisibility(View.VISIBLE);
                pwdLogin.setVisibility(View.GONE);
                etVerify.setText("");
                etVerify.setHint("请输入密码");
                etVerify.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etVerify.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});

                changeState = true;
                break;
            case R.id.use_verify_login:
                // Switches back to code mode, resetting the button text and limiting etVerify to 6
                // digits.
                tvPasswd.setVisibility(View.GONE);
                tvVerCode.setVisibility(View.VISIBLE);
                tvForgotPwd.setVisibility(View.GONE);
                request_code.setText("获取验证码");
                request_code.setVisibility(View.VISIBLE);
                tvLoginCode.setVisibility(View.GONE);
                pwdLogin.setVisibility(View.VISIBLE);
                etVerify.setText("");
                etVerify.setHint("请输入验证码");
                etVerify.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                etVerify.setInputType(InputType.TYPE_CLASS_NUMBER);

                changeState = false;
                // The flag also keeps this from touching timeCount while it is still null. The
                // running timer is cancelled, onFinish is invoked directly, and the flag is
                // cleared so a second switch leaves the timer alone.
                if (isCancelCountTime) {
                    timeCount.cancel();
                    timeCount.onFinish();
                    isCancelCountTime = false;
                }

                break;
            case R.id.use_reg: //去注册
                //从注册页面过来的，就直接finish
                if("isFromRegister".equals(isFromWhere)){
                    // Going back to the register screen by finishing avoids stacking another
                    // register screen on top of this one.
                    finish();

                }else{
                    Intent intent = new Intent(getApplicationContext(), LoginRegister.class);
                    // Passes isFromLogin as the caller marker to the register screen.
                    intent.putExtra("isFromWhere","isFromLogin");
                    startActivity(intent);
                }

                break;
            case R.id.request_code:
                // The network and repeat-click checks run on the main thread before the worker
                // starts. Phone validation happens inside getVerificationCode on the worker.
                if (!isConnectedNet(getApplicationContext())) {
                    midToast(getApplicationContext(), "未连接网络");
                    return;
                }
                if (!isFastClick()) {
                    return;
                }
                // The request runs off the main thread. Looper.prepare gives this thread a message
                // loop; it is quit once the request is done, so Looper.loop drains it and returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        getVerificationCode();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();
                break;
            case R.id.btn_login:
                if (!isFastClick()) {
                    return;
                }
                // changeState selects the endpoint: password mode posts to login and code mode
                // posts to smsLogin.
                if (changeState) //密码
                {
                    if (!isConnectedNet(getApplicationContext())) {
                        midToast(getApplicationContext(), "未连接网络");
                        return;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The try/catch is needed because submitLoginPasswd declares
                            // JSONException, which a Runnable cannot throw.
                            try {
                                Looper.prepare();
                                isCanClicked = true;
                                submitLoginPasswd();
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {  //验证码
                    if (!isConnectedNet(getApplicationContext())) {
                        midToast(getApplicationContext(), "未连接网络");
                        return;
                    }
                    new Thread(() -> {
                        Looper.prepare();
                        isCanClicked = true;
                        submitLoginInfo();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }).start();
                }
                break;

            case R.id.request_wx:
                // WeChat sign-in checks the agreement box before anything else. The phone logins
                // check the same box inside their submit methods, after validating the input.
                if (!cbAgree.isChecked()) {
                    midToast(getApplicationContext(), "请勾选同意《使用协议》《隐私政策》");
                    return;
                }
                if (!isConnectedNet(getApplicationContext())) {
                    isFastClick = true;
                    midToast(getApplicationContext(), "未连接网络");
                    return;
                }
                String APP_ID = "YOUR_WECHAT_APP_ID";
                // The third argument turns on signature checking in the WeChat SDK.
                IWXAPI iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), APP_ID, true);
                iwxapi.registerApp(APP_ID);
                // Without the WeChat app installed there is nowhere to send the authorization
                // request, so it stops with a toast.
                if (!iwxapi.isWXAppInstalled()) {
                    isFastClick = true;
                    midToast(getApplicationContext(), "未检测到微信应用");
                    return;
                }
                // sendReq hands off to the WeChat app and its result is not read here. onResume
                // picks it up once s_code holds a new value.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                iwxapi.sendReq(req);
                break;

        }
    }

    /**
     * @method 获取验证码接口
     */

    public void getVerificationCode() {
        // Runs on a worker thread from the request_code click. It validates the phone, posts
        // valid_mobile with types sms, and hands the reply to the handler as what 7, which starts
        // the countdown and stores sid. A validation failure toasts and sends no message.
        try {
            String phone = etPhone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                midToast(getApplicationContext(), "手机号不能为空");
                return;
            }
            if (!isMobileNO(phone)) {
                midToast(getApplicationContext(), "请输入有效地手机号");
                return;
            }

            // obtainMessage ties the message to handler, and sendMessage queues it for the main
            // thread.
            Message message = handler.obtainMessage();
            Map<String, Object> params = new HashMap<>();
            params.put("mobile", phone);
            params.put("types", sms); //sms 发送短信验证码
            JSONObject resObj = Helper.httpRequest("valid_mobile", params, "POST");
            // Logs only the status, and prints null instead of throwing when the request returned
            // nothing.
            Log.e(TAG, "getVerificationCode: " + (resObj == null ? null : resObj.optInt("status")));
            message.obj = resObj;
            message.what = 7;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void submitLoginInfo() {
        // Runs on a worker thread and handles the smsLogin reply itself rather than through the
        // handler. The checks run in order: mobile format, non-empty code, agreement box. The
        // first failure toasts and stops.
        try {
            String strMobile = etPhone.getText().toString().trim();
            if (!isMobileNO(strMobile)) {
                midToast(getApplicationContext(), "请输入有效地手机号");
                return;
            }

            String strCode = etVerify.getText().toString().trim();
            if (TextUtils.isEmpty(strCode)) {
                midToast(getApplicationContext(), "请输入验证码");
                return;
            }

            if (!cbAgree.isChecked()) {
                midToast(getApplicationContext(), "请勾选同意《使用协议》《隐私政策》");
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("mobile", strMobile);
            params.put("valid_code", strCode);
            // sid is still null if no code was requested on this screen, in which case null is
            // sent.
            params.put("sid", sid);
            params.put("invitation_id", invitation_id); // 邀请码
            JSONObject response = Helper.httpRequest("smsLogin", params, "POST");
            // A null response or a missing field throws here and is caught below, leaving the
            // screen as it was.
            if (response.getInt("status") == 1000 ) {
                JSONObject resData = response.getJSONObject("data");
                String userToken = resData.getString("user_token");
                if (resData.getInt("isVIP") == 1) {
                    isVIP = true;
                } else {
                    isVIP = false;
                }
                // On success it stores the user_id, calls Helper.setUserInfo and sets isHasLogins
                // before starting MainActivity with fragment_flag 1.
                int invite = resData.getInt("user_id");
                SharedPreferences sp = getApplicationContext().getSharedPreferences("INVITE", getApplicationContext().MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("invite", invite);
                edit.commit();
                isHasLogins = true;
                Helper.setUserInfo(getApplicationContext(), userToken, strMobile, isVIP);
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MainActivity.class);
                intent.putExtra("fragment_flag", 1);
                startActivity(intent);
                finish();
                dialog.dismiss();

            } else {
                midToast(getApplicationContext(), response.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @method 密码登录
     */
    private void submitLoginPasswd() throws JSONException {
        // Runs on a worker thread. The checks run in order: empty phone, phone format, empty
        // password, length rule, agreement box. Each failure toasts and returns before any request
        // is made.
        String mobile = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(mobile)) {
            midToast(getApplicationContext(), "手机号不能为空");
            return;
        }
        if (!isMobileNO(mobile)) {
            midToast(getApplicationContext(), "请输入有效地手机号");
            return;
        }

        String password = etVerify.getText().toString().trim();
        if (TextUtils.isEmpty(etVerify.getText().toString().trim())) {
            midToast(getApplicationContext(), "密码不能为空");
            return;
        }

        // A password is rejected here only when isPassword fails and it is also shorter than 8
        // characters.
        if (!isPassword(password) && password.length() < 8) {
            midToast(getApplicationContext(), "密码长度至少8位");
            return;
        }

        if (!cbAgree.isChecked()) {
            midToast(getApplicationContext(), "请勾选同意《用户协议》《隐私政策》");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        // Only mobile and password are sent; sid and invitation_id are used by the code login
        // alone.
        JSONObject response = Helper.httpRequest("login", params, "POST");
        Log.d("TAG", "submitLoginPasswd: " + (response == null ? null : response.optInt("status")));
        // A null response is logged as null above and then throws here. The exception reaches the
        // caller's catch, which prints it.
        if (response.getInt("status") == 1000) {
            JSONObject resData = response.getJSONObject("data");
            String userToken = resData.getString("user_token");
            if (resData.getInt("isVIP") == 1) {
                isVIP = true;
            } else {
                isVIP = false;
            }
            int invite = resData.getInt("user_id");
            SharedPreferences sp = getApplicationContext().getSharedPreferences("INVITE", getApplicationContext().MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("invite", invite);
            edit.commit();
            Helper.setUserInfo(getApplicationContext(), userToken, mobile, isVIP);
            isHasLogins = true;
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), MainActivity.class);
            intent.putExtra("fragment_flag", 1);
            startActivity(intent);

        } else {
            midToast(getApplicationContext(), response.getString("msg"));
        }

    }

    /**
     * @method 微信授权，绑定手机号
     */
    public void wxAuthorized() {
        //弹出框的布局
        v_authorization = LayoutInflater.from(this).inflate(R.layout.view_wx_authorized, null);
        //创建对象
        dialog = new Dialog(LoginIndex.this, R.style.custom_dialog2);
        //通过弹出窗口对象获取到窗口类型对象
        Window dialogWindow = dialog.getWindow();
        //设置窗口对象的gravity:
        dialogWindow.setGravity(Gravity.CENTER);
        //设置布局,装到窗口里面去:
        dialogWindow.setContentView(v_authorization);
        //设置窗口的样式
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The dialog width is 86% of the screen, truncated to int; a 1080 px wide screen gives 928
        // px.
        lp.width = (int) ((getResources().getDisplayMetrics().widthPixels) * 0.86);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialogWindow.setAttributes(lp);
        dialog.show();

        // These lookups rebind the shared phone and code fields each time the dialog is built, so
        // later reads go to the newest dialog.
        phone = v_authorization.findViewById(R.id.obtain_phone);
        code = v_authorization.findViewById(R.id.obtain_code);

        // 获取验证码
        ver_code = v_authorization.findViewById(R.id.ver_code);
        // Tapping the code link fetches a code for the dialog's phone on a worker thread; the
        // reply returns as what 1 and starts the countdown on this link.
        ver_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判断网络
                if (!isConnectedNet(getApplicationContext())) {
                    isFastClick = true;
                    midToast(getApplicationContext(), "未连接网络");
                    return;
                }
                if (!isFastClick()) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        getVerCode();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();
            }
        });

        // 微信授权
        btn_wxAuthorization = v_authorization.findViewById(R.id.wechat_authorization);
        btn_cancel = v_authorization.findViewById(R.id.wechat_cancel);

        // Submits the binding on a worker thread. setWxAuthor validates the input and posts
        // bindWeChatApp, whose reply arrives as what 3.
        btn_wxAuthorization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnectedNet(getApplicationContext())) {
                    midToast(getApplicationContext(), "未连接网络");
                    return;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        isFastClick = true;
                        setWxAuthor();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }).start();
            }
        });

        // 撤销
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFastClick = true;
                // Cancelling only dismisses the dialog; unid and sid keep their values until the
                // next WeChat login or code reply replaces them.
                dialog.dismiss();
            }
        });
    }

    public void getVerCode() {
        // Does the same request as getVerificationCode but reads the dialog's phone field and
        // replies with what 1. As a result the code lands in the dialog and the countdown runs on
        // its ver_code link.
        try {
            String phone = this.phone.getText().toString().trim();
            if (TextUtils.isEmpty(phone)) {
                isFastClick = true;
                midToast(getApplicationContext(), "手机号不能为空");
                return;
            }
            if (!isMobileNO(phone)) {
                isFastClick = true;
                midToast(getApplicationContext(), "请输入有效地手机号");
                return;
            }

            Message message = handler.obtainMessage();
            Map<String, Object> params = new HashMap<>();
            params.put("mobile", phone);
            params.put("types", sms); // sms 发送短信验证码
            JSONObject resObj = Helper.httpRequest("valid_mobile", params, "POST");
            message.obj = resObj;
            message.what = 1;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @method 授权，绑定手机号
     */
    public void setWxAuthor() {
        try {
            // Validates the dialog's phone format and then requires a non-empty code, toasting and
            // stopping on the first failure.
            String strMobile = phone.getText().toString().trim();
            if (!isMobileNO(strMobile)) {
                midToast(getApplicationContext(), "请输入有效地手机号");
                return;
            }
            String strCode = code.getText().toString().trim();
            if (TextUtils.isEmpty(strCode)) {
                midToast(getApplicationContext(), "输入有效信息");
                return;
            }

            Message message = handler.obtainMessage();
            Map<String, Object> params = new HashMap<>();
            params.put("mobile", strMobile);
            params.put("valid_code", strCode);
            // sid comes from whichever valid_mobile reply arrived last, and unid from the -1000
            // WeChat reply that opened this dialog.
            params.put("sid", sid);
            params.put("unionid", unid);
            JSONObject resObj = Helper.httpRequest("bindWeChatApp", params, "POST");
            message.obj = resObj;
            message.what = 3;
            handler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * @method 用微信返回的code请求登录
     */
    public void getAccessToken() {
        // Sends wx_code to wxLgoinApp on a new thread and posts the reply to the handler as what
        // 5. The handler then either completes the login or opens the binding dialog.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message message = new Message();
                    Map<String, Object> params = new HashMap<>();
                    params.put("code", wx_code);
                    // Uses the two-argument httpRequest overload, while every other request in
                    // this class passes POST explicitly.
                    JSONObject resObj = Helper.httpRequest("wxLgoinApp", params);
                    message.obj = resObj;
                    message.what = 5;
                    handler.sendMessage(message);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
