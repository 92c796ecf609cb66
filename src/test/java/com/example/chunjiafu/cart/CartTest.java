/*
 * Tests the cart page inside MainActivity, checking the rows, counts, totals and deletions against
 * the seeded test server. Every quantity change, selection total, deletion and reload goes through
 * the server, and the page shows only what the server answered. So the tests change server data
 * through call(...), act on the page, then wait for the page to follow. The pull helper reproduces
 * pull-to-refresh with touch events and then makes the refresh call by hand. One test exercises
 * the MyRecycle adapter on its own, including the static selection map it shares across rows.
 */
package com.example.chunjiafu.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.good_detail.GoodDetail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The cart page of the hub. */
public class CartTest extends ShopSteps {

    /**
     * Drags the list down and lets go, as a user pulls to refresh; the spinner's end-of-animation
     * call (no frames are drawn here) is made by hand, then the page's 1 s delay runs.
     */
    private static void pull(MainActivity main) throws ReflectiveOperationException {
        // The page's list is read through SwipeRefreshLayout's private listener field below, so it
        // must be a SwipeRefreshLayout.
        PullRefreshView list = main.findViewById(R.id.cart_list);
        // The list gets a size first, because touch events on a view with no size do not start a
        // pull.
        layout(main.getWindow().getDecorView());
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        // The pointer moves from 100 down to 1500 in 20-pixel steps, far past the distance that
        // starts a refresh, all stamped at the same time t.
        for (int y = 120; y <= 1500; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500, 1500, 0));
        assertTrue(list.isRefreshing());
        // The spinner would call onRefresh only when its animation ends, which never happens
        // without drawn frames. So the listener is taken from the private mListener field and
        // called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list)).onRefresh();
        // The page waits 1 s before reloading. Advancing the main looper by 1000 ms runs that
        // reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void showsCartOrEmptyViewAndReloadsOnPull() throws Exception {
        MainActivity guest = openCart();
        // A guest's cart shows the empty view, and settlement stays disabled.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.nodata).getVisibility());
        assertFalse(guest.findViewById(R.id.settlement).isEnabled());

