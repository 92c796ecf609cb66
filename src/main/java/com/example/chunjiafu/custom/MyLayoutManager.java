/*
 * Lays out every adapter item in one pass, left to right with wrapping, using a running cursor (x,
 * y) and the tallest item height on the current line. Each item is fetched, added, measured with
 * its margins and placed, and nothing is recycled or offset afterwards, so the whole list is
 * placed at once.
 */
package com.example.chunjiafu.custom;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A flow layout for chips: items go left to right and wrap onto a new line when the row is
 * full. It lays out every item and does not scroll, so use it with setAutoMeasureEnabled(true)
 * in a wrap_content RecyclerView.
 */
public class MyLayoutManager extends RecyclerView.LayoutManager {

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scraps the current views first, so each pass starts from an empty layout and
        // getViewForPosition can reuse them.
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            // Wraps only when the item overflows and the line already holds something, so an item
            // wider than the row gets a line of its own rather than a blank line above it; e.g.
            // right 300, x 250, w 80 wraps, but x at left with w 400 stays.
            if (x + w > right && x > left) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecorated(child, x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + getDecoratedMeasuredWidth(child),
                    y + lp.topMargin + getDecoratedMeasuredHeight(child));
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
