/*
 * Draws every string as a row on a wheel five rows tall, centred on the selected index and shifted
 * by the drag offset moveLen. Touch moves add to moveLen, clamped so the first or last item can
 * reach the centre but not pass it. On lift or cancel the offset is rounded to whole rows, folded
 * into currentSelected and reset to zero, and the listener hears only a real change. Text shrinks
 * and fades with distance from the centre.
 */
package com.example.chunjiafu.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker: drag the list, the row nearest the centre becomes the choice when
 * the finger lifts. setData starts on the middle item (index size/2) without a callback.
 */
public class PickView extends View {

    public interface onSelectListener {
        void onSelect(String text);
    }

    private static final int VISIBLE_ROWS = 5;
    private final List<String> dataList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the row drawn at the centre when moveLen is 0.
     */
    private int currentSelected;
    /**
     * Drag offset in pixels; a positive value moves rows down, bringing earlier items toward the
     * centre.
     */
    private float moveLen;
    private float lastDownY;
    private onSelectListener selectListener;

    public PickView(Context context) {
        super(context);
        init();
    }

    public PickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        dataList.clear();
        dataList.addAll(data);
        currentSelected = dataList.size() / 2;
        moveLen = 0;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        selectListener = listener;
    }

    private float rowHeight() {
        // One fifth of the view height; this is 0 before layout, which onDraw treats as nothing to
        // draw.
        return getHeight() / (float) VISIBLE_ROWS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float row = rowHeight();
        if (row <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float maxSize = row * 0.6f;
        float minSize = row * 0.4f;
        for (int i = 0; i < dataList.size(); i++) {
            // Row i sits (i - currentSelected) rows from the centre plus the drag; scale reaches 1
            // at two rows away, e.g. with row 100 a row 150px off gets 0.75.
            float y = centerY + (i - currentSelected) * row + moveLen;
            float scale = Math.min(1f, Math.abs(y - centerY) / (row * 2));
            paint.setTextSize(maxSize - (maxSize - minSize) * scale);
            paint.setColor(scale < 0.25f ? Color.parseColor("#333333") : Color.parseColor("#999999"));
            paint.setAlpha((int) (255 * (1f - 0.6f * scale)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifts by half of ascent plus descent so the text is centred vertically on y instead
            // of resting on it.
            float baseline = y - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(dataList.get(i), getWidth() / 2f, baseline, paint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataList.isEmpty()) {
            return false;
        }
        float row = rowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveLen += event.getY() - lastDownY;
                lastDownY = event.getY();
                // keep the wheel between the first and the last item
                float max = currentSelected * row;
                float min = -(dataList.size() - 1 - currentSelected) * row;
                // e.g. 5 items, selected 2, row 100: moveLen stays within [-200, 200].
                moveLen = Math.max(min, Math.min(max, moveLen));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag down of 1.6 rows (moveLen 160, row 100) rounds to shift 2, so the item
                // two before becomes selected; the clamp keeps the index in range.
                int shift = row > 0 ? Math.round(moveLen / row) : 0;
                int selected = Math.max(0, Math.min(dataList.size() - 1, currentSelected - shift));
                moveLen = 0;
                boolean changed = selected != currentSelected;
                currentSelected = selected;
                invalidate();
                if (changed && selectListener != null) {
                    selectListener.onSelect(dataList.get(currentSelected));
                }
                break;
        }
        return true;
    }
}