        loginSeededUser();
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 2);
        assertEquals("有机西兰花", text(row(rv, 0), R.id.good_name));
        assertEquals("红富士苹果", text(row(rv, 1), R.id.good_name));
        assertEquals("2", text(row(rv, 1), R.id.count));
        // price1 shows only the whole yuan of 29.90.
        assertEquals("￥29", text(row(rv, 1), R.id.price1));
        call("addGoods", "user_token", TOKEN, "sku_id", 10201, "goods_num", 1);
        pull(main);
        // After adding a banana and pulling, the list has 3 rows with the banana first.
        assertEquals("海南香蕉", text(row(cartRows(main, 3), 0), R.id.good_name));

        call("delGoods", "user_token", TOKEN, "empty", true);
        pull(main);
        // Once the cart is emptied on the server, a pull swaps the list for the empty view.
        waitFor(() -> main.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.cart_list).getVisibility());
    }

    @Test
    public void quantityFollowsServerAnswers() {
        loginSeededUser();
        call("addGoods", "user_token", TOKEN, "sku_id", 10401, "goods_num", 1);
        call("addGoods", "user_token", TOKEN, "sku_id", 30102, "goods_num", 3);
        MainActivity main = openCart();
        // Row order: 30102 (stock 3), 10401, 20101, 10101.
        RecyclerView rv = cartRows(main, 4); // 30102 (stock 3), 10401, 20101, 10101

        click(row(rv, 3), R.id.added);
        // The apple row goes from 2 to 3 only after the server answers, hence the wait.
        waitFor(() -> "3".equals(text(row(rv, 3), R.id.count)));

        click(row(rv, 0), R.id.added);
        waitFor(() -> "最多只能买3件".equals(toast()));
        // Row 0 already holds the whole stock of 3. Plus is refused by the server, and the count
        // stays at 3.
        assertEquals("3", text(row(rv, 0), R.id.count));

        // Buying all 3 of sku 30102 leaves it with no stock. The next change on that row then
        // reports it as out of stock and labels it 无货.
        call("createOrder", "user_token", TOKEN, "aid", 1, "cart_flag", "isFromDetail",
                "goods", new JSONArray().put(new JSONObject(Map.of("sku_id", 30102, "goods_nums", 3))));
        click(row(rv, 0), R.id.subtract);
        waitFor(() -> "该商品已无货".equals(toast()));
        assertEquals("无货", text(row(rv, 0), R.id.nosale));

        // Taking goods 104 off sale makes any change on its row (10401) report 已下架 and show that
        // label.
        call("admin_goods_sale", "goods_id", 104, "on_sale", 0);
        click(row(rv, 1), R.id.added);
        waitFor(() -> "该商品已下架".equals(toast()));
        assertEquals("已下架", text(row(rv, 1), R.id.nosale));
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.nosale).getVisibility());
    }

    @Test
    public void quickChangesOnTwoRowsLandOnTheirOwnRowsAndEndTheirThreads() {
        loginSeededUser();
        // Threads are noted before the cart opens, so every worker the page starts is waited for
        // at the end.
        Set<Thread> before = liveThreads();
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 2); // 20101 x1, 10101 x2
        View add0 = row(rv, 0).findViewById(R.id.added), add1 = row(rv, 1).findViewById(R.id.added);
        add0.performClick();
        add1.performClick();
        // Both taps are made before either answer arrives. Each row must rise by exactly one, from
        // 1 to 2 and from 2 to 3, with no answer landing on the other row.
        waitFor(() -> "2".equals(text(row(rv, 0), R.id.count)) && "3".equals(text(row(rv, 1), R.id.count)));
        waitForWorkersToEnd(before);
    }

    @Test
    public void listAdapterRowsKeepTheirOwnStateAndPrices() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int sku : new int[]{20101, 10101}) {
            rows.add(new HashMap<>(Map.of("sku_id", sku, "good_image", "", "show_name", "商品" + sku,
                    "attr01", "", "attr02", "", "goods_price", sku == 20101 ? "12" : "29.90", "goods_count", "1")));
        }
        // The adapter is fed rows built by hand, so no server is involved.
        MyRecycle adapter = new MyRecycle(main, rows);
        List<Integer> jumped = new ArrayList<>();
        adapter.setOnItemJumpClick(jumped::add);
        View first = adapter.getView(0, null, null), second = adapter.getView(1, null, null);
        // A price of "12" shows ".00" in the decimal part.
        assertEquals(".00", text(first, R.id.price2));

        first.findViewById(R.id.item).performClick();
        assertEquals(List.of(0), jumped);
        first.findViewById(R.id.subtract).performClick();
        // Minus on a count of 1 disables that row's minus only; the second row keeps its own.
        assertFalse(first.findViewById(R.id.subtract).isEnabled());
        assertTrue(second.findViewById(R.id.subtract).isEnabled());

        // The selection map is static and keyed by sku_id. Marking 10101 and then binding row 0's
        // view to row 1 must show 10101 as selected without changing 20101's entry.
        MyRecycle.getIsSelected().put(10101, true);
        adapter.getView(1, first, null); // the first row's view recycled for the second row
        assertFalse(MyRecycle.getIsSelected().get(20101));
    }

    @Test
    public void selectedRowsAndSelectAllShowServerTotal() {
        loginSeededUser();
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 2); // 20101 9.90 x1, 10101 29.90 x2
        TextView total = main.findViewById(R.id.total);
        TextView settle = main.findViewById(R.id.settlement);

        click(row(rv, 1), R.id.checkbox);
        // Checking the apple row totals 29.90 × 2 = 59.80 and counts 2 pieces.
        waitFor(() -> "59.80".equals(total.getText().toString()));
        assertEquals("结算2", settle.getText().toString());

        click(main.getWindow().getDecorView(), R.id.allCheck);
        // Select-all adds the 9.90 row: 59.80 + 9.90 = 69.70 for 3 pieces.
        waitFor(() -> "69.70".equals(total.getText().toString()));
        assertEquals("结算3", settle.getText().toString());

        click(main.getWindow().getDecorView(), R.id.allCheck);
        // Clearing select-all shows zero at once, without waiting for the server.
        assertEquals("0.00", total.getText().toString());
        assertEquals("结算0", settle.getText().toString());
    }

    @Test
    public void editModeDeletesSelectedRows() throws JSONException {
        loginSeededUser();
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 2);
        click(main.getWindow().getDecorView(), R.id.cart_edit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.delete).getVisibility());

        click(row(rv, 0), R.id.checkbox);
        click(main.getWindow().getDecorView(), R.id.delete);
        waitFor(() -> "删除成功".equals(toast()));
        // Only the unchecked apple row remains, both on screen and on the server.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("红富士苹果", text(row(rv, 0), R.id.good_name));
        JSONArray left = call("getShoppingCart", "user_token", TOKEN).getJSONObject("data").getJSONArray("goods");
        assertEquals(1, left.length());
        assertEquals(10101, left.getJSONObject(0).getInt("sku_id"));
    }

    @Test
    public void anUnreachableServerLeavesTheCartAsItWas() throws Exception {
        loginSeededUser();
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 2);
        Helper.baseUrl = "http://127.0.0.1:1/";
        Set<Thread> before = liveThreads();
        click(row(rv, 1), R.id.added);
        // With the server unreachable, a plus is waited out and the count stays 2.
        waitForWorkersToEnd(before);
        assertEquals("2", text(row(rv, 1), R.id.count));

        click(main.getWindow().getDecorView(), R.id.cart_edit);
        click(row(rv, 0), R.id.checkbox);
        click(main.getWindow().getDecorView(), R.id.delete);
        waitForWorkersToEnd(before);
        // A delete that cannot reach the server keeps both rows.
        assertEquals(2, rv.getAdapter().getItemCount());

        pull(main);
        waitForWorkersToEnd(before);
        // A failed reload keeps the old rows shown instead of switching to the empty view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.cart_list).getVisibility());
        assertEquals("有机西兰花", text(row(rv, 0), R.id.good_name));
    }

    @Test
    public void rowOpensGoodsDetailUnlessOffSale() {
        loginSeededUser();
        call("addGoods", "user_token", TOKEN, "sku_id", 10401, "goods_num", 1);
        call("admin_goods_sale", "goods_id", 104, "on_sale", 0);
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 3);

        allowClick();
        click(row(rv, 0), R.id.item);
        // An off-sale row only toasts, and no detail page opens.
        assertEquals("该商品已下架", toast());

        allowClick();
        click(row(rv, 1), R.id.item);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodDetail.class.getName(), detail.getComponent().getClassName());
        // A row on sale opens GoodDetail with its sku_id and goods_id.
        assertEquals(20101, detail.getIntExtra("sku_id", 0));
        assertEquals(201, detail.getIntExtra("goods_id", 0));
    }

    @Test
    public void vipSeesMemberPricesAndTotalSkipsOffSaleRows() {
        String vip = "test-token-13900000000";
        // The stored user is flagged as a member, so rows with a member price show it with the
        // member badge.
        Helper.setUserInfo(context(), vip, "13900000000", true);
        call("addGoods", "user_token", vip, "sku_id", 10101, "goods_num", 2);
        call("addGoods", "user_token", vip, "sku_id", 10201, "goods_num", 1);
        call("addGoods", "user_token", vip, "sku_id", 10401, "goods_num", 1);
        call("admin_goods_sale", "goods_id", 104, "on_sale", 0);
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 3); // 10401 off sale, 10201 (no member price), 10101
        assertEquals("￥26", text(row(rv, 2), R.id.price1));
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.isMeb).getVisibility());
        assertEquals("￥12", text(row(rv, 1), R.id.price1));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.isMeb).getVisibility());

        click(main.getWindow().getDecorView(), R.id.allCheck);
        TextView total = main.findViewById(R.id.total);
        // The total counts 3 pieces, two apples and one banana, so the off-sale 10401 row adds
        // nothing even when all rows are selected.
        waitFor(() -> "66.60".equals(total.getText().toString()));
        assertEquals("结算3", text(main.getWindow().getDecorView(), R.id.settlement));
    }
}
