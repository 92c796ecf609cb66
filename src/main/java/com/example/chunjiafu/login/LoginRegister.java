/*
 * Drives new-account sign-up: the user requests an SMS code, fills in a number, a code or password
 * and an optional inviter number, accepts the terms, and submits. Code requests and registration
 * run on worker threads started from onClick. The code reply goes through message code 5 to the
 * main-thread handler, which starts the countdown, fills the code field and saves sid for the
 * registration call. A successful registration stores the returned token and VIP flag through
 * Helper and opens MainActivity. The screen also links to the terms, the privacy page and login,
 * and the isFromWhere extra decides whether the login link finishes this screen or opens
 * LoginIndex.
 */
package com.example.chunjiafu.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.common.TimeCount;
import com.example.chunjiafu.mime.mime.activity.ViewUserProto;
import com.example.chunjiafu.mime.mime.privacy.Privacy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRegister extends AppCompatActivity implements View.OnClickListener{
    private View view;
    private EditText phone,code,passwd,invitation;
    private Button btn_reg;
    private TextView request_code;
    private TextView proto,privacy;
    private CheckBox checkBox;
    private TextView back_text;
    private Button btnPayment;
    private ImageView backoff;
    private TextView jump_login;
    /**
     * Filled from the code reply and sent with registration. It stays empty if no code was
     * requested.
     */
    private String sid = "";
    /**
     * Mirrors the terms checkbox. btnRegister refuses to send while this is false.
     */
    private  boolean acceptRule=false;
    private Context context;
    private String invitation_id =null;
    private String invitation_mobile=null;
    private boolean isFastClick = false;     //快速点击
    /**
     * Derived in btnRegister from the reply's numeric isVIP and handed to Helper.setUserInfo.
     */
    private boolean isVIP;//会员
    /**
     * Replaced in onCreate by the launching intent's extra. It becomes null when that extra is
     * absent, and the direct-login branch treats null like any source other than isFromLogin.
     */
    private String isFromWhere = "";//判断跳转类型


    /**
     * Created on the main thread along with the activity, so its callback may update views. It
     * handles only what 5 from GetVerificationCode.
     */
    private Handler handle=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 5://请求验证码
                    JSONObject reply = (JSONObject) msg.obj;
                    if (reply == null) break;
                    try {
                        int status = reply.getInt("status");
                        if(status == 1000){
                            //请求验证码倒计时
                            TimeCount timeCount = new TimeCount(60500, 1000, request_code);
                            timeCount.start();
                            JSONObject data = reply.getJSONObject("data");
                            // Unlike the forget-password screen, valid_code is read here
                            // unconditionally. If it is missing, getString throws, the catch logs
                            // it and sid keeps its earlier value, although the countdown has
                            // already started.
                            code.setText(data.getString("valid_code"));
                            sid = data.getString("sid");
                        }else{
                            InfoVerify.midToast(getApplicationContext(), reply.getString("msg"));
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_login_reg);
        //取出跳转来源
        isFromWhere = getIntent().getStringExtra("isFromWhere");

        back_text = findViewById(R.id.back_text);
        btnPayment = findViewById(R.id.btn_pay);
        view = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        back_text.setText("注册");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phone=findViewById(R.id.obtain_phone);
        phone.setOnClickListener(this);
        passwd=findViewById(R.id.obtain_pwd);
        passwd.setOnClickListener(this);
        code=findViewById(R.id.obtain_code);
        code.setOnClickListener(this);
        request_code=findViewById(R.id.request_code);
        request_code.setOnClickListener(this);
        invitation =findViewById(R.id.invitation);
        invitation.setOnClickListener(this);
        btn_reg=findViewById(R.id.btn_reg);
        btn_reg.setOnClickListener(this);
        jump_login=findViewById(R.id.direct_login);//直接登录
        jump_login.setOnClickListener(this);

        checkBox = findViewById(R.id.checked);
        // Keeps the selected state and acceptRule in step with the box. acceptRule stays false
        // until the user ticks it.
        checkBox.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkBox.setSelected(isChecked);
                if(checkBox.isChecked()){
                    acceptRule=true;
                }else{
                    acceptRule=false;
                }
            }
        }));
        proto=findViewById(R.id.proto);
        proto.setOnClickListener(this);
        privacy=findViewById(R.id.privacy);
        privacy.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_reg://点击注册按钮
               if(!InfoVerify.isConnectedNet(this.getApplicationContext())){
                    InfoVerify.midToast(this.getApplicationContext(), "未连接网络");
                }else{
                    if(InfoVerify.isFastClick()){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Registration blocks on the network, so it runs on a new
                                    // thread. The thread's looper is prepared so the toasts in
                                    // btnRegister can be raised from it, and quitSafely before
                                    // loop lets the thread end right afterwards.
                                    Looper.prepare();
                                    btnRegister();
                                    Looper.myLooper().quitSafely();
                                    Looper.loop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                break;
            case R.id.direct_login:
                if(InfoVerify.isFastClick()){
                    //如果跳转页面是登录进来就finish
                    if("isFromLogin".equals(isFromWhere)){
                        finish();
                    }else{//如果跳转上页面是null
                        Intent intent = new Intent(getApplicationContext(), LoginIndex.class);
                        intent.putExtra("isFromWhere", "isFromRegister");
                        startActivity(intent);
                    }
                }
                break;
            case R.id.invitation:
                // Only shows a toast. The field's text is read later, in btnRegister.
                Toast.makeText(this.getApplicationContext(), "密码可选", Toast.LENGTH_LONG).show();
                break;
            //点击用户协议
            case R.id.proto:
                if(InfoVerify.isFastClick()){
                    Intent intent=new Intent(this.getApplicationContext(), ViewUserProto.class);
                    intent.putExtra("txt", "使用协议");//传递标题
                    startActivity(intent);
                }
                break;
            //点击隐私政策
            case R.id.privacy:
               if(InfoVerify.isFastClick()){
                    Intent intent=new Intent(this.getApplicationContext(), Privacy.class);
                    startActivity(intent);
                }
                break;
            //点击请求验证码
            case R.id.request_code:
                if (!InfoVerify.isConnectedNet(this.getApplicationContext())) {
                    InfoVerify.midToast(this.getApplicationContext(), "未连接网络");
                } else {
                    if (InfoVerify.isFastClick()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();
                                    GetVerificationCode();
                                    Looper.myLooper().quitSafely();
                                    Looper.loop();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                }
                break;
        }
    }
    /**
     * Runs on a worker thread. An empty number and a malformed one each get their own toast and
     * send nothing. A valid number is posted to valid_mobile with only mobile and types, and the
     * reply, possibly null, goes to handle as what 5.
     */
    public void  GetVerificationCode() throws IOException, JSONException {
        String mobile =phone.getText().toString().trim();
        if(TextUtils.isEmpty(mobile)){
            InfoVerify.midToast(this.getApplicationContext(), "手机号不能为空");//不能为空
        }else if(InfoVerify.isMobileNO(mobile)){
            Message message = handle.obtainMessage();
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("mobile",mobile);
            paramsMap.put("types", "sms");//短信类型为sms
            JSONObject jsonBack = Helper.httpRequest("valid_mobile", paramsMap, "POST");
            message.what=5;
            message.obj = jsonBack;
            handle.sendMessage(message);
        }else{
            InfoVerify.midToast(this.getApplicationContext(), "请输入有效地手机号");//手机号无效
        }
    }

    /**
     * Checks, in order, a non-empty number, its format, that at least a code or a password is
     * filled, and that the terms were accepted. The first failing check shows its toast and stops.
     * Example: valid number, empty code, filled password, box unticked. Every check passes up to
     * acceptRule, which shows the terms prompt and sends no request.
     */
    public void btnRegister() throws JSONException {
            String mobile=phone.getText().toString().trim();
            String valid_code=code.getText().toString().trim();
            String pwd=passwd.getText().toString().trim();
            // invitation_id is always sent empty. Only the inviter phone from the invitation field
            // carries a value, which may also be empty.
            invitation_id = "";
            invitation_mobile=invitation.getText().toString().trim();
            if (!TextUtils.isEmpty(mobile)) {//手机号不能为空
                if (InfoVerify.isMobileNO(mobile)){//手机号正则验证
                    // Either one is enough, so the one left blank is sent as an empty string.
                    if (!TextUtils.isEmpty(valid_code)||!TextUtils.isEmpty(pwd)) {//验证码或密码不为空
                        if(acceptRule){
                            Map<String, Object> paramsMap = new HashMap<>();
                            paramsMap.put("mobile",mobile);
                            paramsMap.put("password", pwd);
                            paramsMap.put("valid_code", valid_code);
                            paramsMap.put("invitation_id", invitation_id);
                            paramsMap.put("invitation_mobile", invitation_mobile);
                            paramsMap.put("sid", sid);
                            JSONObject jsonBack = Helper.httpRequest("reg", paramsMap, "POST");
                            int status = jsonBack.getInt("status");
                            if(status == 1000){                //请求验证成功
                                JSONObject data = jsonBack.getJSONObject("data");
                                String user_token =  data.getString("user_token");
                                // getInt throws if isVIP is missing or not numeric. The thread's
                                // catch then ends registration after the token was read but before
                                // anything is stored.
                                int isVipStatus = data.getInt("isVIP");
                                System.out.println(isVipStatus);
                                // Only the value 1 counts as VIP. 0 or any other number gives
                                // false.
                                if(isVipStatus==1){
                                    isVIP = true;
                                }else{
                                    isVIP = false;
                                }
                                //存储全局变量
                                Helper.setUserInfo(this.getApplicationContext(), user_token, mobile, isVIP);
                                Intent intent = new Intent();
                                intent.setClass(getApplicationContext(), MainActivity.class);
                                // fragment_flag 1 goes to MainActivity, and finish removes this
                                // screen so back does not return to sign-up.
                                intent.putExtra("fragment_flag", 1);
                                startActivity(intent);
                                finish();
                            }else{
                                InfoVerify.midToast(this.getApplicationContext(),jsonBack.getString("msg"));
                            }
                        }else{
                            InfoVerify.midToast(this.getApplicationContext(), "请勾选同意《使用协议》《隐私政策》");
                        }
                    }else{
                        InfoVerify.midToast(this.getApplicationContext(), "密码或验证码至少填写其中一项");
                    }
                } else {
                    InfoVerify.midToast(this.getApplicationContext(), "请输入有效地手机号");
                }
            } else {
                InfoVerify.midToast(this.getApplicationContext(), "手机号不能为空");
            }

    }




}
