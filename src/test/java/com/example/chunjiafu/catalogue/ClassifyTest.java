/*
 * Tests the hub's category page: the left list picks a category and the right list shows its goods
 * twenty to a page plus a footer row, loading the next page on a scroll to the end. openHub builds
 * the hub and waits for six categories and some goods; other tests add goods via addGoods first to
 * make page boundaries land where they want. Further tests cover offline retry, a first load
 * against an unreachable server, reloading after the fragment is detached and attached, the
 * adapter's separate callback for the pay badge, OptionListView and TextSwitch, and the rotating
 * search keywords.
 */
package com.example.chunjiafu.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.classify.Classify;
import com.example.chunjiafu.classify.ClassifyRightAdapter;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.OptionListView;
import com.example.chunjiafu.custom.TextSwitch;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_search.GoodSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Categories and their goods page by page; the search keywords. */
public class ClassifyTest extends CatalogueBase {
    /**
     * The footer text the list shows when no further page exists.
     */
    private static final String END = "亲！到底线了~~~";

    private MainActivity main;
    private RecyclerView left, right;

    private void openHub() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        left = main.findViewById(R.id.classify_left);
        right = main.findViewById(R.id.classify_right);
        // Six categories are seeded; more than one right row means at least one goods row beyond
        // the footer.
        waitFor(() -> left.getAdapter().getItemCount() == 6 && right.getAdapter().getItemCount() > 1);
        settle(50);
    }

    /** Goods added to a category through stubs/server; their goods ids. */
    private static int[] addGoods(int cate, int n) {
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            // Each call returns the new goods id, so tests can match rows to the ids they expect.
            ids[i] = call("admin_add_goods", "cate_id", cate, "name", "新品" + cate + "-" + (i + 1)).optJSONObject("data").optInt("goods_id");
        }
        return ids;
    }

    @Test
    public void browseSwitchCategoryAndLoadTheNextPage() {
        // Category 2 already has 3 goods, so it ends up with 28: a page of 20 and a second of 8.
        int[] added = addGoods(2, 25);
        openHub();
        assertEquals("新鲜水果", text(row(left, 0), R.id.left_item_tv));
        assertTrue(row(left, 0).findViewById(R.id.left_item_tv).isSelected());
        // Four goods in the first category plus the footer row.
        assertEquals(4 + 1, right.getAdapter().getItemCount());
        assertEquals("红富士苹果", text(row(right, 0), R.id.right_item_name));

        row(left, 1).performClick();
        waitFor(() -> right.getVisibility() == View.VISIBLE && right.getAdapter().getItemCount() == 20 + 1);
        assertTrue(row(left, 1).findViewById(R.id.left_item_tv).isSelected());
        // More pages exist, so the footer must not yet claim the end.
        assertEquals("", footer(right));

        right.scrollToPosition(0);
        settle(50);
        swipeUntilMoreThan(right, 20);
        // Both pages together: 3 seeded plus 25 added, plus the footer.
        assertEquals(3 + 25 + 1, right.getAdapter().getItemCount());
        assertEquals(END, footer(right));

        // Position 22 is the 23rd goods: 3 seeded come first, then added goods 1 to 20, so it is
        // the 20th added one.
        assertEquals("新品2-20", text(row(right, 22), R.id.right_item_name));
        row(right, 22).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(added[19], detail.getIntExtra("goods_id", 0));
        // Each new goods' first sku id is its goods id times 100 plus 1.
        assertEquals(added[19] * 100 + 1, detail.getIntExtra("sku_id", 0));
    }

    @Test
    public void footerSaysNoMoreOnlyWhenAllIsShownAndOfflineSwitchRetries() {
        // Seventeen more bring category 4 from 3 goods to exactly 20, one full page.
        addGoods(4, 20 - 3);
        openHub();
        // 3 goods: the first page is the last
        row(left, 1).performClick();
        waitFor(() -> right.getAdapter().getItemCount() == 3 + 1);
        // A first page shorter than 20 is already the last.
        assertEquals(END, footer(right));
        // exactly 20 goods: one full page and nothing behind it
        row(left, 3).performClick();
        waitFor(() -> right.getAdapter().getItemCount() == 20 + 1);
        // A full page of exactly 20 with nothing after it must still show the end text.
        assertEquals(END, footer(right));

        online(false);
        // Picking a category while offline shows the network panel instead of the goods list.
        row(left, 4).performClick();
        View net = main.findViewById(R.id.network_container);
        assertEquals(View.VISIBLE, net.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        online(true);
        // After the network returns, the panel's refresh button must reload the category that was
        // picked offline.
        click(net, R.id.refreshBtn);
        waitFor(() -> right.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, net.getVisibility());
        // The offline pick stays selected after the retry.
        assertTrue(row(left, 4).findViewById(R.id.left_item_tv).isSelected());
        assertEquals("每日坚果", text(row(right, 0), R.id.right_item_name));
    }

    @Test
    public void recreatedPageLoadsOneMorePagePerScrollEnd() {
        addGoods(2, 45); // 48 goods: three pages
        openHub();
        Fragment page = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Classify).findFirst().get();
        // Detaching and attaching rebuilds the fragment's views on the same instance, so its
        // paging state must carry over.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        waitFor(() -> left.getAdapter().getItemCount() == 6 && right.getAdapter().getItemCount() > 1);
        settle(50);
        row(left, 1).performClick();
        waitFor(() -> right.getVisibility() == View.VISIBLE && right.getAdapter().getItemCount() == 20 + 1);

        right.scrollToPosition(0);
        settle(50);
        // Threads alive now, so the wait below can tell which workers the swipes started.
        Set<Thread> before = liveThreads();
        // swipes until one scroll end has asked for more, then waits for what it asked for
        for (int i = 0; i < 30 && (int) ReflectionHelpers.getField(page, "pageIndex") == 1; i++) {
            swipeUp(right);
        }
        waitForWorkersToEnd(before);
        idle();
        // 48 goods split 20, 20, 8; exactly 40 shows that one scroll end fetched one page, not
        // two.
        assertEquals(40 + 1, right.getAdapter().getItemCount());
    }

    @Test
    public void categoriesWorkAfterARetriedFirstLoad() {
        // Nothing listens on port 1, so the first category load fails and the network panel
        // appears.
        Helper.baseUrl = "http://127.0.0.1:1/";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View net = main.findViewById(R.id.network_container);
        waitFor(() -> net.getVisibility() == View.VISIBLE);
        // The server's real address is restored before the retry, so only the first load fails.
        Helper.baseUrl = server.baseUrl();
        click(net, R.id.refreshBtn);
        left = main.findViewById(R.id.classify_left);
        right = main.findViewById(R.id.classify_right);
        waitFor(() -> left.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, net.getVisibility());
        settle(50);
        row(left, 1).performClick();
        // The category with 3 goods loads after a retried first load.
        waitFor(() -> right.getVisibility() == View.VISIBLE && right.getAdapter().getItemCount() == 3 + 1);
    }

    @Test
    public void payBadgeIsReportedApartFromTheRow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClassifyRightAdapter adapter = new ClassifyRightAdapter(main);
        List<Map<String, Object>> goods = new ArrayList<>();
        // Empty image and a single goods row are enough to bind one row.
        goods.add(new HashMap<>(Map.of("image", "", "show_name", "红富士苹果", "attributes_list_name", "5斤",
                "goods_price", "29.90", "member_price", "26.90", "strikethrough_price", "0.00")));
        adapter.setData(goods);
        List<ClassifyRightAdapter.ViewName> taps = new ArrayList<>();
        adapter.setOnRecyclerItemClickListener((v, name, position) -> taps.add(name));
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(adapter);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(list);
        settle(50);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        item.findViewById(R.id.vipPayBtn).performClick();
        item.performClick();
        // The badge reports PRACTISE and the row ITEM; a badge tap that also reached the row would
        // add a second ITEM.
        assertEquals(List.of(ClassifyRightAdapter.ViewName.PRACTISE, ClassifyRightAdapter.ViewName.ITEM), taps);
    }

    @Test
    public void optionListTakesANewListAndTimerEndsWithItsView() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        OptionListView options = new OptionListView(main);
        content.addView(options);
        List<String> tapped = new ArrayList<>();
        options.setListener((position, tv) -> tapped.add(tv.getText().toString()));
        options.setOptionStrList(List.of("苹果", "香蕉"));
        idle();
        // Two lists set with no idle between them; only the last may stay, so the tap below must
        // give its first entry.
        options.setOptionStrList(List.of("坚果", "牛奶"));
        options.setOptionStrList(List.of("鸡蛋", "大米"));
        idle();
        ((ViewGroup) options.getChildAt(0)).getChildAt(0).performClick();
        assertEquals(List.of("鸡蛋"), tapped);

        // Threads alive before TextSwitch starts its timer; the wait below needs every worker
        // begun after this to end once the view is removed.
        Set<Thread> before = liveThreads();
        TextSwitch line = new TextSwitch(main);
        line.setData(new ArrayList<>(List.of("坚果", "苹果")));
        content.addView(line);
        line.setTextStillTime(1000);
        content.removeView(line);
        waitForWorkersToEnd(before);
    }

    @Test
    public void rotatingKeywordsAndTheSearchBoxOpenSearch() {
        openHub();
        View banner = main.findViewById(R.id.tv_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.default_tv).getVisibility());
        ViewFlipper lines = (ViewFlipper) ((ViewGroup) banner).getChildAt(0);
        // Five keyword lines; the third reads as checked next.
        assertEquals(5, lines.getChildCount());
        assertTrue(lines.isFlipping());
        assertEquals("坚果", ((TextView) lines.getChildAt(2)).getText().toString());
        // Tapping a keyword line opens search with that keyword.
        lines.getChildAt(2).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodSearch.class.getName(), search.getComponent().getClassName());
        assertEquals("坚果", search.getCharSequenceExtra("promoKeyWord").toString());

        // no keywords to be had: the plain search box stands in and opens search with its text
        Helper.baseUrl = "http://127.0.0.1:1/";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "网络异常，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        View box = main.findViewById(R.id.default_tv);
        waitFor(() -> box.getVisibility() == View.VISIBLE && main.findViewById(R.id.tv_banner).getVisibility() == View.GONE);
        box.performClick();
        search = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodSearch.class.getName(), search.getComponent().getClassName());
        // The box's own text is passed on as the search keyword.
        assertEquals("搜索你喜欢的商品", search.getCharSequenceExtra("promoKeyWord").toString());
    }
}
