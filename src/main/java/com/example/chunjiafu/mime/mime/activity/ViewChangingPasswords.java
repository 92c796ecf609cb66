/*
 * Serves two password flows on one layout, chosen by the integer "type" read from the "TYPE"
 * preferences. Type 1 sets a first password with the old-password row hidden; type 2 changes an
 * existing one with that row shown. The button routes to setPWd or changePwd, which check the
 * fields and send a "passEdit" request on a background thread with the token, the passwords and
 * the type as flag. Replies return to one main-looper Handler and are told apart by message code,
 * 2 for set and 1 for change. A status of 1004 stores the returned user_token and closes the
 * screen; any other status shows the server's msg text.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*更改密码页面*/
public class ViewChangingPasswords extends AppCompatActivity implements View.OnClickListener {
    private View top_nav;
    private TextView back_text;
    private ImageView backoff;
    private LinearLayout changePwd;
    private EditText oldPasswd, newPasswd, surePasswd;
    private Button change_passwd;
    private String userToken;
    private LinearLayout pwd_01, pwd_02, pwd_03;
    private TextView txt_01, txt_02, txt_03;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_changing_passwd);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        // 返回
        backoff = findViewById(R.id.backspace);
        backoff.setOnClickListener(this);
        // 获取标识符
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("TYPE", MODE_PRIVATE);
        // The type is read once at creation, so a later change to the stored value has no effect
        // until the screen is recreated.
        type = sharedPreferences.getInt("type", 0);

        pwd_01 = findViewById(R.id.pwd_01);
        pwd_02 = findViewById(R.id.pwd_02);
        pwd_03 = findViewById(R.id.pwd_03);
        txt_01 = findViewById(R.id.txt_01);
        txt_02 = findViewById(R.id.txt_02);
        txt_03 = findViewById(R.id.txt_03);
        // 旧密码
        oldPasswd = findViewById(R.id.old_pwd);
                 // 新密码
        newPasswd = findViewById(R.id.new_pwd);
              // 确定密码
        surePasswd = findViewById(R.id.sure_pwd);
                 // 修改密码
        change_passwd = findViewById(R.id.change_passwd);
        change_passwd.setOnClickListener(this);

        if (type == 1) {
            //设置密码
            back_text.setText("设置密码");
            txt_01.setText("设置密码");
            // In set mode the old-password row is hidden because setPWd never reads that field.
            pwd_01.setVisibility(View.GONE);
        } else if (type == 2) {
            //修改密码
            back_text.setText("修改密码");
            txt_01.setText("旧密码");
            pwd_01.setVisibility(View.VISIBLE);
        }
    }

    //     设置密码
    public void setPWd() {
        String s_setpwd = newPasswd.getText().toString().trim();
        String s_surepwd = surePasswd.getText().toString().trim();
        if (TextUtils.isEmpty(s_setpwd)) {
            InfoVerify.midToast(getApplicationContext(), "需设密码不能为空");
            return;
        } else if (!InfoVerify.isPassword(s_setpwd) && s_setpwd.length() < 8) {
            InfoVerify.midToast(getApplicationContext(), "密码长度至少8位");
            return;
        } else if (TextUtils.isEmpty(s_surepwd)) {
            InfoVerify.midToast(getApplicationContext(), "确认密码不能为空");
            return;
        } else if (!InfoVerify.isPassword(s_surepwd) && s_surepwd.length() < 8) {
            InfoVerify.midToast(getApplicationContext(), "密码长度至少8位");
            return;
        } else if (!s_setpwd.equals(s_surepwd)) {
            InfoVerify.midToast(getApplicationContext(), "设置密码与确认密码不一致");
            return;
        } else {
            // This try covers only the connectivity check and the thread start. An exception
            // thrown inside run() is not caught here.
            try {
                if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                    InfoVerify.midToast(getApplicationContext(), "无网络连接");
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The message is obtained before the blocking request; its what and
                            // obj fields are filled once the reply arrives.
                            Message m = handle.obtainMessage();
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_token", userToken);
                            // The set flow has no old password, so an empty string is sent in its
                            // place. flag carries the same type value that selected this flow.
                            map.put("password", "");
                            map.put("newpassword", s_setpwd);
                            map.put("repassword", s_surepwd);
                            map.put("flag", type);
                            JSONObject obj = Helper.httpRequest("passEdit", map);
                            // Code 2 routes the reply to the set-password branch of the handler.
                            m.what = 2;
                            m.obj = obj;
                            handle.sendMessage(m);
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private Handler handle = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    JSONObject obj = (JSONObject) msg.obj;
                    // A null reply is ignored, which leaves the screen open with no message.
                    if (obj == null) break;
                    try {
                        if (obj.getInt("status") == 1004) {
                            // The reply carries a fresh user_token inside data. phone and isVip
                            // are read back first because Helper.setUserInfo takes all three
                            // values together.
                            String user_token = obj.getJSONObject("data").getString("user_token");
                            String phone = Helper.getUserInfo(getApplicationContext(), "phone");
                            boolean isVip = Helper.getIsVip(getApplicationContext(), "isVip");
                            Helper.setUserInfo(getApplicationContext(), user_token, phone, isVip);
                            InfoVerify.midToast(getApplicationContext(), "密码修改成功");
                            finish();
                        } else {
                            InfoVerify.midToast(getApplicationContext(), obj.getString("msg"));
                        }
                        // The keyboard is hidden after either outcome of the change flow; the set
                        // branch below does not do this.
                        InputMethodManager imm = (InputMethodManager) ViewChangingPasswords.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    JSONObject setPwdReply = (JSONObject) msg.obj;
                    if (setPwdReply == null) break;
                    try {
                        if (setPwdReply.getInt("status") == 1004) {
                            String user_token = setPwdReply.getJSONObject("data").getString("user_token");
                            String phone = Helper.getUserInfo(getApplicationContext(), "phone");
                            boolean isVip = Helper.getIsVip(getApplicationContext(), "isVip");
                            Helper.setUserInfo(getApplicationContext(), user_token, phone, isVip);
                            InfoVerify.midToast(getApplicationContext(), "密码设置成功");
                            // This static flag is set only after a successful set, not after a
                            // change.
                            InfoVerify.isCanChangePwd = true;
                            finish();
                        } else {
                            InfoVerify.midToast(getApplicationContext(), setPwdReply.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which does
            // nothing here.
            return false;
        }
    });

    //     修改密码
    public void changePwd() {
        String opwd = oldPasswd.getText().toString().trim();
        String npwd = newPasswd.getText().toString().trim();
        String spwd = surePasswd.getText().toString().trim();
        if (TextUtils.isEmpty(opwd)) {
            InfoVerify.midToast(getApplicationContext(), "旧密码不能为空");
            return;
        } else if (!InfoVerify.isPassword(opwd) && opwd.length() < 8) {
            InfoVerify.midToast(getApplicationContext(), "密码长度至少8位");
            return;
        } else if (TextUtils.isEmpty(npwd)) {
            InfoVerify.midToast(getApplicationContext(), "新密码不能为空");
            return;
        } else if (!InfoVerify.isPassword(npwd) && npwd.length() < 8) {
            InfoVerify.midToast(getApplicationContext(), "密码长度至少8位");
            return;
        } else if (TextUtils.isEmpty(spwd)) {
            InfoVerify.midToast(getApplicationContext(), "确认密码不能为空");
            return;
        } else if (!InfoVerify.isPassword(spwd) && spwd.length() < 8) {
            InfoVerify.midToast(getApplicationContext(), "密码长度至少8位");
            return;
        } else if (!npwd.equals(spwd)) {
            InfoVerify.midToast(getApplicationContext(), "旧密码错误或新密码与确认密码不一致");
            return;
        } else {
            try {
                if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                    InfoVerify.midToast(getApplicationContext(), "无网络连接");
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Message m = handle.obtainMessage();
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_token", userToken);
                            map.put("password", opwd);
                            map.put("newpassword", npwd);
                            map.put("repassword", spwd);
                            map.put("flag", type);
                            JSONObject obj = Helper.httpRequest("passEdit", map);
                            // Code 1 routes the reply to the change-password branch of the
                            // handler.
                            m.what = 1;
                            m.obj = obj;
                            handle.sendMessage(m);

                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backspace:
                finish();
                break;
            case R.id.change_passwd:
                // With the default type 0, or any value other than 1 or 2, the button does
                // nothing.
                if (type == 1) {
                    setPWd();
                } else if (type == 2) {
                    changePwd();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen directly, and the event is then still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
