/*
 * Checks the order-details screen against the seeded orders by reaching it the way a user does:
 * open the all-orders list from the member centre, then tap a row. Each adapter position stands
 * for one seeded order in a given state, so one position gives one kind of details screen. The
 * first test reads that screen's fields and taps its copy and expand buttons. The second taps each
 * action button and checks it only through the intent the button starts, or through the toast and
 * title that the server's reply produces.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.order.my_order_evaluation.MyOrderEvaluation;
import com.example.chunjiafu.mime.order.order_detail.OrderDetails;
import com.example.chunjiafu.mime.order.order_eval.OrderEval;
import com.example.chunjiafu.mime.order.ship_detail.ShippingDetail;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The details of one order and the actions taken from them. */
public class OrderDetailsTest extends OrdersTestSupport {

    /**
     * The all-orders list opened by the first details call of a test; JUnit builds a new test
     * instance per test method, so each test opens it at most once.
     */
    private MyOrder my;

    @Test
    public void showsThePaidOrderCopiesItsNumberAndExpands() {
        // Position 1 is a paid order waiting to ship: 74.80 total less the 10.00 deduction gives
        // the 64.80 paid, and it offers confirm but not pay.
        OrderDetails d = details(1);
        assertEquals("待发货", text(d, R.id.title_txt));
        assertEquals("张三", text(d, R.id.user_name));
        assertEquals("13800000000", text(d, R.id.user_phone));
        assertTrue(text(d, R.id.user_address).startsWith("北京市"));
        assertEquals("￥74.80", text(d, R.id.total_amount));
        assertEquals("64.80", text(d, R.id.pay_amount));
        assertEquals("-￥10.00", text(d, R.id.user_money));
        assertEquals(2, ((RecyclerView) d.findViewById(R.id.order_detail_rv)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, d.findViewById(R.id.detail_2).getVisibility());
        assertEquals("支付宝支付", text(d, R.id.detail2_pay_way));
        assertEquals(View.VISIBLE, d.findViewById(R.id.order_conBtn).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.order_payBtn).getVisibility());

        // Copying puts the order number on the clipboard and shows a toast; open shows the second
        // details block and pickUp hides it again.
        click(d.getWindow().getDecorView(), R.id.orSn_copy2);
        assertEquals("CJF2024030100002", clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        click(d.getWindow().getDecorView(), R.id.open_btn);
        assertEquals(View.VISIBLE, d.findViewById(R.id.details_two).getVisibility());
        click(d.getWindow().getDecorView(), R.id.pickUp_btn);
        assertEquals(View.GONE, d.findViewById(R.id.details_two).getVisibility());
    }

    @Test
    public void actionsFromTheDetails() {
        // Position 0 is unpaid, so its pay button opens the payment screen with the order id
        // passed as a string extra.
        OrderDetails unpaid = details(0);
        click(unpaid.getWindow().getDecorView(), R.id.order_payBtn);
        assertEquals("1001", opened(unpaid, GoodPayment.class).getStringExtra("order_id"));

        OrderDetails shipped = details(2);
        View root = shipped.getWindow().getDecorView();
        assertEquals("顺丰速运", text(root, R.id.detail3_ship_comp));
        click(root, R.id.shipSn_copy);
        assertEquals("SF1234567890", clipboard());
        click(root, R.id.order_shipBtn);
        assertEquals("SF1234567890", opened(shipped, ShippingDetail.class).getStringExtra("shipping_order"));
        // Confirming receipt goes through the dialog and a server round trip, so the test polls
        // until the title becomes the awaiting-evaluation label before reading the toast and the
        // relabelled button.
        click(root, R.id.order_conBtn);
        confirmDialog();
        waitFor(() -> "待评价".equals(text(root, R.id.title_txt)));
        assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
        assertEquals("评价", text(root, R.id.order_evalBtn));
        click(root, R.id.order_evalBtn);
        opened(shipped, MyOrderEvaluation.class);
        // Buying again returns to the main screen with index_flag 2.
        click(root, R.id.order_buyBtn);
        assertEquals(2, opened(shipped, MainActivity.class).getIntExtra("index_flag", 0));

        // Positions 4 and 5 take the evaluation and after-sale buttons to their own screens.
        OrderDetails two = details(4);
        click(two.getWindow().getDecorView(), R.id.order_evalBtn);
        opened(two, OrderEval.class);
        OrderDetails afterSale = details(5);
        click(afterSale.getWindow().getDecorView(), R.id.after_saleBtn);
        opened(afterSale, ViewRefundSaleList.class);

        // Deleting a cancelled order closes the details screen once the server has answered, which
        // is why the test polls isFinishing rather than checking right away.
        OrderDetails cancelled = details(6);
        click(cancelled.getWindow().getDecorView(), R.id.order_delBtn);
        confirmDialog();
        waitFor(cancelled::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    /** The details of a row of the "全部" list, opened by tapping the row. */
    private OrderDetails details(int position) {
        // Opened lazily and then kept, so later calls tap rows of the same list and positions keep
        // naming the same orders.
        if (my == null) {
            my = openFromMember(R.id.all_order, MyOrder.class);
        }
        row(orderList(my, 0), position).performClick();
        OrderDetails d = follow(my, OrderDetails.class);
        // The goods list fills after the screen is built, so waiting for a non-empty adapter keeps
        // later reads from seeing blank fields.
        waitFor(() -> ((RecyclerView) d.findViewById(R.id.order_detail_rv)).getAdapter().getItemCount() > 0);
        return d;
    }
}
