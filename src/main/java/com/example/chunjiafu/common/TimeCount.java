/*
 * Counts down on a TextView. Each tick disables it and shows the seconds left; at the finish the
 * request text and clicks come back.
 */
package com.example.chunjiafu.common;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * SMS-code countdown on the button that asked for the code: shows the seconds left and
 * blocks clicks until it ends.
 */
public class TimeCount extends CountDownTimer {
    private final TextView textView;

    public TimeCount(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setClickable(false);
        textView.setEnabled(false);
        // Integer division rounds down, so 59999 ms left shows 59.
        textView.setText(millisUntilFinished / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        textView.setText("获取验证码");
        textView.setEnabled(true);
        textView.setClickable(true);
    }
}
