/*
 * Shows the signed-in user's stored phone number in masked form on a read-only screen whose back
 * arrow finishes the activity.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

/*我的手机号页面*/
public class PersonPhone extends AppCompatActivity {
    private View top_nav;
    private TextView back_text;
    private TextView mobile;
    private ImageView backoff;
    private Button btn_replace;
    private String userToken;
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_person_phone);
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        /*头部*/
        back_text.setText("我的手机号");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //获取手机号
        phone = Helper.getUserInfo(getApplicationContext(), "phone");
        mobile = findViewById(R.id.showphone);
        // The number is masked only when it is exactly 11 characters long: the first three and
        // last four characters are kept, so "12345678901" shows as "123****8901". Empty, null or
        // other-length values leave the TextView at its layout default.
        if (!TextUtils.isEmpty(phone)) {
            if (phone.length() == 11) {
                mobile.setText(phone.substring(0, 3) + "****" + phone.substring(7, 11));
            }
        }
    }
}
