/*
 * Tests the search screen as the home banner and the detail's menu open it: suggestions while
 * typing, paged results, and history that persists across screen instances. bind caches the
 * screen's box and three lists after every open. searchFor types a query, presses search and waits
 * for results or the no-data view. Every result count includes one extra footer row, whose text
 * becomes END on the last page.
 */
package com.example.chunjiafu.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_search.GoodSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Suggestions while typing, paged results, the history kept on the device. */
public class GoodSearchTest extends CatalogueBase {
    private static final String END = "亲！到底线了~~~";

    private GoodSearch s;
    private EditText box;
    private RecyclerView history, suggestions, results;

    /**
     * The cached views must be rebound after every open, because each open creates a new activity.
     */
    private void bind(GoodSearch search) {
        s = search;
        box = s.findViewById(R.id.search_et);
        history = s.findViewById(R.id.searchHistory_rv);
        suggestions = s.findViewById(R.id.goodSearchInter_rv);
        results = s.findViewById(R.id.goodSearch_rv);
    }

    /** Search as the detail's menu opens it. */
    private void openFromDetail() {
        GoodDetail d = open(GoodDetail.class, detailIntent(10101, 101));
        waitFor(() -> text(d.getWindow().getDecorView(), R.id.show_name).length() > 0);
        click(d.getWindow().getDecorView(), R.id.otherBtn);
        click(popup().getContentView(), R.id.other_goSearch);
        bind(open(GoodSearch.class, shadowOf(d).getNextStartedActivity()));
    }

    private void searchFor(String text) {
        box.setText(text);
        click(s.getWindow().getDecorView(), R.id.search_btn);
        // The wait ends on either outcome: results with more than the footer, or the no-data view.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() > 1
                || s.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        settle(50);
    }

    @Test
    public void typeSeeSuggestionsSearchPageOnAndOpenAGoods() {
        // The test adds 22 goods in category 1 whose names contain the banner's keyword, 苹果.
        for (int i = 1; i <= 22; i++) {
            call("admin_add_goods", "cate_id", 1, "name", "苹果干" + i);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.tv_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0).performClick();
        bind(open(GoodSearch.class, shadowOf(main).getNextStartedActivity()));
        assertEquals("苹果", box.getHint().toString());

        // Typing narrows the suggestions to one. Tapping it fills the box and searches that name,
        // giving one result plus the footer.
        box.setText("红富");
        waitFor(() -> suggestions.isShown() && suggestions.getAdapter().getItemCount() == 1);
        assertEquals("红富士苹果", text(row(suggestions, 0), R.id.goods_show_name));
        row(suggestions, 0).performClick();
        waitFor(() -> results.isShown() && results.getAdapter().getItemCount() == 1 + 1);
        assertEquals("红富士苹果", box.getText().toString());
        assertEquals("红富士苹果", text(row(results, 0), R.id.gs_name));
        assertEquals(END, footer(results));

        // an empty box searches the keyword it was opened with: 22 + 1 goods, 20 a page
        searchFor("");
        assertEquals("苹果", box.getText().toString());
        assertEquals(20 + 1, results.getAdapter().getItemCount());
        assertEquals("", footer(results));
        // Scrolling back to the top first gives the swipes the whole list to travel.
        results.scrollToPosition(0);
        settle(50);
        swipeUntilMoreThan(results, 20);
        assertEquals(23 + 1, results.getAdapter().getItemCount());
        assertEquals(END, footer(results));

        String name = text(row(results, 21), R.id.gs_name);
        row(results, 21).performClick();
        Intent detail = shadowOf(s).getNextStartedActivity();
        assertEquals(GoodDetail.class.getName(), detail.getComponent().getClassName());
        int goods = detail.getIntExtra("goods_id", 0);
        // Each result row starts the detail with its goods id and sku = goods × 100 + 1 (goods 101
        // gives 10101). The server's name for that sku matches the row's name.
        assertEquals(goods * 100 + 1, detail.getIntExtra("sku_id", 0));
        assertEquals(name, call("getGoods", "sku_id", goods * 100 + 1).optJSONObject("data").optJSONObject("goods").optString("goods_show_name"));

        // A query with no match shows no-data and hides the result list.
        searchFor("榴莲");
        assertTrue(s.findViewById(R.id.noData).isShown());
        assertFalse(results.isShown());
    }

    @Test
    public void historyIsKeptTappedDeletedAndClearedAndAnEmptyPromptAsks() {
        // Opened from the detail, search shows a generic hint and no history, and an empty search
        // only shows a toast.
        openFromDetail();
        assertEquals("搜索你喜欢的商品", box.getHint().toString());
        assertFalse(history.isShown());
        click(s.getWindow().getDecorView(), R.id.search_btn);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        // Four searches with 大米 twice leave three entries. Repeating a query moves it to the
        // front, giving 大米, 坚果, 鸡蛋.
        searchFor("大米");
        searchFor("鸡蛋");
        searchFor("坚果");
        searchFor("大米");
        // Finishing and reopening shows the history is kept on the device, not only in the screen.
        s.finish();

        openFromDetail();
        assertTrue(history.isShown());
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("大米", text(row(history, 0), R.id.history_tv));
        assertEquals("鸡蛋", text(row(history, 2), R.id.history_tv));
        // Tapping 鸡蛋 searches it and moves it to the front, giving 鸡蛋, 大米, 坚果.
        row(history, 2).findViewById(R.id.history_tv).performClick();
        waitFor(() -> results.isShown() && results.getAdapter().getItemCount() > 1);
        assertEquals("鸡蛋", box.getText().toString());

        box.setText("");
        assertTrue(history.isShown());
        assertEquals("鸡蛋", text(row(history, 0), R.id.history_tv));
        View item = row(history, 1).findViewById(R.id.history_tv);
        // A long press and then a click on 大米 switch the list into delete mode, which shows
        // history_finish.
        item.performLongClick();
        item.performClick();
        idle();
        assertTrue(s.findViewById(R.id.history_finish).isShown());
        // Deleting 大米 leaves 鸡蛋 and 坚果. Finishing delete mode hides the per-row delete buttons.
        row(history, 1).findViewById(R.id.del_singhistory).performClick();
        assertEquals(2, history.getAdapter().getItemCount());
        assertEquals("坚果", text(row(history, 1), R.id.history_tv));
        click(s.getWindow().getDecorView(), R.id.history_finish);
        assertFalse(row(history, 0).findViewById(R.id.del_singhistory).isShown());
        s.finish();

        openFromDetail();
        assertEquals(2, history.getAdapter().getItemCount());
        // Clearing empties and hides the history, and the reopen below confirms it stays empty.
        click(s.getWindow().getDecorView(), R.id.history_clear);
        assertEquals(0, history.getAdapter().getItemCount());
        assertFalse(history.isShown());
        s.finish();
        openFromDetail();
        assertEquals(0, history.getAdapter().getItemCount());
    }
}
