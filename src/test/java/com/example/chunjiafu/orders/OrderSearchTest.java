/*
 * Covers the order search screen, opened from the search button of the all-orders list. The first
 * test checks that an empty keyword finds nothing, that a padded keyword finds orders and pages by
 * twenty, and that the delete and open actions of a row work. The second checks that a reply
 * arriving after the box was cleared is dropped and does not leave the screen stuck.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.order.order_detail.OrderDetails;
import com.example.chunjiafu.mime.order.order_search.OrderSearch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** Searching my orders by keyword. */
public class OrderSearchTest extends OrdersTestSupport {

    @Test
    public void emptyKeywordThenKeywordSearchPagesAndRowActionsWork() throws Exception {
        for (int i = 0; i < 21; i++) {
            placeOrder(10102);
        }
        MyOrder my = openFromMember(R.id.all_order, MyOrder.class);
        click(my.getWindow().getDecorView(), R.id.head_search);
        OrderSearch search = follow(my, OrderSearch.class);
        EditText box = search.findViewById(R.id.search_et);
        RecyclerView rv = search.findViewById(R.id.order_search_rv);

        // Submitting from the keyboard with an empty box leaves only the footer row, a count of 1.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(1, rv.getAdapter().getItemCount());

        // The keyword has spaces around it, yet rows come back; the first page holds twenty rows
        // plus a blank footer.
        box.setText(" 苹果 ");
        click(search.getWindow().getDecorView(), R.id.search_btn);
        waitFor(() -> rv.getAdapter().getItemCount() == 20 + 1);
        settle();
        assertEquals("", shown(row(rv, 20)));
        scrollToEnd(rv);
        // The second page brings the total to 23 rows and the end text; row 21 holds seeded order
        // 1001's number.
        waitFor(() -> rv.getAdapter().getItemCount() == 23 + 1);
        assertEquals(END, shown(row(rv, 23)));
        assertTrue(shown(row(rv, 21)).contains("CJF2024030100001"));

        // Deleting that row drops it from the list after the dialog and the server reply: 23 rows
        // become 22.
        click(row(rv, 21), R.id.order_delBtn);
        confirmDialog();
        waitFor(() -> rv.getAdapter().getItemCount() == 22 + 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());

        // Row 21 now holds order 1005; its details intent carries the row position and the screen
        // it came from.
        row(rv, 21).performClick();
        Intent details = opened(search, OrderDetails.class);
        assertEquals(1005, details.getIntExtra("order_id", 0));
        assertEquals(21, details.getIntExtra("index", -1));
        assertEquals("isFromOrderSearch", details.getStringExtra("is_from_where"));
    }

    @Test
    public void clearingTheTextWhileASearchIsOnItsWayDropsItsPage() throws Exception {
        MyOrder my = openFromMember(R.id.all_order, MyOrder.class);
        click(my.getWindow().getDecorView(), R.id.head_search);
        OrderSearch search = follow(my, OrderSearch.class);
        EditText box = search.findViewById(R.id.search_et);
        RecyclerView rv = search.findViewById(R.id.order_search_rv);

        box.setText("苹果");
        // The text is cleared before the search's reply is handled.
        Set<Thread> before = liveThreads();
        search.findViewById(R.id.search_btn).performClick();
        box.setText("");
        joinWorkers(before);
        idle();
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.noData).getVisibility());

        // A later search with text fills and shows the list again, so the dropped reply does not
        // block new searches.
        box.setText("苹果");
        click(search.getWindow().getDecorView(), R.id.search_btn);
        waitFor(() -> rv.getAdapter().getItemCount() > 1);
        assertEquals(View.VISIBLE, rv.getVisibility());
    }
}
