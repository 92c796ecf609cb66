/*
 * Shared steps for the cart, order and payment tests: fixed-size layout so list rows exist, text
 * reads, opening the hub on its cart tab, waiting for a given row count, the latest toast, and
 * polling for the next started activity.
 */
package com.example.chunjiafu.cart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.AppTestBase;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


/** Steps the cart, order and payment tests share. */
public abstract class ShopSteps extends AppTestBase {


    /** Lays a view out at phone size, as a frame would. */
    protected static void layout(View v) {
        // Exact specs force a definite size, so the list lays out rows as on a phone.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Row i of a list, laid out. */
    protected static View row(RecyclerView rv, int i) {
        // Without a layout pass the layout manager holds no row views, and findViewByPosition
        // would give null.
        layout(rv);
        return rv.getLayoutManager().findViewByPosition(i);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The hub opened on its cart tab. */
    protected static MainActivity openCart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared so the next getNextStartedActivity call sees only what the test's own taps
        // start.
        shadowOf(main).clearNextStartedActivities(); // the hub's permission request
        click(main.findViewById(R.id.tab3), R.id.tab3);
        return main;
    }

    /** The cart's list once it holds n rows. */
    protected static RecyclerView cartRows(MainActivity main, int n) {
        RecyclerView rv = ((PullRefreshView) main.findViewById(R.id.cart_list)).getRecyclerView();
        // Waits for an exact count, so a list still loading or holding extra rows keeps the wait
        // going.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
        return rv;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity a screen started (waiting for worker threads that start one). */
    protected static Intent started(Activity a) {
        // A one-slot array lets the lambda store the intent it polled, since a local variable
        // captured in a lambda cannot be reassigned.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

}
