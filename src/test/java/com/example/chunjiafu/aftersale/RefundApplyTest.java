/*
 * Drives the after-sale screens from an order's detail page to a submitted refund application,
 * against the test server seeded by the base class. An order with several goods passes through
 * ViewRefundMidMultiple to pick a good, then through ViewRefundChoiceService to pick a service,
 * and ends in the ViewRefundOption form. An order that is paid but not yet shipped opens the form
 * directly, for a result. The helpers tap through these screens, fill the reason and photos, and
 * switch Helper.baseUrl between an unreachable address and the live server. The tests then check
 * what the screens show, the toasts, and the application the server stored.
 */
package com.example.chunjiafu.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.imageselector.ImageSelectorActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.mime.order.order_detail.OrderDetails;
import com.example.chunjiafu.mime.refundsale.ViewRefundChoiceService;
import com.example.chunjiafu.mime.refundsale.ViewRefundMidMultiple;
import com.example.chunjiafu.mime.refundsale.ViewRefundOption;
import com.previewlibrary.GPreviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * From an order to a refund application, for one good or the whole order.
 * Order 1005 (received): line 8 红富士苹果 x1 (29.90), line 9 海南香蕉 x2 (12.80). Order 1002: paid, not shipped.
 */
public class RefundApplyTest extends AfterSaleTestBase {

    /** Android sends an activity's result when it finishes: this keeps the result set by then. */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * Integer.MIN_VALUE differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a value still
         * at MIN_VALUE shows that finish never ran.
         */
        int resultAtFinish = Integer.MIN_VALUE;

