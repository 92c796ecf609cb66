/*
 * Shows a static agreement page: the title bar text comes from the launching intent's txt extra,
 * and a WebView loads proto.html from the app's assets with JavaScript enabled. Tapping the header
 * arrow or pressing the hardware back key finishes the activity.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;

public class ViewUserProto extends AppCompatActivity
{
    private ImageView backoff;
    private TextView back_text;
    private View top_nav;
    private WebView contentWebView = null;
    private String toptxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        // If the caller did not supply txt, this is null and setText shows an empty title.
        toptxt = getIntent().getStringExtra("txt");
        setContentView(R.layout.user_proto);
        back_text =findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText(toptxt);
        // 返回键响应
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentWebView = findViewById(R.id.proto);
        WebSettings webSettings = contentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        contentWebView.loadUrl("file:///android_asset/proto.html");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
