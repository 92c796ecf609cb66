/*
 * Shows the payment settings screen: it tints the status bar, inflates its layout, sets the header
 * title and finishes the activity when the back icon is tapped, with no other state or logic.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.chunjiafu.R;

/* 支付设置页面 */
public class ViewPayment extends AppCompatActivity {
    private TextView back_text;
    private ImageView backoff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.lm_view_payment);
        back_text = findViewById(R.id.back_text);
        backoff = findViewById(R.id.backspace);
        back_text.setText("支付设置");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
