/*
 * Turns a tap on a nested view into a click on its row by comparing where the touch went down and
 * came up.
 */
package com.example.chunjiafu.custom;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Set on a nested list: a tap on it (no drag) counts as a click on the row that holds it.
 */
public class ChildTouchListener implements View.OnTouchListener {
    private final View itemView;
    private float downX, downY;

    public ChildTouchListener(View itemView) {
        this.itemView = itemView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is kept so the up event can tell a tap from a drag.
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Movement is checked against the system touch slop on each axis. Within it, the
                // row is clicked and the up event is consumed.
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                    itemView.performClick();
                    return true;
                }
                break;
        }
        // Every other case returns false, so the nested view still handles its own touches and
        // scrolling.
        return false;
    }
}
