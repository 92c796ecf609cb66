/*
 * Helpers that drive the order screens as the app does: log in the seeded user, open the member
 * centre on the main screen, tap an entry, and build each next activity from the intent the
 * previous one started, so every screen gets its real extras. Waiting relies on waitFor and idle
 * from the base class, with settle added for timed work on the main looper. Rows are found by
 * adapter position after scrolling, and a row's visible texts are joined for comparison with END
 * or the empty string. Server setup goes through call, which adds the seeded user's token to every
 * request.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.AppTestBase;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.mime.order.my_order.MyOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Opens the order screens as the app does: from the member centre, following the intents it starts. */
public abstract class OrdersTestSupport extends AppTestBase {

    /**
     * Footer text once a list has no more pages; a blank footer means more may still load.
     */
    protected static final String END = "亲！到底线了~~~";

    /** Taps an entry of the member centre of the logged-in user and opens the screen it starts. */
    protected <T extends Activity> ActivityController<T> fromMember(int entryId, Class<T> screen) {
        loginSeededUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.tab4), R.id.tab4);
        // Intents queued while the main screen starts are dropped, so the next opened sees only
        // the one the entry starts.
        shadowOf(main).clearNextStartedActivities();
        // The entry's listener is attached only after the member centre has loaded, so a tap
        // before then would start nothing.
        waitFor(() -> main.findViewById(entryId).hasOnClickListeners());
        click(main.findViewById(entryId), entryId);
        return followController(main, screen);
    }

    protected <T extends Activity> T openFromMember(int entryId, Class<T> screen) {
        return fromMember(entryId, screen).get();
    }

    /** Opens the activity that `from` started last, with the intent it used. */
    protected static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, and the clear drops anything else
        // queued, so a later follow from the same screen cannot pick up an older intent.
        Intent next = opened(from, screen);
        shadowOf(from).clearNextStartedActivities();
        // setup takes the activity through create, start and resume; idle then runs the work those
        // posted.
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
        idle();
        return c;
    }

    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        return followController(from, screen).get();
    }

    /** The intent `from` started (waiting for a worker thread if need be), checked to open `screen`. */
    protected static Intent opened(Activity from, Class<?> screen) {
        // The start can come after a worker's reply, so the queue is polled before the intent is
        // taken and its target class checked.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Lets frames and short delays run (list layout, scroll animations). */
    protected static void settle() {
        // Twenty steps of 50 ms move the main looper one second forward, enough for layout passes
        // and smooth scrolls.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The row view at an adapter position, scrolled into view. */
    protected static View row(RecyclerView rv, int position) {
        // The layout manager only returns views for laid-out positions and gives null otherwise,
        // so the list is scrolled and settled first.
        rv.scrollToPosition(position);
        settle();
        View v = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("no row " + position, v);
        return v;
    }

    /** The order list of a MyOrder tab, once its first page has arrived. */
    protected static RecyclerView orderList(MyOrder my, int tab) {
        // Settling first lets the pager create the tab's fragment, tagged "f" plus the tab index;
        // a count above 1 means at least one row besides the footer.
        settle();
        RecyclerView rv = my.getSupportFragmentManager().findFragmentByTag("f" + tab).getView()
                .findViewById(R.id.orderFragement_rv);
        waitFor(() -> rv.getAdapter().getItemCount() > 1);
        settle();
        return rv;
    }

    /** A user's scroll from the top of a list down to its end. */
    protected static void scrollToEnd(RecyclerView rv) {
        // Starting from the top makes the smooth scroll a real downward scroll, which is what
        // triggers loading of the next page.
        rv.scrollToPosition(0);
        settle();
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        settle();
    }

    protected static void confirmDialog() {
        // Taps confirm on the dialog held in AlertDialogUtils.alert, the one most recently shown
        // by the screen.
        click(AlertDialogUtils.alert.getWindow().getDecorView(), R.id.comfirm_btn);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected String clipboard() {
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** All texts shown under a view, joined by '|'. */
    protected static String shown(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join("|", out);
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view skips its whole subtree, so a hidden footer adds nothing; empty
        // TextViews are skipped too, so a blank footer row gives "".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A new unpaid order of one good at address 1. */
    protected static JSONObject placeOrder(int skuId) throws Exception {
        // One unit of the given sku sent to address id 1; code 1000 is the success code these
        // helpers expect.
        JSONObject good = new JSONObject().put("sku_id", skuId).put("goods_nums", 1);
        JSONObject r = call("createOrder", "aid", 1, "goods", new JSONArray().put(good));
        assertEquals(r.toString(), 1000, r.getInt("code"));
        return r.getJSONObject("data");
    }

    /** A new order of one good, paid by Alipay, shipped by the merchant and received (state 4). */
    protected static void receivedOrder(int skuId, String trackingNo) throws Exception {
        JSONObject o = placeOrder(skuId);
        int id = o.getInt("order_id");
        // The payment request's reply is not checked; alipaySuccess is what marks the order paid
        // before shipping and confirmation.
        call("alipayApp", "order_sn", o.getString("order_sn"), "order_total_amount", o.getString("amount"));
        assertEquals(1000, call("alipaySuccess", "order_id", id).getInt("code"));
        assertEquals(1000, call("admin_ship_order", "order_id", id, "company", "顺丰速运", "shipping_order", trackingNo).getInt("code"));
        assertEquals(1000, call("confirmOrder", "order_id", id).getInt("code"));
    }

    /** A call to stubs/server as the seeded user. */
    protected static JSONObject call(String action, Object... kv) {
        // The token goes after the given pairs: call("confirmOrder", "order_id", 1002) sends
        // order_id, 1002, user_token, TOKEN, so kv must hold key and value pairs.
        Object[] all = java.util.Arrays.copyOf(kv, kv.length + 2);
        all[kv.length] = "user_token";
        all[kv.length + 1] = TOKEN;
        return AppTestBase.call(action, all);
    }
}
