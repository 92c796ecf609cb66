/*
 * Checks MyOrder: its tabs, each a fragment holding a RecyclerView of orders, its paging and
 * pull-to-refresh, and what each row button opens or changes. Orders are created through the
 * backend before the screen opens, and every list count includes one trailing item, blank while
 * more pages remain and END once they are all loaded. Where work runs on worker threads, tests
 * take a snapshot of live threads, join those started since, then idle the main looper so the
 * replies are handled before any assertion.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.order.my_order_evaluation.MyOrderEvaluation;
import com.example.chunjiafu.mime.order.order_detail.OrderDetails;
import com.example.chunjiafu.mime.order.order_eval.OrderEval;
import com.example.chunjiafu.mime.order.order_ship.OrderShipping;
import com.example.chunjiafu.mime.order.ship_detail.ShippingDetail;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

/** The order lists of the member centre and their row actions. */
public class MyOrderListTest extends OrdersTestSupport {

    @Test
    public void listsByStatusPagesOnScrollAndRefreshes() throws Exception {
        // Twenty-one new to-pay orders plus one already present make the 22 waited for below, more
        // than the 20 that page one holds.
        for (int i = 0; i < 21; i++) {
            placeOrder(10102);
        }
        MyOrder my = openFromMember(R.id.order_to_pay, MyOrder.class);
        TabLayout tabs = my.findViewById(R.id.tab_layout);
        assertEquals("全部", tabs.getTabAt(0).getText());
        // The order_to_pay entry opens on pager page 1.
        assertEquals(1, ((ViewPager2) my.findViewById(R.id.myOrder_vp)).getCurrentItem());
        RecyclerView rv = orderList(my, 1);
        assertEquals(20 + 1, rv.getAdapter().getItemCount());
        assertTrue(shown(row(rv, 0)).contains("待付款"));
        // Row 20 is the trailing item, blank because a second page remains.
        assertEquals("", shown(row(rv, 20)));

        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 22 + 1);
        // The second page brings the last two orders; row 21 is CJF2024030100001, and row 22, the
        // trailing item, now shows END.
        assertTrue(shown(row(rv, 21)).contains("CJF2024030100001"));
        assertEquals(END, shown(row(rv, 22)));

        // What the pull gesture does: the spinner turns, then the refresh layout's listener runs.
        SwipeRefreshLayout srl = my.getSupportFragmentManager().findFragmentByTag("f1").getView()
                .findViewById(R.id.swipeFresh_layout);
        // mListener is private, so it is read by reflection and called the way the gesture would
        // call it, since setRefreshing(true) alone does not notify the listener.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        // Any worker crash is recorded and shows in the "[]" comparison below instead of being
        // lost on its thread.
        List<Throwable> died = recordWorkerCrashes();
        Set<Thread> before = liveThreads();
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
        // A refresh goes back to page one only: 20 rows again, the spinner stopped and the
        // trailing item blank.
        waitFor(() -> rv.getAdapter().getItemCount() == 20 + 1);
        joinWorkers(before);
        idle();
        assertEquals("[]", died.toString());
        assertFalse(srl.isRefreshing());
        assertEquals("", shown(row(rv, 20)));

