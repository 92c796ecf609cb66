/*
 * Catalogue test helpers that drive the UI under Robolectric: run the main looper for a span of
 * time, draw frames, fetch rows after scrolling them on screen, deliver taps and swipes as touch
 * events, toggle the network, and read the list footer. Rows, footer and swipes all settle the
 * looper afterwards so scrolls and posted work finish before the caller inspects views. online
 * keeps the network it removed in a static field so it can put the same one back.
 */
package com.example.chunjiafu.catalogue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.AppTestBase;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Helpers of the catalogue tests: list rows, a finger swipe, the list footer, server calls. */
abstract class CatalogueBase extends AppTestBase {

    /** Lets frames, animations and delayed posts run for a while. */
    static void settle(long ms) {
        // Moves the paused main looper's clock forward, running every post due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws the screen frame by frame for a while, as the device does while a smooth scroll runs. */
    static void drawFrames(View root, long ms) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps of 16 ms give about sixty frames a second; e.g. 100 ms draws 7 frames.
        for (long t = 0; t < ms; t += 16) {
            settle(16);
            root.draw(canvas);
        }
    }

    /** The row view at an adapter position, scrolled into view first. */
    static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        // The scroll only takes effect on the next layout, which the looper runs during this
        // settle.
        settle(50);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        if (h == null) {
            throw new AssertionError("no row " + position);
        }
        return h.itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger tap at the middle of target, given to parent as the screen would give it. */
    static void tap(View parent, View target) {
        float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
        // Walks up from target to parent, adding each view's offset less its scroll, turning the
        // target's centre into parent coordinates; parent must be an ancestor of target.
        for (View v = target; v != parent; v = (View) v.getParent()) {
            x += v.getLeft() - v.getScrollX();
            y += v.getTop() - v.getScrollY();
        }
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, within a normal tap's duration.
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The network taken away by the last online(false); null until that has been called.
     */
    private static NetworkInfo network;

    /** Turns the device's network off or back on. */
    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            // Saved only when going offline, so online(true) restores what was active before.
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    /** A finger drag from low to high on the list, as a user scrolls on. */
    static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        // Drags from 80% down the view to 20% down it; e.g. on 1000 px it goes from 800 to 200.
        float x = v.getWidth() / 2f, from = v.getHeight() * 0.8f, to = v.getHeight() * 0.2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 30 ms apart, each a tenth of the way, so the drag reads as a steady
            // scroll.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, to, 0));
        // Two seconds lets the fling and any scroll-end loading run.
        settle(2000);
    }

    /** Swipes until the list holds more than n rows (a next page came in). */
    static void swipeUntilMoreThan(RecyclerView rv, int n) {
        // The count less one leaves out the footer row; up to 30 swipes are tried.
        for (int i = 0; i < 30 && rv.getAdapter().getItemCount() - 1 <= n; i++) {
            swipeUp(rv);
            waitFor(() -> true);
        }
        waitFor(() -> rv.getAdapter().getItemCount() - 1 > n);
    }

    /** What the list footer shows; "" when hidden or off screen. */
    static String footer(RecyclerView rv) {
        // The footer is the last adapter position, so scrolling there binds it if it is shown.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle(50);
        TextView tv = rv.findViewById(R.id.foot_tv);
        // A missing or hidden footer view both give "", so callers need not tell them apart.
        return tv == null || tv.getVisibility() != View.VISIBLE ? "" : tv.getText().toString();
    }

    /** The intent Classify, the cart and the order screens open a goods with. */
    static Intent detailIntent(int sku, int goods) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), com.example.chunjiafu.good_detail.GoodDetail.class);
        i.putExtra("sku_id", sku);
        i.putExtra("goods_id", goods);
        return i;
    }

    static android.widget.PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Starts the activity an intent names, as the system would. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails with both the expected class and the intent received, including a null intent.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + " (got " + intent + ")");
        }
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

}
