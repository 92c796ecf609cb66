/*
 * Lets a signed-in user write a message with a title and a body and submit it to the server.
 * onCreate reads the stored user token and shows either the form or a no-network panel. The save
 * button runs initView, which checks both fields and posts them from a worker thread. The parsed
 * reply comes back to the main-thread handler, which on success flags the caller's list for
 * refresh through LeaveWords.isFresh, returns RESULT_OK and closes the screen.
 */
package com.example.chunjiafu.mime.mime.leaveword;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMsg extends AppCompatActivity implements View.OnClickListener {
    private TextView back_text;
    private View top_nav;
    private ImageView backoff;
    private EditText title, contentxt;
    private Button btnsave;
    private String headline, content;
    private MyApplication app;
    private LinearLayout nodata;
    private TextView retry;
    private LinearLayout edit_text;
    private String userToken;
    /**
     * Runs on the thread that created the activity, so the UI calls here happen on the main
     * thread. Only what == 2, which initView sends, is handled. Status 1000 counts as success; any
     * other status only shows the server's msg text.
     */
    private Handler handler = new Handler(message -> {
        if (message.what == 2) {
            JSONObject obj = (JSONObject) message.obj;
            try {
                int status = obj.getInt("status");
                Log.e("rwrwer---",": " + status);
                if (status == 1000) {
                    setResult(RESULT_OK, new Intent());
                    // LeaveWords reloads its list from page 1 when it gets the result of request
                    // code 1 while this flag is true, and then clears the flag.
                    LeaveWords.isFresh = true;
                    finish();
                    InfoVerify.midToast(getApplicationContext(), obj.getString("msg"));
                } else {
                    InfoVerify.midToast(getApplicationContext(), obj.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_leave_word_add);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        app = (MyApplication) this.getApplicationContext().getApplicationContext();
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("新增留言");
        backoff.setOnClickListener(this);
        edit_text = findViewById(R.id.edit_txt);
        title = findViewById(R.id.title);
        contentxt = findViewById(R.id.content);
        btnsave = findViewById(R.id.save_msg);
        btnsave.setOnClickListener(this);
        nodata = findViewById(R.id.nonet);
        retry = findViewById(R.id.click_retry);
        retry.setOnClickListener(this);
        // Exactly one of the form and the no-network panel is visible, and the connectivity check
        // made at creation picks which.
        if (InfoVerify.isConnectedNet(getApplicationContext())) {
            nodata.setVisibility(View.GONE);
            edit_text.setVisibility(View.VISIBLE);
        } else {
            nodata.setVisibility(View.VISIBLE);
            edit_text.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backspace:
                finish();
                break;
            case R.id.save_msg:
                initView();
                break;
            // Retry runs the same connectivity check again; on failure it also shows a toast and
            // keeps the panel visible.
            case R.id.click_retry:
                if (InfoVerify.isConnectedNet(getApplicationContext())) {
                    nodata.setVisibility(View.GONE);
                    edit_text.setVisibility(View.VISIBLE);
                } else {
                    InfoVerify.midToast(getApplicationContext(), "网络请求失败");
                    nodata.setVisibility(View.VISIBLE);
                    edit_text.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void initView() {
        // Both values are trimmed first, so a title or a body made only of spaces counts as empty
        // and is refused with a toast.
        headline = title.getText().toString().trim();
        content = contentxt.getText().toString().trim();
        if (TextUtils.isEmpty(headline) || TextUtils.isEmpty(content)) {
            Toast.makeText(getApplicationContext(), "留言标题和内容都要填写哦", Toast.LENGTH_LONG).show();
        } else {
            try {
                if (InfoVerify.isConnectedNet(getApplicationContext())) {
                    // The request runs off the main thread and reads the headline and content
                    // fields after this method returns. The parsed reply travels in message.obj
                    // with what set to 2.
                    new Thread(() -> {
                        Message message = handler.obtainMessage();
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);
                        map.put("msg-title", headline);
                        map.put("msg-content", content);
                        message.obj = Helper.httpRequest("addMsg", map, "POST");
                        message.what = 2;
                        handler.sendMessage(message);
                    }).start();

                } else {
                    InfoVerify.midToast(getApplicationContext(), "网络请求失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Resources getResources() {
        // Applies a freshly defaulted Configuration on every call, which sets fontScale to 1, so
        // text sizes on this screen do not follow the system font-size setting.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }
}
