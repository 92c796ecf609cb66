package com.example.chunjiafu.mime.mime.activity;

import android.content.Intent;
import android.graphics.Color;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.mime.privacy.Privacy;

import java.util.Date;

/*	关于我们页面 */
public class ViewAboutUs extends AppCompatActivity implements View.OnClickListener {
    private ImageView backoff;
    private View top_nav;
    private TextView back_text,date,version_tv,proprietorial;
    private LinearLayout instructions, privacy, member_intro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_about_us);
        back_text = findViewById(R.id.back_text);
        version_tv=findViewById(R.id.version_tv);
        // Passing a resource id to setText loads the text of R.string.app_version, not the id
        // number itself.
        version_tv.setText(R.string.app_version);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        /*头部*/
        back_text.setText("关于我们");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        instructions = findViewById(R.id.instructions);
        instructions.setOnClickListener(this);
        privacy = findViewById(R.id.privacy);
        privacy.setOnClickListener(this);
        member_intro = findViewById(R.id.member_intro);
        member_intro.setOnClickListener(this);
        //动态获取系统时间
        date = findViewById(R.id.date);
        proprietorial = findViewById(R.id.proprietorial);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        date.setText("Copyright ©2020-" + formatter.format(curDate));
        proprietorial.setText("示例商城 shop.example 版权所有");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.privacy://隐私政策
                // Each launched screen gets a "txt" extra carrying that page's title. Clicked ids
                // with no case here fall through without any action.
                Intent privacyIntent = new Intent(getApplicationContext(), Privacy.class);
                privacyIntent.putExtra("txt", "隐私政策");
                startActivity(privacyIntent);
                break;
            case R.id.member_intro://用户协议
                Intent agreementIntent = new Intent(getApplicationContext(), ViewUserProto.class);
                agreementIntent.putExtra("txt", "用户协议");
                startActivity(agreementIntent);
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