        tabs.getTabAt(4).select();
        RecyclerView done = orderList(my, 4);
        // The tab at index 4 holds two orders, one in each of the two statuses checked below.
        assertEquals(2 + 1, done.getAdapter().getItemCount());
        assertTrue(shown(row(done, 0)).contains("待评价"));
        assertTrue(shown(row(done, 1)).contains("已完成"));
    }

    @Test
    public void opensOnTheFirstTabWhenNoTabIsNamed() {
        loginSeededUser();
        MyOrder my = Robolectric.buildActivity(MyOrder.class, new Intent(context(), MyOrder.class)).setup().get();
        assertEquals(0, ((ViewPager2) my.findViewById(R.id.myOrder_vp)).getCurrentItem());
        // With no tab named in the Intent the pager stays on page 0, whose list holds 10 orders
        // plus the trailing item.
        assertEquals(10 + 1, orderList(my, 0).getAdapter().getItemCount());
    }

    @Test
    public void aListViewMadeAgainShowsPageOneOnceAndPagesOnOneAtATime() throws Exception {
        // Forty new orders plus the one already present give the 41 reached at the end: 20, then
        // 40, then 41, one page per scroll.
        for (int i = 0; i < 40; i++) {
            placeOrder(10102);
        }
        MyOrder my = openFromMember(R.id.order_to_pay, MyOrder.class);
        RecyclerView rv = orderList(my, 1);
        FragmentManager fm = my.getSupportFragmentManager();
        // ViewPager2's FragmentStateAdapter tags its fragments "f" plus the item id, so "f1" is
        // the to-pay tab.
        Fragment tab = fm.findFragmentByTag("f1");
        Set<Thread> before = liveThreads();
        // Detaching and attaching with commitNow builds the tab's view again, and page one must
        // then appear once, as 20 rows, not twice.
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        joinWorkers(before);
        idle();
        assertEquals(20 + 1, rv.getAdapter().getItemCount());

        scrollToEnd(rv);
        joinWorkers(before);
        idle();
        assertEquals(40 + 1, rv.getAdapter().getItemCount());
        scrollToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 41 + 1);
        assertEquals(END, shown(row(rv, 41)));
    }

    @Test
    public void rowActionsOpenTheirScreens() {
        MyOrder my = openFromMember(R.id.all_order, MyOrder.class);
        RecyclerView rv = orderList(my, 0);

        click(row(rv, 0), R.id.order_payBtn);
        Intent pay = opened(my, GoodPayment.class);
        // Row 0 is order 1001, and the payment screen receives its id, order number and amount as
        // strings.
        assertEquals("1001", pay.getStringExtra("order_id"));
        assertEquals("CJF2024030100001", pay.getStringExtra("order_sn"));
        assertEquals("49.70", pay.getStringExtra("amount"));

        click(row(rv, 2), R.id.order_shipBtn);
        Intent track = opened(my, ShippingDetail.class);
        assertEquals("SF1234567890", track.getStringExtra("shipping_order"));
        assertEquals("顺丰速运", track.getStringExtra("shipping_cn"));
        // The same ship button opens ShippingDetail with tracking data on row 2 but OrderShipping
        // on row 3, depending on the row.
        click(row(rv, 3), R.id.order_shipBtn);
        assertEquals(1004, opened(my, OrderShipping.class).getIntExtra("order_id", 0));

        click(row(rv, 4), R.id.order_evalBtn);
        assertEquals(1005, opened(my, OrderEval.class).getIntExtra("order_id", 0));
        click(row(rv, 9), R.id.order_addevalBtn);
        // The default of -1 makes a missing is_commented extra fail this check.
        assertEquals(1, opened(my, MyOrderEvaluation.class).getIntExtra("is_commented", -1));

        click(row(rv, 5), R.id.after_saleBtn);
        opened(my, ViewRefundSaleList.class);
        // Tapping the row itself, not a button, opens the order's details.
        row(rv, 1).performClick();
        assertEquals(1002, opened(my, OrderDetails.class).getIntExtra("order_id", 0));
    }

    @Test
    public void deleteConfirmAndBuyAgainChangeTheOrders() throws Exception {
        MyOrder my = openFromMember(R.id.all_order, MyOrder.class);
        RecyclerView rv = orderList(my, 0);

        // Delete asks for confirmation through the dialog whose title sits in
        // AlertDialogUtils.tv_dialog_title. After confirming, the list shrinks to 9 rows and
        // CJF2024030100007 is gone.
        click(row(rv, 6), R.id.order_delBtn);
        assertEquals("确定删除此订单吗？", AlertDialogUtils.tv_dialog_title.getText().toString());
        confirmDialog();
        waitFor(() -> rv.getAdapter().getItemCount() == 9 + 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(rv).contains("CJF2024030100007"));

        click(row(rv, 1), R.id.order_conBtn);
        assertEquals("确认收货？", AlertDialogUtils.tv_dialog_title.getText().toString());
        confirmDialog();
        // The toast comes first, and the wait then polls until row 1's status text has changed.
        waitFor(() -> "确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shown(row(rv, 1)).contains("待评价"));

        // Buying again on that row opens MainActivity with index_flag 2, and the backend cart must
        // then hold both skus. The cart JSON is the failure message.
        click(row(rv, 1), R.id.order_buyBtn);
        assertEquals(2, opened(my, MainActivity.class).getIntExtra("index_flag", 0));
        String cart = call("getShoppingCart").getJSONObject("data").getJSONArray("goods").toString();
        assertTrue(cart, cart.contains("\"sku_id\":30101") && cart.contains("\"sku_id\":40101"));
    }
}
