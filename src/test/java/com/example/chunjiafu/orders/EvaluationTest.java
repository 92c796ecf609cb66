/*
 * Exercises the review flow: EvalCenter with its pending and reviewed tabs, OrderEval listing the
 * goods of one order, and the MyOrderEvaluation and MyEvaluation forms. Tests reach these screens
 * from the member tab or the order list, read the Intent each tap starts and, where the form
 * itself matters, build that activity from it. When a form returns to an earlier screen, that
 * screen's controller is paused and stopped first and restarted afterwards, so its reload on
 * return is what gets checked. Submitted reviews are read back through the backend, while tapStar
 * and image supply rating touches and generated photos.
 */
package com.example.chunjiafu.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.imageselector.ImageSelectorActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.order.eval_center.EvalCenter;
import com.example.chunjiafu.mime.order.my_evaluation.MyEvaluation;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.order.my_order_evaluation.MyOrderEvaluation;
import com.example.chunjiafu.mime.order.order_eval.OrderEval;
import com.previewlibrary.GPreviewActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import java.util.Set;

/** The evaluation centre, the goods of one order, writing reviews. */
public class EvaluationTest extends OrdersTestSupport {

    /**
     * Holds the PNG files that image() writes; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void evalCenterShowsGoodsToReviewAndReviewedAndOpensTheForm() {
        EvalCenter center = openFromMember(R.id.order_to_evaluated, EvalCenter.class);
        RecyclerView rv = center.findViewById(R.id.evalCenter_rv);
        // Two goods rows plus one trailing item; every count in these list checks carries that
        // extra item.
        waitFor(() -> rv.getAdapter().getItemCount() == 2 + 1);
        assertEquals("红富士苹果", text(row(rv, 0), R.id.gs_name));
        assertEquals("2.5kg,山东烟台", text(row(rv, 0), R.id.gs_specs));
        assertEquals("赶快去评价一个吧", text(row(rv, 0), R.id.eval_tip));
        // The two entries into MyEvaluation differ in intFlag: 1 from a pending row's eval_btn1
        // here, and 2 from the reviewed tab's eval_btn2 below.
        click(row(rv, 1), R.id.eval_btn1);
        Intent first = opened(center, MyEvaluation.class);
        assertEquals(1005, first.getIntExtra("order_id", 0));
        assertEquals("10201", first.getStringExtra("sku"));
        assertEquals(1, first.getIntExtra("intFlag", 0));

        click(center.getWindow().getDecorView(), R.id.tab2);
        // The wait also checks the first row's name, so that it ends on the reviewed tab's content
        // rather than on a matching count alone.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + 1 && "云南小番茄".equals(text(row(rv, 0), R.id.gs_name)));
        assertEquals("您还可以进行追评", text(row(rv, 0), R.id.eval_tip));
        click(row(rv, 0), R.id.eval_btn2);
        Intent more = opened(center, MyEvaluation.class);
        assertEquals(1006, more.getIntExtra("order_id", 0));
        assertEquals(2, more.getIntExtra("intFlag", 0));
    }

    @Test
    public void aPageAskedForBeforeATabSwitchIsNotAddedToTheNewTab() throws Exception {
        // Twenty received orders of sku 10102, each with its own shipping number, fill the pending
        // tab beyond the 20 rows its first page shows.
        for (int i = 0; i < 20; i++) {
            receivedOrder(10102, "SF91000000" + (10 + i));
        }
        // Reviews order 1005's sku 10101 through the backend. The whole response is the failure
        // message if the code is not 1000.
        JSONObject one = call("submitCommnet", "order_id", 1005, "sku", "10101", "star_describe", "5.0",
                "star_logistics", "5.0", "star_attitude", "5.0", "content", "");
        assertEquals(one.toString(), 1000, one.getInt("code"));
        EvalCenter center = openFromMember(R.id.order_to_evaluated, EvalCenter.class);
        RecyclerView rv = center.findViewById(R.id.evalCenter_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 20 + 1);
        settle();

        NestedScrollView page = center.findViewById(R.id.eval_center_gv);
        // Page 2 of the pending tab has come back but is not handled yet when the other tab is tapped.
        Set<Thread> before = liveThreads();
        // The offset is the content height minus the viewport height, which is the bottom of the
        // NestedScrollView, and reaching it asks for page 2.
        page.scrollTo(0, page.getChildAt(0).getMeasuredHeight() - page.getMeasuredHeight());
        // Joining the threads started since the snapshot lets the page-2 reply arrive. No idle()
        // runs before the tab click, so the reply is still unhandled when tab2 is clicked, as the
        // comment above describes.
        joinWorkers(before);
        center.findViewById(R.id.tab2).performClick();
        joinWorkers(before);
        // The second join covers the reviewed tab's own request, and idle() then runs both pending
        // replies.
        idle();
        assertEquals(View.VISIBLE, center.findViewById(R.id.noData).getVisibility());
        assertEquals("还没有已完成的评价呢...", text(center, R.id.txt));
        // Only the trailing item may remain, so the stale page-2 reply must not have added pending
        // rows to the reviewed tab.
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void goodsOfAMultiGoodOrderAreReviewedOneByOne() {
        MyOrder my = openFromMember(R.id.all_order, MyOrder.class);
        click(row(orderList(my, 0), 4), R.id.order_evalBtn);
        // A controller rather than the activity is kept so that OrderEval can be paused and
        // stopped while the form is open and resumed afterwards.
        ActivityController<OrderEval> c = followController(my, OrderEval.class);
        RecyclerView rv = c.get().findViewById(R.id.order_eval_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("红富士苹果", text(row(rv, 0), R.id.oe_showName));
        assertEquals("评价", text(row(rv, 1), R.id.oe_btn1));

        click(row(rv, 0), R.id.oe_btn1);
        c.pause().stop();
        MyOrderEvaluation form = follow(c.get(), MyOrderEvaluation.class);
        // All three ratings are set because the form refuses to submit without them, as the next
        // test shows.
        tapStar(form.findViewById(R.id.describe_score), 4);
        tapStar(form.findViewById(R.id.logistics_score), 5);
        tapStar(form.findViewById(R.id.attitude_score), 5);
        click(form.getWindow().getDecorView(), R.id.eval_commit_btn);
        waitFor(form::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        c.restart().start().resume();
        waitFor(() -> {
            // settle runs inside the condition, so each poll lays the list out again before
            // looking up position 0. findViewByPosition returns null until that row is laid out.
            settle();
            View first = rv.getLayoutManager().findViewByPosition(0);
            return first != null && first.findViewById(R.id.oe_btn2).getVisibility() == View.VISIBLE;
        });
        assertEquals("追评", text(row(rv, 0), R.id.oe_btn2));
        // Row 0 now offers the follow-up, while row 1 keeps its first-review button, so each good
        // of the order is reviewed separately.
        assertEquals(View.VISIBLE, row(rv, 1).findViewById(R.id.oe_btn1).getVisibility());
    }

    @Test
    public void firstReviewNeedsStarsAndTakesPickedAndTakenPhotos() throws Exception {
        // A fresh received order of sku 10103; the click below relies on it being row 0 of the
        // all-orders list.
        receivedOrder(10103, "SF9000000001");
        ShadowApplication app = shadowOf((Application) context());
        // Camera and storage permissions are granted up front, so the picker and camera paths
        // below run with them held.
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyOrder my = openFromMember(R.id.all_order, MyOrder.class);
        click(row(orderList(my, 0), 0), R.id.order_evalBtn);
        MyOrderEvaluation form = follow(my, MyOrderEvaluation.class);
        View root = form.getWindow().getDecorView();
        assertEquals("写评价", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());

        // The ratings are checked in order: with nothing rated the form gives the first message,
        // and with only the describe rating it gives the logistics one.
        click(root, R.id.eval_commit_btn);
        assertEquals("您还没有选择星级评分", ShadowToast.getTextOfLatestToast());
        tapStar(form.findViewById(R.id.describe_score), 5);
        click(root, R.id.eval_commit_btn);
        assertEquals("物流还没有评分噢！", ShadowToast.getTextOfLatestToast());
        tapStar(form.findViewById(R.id.logistics_score), 4);
        tapStar(form.findViewById(R.id.attitude_score), 3);

        RecyclerView grid = form.findViewById(R.id.eval_image_rv);
        assertEquals("添加图片", text(row(grid, 0), R.id.num_tips));
        click(row(grid, 0), R.id.uploadImg);
        // The upload tile opens a popup: pic_btn takes the gallery path here, and camera_btn takes
        // the camera path below.
        click(app.getLatestPopupWindow().getContentView(), R.id.pic_btn);
        IntentForResult open = shadowOf(form).getNextStartedActivityForResult();
        // Robolectric only records activities that are started, so the selector is built by hand
        // from the Intent the form asked for.
        ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, open.intent).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
        IntentForResult picker = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Results travel in two hops by hand: the picked 1600×1200 file goes back to the selector,
        // then the selector's own result code and Intent go back to the form.
        shadowOf(selector).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(1600))));
        shadowOf(form).receiveResult(open.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // One photo plus the add tile.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        click(row(grid, 1), R.id.uploadImg);
        click(app.getLatestPopupWindow().getContentView(), R.id.camera_btn);
        open = shadowOf(form).getNextStartedActivityForResult();
        selector = Robolectric.buildActivity(ImageSelectorActivity.class, open.intent).setup().get();
        IntentForResult camera = shadowOf(selector).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the EXTRA_OUTPUT Uri, so the shadow content resolver serves the
        // 800×600 PNG from there, and the camera result Intent can stay empty.
        shadowOf(context().getContentResolver()).registerInputStream(out, new FileInputStream(image(800)));
        shadowOf(selector).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(form).receiveResult(open.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals("还可上传3张", text(row(grid, 2), R.id.num_tips));

        // Removing the first photo leaves one photo and the tile. Clicking row 0, now that photo,
        // must open the preview.
        click(row(grid, 0), R.id.clearBtn);
        settle();
        assertEquals(2, grid.getAdapter().getItemCount());
        row(grid, 0).performClick();
        opened(form, GPreviewActivity.class);

        ((EditText) form.findViewById(R.id.eval_content)).setText("很新鲜");
        click(root, R.id.eval_commit_btn);
        waitFor(form::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        JSONObject mine = call("getCommentList", "sku_id", 10103).getJSONObject("data").getJSONArray("lists").getJSONObject(0);
        assertEquals("很新鲜", mine.getString("content"));
        // The three stars are joined into one string so that a failure shows all of them; 5 4 3
        // matches the taps above.
        assertEquals("5 4 3", mine.getInt("star_describe") + " " + mine.getInt("star_logistics") + " " + mine.getInt("star_attitude"));
        // Only one image remains after the removal, and its stored url must sit under uploads/
        // with a .jpg ending, although PNG files were supplied.
        assertEquals(1, mine.getJSONArray("images").length());
        assertTrue(mine.toString(), mine.getJSONArray("images").getJSONObject(0).getString("url").matches("uploads/.*\\.jpg"));
    }

    @Test
    public void followUpNeedsItsTextAndLeavesTheReviewedTab() {
        // A controller is kept so EvalCenter can be stopped while the follow-up form is open and
        // restarted after it finishes.
        ActivityController<EvalCenter> c = fromMember(R.id.order_to_evaluated, EvalCenter.class);
        EvalCenter center = c.get();
        RecyclerView rv = center.findViewById(R.id.evalCenter_rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 2 + 1);
        click(center.getWindow().getDecorView(), R.id.tab2);
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + 1 && "云南小番茄".equals(text(row(rv, 0), R.id.gs_name)));
        click(row(rv, 0), R.id.eval_btn2);
        c.pause().stop();
        MyEvaluation form = follow(center, MyEvaluation.class);
        View root = form.getWindow().getDecorView();
        assertEquals("追加评价", ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
        // The follow-up form hides the star ratings, so only the text is required.
        assertEquals(View.GONE, form.findViewById(R.id.eval_score).getVisibility());

        click(root, R.id.eval_commit_btn);
        assertEquals("亲，您还没有追加评论呢", ShadowToast.getTextOfLatestToast());
        // An empty follow-up shows the message and keeps the form open.
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.eval_content)).setText("吃完又买了");
        click(root, R.id.eval_commit_btn);
        waitFor(form::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        c.restart().start().resume();
        // After the return, the reviewed tab must be empty, because the follow-up took its only
        // good out of it.
        waitFor(() -> center.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        assertEquals("还没有已完成的评价呢...", text(center, R.id.txt));
    }

    /** A finger on the n-th star of a rating bar (0: its left edge). */
    static void tapStar(View bar, int n) {
        // Aims at the middle of star n on a five-star bar: width × max(0, n − 0.5) / 5. For
        // example, width 500 and n 4 give 350, and n 0 gives 0, the left edge. y stays fixed at 5.
        float x = bar.getWidth() * Math.max(0, n - 0.5f) / 5;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // A DOWN and an UP at the same time and place make a tap, and idle() then runs whatever
        // the bar posted.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        idle();
    }

    private File image(int width) throws Exception {
        File f = tmp.newFile("photo" + width + ".png");
        // The height is three quarters of the width, so 1600 gives 1200 and 800 gives 600. The
        // width is part of the file name, so the two photos in one test do not clash in newFile,
        // which throws if the file already exists.
        ImageIO.write(new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }
}
