/*
 * Finishes during onCreate without showing a screen, handing a scanned-code text from its
 * launching intent back to whoever started it for a result, so that caller's result handler sees
 * either RESULT_OK with the code or RESULT_CANCELED.
 */
package com.example.chunjiafu.scancode.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the camera barcode scanner: no camera or decoder is available here.
 * It never opens a camera. When started with the String extra {@link #EXTRA_CODE} ("scan_code")
 * it returns RESULT_OK with a Bundle holding that text under "qr_scan_result", as
 * ViewRefundGoodReturn reads it; without that extra it returns RESULT_CANCELED.
 */
public class CaptureActivity extends AppCompatActivity {
    public static final String EXTRA_CODE = "scan_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra(EXTRA_CODE);
        // isEmpty covers both a missing extra (null) and an empty string, so neither reaches the
        // caller as a code; both come back as a cancellation.
        if (TextUtils.isEmpty(code)) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("qr_scan_result", code);
            data.putExtras(bundle);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }
}
