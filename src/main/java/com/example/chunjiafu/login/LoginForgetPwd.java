/*
 * Runs the first step of password recovery: the user requests an SMS code for a phone number, then
 * submits the number and code to get a user id. Both requests run on fresh worker threads started
 * from onClick. The code request hands its JSON reply to the main-thread handler as message code
 * 5, which starts the countdown and stores sid. setResetNext later sends that sid back. On success
 * it opens LoginResetPwd with mobile and user_id and closes itself.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.common.TimeCount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginForgetPwd extends AppCompatActivity implements View.OnClickListener {
    private View top_nav;
    private TextView back_text;
    private Button btnPayment;
    private ImageView backoff;
    private EditText phone,code;
    private Button reset_next;
    private TextView request_code;
    /**
     * Sent as the types field of the code request.
     */
    private String sms="sms";
    /**
     * Session id from the last successful code reply. It stays empty until such a reply arrives,
     * and setResetNext sends it empty in that case.
     */
    private String sid = "";

    private Context context;

    private boolean isFastClick = true;     //快速点击

    /**
     * Created while the activity is constructed and given no looper, so it runs on the main thread
     * and may touch views. It handles only what 5, which GetVerificationCode posts.
     */
    private Handler handle=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 5://请求验证码
                    JSONObject reply = (JSONObject) msg.obj;
                    // A null reply is dropped silently, leaving sid and the fields unchanged.
                    if (reply == null) break;
                    try {
                        int status = reply.getInt("status");
                        if(status == 1000){             //请求验证成功
                            //请求验证码倒计时
                            TimeCount timeCount = new TimeCount(60500, 1000, request_code);
                            timeCount.start();
                            JSONObject data = reply.getJSONObject("data");
                            // The reply may carry the code itself. When it does, the code is
                            // filled in so the user need not type it.
                            if(data.has("valid_code")){
                                //设置填入验证码
                                code.setText(data.getString("valid_code"));
                            }
                            // Kept for the next step. If sid is missing, getString throws and the
                            // catch below only logs it, although the countdown has already
                            // started.
                            sid = data.getString("sid");
                        }else{
                           //验证失败提示
                            InfoVerify.midToast(getApplicationContext(), reply.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing by default.
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_login_forget_pwd);

        back_text = findViewById(R.id.back_text);
        btnPayment = findViewById(R.id.btn_pay);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        back_text.setText("忘记密码");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        phone=findViewById(R.id.obtain_phone);
        phone.setOnClickListener(this);
        code=findViewById(R.id.obtain_code);
        code.setOnClickListener(this);

        request_code=findViewById(R.id.request_code);
        request_code.setOnClickListener(this);
        reset_next=findViewById(R.id.next);
        reset_next.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //点击下一步
            case R.id.next:
                if(!InfoVerify.isConnectedNet(this.getApplicationContext())){
                    InfoVerify.midToast(this.getApplicationContext(), "未连接网络");

                }else{
                    // The request runs only when InfoVerify.isFastClick returns true; otherwise
                    // the tap is ignored without any message.
                    if(InfoVerify.isFastClick()){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The worker gets its own looper so the toast helper can be called
                                // from it. Calling quitSafely before loop makes loop return once
                                // the messages already due are handled, so the thread ends.
                                Looper.prepare();
                                setResetNext();
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            }
                        }).start();
                    }
                }
                break;
            //点击获验证码
            case R.id.request_code:
               if(!InfoVerify.isConnectedNet(this.getApplicationContext())){
                    InfoVerify.midToast(this.getApplicationContext(), "未连接网络");
                }else{
                    if (InfoVerify.isFastClick()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();

                                    GetVerificationCode();
                                    Looper.myLooper().quitSafely();
                                    Looper.loop();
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
     * Validates the number, then makes the blocking request on the calling worker thread and posts
     * the reply, possibly null, to handle. An empty or malformed number only shows a toast and
     * sends nothing. Whatever is in the code field is sent along, even if empty.
     */
    public void  GetVerificationCode() throws JSONException {
        String mobile =phone.getText().toString().trim();
        String valid_code= code.getText().toString().trim();
        if(TextUtils.isEmpty(mobile)){
            InfoVerify.midToast(this.getApplicationContext(), "手机号不能为空");//不能为空
        } else if(!InfoVerify.isMobileNO(mobile)){
            InfoVerify.midToast(this.getApplicationContext(), "请输入有效地手机号");//手机号无效
        }else{
            Message message = handle.obtainMessage();
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("mobile",mobile);
            paramsMap.put("types", sms);
            paramsMap.put("valid_code", valid_code);
            // LoginRegister calls the same valid_mobile endpoint but omits act and valid_code.
            paramsMap.put("act","forget");
            JSONObject jsonBack = Helper.httpRequest("valid_mobile", paramsMap, "POST");
            message.obj = jsonBack;
            message.what=5;
            handle.sendMessage(message);
        }
    }
    /**
     * Runs on a worker thread. It checks the number format and a non-empty code, then sends
     * mobile, code and the sid from the last code reply to forgetPass. Any exception from the
     * request or the JSON parsing is caught at the end and only printed, so the user sees no
     * message in that case.
     */
    public void setResetNext(){
        try {
            String mobile=phone.getText().toString().trim();
            // Only the format check is made here. Unlike GetVerificationCode, there is no separate
            // empty-number check.
            if (InfoVerify.isMobileNO(mobile)) {
                String valid_code=code.getText().toString().trim();
                if(!TextUtils.isEmpty(valid_code)){
                        Map<String, Object> paramsMap = new HashMap<>();
                        paramsMap.put("mobile",mobile);
                        paramsMap.put("valid_code", valid_code);
                        paramsMap.put("sid", sid);
                        JSONObject jsonBack = Helper.httpRequest("forgetPass", paramsMap, "POST");
                        int status = jsonBack.getInt("status");
                        if(status == 1000){      //验证验证码正确  跳转到密码校验页面
                            JSONObject data = jsonBack.getJSONObject("data");
                            int user_id = data.getInt("user_id");
                            System.out.println(user_id);
                            String userMobile = data.getString("mobile");
                            // LoginResetPwd reads this bundle in onCreate. The mobile comes from
                            // the reply, not from the input field.
                            Intent intent = new Intent(getApplicationContext(), LoginResetPwd.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mobile",userMobile);
                            bundle.putInt("user_id", user_id);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            // Finishing removes this screen, so backing out of the reset screen
                            // skips it.
                            finish();
                        }else{
                            InfoVerify.midToast(getApplicationContext(), jsonBack.getString("msg"));
                        }

                }else{
                    InfoVerify.midToast(this.getApplicationContext(), "请输入验证码");
                }
            } else {
                InfoVerify.midToast(this.getApplicationContext(), "请输入手机号");
            }
        }catch (Exception e){
              e.printStackTrace();
        }
    }

}
