/*
 * Shows the Pro membership screen and starts a VIP order when the pay button is tapped. On a new
 * thread, orderVip sends source android and the stored user token to the orderVip endpoint. When
 * the reply's code is 1000, it opens VipPayment with the order id, order number and amount from
 * the reply's data object. A null reply or any other code leaves the screen unchanged, and a JSON
 * error is only printed. The back key sets RESULT_OK before finishing.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.mime.vip_payment.VipPayment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipUpgrade extends AppCompatActivity
{
    private TextView back_text;
    private ImageView backoff;
    private String userToken;
    private View top_nav;
    private Button btnPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_vip_upgrade);
        // Read once at creation and sent by orderVip, so a token saved later is not picked up
        // until the activity is recreated.
        userToken = Helper.getUserInfo(getApplicationContext(),"user_token");

        // 顶部导航
        back_text =findViewById(R.id.back_text);
        btnPayment = findViewById(R.id.btn_pay);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("Pro会员");

        // 返回键响应
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order request is sent only when InfoVerify.isFastClick() returns true.
                if (InfoVerify.isFastClick()) {
                    orderVip();
                }
            }
        });
    }

    private void orderVip() {
        // The request runs on a separate thread so the network call does not block the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("source", "android");
                    params.put("user_token", userToken);
                    // Uses the two-argument Helper.httpRequest overload, whereas the settings
                    // screen's logout call passes POST explicitly.
                    JSONObject jsonObject = Helper.httpRequest("orderVip", params);
                    // The null check comes first, so a failed request skips the code lookup. A
                    // reply without a code field throws JSONException, which is only printed.
                    if (jsonObject != null && jsonObject.getInt("code") == 1000) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        Intent intent = new Intent(VipUpgrade.this, VipPayment.class);
                        // All three values are read as strings. If data lacks any of them,
                        // getString throws before startActivity, so no payment screen opens.
                        intent.putExtra("order_id", data.getString("order_id"));
                        intent.putExtra("order_sn", data.getString("order_sn"));
                        intent.putExtra("amount", data.getString("amount"));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // RESULT_OK with an empty intent is returned to an activity that started this one for
            // a result. Only the back key sets it; the header arrow finishes without setting a
            // result.
            setResult(RESULT_OK,new Intent());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
