/*
 * Shared set-up for the after-sale tests: it clears the screens' static refresh flags, reaches the
 * list through the hub's member tab or an order's detail screen through an intent, and follows the
 * activities those screens start. Readers find rows by adapter position after letting frames run,
 * and look views up by id under a root. call adds the seeded user's token to every request, so
 * set-up acts as that user.
 */
package com.example.chunjiafu.aftersale;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.AppTestBase;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.mime.order.order_detail.OrderDetails;
import com.example.chunjiafu.mime.refundsale.ViewRefundMidMultiple;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Opens the after-sale screens the way the app does and reads what they show. */
abstract class AfterSaleTestBase extends AppTestBase {

    /** The screens' static refresh flags start cleared, as in a fresh process. */
    @Before
    public void clearFlags() {
        // These statics outlive an activity, so a flag left set by one test would otherwise change
        // how the screens behave in the next.
        ViewRefundSaleList.isRefresh = false;
        ViewRefundMidMultiple.isRefresh = false;
        InfoVerify.isGlobalRefresh = false;
    }

    /** The member centre's 退款/售后 entry: the hub, its member tab, then the after-sale list. */
    protected ActivityController<ViewRefundSaleList> openListFromMemberCentre() {
        // Login comes before the hub is built, so its screens find the stored token when they
        // start.
        loginSeededUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.tab4), R.id.tab4);
        // The member page is built and wired asynchronously, so the test waits until the
        // after-sale entry exists and has a click listener.
        waitFor(() -> main.findViewById(R.id.after_sale) != null && main.findViewById(R.id.after_sale).hasOnClickListeners());
        allowClick();
        click(main.findViewById(R.id.after_sale), R.id.after_sale);
        ActivityController<ViewRefundSaleList> list = follow(main, ViewRefundSaleList.class);
        // More than one item means at least one real row has arrived besides the footer.
        waitFor(() -> rows(list.get()).getAdapter().getItemCount() > 1);
        return list;
    }

    /** An order's detail screen, opened as the order list opens it. */
    protected ActivityController<OrderDetails> openOrder(int orderId) {
        loginSeededUser();
        Intent intent = new Intent(context(), OrderDetails.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("index", -1);
        intent.putExtra("order_code", 99);
        intent.putExtra("is_from_where", "");
        ActivityController<OrderDetails> order = Robolectric.buildActivity(OrderDetails.class, intent).setup();
        // The order-state text fills in once the order reply has arrived.
        waitFor(() -> text(order.get(), R.id.order_state).length() > 0);
        return order;
    }

    /** Starts, as the system would, the activity that `from` started last (it must be of class cls). */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent next;
        do {
            // Takes recorded intents one at a time, discarding those of other classes, until one
            // for cls comes up; running out fails the assertion.
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull("nothing started " + cls.getSimpleName(), next);
        } while (!cls.getName().equals(next.getComponent().getClassName()));
        // setup() takes the activity through create, start and resume with that intent.
        return Robolectric.buildActivity(cls, next).setup();
    }


    /** Lets pending frames run so lists lay out their rows. */
    protected static void frames() {
        // Advances the main looper's clock by 100 ms, not only running tasks already due, so
        // briefly delayed layout work also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected static RecyclerView rows(Activity list) {
        return list.findViewById(R.id.refund_sale);
    }

    /** Row i of the after-sale list. */
    protected static View row(Activity list, int i) {
        // frames() comes first because a RecyclerView has view holders only for rows it has laid
        // out; a row not yet laid out gives null and fails the assertion.
        frames();
        RecyclerView.ViewHolder h = rows(list).findViewHolderForAdapterPosition(i);
        assertNotNull("no row " + i, h);
        return h.itemView;
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not found under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /** A call to stubs/server as the seeded user, for set-up and for checking its state. */
    protected static JSONObject call(String action, Object... keysAndValues) {
        // Copies the pairs into an array two longer and appends the token, so ("page", 1) becomes
        // ("page", 1, "user_token", TOKEN).
        Object[] all = java.util.Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
        all[keysAndValues.length] = "user_token";
        all[keysAndValues.length + 1] = TOKEN;
        return AppTestBase.call(action, all);
    }
}