        @Implementation
        @Override
        protected void finish() {
            // Read before super.finish so the value is the code set by the time the activity
            // closes. The test later hands this value back to the order by hand.
            resultAtFinish = getResultCode();
            super.finish();
        }
    }

    private static View listRow(ListView list, int i) {
        // getChildAt counts only child views that have been laid out. Drawing frames first makes
        // the rows exist, and i is taken as a position among them.
        frames();
        View v = list.getChildAt(i);
        assertNotNull("no row " + i, v);
        return v;
    }

    /** Order -> 申请售后 -> (which good, for a multi-good order) -> service -> the application form. */
    private ViewRefundOption refundForm(int orderId, int goodRow, int service) {
        OrderDetails order = openOrder(orderId).get();
        allowClick();
        click(order.getWindow().getDecorView(), R.id.order_replyBtn);
        Activity from = order;
        // The check peeks at the next started activity without taking it. That activity is the
        // good picker only for a multi-good order; otherwise the order goes straight to the
        // service choice and goodRow is ignored.
        if (shadowOf(order).peekNextStartedActivity().getComponent().getClassName().equals(ViewRefundMidMultiple.class.getName())) {
            ViewRefundMidMultiple pick = follow(order, ViewRefundMidMultiple.class).get();
            ListView goods = pick.findViewById(R.id.refund_multiple);
            waitFor(() -> goods.getAdapter() != null);
            allowClick();
            // The 申请售后 button of the chosen row starts the service choice, so from now on the
            // picker is the activity to follow instead of the order.
            listRow(goods, goodRow).findViewById(R.id.after_sale).performClick();
            from = pick;
        }
        ViewRefundChoiceService choice = follow(from, ViewRefundChoiceService.class).get();
        allowClick();
        click(choice.getWindow().getDecorView(), service);
        ViewRefundOption form = follow(choice, ViewRefundOption.class).get();
        // The price field stays empty until the form's load has returned. A non-empty price is
        // taken as proof that the form is ready for input.
        waitFor(() -> text(form, R.id.price).length() > 0);
        return form;
    }

    /** Opens the reason popup and taps reason i. */
    private static String pickReason(ViewRefundOption form, int i) {
        click(form.getWindow().getDecorView(), R.id.reasons);
        // The reason list lives in a popup, not in the form's own view tree, so it is found
        // through the latest popup the application shows.
        PopupWindow popup = shadowOf(form.getApplication()).getLatestPopupWindow();
        ListView reasons = popup.getContentView().findViewById(R.id.reason);
        waitFor(() -> reasons.getAdapter() != null);
        listRow(reasons, i).performClick();
        idle();
        // Picking a reason must close the popup. The text returned is what the form's reasons
        // field shows after the pick.
        assertFalse(popup.isShowing());
        return text(form, R.id.reasons);
    }

    private static RecyclerView grid(Activity form) {
        return form.findViewById(R.id.recyclerview);
    }

    private static View cell(Activity form, int i) {
        frames();
        // findViewHolderForAdapterPosition gives a holder only for a bound position. Drawing
        // frames first lets a cell added a moment ago be found.
        return grid(form).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps 添加图片 and picks n new images in the album; returns how many the picker was allowed to give. */
    private int addPhotos(ViewRefundOption form, int n) throws Exception {
        // The permission is granted before the tap so that the form starts the album picker. The
        // last cell is always the add cell, so its position is the item count minus one.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        int before = grid(form).getAdapter().getItemCount();
        cell(form, before - 1).findViewById(R.id.uploadImg).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Real 40×30 PNG files are written to the cache directory, because the returned paths
            // are followed by uploading the files.
            File f = File.createTempFile("photo", ".png", form.getCacheDir());
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            paths.add(f.getPath());
        }
        // The picker's result is handed back by hand under the select_result extra. The grid must
        // then grow by exactly n cells.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        waitFor(() -> grid(form).getAdapter().getItemCount() == before + n);
        // EXTRA_MAX_COUNT is how many images the form still let the picker return. For example, it
        // is 5 with no photos and 2 after three photos.
        return pick.intent.getIntExtra(ImageSelectorActivity.EXTRA_MAX_COUNT, -1);
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into the text "null". Comparisons with it then fail
        // plainly instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiGoodOrderPicksTheGoodThenTheService() throws Exception {
        OrderDetails order = openOrder(1005).get();
        allowClick();
        click(order.getWindow().getDecorView(), R.id.order_replyBtn);
        // Opened offline; retried online while the server can't be reached, then once it can.
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is removed before the picker is built, so it starts offline and shows its
        // no-network view.
        shadowOf(cm).setActiveNetworkInfo(null);
        ViewRefundMidMultiple pick = follow(order, ViewRefundMidMultiple.class).get();
        View noNet = pick.findViewById(R.id.nonet);
        assertEquals(View.VISIBLE, noNet.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back but the server unreachable, a retry must still fail. The threads
        // alive before the tap are noted so the test can join the request's worker before
        // checking.
        Helper.baseUrl = "http://127.0.0.1:1/";
        Set<Thread> before = liveThreads();
        click(pick.getWindow().getDecorView(), R.id.click_retry);
        joinWorkers(before);
        // Work posted to the main thread by the failed request runs here. The list must still have
        // no adapter and the no-network view must stay up.
        idle();
        ListView goods = pick.findViewById(R.id.refund_multiple);
        assertNull(goods.getAdapter());
        assertEquals(View.VISIBLE, noNet.getVisibility());
        Helper.baseUrl = server.baseUrl();
        click(pick.getWindow().getDecorView(), R.id.click_retry);
        waitFor(() -> goods.getAdapter() != null);
        assertEquals(View.GONE, noNet.getVisibility());
        // Order 1005 has two lines. Their refundable counts, ×1 and ×2, come from the quantities
        // bought.
        assertEquals(2, goods.getAdapter().getCount());
        assertEquals("红富士苹果", text(listRow(goods, 0), R.id.good_name));
        assertEquals("可退款数量×1", text(listRow(goods, 0), R.id.good_count));
        assertEquals("可退款数量×2", text(listRow(goods, 1), R.id.good_count));

        allowClick();
        listRow(goods, 1).findViewById(R.id.after_sale).performClick();
        ViewRefundChoiceService choice = follow(pick, ViewRefundChoiceService.class).get();
        assertEquals("海南香蕉", text(choice, R.id.good_name));
        assertEquals("可退款数量：×2", text(choice, R.id.good_num));
        allowClick();
        click(choice.getWindow().getDecorView(), R.id.service_two); // 退货退款
        Intent form = shadowOf(choice).getNextStartedActivity();
        assertEquals(ViewRefundOption.class.getName(), form.getComponent().getClassName());
        // The form is told the order (1005), the order line (9, the bananas) and the service type.
        // 退货退款 from service_two is sent as type 1.
        assertEquals(1005, form.getIntExtra("oid", 0));
        assertEquals(9, form.getIntExtra("ogid", 0));
        assertEquals(1, form.getIntExtra("type", 0));
        // The service choice closes itself once it has started the form, so going back skips it.
        assertTrue(choice.isFinishing());
    }

    @Test
    public void applyForOneGoodWithCountReasonAndPhoto() throws Exception {
        ViewRefundOption form = refundForm(1005, 1, R.id.service_two);
        View v = form.getWindow().getDecorView();
        assertEquals("海南香蕉", text(v, R.id.good_name));
        assertEquals("2", text(v, R.id.count));
        // The amount is price times count: 12.80 × 2 = 25.60.
        assertEquals("25.60", text(v, R.id.amount));
        allowClick();
        click(v, R.id.btn_submit);
        // With no reason chosen the form refuses at once, with no server call, so the toast needs
        // no wait.
        assertEquals("原因未选择", toast());

        // The count drops from 2 to 1, which is why the stored application asks for 12.80 and
        // holds one piece.
        click(v, R.id.subtract);
        assertEquals("商品与描述不符", pickReason(form, 1));
        addPhotos(form, 1);
        submitWithoutThenWithTheServer(form, v);
        assertEquals("申请成功，等待商家处理", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The new application is read back from the server as as_order_id 6. type 1 in the form
        // comes back as services_type 1.
        JSONObject made = call("get_as_order_detail", "as_order_id", 6).getJSONObject("data");
        assertEquals(1, made.getInt("state"));
        assertEquals(1, made.getInt("services_type"));
        assertEquals("12.80", made.getString("apply_refund_amount"));
        assertEquals("商品与描述不符", made.getString("refund_reason"));
        assertEquals(1, made.getJSONArray("images").length());
        assertEquals(1, made.getJSONArray("after_sale_order_goods").getJSONObject(0).getInt("goods_count"));
    }

    @Test
    public void countStaysWithinItsBoundsAndAmountIsPriceTimesCount() {
        ViewRefundOption form = refundForm(1005, 1, R.id.service_one);
        View v = form.getWindow().getDecorView();
        assertEquals("12.80", text(v, R.id.price));
        // At the maximum of 2 the plus button only toasts and the count stays. One minus gives 1 ×
        // 12.80 = 12.80.
        click(v, R.id.added);
        assertEquals("已经是最大数量了", toast());
        assertEquals("2", text(v, R.id.count));
        click(v, R.id.subtract);
        assertEquals("1", text(v, R.id.count));
        assertEquals("12.80", text(v, R.id.amount));
        click(v, R.id.subtract);
        assertEquals("可退数量至少为1", toast());
        assertEquals("1", text(v, R.id.count));
        // At 1 the minus button toasts, leaves the count, and is disabled. A plus re-enables it
        // and the amount returns to 25.60.
        assertFalse(v.findViewById(R.id.subtract).isEnabled());
        click(v, R.id.added);
        assertEquals("25.60", text(v, R.id.amount));
        assertTrue(v.findViewById(R.id.subtract).isEnabled());

        // Order 1003 has a single piece, so both buttons start disabled and the amount is that one
        // price, 32.00.
        ViewRefundOption single = refundForm(1003, 0, R.id.service_one); // one piece: nothing to step
        assertEquals("1", text(single, R.id.count));
        assertEquals("32.00", text(single, R.id.amount));
        assertFalse(single.findViewById(R.id.added).isEnabled());
        assertFalse(single.findViewById(R.id.subtract).isEnabled());
    }

    @Test
    public void plusStopsAtWhatMayStillBeRefunded() throws Exception {
        loginSeededUser(); // a shipped line of 3 apples (29.90), 1 of them refunded already
        // A fresh order is built through the API: 3 apples, paid, shipped, then one apple's refund
        // is applied for and handled to state 7 and then state 8.
        JSONObject o = call("createOrder", "aid", 1, "goods",
                new JSONArray().put(new JSONObject().put("sku_id", 10101).put("goods_nums", 3))).getJSONObject("data");
        int id = o.getInt("order_id");
        call("alipayApp", "order_sn", o.getString("order_sn"), "order_total_amount", o.getString("amount"));
        call("alipaySuccess", "order_id", id);
        call("admin_ship_order", "order_id", id, "company", "顺丰速运", "shipping_order", "SF9");
        int line = call("viewOrder", "order_id", id).getJSONObject("data").getJSONArray("order_goods")
                .getJSONObject(0).getInt("order_goods_id");
        int as = call("apply_after_sale", "order_id", id, "services_type", 2, "order_goods_id", line, "goods_count", "1",
                "refund_amount", "29.90", "refund_reason", "未收到货", "mobile", MOBILE).getJSONObject("data").getInt("as_order_id");
        call("admin_handle_as", "as_order_id", as, "state", 7);
        // Code 1000 confirms the last step was accepted. Only then does one apple count as
        // refunded already.
        assertEquals(1000, call("admin_handle_as", "as_order_id", as, "state", 8).getInt("code"));

        // The count is capped at what may still be refunded, 3 − 1 = 2, so the amount is 29.90 × 2
        // = 59.80 and plus goes no further.
        View v = refundForm(id, 0, R.id.service_one).getWindow().getDecorView();
        assertEquals("2", text(v, R.id.count));
        assertEquals("59.80", text(v, R.id.amount));
        click(v, R.id.added);
        assertEquals("已经是最大数量了", toast());
        assertEquals("2", text(v, R.id.count));
    }

    @Test
    public void formLoadsWithoutTheServerAreToldAsNetworkErrors() {
        ViewRefundOption form = refundForm(1005, 1, R.id.service_one);
        Helper.baseUrl = "http://127.0.0.1:1/";
        // A second form is built from the first form's intent while the server is unreachable. Its
        // load fails with the network toast and its price stays empty.
        ViewRefundOption again = Robolectric.buildActivity(ViewRefundOption.class, form.getIntent()).setup().get();
        waitFor(() -> "网络异常，请检查网络".equals(toast()));
        assertEquals("", text(again, R.id.price));

        // The toast is reset so the next wait needs a new network toast from the reasons load, not
        // the one from the earlier form.
        ShadowToast.reset();
        click(form.getWindow().getDecorView(), R.id.reasons);
        waitFor(() -> "网络异常，请检查网络".equals(toast()));
        ListView reasons = shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.reason);
        // The reason popup still opens, but with no list loaded.
        assertNull(reasons.getAdapter());
    }

    @Test
    public void photosUpToFiveCanBeRemovedAndPreviewed() throws Exception {
        ViewRefundOption form = refundForm(1005, 1, R.id.service_one);
        assertEquals("添加图片", text(cell(form, 0), R.id.num_tips));
        // With no photos, the picker may give 5. After three photos the add cell at position 3
        // tells 2 remain.
        assertEquals(5, addPhotos(form, 3));
        assertEquals("还可上传2张", text(cell(form, 3), R.id.num_tips));
        assertEquals(2, addPhotos(form, 2));
        // After five photos the grid has 6 cells. The add cell at position 5 keeps its place but
        // hides its upload button.
        assertEquals(View.GONE, visibility(cell(form, 5), R.id.uploadImg));

        cell(form, 0).findViewById(R.id.clearBtn).performClick();
        idle();
        // Removing the first photo leaves 4 photos plus the add cell, and the add cell shows its
        // button again with 1 left.
        assertEquals(4 + 1, grid(form).getAdapter().getItemCount());
        assertEquals("还可上传1张", text(cell(form, 4), R.id.num_tips));
        assertEquals(View.VISIBLE, visibility(cell(form, 4), R.id.uploadImg));

        cell(form, 2).performClick();
        Intent preview = shadowOf(form).getNextStartedActivity();
        assertEquals(GPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // Tapping photo cell 2 previews from index 2 over the 4 remaining photos. The URLs point
        // under the server's uploads path, so the previewed images are the uploaded copies, not
        // the local files.
        assertEquals(2, preview.getIntExtra("gpreview_index", -1));
        ArrayList<String> urls = preview.getStringArrayListExtra("gpreview_urls");
        assertEquals(4, urls.size());
        assertTrue(urls.get(0).startsWith(server.baseUrl() + "uploads/"));
    }

    @Test
    @Config(shadows = ResultAtFinish.class)
    public void wholeUnshippedOrderRefundReturnsItsResultToTheOrder() throws Exception {
        // Order 1002 is paid and not shipped, so its button starts the form for a result with no
        // good or service choice in between. The controller is kept to stop and restart the order
        // around the form.
        ActivityController<OrderDetails> orderController = openOrder(1002);
        OrderDetails order = orderController.get();
        allowClick();
        click(order.getWindow().getDecorView(), R.id.order_replyBtn);
        ShadowActivity.IntentForResult opened = shadowOf(order).getNextStartedActivityForResult();
        ViewRefundOption form = Robolectric.buildActivity(ViewRefundOption.class, opened.intent).setup().get();
        View v = form.getWindow().getDecorView();
        assertEquals(View.GONE, visibility(v, R.id.after_sale_finish));
        // The whole order is refunded, so the amount is the order's total, 74.80.
        assertEquals("74.80", text(v, R.id.amount));
        assertEquals("拍错/多拍/不想要", pickReason(form, 0));
        // The order is paused and stopped before submitting, as it would be while the form is on
        // top.
        orderController.pause().stop();
        submitWithoutThenWithTheServer(form, v);
        assertEquals("申请成功，等待商家处理", toast());
        ResultAtFinish sent = Shadow.extract(form);
        assertEquals(Activity.RESULT_OK, sent.resultAtFinish);

        // The result recorded at finish is delivered to the order by hand before the order is
        // restarted. On resume, the order must show the after-sale button and state.
        shadowOf(order).receiveResult(opened.intent, sent.resultAtFinish, sent.getResultIntent());
        orderController.restart().resume();
        waitFor(() -> order.findViewById(R.id.after_saleBtn).getVisibility() == View.VISIBLE);
        assertEquals("申请售后中", text(order, R.id.order_state));
        JSONObject made = call("get_as_order_detail", "as_order_id", 6).getJSONObject("data");
        // A whole-order refund is stored as services_type 3 with both order lines.
        assertEquals(3, made.getInt("services_type"));
        assertEquals("74.80", made.getString("apply_refund_amount"));
        assertEquals(2, made.getJSONArray("after_sale_order_goods").length());
    }

    /** Submits with no server (told so, and the form stays), then with it, and waits for the form to close. */
    private void submitWithoutThenWithTheServer(ViewRefundOption form, View v) {
        // The first submit goes to an unreachable address. It must toast a network error and leave
        // the form open; the second submit, to the live server, must close it.
        Helper.baseUrl = "http://127.0.0.1:1/";
        allowClick();
        click(v, R.id.btn_submit);
        waitFor(() -> "网络异常，请检查网络".equals(toast()));
        assertFalse(form.isFinishing());
        Helper.baseUrl = server.baseUrl();
        allowClick();
        click(v, R.id.btn_submit);
        waitFor(form::isFinishing);
    }
}
