/*
 * Shows a local HTML page from the app's assets in a WebView, under a top bar whose title is set
 * in code, and closes the activity from either the bar's back icon or the hardware back key.
 */
package com.example.chunjiafu.mime.mime.privacy;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;

public class IncomIntro extends AppCompatActivity {

    private WebView contentWebView = null;

    private ImageView backoff;

    private TextView back_text;

    private View top_nav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incom_intro);

        // 顶部导航栏
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        // The title is set in code, so the shared top-bar layout can carry a different title on
        // each screen.
        back_text.setText("收益说明");

        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        contentWebView = findViewById(R.id.privacy);
        WebSettings webSettings = contentWebView.getSettings();
        // Scripts inside the asset page only run with JavaScript switched on.
        webSettings.setJavaScriptEnabled(true);
        contentWebView.loadUrl("file:///android_asset/income_intro.html");

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ends the activity outright; it does not step back through the WebView's page
            // history.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


}
