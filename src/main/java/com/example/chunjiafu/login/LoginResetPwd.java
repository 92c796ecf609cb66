/*
 * Sets a new password as the last step of recovery, using the mobile and user_id that
 * LoginForgetPwd puts in the intent extras. Tapping the confirm button runs resetPWd on a worker
 * thread. resetPWd validates the entry and posts user_id, mobile and password to regPass. On
 * success the screen closes; otherwise the server's msg is shown.
 */
package com.example.chunjiafu.login;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResetPwd extends AppCompatActivity implements View.OnClickListener {
    private View top_nav;
    private TextView back_text;
    private Button btnPayment,reset_login;
    private EditText reset_pwd;
    private ImageView backoff;
    private String mobile;
    private int user_id;
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_login_reset_pwd);

        back_text = findViewById(R.id.back_text);
        btnPayment = findViewById(R.id.btn_pay);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        back_text.setText("修改密码");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reset_pwd=findViewById(R.id.reset_pwd);
        reset_pwd.setOnClickListener(this);
        reset_login=findViewById(R.id.reset_login);
        reset_login.setOnClickListener(this);
        // Expects the extras LoginForgetPwd supplies. getExtras returns null when the intent
        // carries none, and getInt yields 0 when user_id is absent.
        Bundle bundle = getIntent().getExtras();
        mobile = bundle.getString("mobile");
        user_id = bundle.getInt("user_id");
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Tapping the field only reads its text into a local. The value actually sent is read
            // again in resetPWd.
            case R.id.reset_pwd:
                String pwd=reset_pwd.getText().toString().trim();
                break;
            case R.id.reset_login:
                if(!InfoVerify.isConnectedNet(this.getApplicationContext())){
                    InfoVerify.midToast(this.getApplicationContext(), "未连接网络");
                }else{
                    if(InfoVerify.isFastClick()){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A looper is prepared so toasts can be raised from this
                                    // thread. Calling quitSafely before loop lets loop return at
                                    // once and the thread end.
                                    Looper.prepare();
                                    resetPWd();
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
        }
    }
    /**
     * Runs off the main thread and blocks on the request. Exceptions propagate to the thread's
     * catch in onClick and are only printed.
     */
    public  void resetPWd() throws JSONException {
              String pwd=reset_pwd.getText().toString().trim();
              if(TextUtils.isEmpty(pwd)){
                  InfoVerify.midToast(this.getApplicationContext(), "密码不能为空");
              }else{
                  // The length toast appears only when both checks fail. A 5-character entry that
                  // fails isPassword is stopped, but a 10-character entry that fails isPassword is
                  // still sent. Any entry isPassword accepts is sent whatever its length.
                  if(!InfoVerify.isPassword(pwd)&&pwd.length()<8){
                      InfoVerify.midToast(this.getApplicationContext(), "密码长度至少8位");
                  }else{
                      Map<String, Object> paramsMap = new HashMap<>();
                      paramsMap.put("user_id",user_id);
                      paramsMap.put("mobile", mobile);
                      paramsMap.put("password", pwd);
                      JSONObject jsonBack = Helper.httpRequest("regPass", paramsMap, "POST");
                      int status = jsonBack.getInt("status");
                      if(status == 1000){                //请求验证成功
                          JSONObject data = jsonBack.getJSONObject("data");
                          String user_token =  data.getString("user_token");
                          // On success only finish is called. LoginForgetPwd already finished
                          // itself, so the user lands on the screen below it.
                          finish();
                      }else{
                          InfoVerify.midToast(getApplicationContext(), jsonBack.getString("msg"));
                      }

                  }
              }
    }
}
