/*
 * Checks the review preview on the goods detail and the paged review list it leads to, using
 * reviews seeded on the test server. openDetail waits for both the name and the rating. openList
 * clicks an opener on that detail, builds the list from the intent it started, and waits for rows
 * or the no-data view. Every row count includes one extra for the footer, whose text is empty
 * while more pages remain and END once the last page has loaded.
 */
package com.example.chunjiafu.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_eval.GoodEvaluation;
import com.previewlibrary.GPreviewActivity;

import org.junit.Test;

import java.util.ArrayList;

/** The review preview on the detail and the full review list. */
public class GoodEvaluationTest extends CatalogueBase {
    /**
     * This is the footer text once no further page exists.
     */
    private static final String END = "亲！到底线了~~~";

    private GoodDetail d;
    private GoodEvaluation e;
    private View er;
    private RecyclerView list;

    private void openDetail(int sku, int goods) {
        d = open(GoodDetail.class, detailIntent(sku, goods));
        View root = d.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.show_name).length() > 0 && text(root, R.id.star_describe).length() > 0);
    }

    private void openList(int opener) {
        click(d.getWindow().getDecorView(), opener);
        e = open(GoodEvaluation.class, shadowOf(d).getNextStartedActivity());
        er = e.getWindow().getDecorView();
        list = e.findViewById(R.id.good_eval_rv);
        // A count above one means at least one review besides the footer row. A goods without
        // reviews shows noData instead, which also ends the wait.
        waitFor(() -> list.getAdapter().getItemCount() > 1 || e.findViewById(R.id.noData).isShown());
        settle(100);
    }

    @Test
    public void previewOnTheDetailThenTheFullListPageByPage() {
        // Fifteen reviews on sku 10103, another sku of goods 101, add to its 12, giving 27 in all.
        // The preview shows two of them, newest first.
        for (int i = 1; i <= 15; i++) {
            call("admin_add_review", "sku_id", 10103, "user_name", "新客" + i, "content", "第" + i + "条", "star_describe", 3);
        }
        openDetail(10101, 101);
        View root = d.getWindow().getDecorView();
        assertEquals("(27)", text(root, R.id.total_count));
        RecyclerView preview = d.findViewById(R.id.good_detail_eval);
        assertEquals(2, preview.getAdapter().getItemCount());
        assertEquals("新客15", text(row(preview, 0), R.id.user_name));
        assertEquals("第15条", text(row(preview, 0), R.id.user_evalText));
        String describe = text(root, R.id.star_describe);
        // The rating 3.6 appears on the list as describe_percent 72, that is 3.6 × 20.
        assertEquals("3.6", describe);

        openList(R.id.comment_title);
        assertEquals("红富士苹果", text(er, R.id.gs_name));
        assertEquals("2.5kg山东烟台", text(er, R.id.gs_specs));
        assertEquals("29.90", text(er, R.id.gs_price));
        assertEquals(describe, text(er, R.id.describe_grade));
        assertEquals(72, e.<ProgressBar>findViewById(R.id.describe_percent).getProgress());
        // Logistics follows the same rule of grade × 20, rounded, whatever grade the server
        // returns.
        assertEquals(Math.round(Double.parseDouble(text(er, R.id.logistics_grade)) * 20),
                e.<ProgressBar>findViewById(R.id.logistics_percent).getProgress());
        // The first page holds 20 reviews plus the footer, whose text is still empty.
        assertEquals(20 + 1, list.getAdapter().getItemCount());
        assertEquals("", footer(list));

        NestedScrollView nv = e.findViewById(R.id.goodEval_nv);
        // Swiping stops once the list passes 21 items. The cap of 40 swipes means a stuck list
        // ends up failing the wait instead of looping forever.
        for (int k = 0; k < 40 && list.getAdapter().getItemCount() <= 21; k++) {
            swipeUp(nv);
        }
        waitFor(() -> list.getAdapter().getItemCount() == 27 + 1);
        settle(50);
        assertEquals(END, footer(list));
        // Newest come first: 新客15 down to 新客1 fill rows 0 to 14, then the 12 older reviews follow,
        // ending with 小林 at row 26.
        assertEquals("新客1", text(row(list, 14), R.id.user_name));
        assertEquals("小林", text(row(list, 26), R.id.user_name));
    }

    @Test
    public void followUpsImagesAndThisSkuOnly() {
        openDetail(10101, 101);
        openList(R.id.comment_title);
        // Without the extra reviews, 12 rows plus the footer fit on one page.
        assertEquals(12 + 1, list.getAdapter().getItemCount());
        // the footer says "no more" at once: all 12 reviews are on the first page
        assertEquals(END, footer(list));

        View first = row(list, 11);
        assertEquals("小林", text(first, R.id.user_name));
        assertEquals("2024-03-01", text(first, R.id.eval_time));
        assertTrue(first.findViewById(R.id.comment_add).isShown());
        // Follow-up timing is worded differently within a few days ("2天内") than after them
        // ("6天后").
        assertEquals("用户2天内追评", text(first, R.id.evalAdd_time));
        assertEquals("吃完又买了一箱。", text(first, R.id.evalAdd_content));
        View later = row(list, 8);
        assertEquals("陈先生", text(later, R.id.user_name));
        assertEquals("用户6天后追评", text(later, R.id.evalAdd_time));
        View empty = row(list, 9);
        assertEquals("该用户没有填写评价内容！", text(empty, R.id.eval_content));
        assertFalse(empty.findViewById(R.id.comment_add).isShown());

        // Clicking the second image opens the previewer at index 1 with both URLs, which are
        // served from the test server's review image path.
        RecyclerView images = row(list, 11).findViewById(R.id.eval_image_rv);
        assertEquals(2, images.getAdapter().getItemCount());
        images.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent pics = shadowOf(e).getNextStartedActivity();
        assertEquals(GPreviewActivity.class.getName(), pics.getComponent().getClassName());
        assertEquals(1, pics.getIntExtra("gpreview_index", -1));
        ArrayList<String> urls = pics.getStringArrayListExtra("gpreview_urls");
        assertEquals(2, urls.size());
        assertTrue(urls.get(1).startsWith(server.baseUrl() + "img/review/"));

        // this SKU only (2.5kg 山东烟台), then all again
        click(er, R.id.current_checkBox);
        waitFor(() -> list.getAdapter().getItemCount() == 5 + 1);
        settle(50);
        assertTrue(e.<android.widget.CheckBox>findViewById(R.id.checkbox).isChecked());
        for (int k = 0; k < 5; k++) {
            assertEquals(" || 规格:2.5kg,山东烟台", text(row(list, k), R.id.eval_specs));
        }
        click(er, R.id.current_checkBox);
        waitFor(() -> list.getAdapter().getItemCount() == 12 + 1);

        // a goods without reviews: no preview on the detail, "no reviews" on the list
        openDetail(20201, 202);
        assertEquals("(0)", text(d.getWindow().getDecorView(), R.id.total_count));
        assertFalse(d.findViewById(R.id.eval_content).isShown());
        openList(R.id.comment_title);
        assertTrue(e.findViewById(R.id.noData).isShown());
    }
}
