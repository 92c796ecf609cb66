// Stand-in for TextBannerView (com.superluo.textbannerlibrary; not served by any registry here).
// Shows one line of text at a time and, while started, scrolls to the next line every 3 s
// (slides up). Tapping a line reports it to the ITextBannerItemClickListener.
package com.superluo.textbannerlibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

public class TextBannerView extends FrameLayout {

    /**
     * The interval, animation time, text colour and text size are fixed in this stub. The library
     * reads them from XML attributes such as setInterval and setAnimDuration, but nothing here
     * reads the attrs passed to the constructor.
     */
    private static final int INTERVAL_MS = 3000;
    private static final int ANIM_MS = 300;

    private final ViewFlipper flipper;
    private ITextBannerItemClickListener listener;
    private boolean started;

    public TextBannerView(Context context) {
        this(context, null);
    }

    public TextBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        flipper = new ViewFlipper(context);
        flipper.setFlipInterval(INTERVAL_MS);
        flipper.setInAnimation(slide(1f, 0f));
        flipper.setOutAnimation(slide(0f, -1f));
        addView(flipper, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static Animation slide(float fromY, float toY) {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        a.setDuration(ANIM_MS);
        return a;
    }

    public void setDatas(List<String> datas) {
        flipper.stopFlipping();
        flipper.removeAllViews();
        for (int i = 0; i < datas.size(); i++) {
            final int position = i;
            final String text = datas.get(i);
            TextView tv = new TextView(getContext());
            tv.setText(text);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.GRAY);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(text, position);
                }
            });
            flipper.addView(tv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (started) {
            startViewAnimator();
        }
    }

    public void setItemOnClickListener(ITextBannerItemClickListener listener) {
        this.listener = listener;
    }

    public void startViewAnimator() {
        started = true;
        if (flipper.getChildCount() > 1 && !flipper.isFlipping()) {
            flipper.startFlipping();
        }
    }

    public void stopViewAnimator() {
        started = false;
        flipper.stopFlipping();
    }
}
