/*
 * Drives the member tab of MainActivity after a seeded login and checks the five order and
 * after-sale badge counters and the entry points beside them. The first test taps each entry in
 * turn and reads back the Intent it started, then starts MyOrder from the last of those Intents to
 * see which pager page it opens on. The second changes orders through direct backend calls, then
 * pauses and resumes hub and expects the badges to follow. Both wait for the after-sale badge to
 * become visible before reading any badge.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.order.eval_center.EvalCenter;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;

import org.junit.Test;

/** Order and after-sale badges, and the order entries. */
public class OrderBadgesTest extends MemberTestBase {

    @Test
    public void badgesCountTheOrdersAndEachEntryOpensItsList() {
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitFor(() -> main.findViewById(R.id.tk_cart_count).getVisibility() == View.VISIBLE);
        // Expected values are matched by index to the ids in assertBadges: dzf, dfh, dsh, pj, tk.
        assertBadges(main, "1", "1", "2", "2", "2");
        waitForHeader(main); // the entries answer taps once the profile has come

        // The three arrays are matched by index, so tapping entries[i] must start MyOrder with
        // order_code codes[i] and txt tabs[i]; for example, order_to_pay at i = 1 expects code 1.
        int[] entries = {R.id.all_order, R.id.order_to_pay, R.id.order_to_delivered, R.id.order_to_received};
        int[] codes = {99, 1, 2, 3};
        String[] tabs = {"全部", "待付款", "待发货", "待收货"};
        // After the loop this holds the Intent from the last pass, the order_to_received entry
        // with order_code 3, which is reused at the end.
        Intent toReceive = null;
        for (int i = 0; i < entries.length; i++) {
            tap(main.findViewById(entries[i]));
            Intent it = nextStarted(main);
            assertEquals(MyOrder.class.getName(), it.getComponent().getClassName());
            assertEquals(codes[i], it.getIntExtra("order_code", 0));
            assertEquals(tabs[i], it.getStringExtra("txt"));
            toReceive = it;
        }
        tap(main.findViewById(R.id.order_to_evaluated));
        Intent eval = nextStarted(main);
        assertEquals(EvalCenter.class.getName(), eval.getComponent().getClassName());
        // The evaluate entry opens EvalCenter rather than MyOrder, but it still carries an
        // order_code, 4, which continues the sequence.
        assertEquals(4, eval.getIntExtra("order_code", 0));
        tap(main.findViewById(R.id.after_sale));
        assertEquals(ViewRefundSaleList.class.getName(), nextStarted(main).getComponent().getClassName());

        MyOrder orders = start(MyOrder.class, toReceive);
        // The Intent with order_code 3 must land the pager on page 3.
        assertEquals(3, ((ViewPager2) orders.findViewById(R.id.myOrder_vp)).getCurrentItem());
    }

    @Test
    public void badgesFollowTheOrdersAndHideAtZero() {
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitFor(() -> main.findViewById(R.id.tk_cart_count).getVisibility() == View.VISIBLE);
        // Elsewhere the user confirms receipt of order 1003 and withdraws both open after-sales.
        assertEquals(1000, call("confirmOrder", "user_token", TOKEN, "order_id", 1003).optInt("code"));
        assertEquals(1000, call("cancel_as_order", "user_token", TOKEN, "as_order_id", 1).optInt("code"));
        assertEquals(1000, call("cancel_as_order", "user_token", TOKEN, "as_order_id", 3).optInt("code"));

        // Pausing and resuming hub comes before the wait, and the badges are then expected to show
        // the changed orders.
        hub.pause().resume();
        waitFor(() -> main.findViewById(R.id.tk_cart_count).getVisibility() == View.GONE);
        // To evaluate counts unreviewed lines: 1005 (2), 1003, 1008 and 1010 (1 each).
        assertBadges(main, "1", "1", "1", "5", null);
    }

    /**
     * expected needs at least five entries, matched by index to ids; fewer throws
     * ArrayIndexOutOfBoundsException. A null entry means the badge must be GONE, and any other
     * value means VISIBLE with exactly that text.
     */
    private static void assertBadges(MainActivity main, String... expected) {
        int[] ids = {R.id.dzf_cart_count, R.id.dfh_cart_count, R.id.dsh_cart_count, R.id.pj_cart_count, R.id.tk_cart_count};
        for (int i = 0; i < ids.length; i++) {
            View badge = main.findViewById(ids[i]);
            if (expected[i] == null) {
                assertEquals(View.GONE, badge.getVisibility());
            } else {
                assertEquals(View.VISIBLE, badge.getVisibility());
                assertEquals(expected[i], text(main, ids[i]));
            }
        }
    }
}
