/*
 * Lets the user edit their nickname: onCreate fills an EditText from the launching intent's "name"
 * extra, and the save button runs setEditText, which checks the trimmed text and sends it with the
 * stored user token to the "unameEdit" request on a background thread. The JSON reply is passed to
 * a main-looper Handler. On status 1004 the handler saves the nickname to the "INFO" preferences
 * and closes the screen; any other status shows the server's msg text as a toast. The name field
 * is shared: setEditText writes it before the thread starts, and the request, the handler and the
 * preference write all read it.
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

/*编辑昵称页面*/
public class EditNickname extends AppCompatActivity implements View.OnClickListener {
    private View top_nav;
    private TextView back_text;
    private EditText editText;
    private ImageView backoff;
    private Button btnsave;
    private String userToken;
    private String name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_edit_nickname);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        /*头部*/
        back_text.setText("修改昵称");
        // 编辑
        editText = findViewById(R.id.name);
        //保存
        btnsave = findViewById(R.id.btnsave);
        btnsave.setOnClickListener(this);
        backoff.setOnClickListener(this);
        //获取主页面传递过来的昵称赋给选择页面
        Bundle extra = getIntent().getExtras();
        // getExtras() returning null would throw here, so callers must start this screen with an
        // extras bundle.
        editText.setText(extra.getString("name"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backspace:
                // The original intent is handed back as the result data.
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.btnsave:

                setEditText();
                break;
        }
    }

    public void setEditText() {
        name = editText.getText().toString().trim();
        // Whitespace-only input counts as empty because the text was trimmed first, and in that
        // case no request is sent.
        if (TextUtils.isEmpty(name)) {
            InfoVerify.midToast(getApplicationContext(), "昵称不能为空");
            return;
        } else if (!InfoVerify.isConnectedNet(getApplicationContext())) {
            InfoVerify.midToast(getApplicationContext(), "无网络连接");
        } else {
            // The HTTP call runs off the main thread and its result comes back only through the
            // handler. If the request throws, no message is sent and the screen stays open.
            new Thread(() -> {
                try {
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_token", userToken);
                    map.put("nickname", name);
                    JSONObject obj = Helper.httpRequest("unameEdit", map);
                    Message msg = handle.obtainMessage();
                    msg.obj = obj;
                    msg.what = 1;
                    handle.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    private Handler handle = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            JSONObject obj;
            try {
                obj = (JSONObject) msg.obj;
                // This path finishes without calling setResult, unlike the back arrow, so the
                // caller gets the default cancelled result.
                if (obj.getInt("status") == 1004) {
                    editText.setText(name);
                    getNickNameStogered();
                    finish();
                } else {
                    InfoVerify.midToast(getApplicationContext(),obj.getString("msg"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returning false lets the Handler fall through to its own handleMessage, which does
        // nothing here.
        return false;
    });

    public void getNickNameStogered() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // The nickname is stored under "name" in the private "INFO" file. The commit below writes
        // synchronously on the main thread, so the value is saved before finish() runs.
        edit.putString("name", name);
        //把前面储存的全部commit
        edit.commit();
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
