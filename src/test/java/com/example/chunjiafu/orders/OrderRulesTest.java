/*
 * Pins down rules the order screens rest on: the mapping of order codes to state labels, the
 * splitting of spec strings, paging of the order and evaluation lists, and the labels of the star
 * ratings. The lists count one extra adapter row, the footer, which is blank while more pages may
 * come and shows END once none will. Tests that need more rows first create orders on
 * stubs/server, then open the screen from the member centre so its first load sees them.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.order.eval_center.EvalCenter;
import com.example.chunjiafu.mime.order.my_evaluation.MyEvaluation;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the order screens rest on. */
public class OrderRulesTest extends OrdersTestSupport {

    @Test
    public void stateLabelsAndSplits() {
        // Codes 0 and 10 lie outside the known states and give an empty label; codes 7 and 8 share
        // a label.
        String[] labels = {"", "待付款", "待发货", "待收货", "待评价", "已完成", "申请售后中", "交易关闭", "交易关闭", "交易已取消", ""};
        for (int code = 0; code <= 10; code++) {
            assertEquals("code " + code, labels[code], ToolUtils.getCodeState(code));
        }
        // A string without the separator still yields two parts, the second empty; "." is taken
        // literally rather than as a pattern, as the a.b.c case shows.
        assertArrayEquals(new String[]{"2.5kg", "山东烟台"}, ToolUtils.splitStr("2.5kg#山东烟台", "#"));
        assertArrayEquals(new String[]{"均码", ""}, ToolUtils.splitStr("均码", "#"));
        assertArrayEquals(new String[]{"a", "b", "c"}, ToolUtils.splitStr("a.b.c", "."));
    }

    @Test
    public void aSinglePageEndsAtOnceAndAnEmptyTabSaysSo() throws Exception {
        // Nineteen new unpaid orders, together with the confirm call on seeded order 1002, leave
        // the to-pay tab with exactly twenty rows, so the adapter holds 20 + 1.
        for (int i = 0; i < 19; i++) {
            placeOrder(10102);
        }
        call("confirmOrder", "order_id", 1002);
        MyOrder my = openFromMember(R.id.order_to_pay, MyOrder.class);
        RecyclerView rv = orderList(my, 1);
        assertEquals(20 + 1, rv.getAdapter().getItemCount());
        // The footer already shows the end text on the first page, and scrolling to the bottom
        // then loads nothing more.
        assertEquals(END, shown(row(rv, 20)));
        scrollToEnd(rv);
        assertEquals(20 + 1, rv.getAdapter().getItemCount());

        ((TabLayout) my.findViewById(R.id.tab_layout)).getTabAt(2).select();
        settle();
        View page = my.getSupportFragmentManager().findFragmentByTag("f2").getView();
        waitFor(() -> page.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void evalCenterPagesOnScroll() throws Exception {
        // Twenty received orders fill a page exactly, so the footer stays blank until a scroll
        // fetches the next page, which brings in the two seeded rows: 22 + 1 in all.
        for (int i = 0; i < 20; i++) {
            receivedOrder(10102, "SF80000000" + (10 + i));
        }
        EvalCenter center = openFromMember(R.id.order_to_evaluated, EvalCenter.class);
        RecyclerView rv = center.findViewById(R.id.evalCenter_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 20 + 1);
        assertEquals("", shown(row(rv, 20)));
        NestedScrollView scroll = center.findViewById(R.id.eval_center_gv);
        // The list sits inside a NestedScrollView, so paging starts when that view reaches its
        // bottom; child height minus viewport height is the largest scroll offset.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> rv.getAdapter().getItemCount() == 22 + 1);
        assertEquals("海南香蕉", text(row(rv, 21), R.id.gs_name));
        assertEquals(END, shown(row(rv, 22)));
    }

    @Test
    public void ratingLabelsFollowTheStarsAndNoneBecomesOne() {
        EvalCenter center = openFromMember(R.id.order_to_evaluated, EvalCenter.class);
        RecyclerView rv = center.findViewById(R.id.evalCenter_rv);
        // Without extra orders only the two seeded awaiting-evaluation rows are listed.
        waitFor(() -> rv.getAdapter().getItemCount() == 2 + 1);
        click(row(rv, 0), R.id.eval_btn1);
        MyEvaluation form = follow(center, MyEvaluation.class);
        String[] labels = {"差", "较差", "一般", "好", "极好"};
        // Going from five stars down to one makes each tap a real change of rating; labels are
        // indexed from one star (index 0) to five.
        for (int stars = 5; stars >= 1; stars--) {
            EvaluationTest.tapStar(form.findViewById(R.id.attitude_score), stars);
            assertEquals(labels[stars - 1], text(form, R.id.attitude_tip));
        }
        EvaluationTest.tapStar(form.findViewById(R.id.describe_score), 3);
        // Tapping zero after three leaves the tip on the one-star label. Submitting then fails
        // because the logistics rating was never set.
        EvaluationTest.tapStar(form.findViewById(R.id.describe_score), 0);
        assertEquals("差", text(form, R.id.describe_tip));
        click(form.getWindow().getDecorView(), R.id.eval_commit_btn);
        assertEquals("物流还没有评分噢！", ShadowToast.getTextOfLatestToast());
    }
}
