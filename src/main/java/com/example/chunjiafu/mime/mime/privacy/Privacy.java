/*
 * Shows the privacy policy page from the app's assets in a WebView, with a tinted status bar and a
 * top bar whose back icon and the hardware back key both close the activity. It also reads a "txt"
 * string extra from the launching intent into a field, while the bar title is set to fixed text.
 */
package com.example.chunjiafu.mime.mime.privacy;

import android.content.Intent;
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

public class Privacy extends AppCompatActivity {

    private WebView contentWebView = null;

    private ImageView backoff;

    private TextView back_text;

    private View top_nav;

    private String toptxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏颜色
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));

        // 获取上个页面传递的数据
        Intent intent = getIntent();
        // getStringExtra gives null when the launching intent did not put a "txt" extra.
        toptxt = intent.getStringExtra("txt");

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_privacy);

        // 顶部导航栏
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        // Fixed title text, set the same way as on the other pages that share this top-bar layout.
        back_text.setText("隐私政策");

        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        contentWebView = findViewById(R.id.privacy);
        WebSettings webSettings = contentWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loads privacy.html from the packed assets; JavaScript is switched on just above so
        // scripts in the page can run.
        contentWebView.loadUrl("file:///android_asset/privacy.html");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key closes this screen rather than navigating inside the WebView.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
