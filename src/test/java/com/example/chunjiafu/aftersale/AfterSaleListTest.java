/*
 * Exercises the after-sale list ViewRefundSaleList and the screens it opens against the stub
 * server's seeded data. Set-up moves after-sales into the wanted states through direct server
 * calls made as the merchant or the user. The UI is then opened the way a user reaches it, rows
 * are read from the RecyclerView, and detail or return screens are started from the intents the
 * list recorded. Several tests point Helper.baseUrl at an unreachable address to show that a
 * failed request leaves a screen open, then restore the server for the retry, joining workers so
 * replies are handled in a known order.
 */
package com.example.chunjiafu.aftersale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.widget.NestedScrollView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.mime.refundsale.ViewRefundGoodDetail;
import com.example.chunjiafu.mime.refundsale.ViewRefundGoodReturn;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;
import com.example.chunjiafu.scancode.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/**
 * The after-sale list, deleting, the details, withdrawing and sending goods back.
 * Seeded after-sales, newest first: 5 withdrawn (2), 4 refused (4), 3 agreed (3), 2 refunded (8), 1 waiting (1).
 */
public class AfterSaleListTest extends AfterSaleTestBase {

    /**
     * Status text of row i, counted from 0 with the newest after-sale first.
     */
    private static String status(Activity list, int i) {
        return text(row(list, i), R.id.good_status);
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; if nothing was copied the chain throws and the
        // test fails.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The row's 查看详情 button, then the detail screen it opens. */
    private static ActivityController<ViewRefundGoodDetail> openDetail(Activity list, int i) {
        // Cleared first because this tap may come within a second of an earlier one.
        allowClick();
        row(list, i).findViewById(R.id.view_details).performClick();
        // follow builds the detail activity from the intent the list recorded, skipping any other
        // recorded starts.
        ActivityController<ViewRefundGoodDetail> detail = follow(list, ViewRefundGoodDetail.class);
        // The after-sale number is filled only once the detail reply arrives, so non-empty text
        // means the screen has its data.
        waitFor(() -> text(detail.get(), R.id.after_sales_number).length() > 0);
        return detail;
    }

    @Test
    public void listFromMemberCentrePagesOnScroll() throws Exception {
        for (int i = 0; i < 8; i++) { // 13 after-sales in all: one more than a page of 12
            JSONObject r = call("apply_after_sale", "order_id", 1005, "services_type", 2, "order_goods_id", 8,
                    "goods_count", "1", "refund_amount", "29.90", "refund_reason", "未收到货", "mobile", MOBILE);
            // Passing r.toString() as the message shows the server's whole reply whenever the code
            // is not the success code 1000.
            assertEquals(r.toString(), 1000, r.getInt("code"));
            call("cancel_as_order", "as_order_id", r.getJSONObject("data").getInt("as_order_id"));
        }
        ViewRefundSaleList list = openListFromMemberCentre().get();
        assertEquals(12 + 1, rows(list).getAdapter().getItemCount()); // 12 rows and the footer
        // Index 10 is the eleventh newest: the 8 new ones fill 0–7, seeded 5 and 4 take 8 and 9,
        // and seeded 3 (agreed) sits at 10, with its own goods name and price rather than the
        // 29.90 used above.
        assertEquals("商家已同意退款，商品待寄出", status(list, 10));
        assertEquals("云南蓝莓", text(row(list, 10), R.id.good_name));
        assertEquals("39.90", text(row(list, 10), R.id.good_price));

        NestedScrollView scroll = list.findViewById(R.id.refund_sale_gv);
        // Scrolls the NestedScrollView to its bottom, content height minus viewport height, which
        // makes the list fetch page 2.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // Page 2 holds only the 13th and oldest after-sale: 13 rows plus the footer.
        waitFor(() -> rows(list).getAdapter().getItemCount() == 13 + 1);
        assertEquals("等待商家处理", status(list, 12));
        // With the last page loaded, the footer at index 13 shows the end-of-list text.
        assertEquals("亲！到底线了~~~", text(row(list, 13), R.id.foot_tv));
    }

    @Test
    public void stateTextsFollowEachOfTheEightStates() throws Exception {
        // The merchant (admin_handle_as) and the user move after-sales into states 5, 6 and 7.
        assertEquals(1000, call("admin_handle_as", "as_order_id", 1, "state", 7).getInt("code"));
        // A state-6 after-sale: apply, merchant agrees (3), user ships, merchant refuses after
        // inspection (6).
        int six = apply(1005, 9, 1);
        call("admin_handle_as", "as_order_id", six, "state", 3);
        call("send_as_order_goods", "as_order_id", six, "shipping_remark", "顺丰  SF1");
        assertEquals(1000, call("admin_handle_as", "as_order_id", six, "state", 6, "msg", "商品已拆封").getInt("code"));
        // State 5 is reached by stopping once the user has shipped: agreed, then shipped.
        int five = apply(1003, 5, 1);
        call("admin_handle_as", "as_order_id", five, "state", 3);
        call("send_as_order_goods", "as_order_id", five, "shipping_remark", "顺丰  SF2");
        // Left waiting in state 1; created last, it becomes the newest row.
        apply(1004, 6, 2);

        ViewRefundSaleList list = openListFromMemberCentre().get();
        String[] texts = {"等待商家处理", "商品已寄出，待商家确认收货", "商品问题,拒绝退款", "退款关闭", "商家不同意退款",
                "商家已同意退款，商品待寄出", "退款已完成", "商家退款中"}; // states 1 5 6 2 4 3 8 7, newest first
        String[] details = {"商家处理中", "退货商品已寄出", "商品问题,拒绝退款", "交易关闭", "商家不同意退款",
                "商家同意退款", "退款完成", "商家退款"};
        for (int i = 0; i < texts.length; i++) {
            View row = row(list, i);
            assertEquals(texts[i], text(row, R.id.good_status));
            // Rows 2 and 4 are the refusals (states 6 and 4), and their status view is selected;
            // every other row's is not.
            boolean refused = i == 2 || i == 4;
            assertEquals(texts[i], refused, row.findViewById(R.id.good_status).isSelected());
            // Only the agreed after-sale (state 3, row 5) offers sending goods back, both in the
            // row and on its detail.
            assertEquals(texts[i], i == 5 ? View.VISIBLE : View.GONE, visibility(row, R.id.return_goods));

            ViewRefundGoodDetail detail = openDetail(list, i).get();
            assertEquals(details[i], text(detail, R.id.state_txt));
            assertEquals(details[i], i == 5 ? View.VISIBLE : View.GONE, visibility(detail.getWindow().getDecorView(), R.id.return_goods));
            // States 6, 2, 4 and 8 hide the withdraw button on the detail; every other state shows
            // it.
            boolean ended = i == 2 || i == 3 || i == 4 || i == 6;
            assertEquals(details[i], ended ? View.GONE : View.VISIBLE, visibility(detail.getWindow().getDecorView(), R.id.withdraw));
            // The explanation line appears only for the two refusals, and the refund time only for
            // the completed refund (state 8).
            assertEquals(details[i], refused ? View.VISIBLE : View.GONE, visibility(detail.getWindow().getDecorView(), R.id.state_mark));
            assertEquals(details[i], i == 6 ? View.VISIBLE : View.GONE, visibility(detail.getWindow().getDecorView(), R.id.refund_time));
        }
    }

    /**
     * Applies for one after-sale on goods line lineId of order orderId as the seeded user and
     * returns the new id; type is sent as services_type and also picks the reason text.
     */
    private static int apply(int orderId, int lineId, int type) throws Exception {
        // The line's goods_pay_price is fetched first, so the refund amount equals what was paid
        // for that line.
        JSONObject r = call("init_after_sale_order", "order_id", orderId, "order_goods_id", lineId);
        JSONObject d = r.getJSONObject("data");
        r = call("apply_after_sale", "order_id", orderId, "services_type", type, "order_goods_id", lineId,
                "goods_count", "1", "refund_amount", d.getString("goods_pay_price"),
                "refund_reason", type == 1 ? "商品质量问题" : "未收到货", "mobile", MOBILE);
        assertEquals(r.toString(), 1000, r.getInt("code"));
        return r.getJSONObject("data").getInt("as_order_id");
    }

    @Test
    public void deleteAsksFirstAndRemovesOnlyAnEndedOne() throws Exception {
        ViewRefundSaleList list = openListFromMemberCentre().get();
        row(list, 4).findViewById(R.id.del_order).performClick(); // still waiting: the server refuses
        idle();
        // The confirmation dialog appears before any request is sent.
        assertTrue(AlertDialogUtils.alert.isShowing());
        click(AlertDialogUtils.alert.getWindow().getDecorView(), R.id.comfirm_btn);
        // String.valueOf turns the null returned before any toast has been shown into "null", so
        // the comparison just fails until the reply's toast appears.
        waitFor(() -> "售后处理中，不能删除".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A refused delete leaves all five rows plus the footer.
        assertEquals(5 + 1, rows(list).getAdapter().getItemCount());

        row(list, 0).findViewById(R.id.del_order).performClick(); // withdrawn one
        idle();
        click(AlertDialogUtils.alert.getWindow().getDecorView(), R.id.comfirm_btn);
        waitFor(() -> rows(list).getAdapter().getItemCount() == 4 + 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // After-sale 4, which was at index 1, moves up to index 0.
        assertEquals("商家不同意退款", status(list, 0));
        // The server's own count confirms the delete happened there, not only on screen.
        assertEquals(4, call("get_as_order_list", "page", 1, "limit", 12).getJSONObject("data").getJSONObject("page").getInt("count"));
    }

    @Test
    public void twoDeletesBeforeTheFirstReplyEachRemoveTheirOwnRow() throws Exception {
        ViewRefundSaleList list = openListFromMemberCentre().get();
        View withdrawn = row(list, 0), refunded = row(list, 3); // after-sales 5 (state 2) and 2 (state 8)
        // The snapshot is taken before the first delete, so joinWorkers waits only for that
        // request's worker.
        Set<Thread> before = liveThreads();
        withdrawn.findViewById(R.id.del_order).performClick();
        AlertDialogUtils.alert.getWindow().getDecorView().findViewById(R.id.comfirm_btn).performClick();
        joinWorkers(before); // its reply waits on the main looper while the user deletes the other row
        // The second delete is confirmed while the first reply is still queued, so each reply has
        // to remove its own row and not one chosen by position when the reply is handled.
        refunded.findViewById(R.id.del_order).performClick();
        AlertDialogUtils.alert.getWindow().getDecorView().findViewById(R.id.comfirm_btn).performClick();
        // Idling handles both queued replies; three rows plus the footer should remain.
        waitFor(() -> rows(list).getAdapter().getItemCount() == 3 + 1);
        // The remaining order, 4 (refused), 3 (agreed), 1 (waiting), shows the two right rows were
        // removed.
        assertEquals("商家不同意退款", status(list, 0));
        assertEquals("商家已同意退款，商品待寄出", status(list, 1));
        assertEquals("等待商家处理", status(list, 2));
    }

    @Test
    public void detailsShowAmountsPaymentNumbersAndCopyThem() {
        ViewRefundSaleList list = openListFromMemberCentre().get();
        ViewRefundGoodDetail detail = openDetail(list, 1).get(); // after-sale 4, order 1006 paid by Alipay
        View d = detail.getWindow().getDecorView();
        assertEquals("￥19.90", text(d, R.id.amount));
        assertEquals("支付宝支付:", text(d, R.id.pay_code));
        assertEquals("￥19.90", text(d, R.id.wx_amount));
        // This payment has no bonus part, so its line is hidden.
        assertEquals(View.GONE, visibility(d, R.id.bonus_pay));
        assertEquals("售后编号：AS2024030800004", text(d, R.id.after_sales_number));
        assertEquals("订单编号：CJF2024030100006", text(d, R.id.after_order_id));
        // The application time is matched by pattern, not by value.
        assertTrue(text(d, R.id.application_time).matches("申请时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, visibility(d, R.id.refund_time));
        assertEquals("商家不同意退款", text(d, R.id.state_txt));
        assertEquals("商品已签收且无质量问题，不支持仅退款", text(d, R.id.state_mark));
        ListView goods = detail.findViewById(R.id.refund_good);
        assertEquals(1, goods.getAdapter().getCount());
        // getView with a null convertView builds the same goods row the ListView would show.
        View good = goods.getAdapter().getView(0, null, goods);
        assertEquals("云南小番茄", text(good, R.id.good_name));
        assertEquals("19.90", text(good, R.id.good_price));

        // Each copy button puts only the bare number, without its label, on the clipboard.
        click(d, R.id.num_copy);
        assertEquals("AS2024030800004", clip());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        click(d, R.id.orderId_copy);
        assertEquals("CJF2024030100006", clip());
    }

    @Test
    public void withdrawClosesTheApplicationAndTheListShowsIt() throws Exception {
        // The list's controller is kept so the list can be stopped while the detail is open and
        // brought back later, as when the user returns to it.
        ActivityController<ViewRefundSaleList> listController = openListFromMemberCentre();
        ViewRefundSaleList list = listController.get();
        ActivityController<ViewRefundGoodDetail> detail = openDetail(list, 4); // after-sale 1, waiting
        // Pausing and stopping the list matches it being covered by the detail; restarting it
        // later triggers the reload checked at the end.
        listController.pause().stop();
        Helper.baseUrl = "http://127.0.0.1:1/"; // the first try finds no server: the screen stays as it was
        Set<Thread> before = liveThreads();
        click(detail.get().getWindow().getDecorView(), R.id.withdraw);
        // The worker is joined rather than waited for, so the failed reply is queued and then
        // handled by the single idle below, in order.
        joinWorkers(before);
        idle();
        assertFalse(detail.get().isFinishing());
        Helper.baseUrl = server.baseUrl();
        click(detail.get().getWindow().getDecorView(), R.id.withdraw);
        waitFor(() -> detail.get().isFinishing());
        assertEquals("已撤销售后申请", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());

        // Restarting and resuming the list makes it fetch again; the withdrawn application then
        // shows at its old index as closed.
        listController.restart().resume();
        waitFor(() -> rows(list).getAdapter().getItemCount() == 5 + 1);
        // After-sale 1 at index 4 has gone from waiting to state 2.
        assertEquals("退款关闭", status(list, 4));
    }

    @Test
    public void sendGoodsBackWithAddressCopyAndScannedNumber() throws Exception {
        ActivityController<ViewRefundSaleList> listController = openListFromMemberCentre();
        ViewRefundSaleList list = listController.get();
        allowClick();
        row(list, 2).findViewById(R.id.return_goods).performClick(); // after-sale 3, agreed
        ViewRefundGoodReturn back = follow(list, ViewRefundGoodReturn.class).get();
        View v = back.getWindow().getDecorView();
        // The edit field becoming visible marks that the return-address reply has been applied.
        waitFor(() -> v.findViewById(R.id.edit_txt).getVisibility() == View.VISIBLE);
        assertEquals("姓名：春加福售后中心", text(v, R.id.name));
        assertEquals("电话：4008008000", text(v, R.id.mobile));
        assertEquals("地址：浙江省 杭州市 西湖区 文三路100号 春加福仓库", text(v, R.id.address));
        click(v, R.id.copy);
        // Copy joins name, phone and address with single spaces and drops the labels.
        assertEquals("春加福售后中心 4008008000 浙江省 杭州市 西湖区 文三路100号 春加福仓库", clip());

        allowClick();
        // Submitting with both fields empty is refused with a toast before any request is sent.
        click(v, R.id.btn_submit);
        assertEquals("物流公司或单号不能为空", ShadowToast.getTextOfLatestToast());

        ((EditText) v.findViewById(R.id.company)).setText("顺丰速运");
        // Camera permission is granted first, so the scan button opens the scanner instead of
        // asking for permission.
        shadowOf(back.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        allowClick();
        click(v, R.id.scancode);
        // The scanner is started for a result; the test reads that request and runs
        // CaptureActivity itself.
        ShadowActivity.IntentForResult scan = shadowOf(back).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A copy of the request intent gets the code extra, so CaptureActivity finishes at once
        // with RESULT_OK and the code.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(scan.intent).putExtra(CaptureActivity.EXTRA_CODE, "SF9876543210")).setup().get();
        // The capture's result is delivered back to the form as the system would, which fills the
        // courier number.
        shadowOf(back).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("SF9876543210", text(v, R.id.courier_num));

        Helper.baseUrl = "http://127.0.0.1:1/"; // no server: the form stays open and its worker ends
        Set<Thread> before = liveThreads();
        allowClick();
        click(v, R.id.btn_submit);
        joinWorkers(before);
        idle();
        assertFalse(back.isFinishing());

        Helper.baseUrl = server.baseUrl();
        // A new snapshot, so the wait below covers only the workers of the successful submit.
        before = liveThreads();
        allowClick();
        click(v, R.id.btn_submit);
        waitFor(back::isFinishing);
        waitFor(() -> "提交成功，等待商家确认收货".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Waiting for the submit's workers to end keeps them from still running when the list
        // reloads.
        waitForWorkersToEnd(before);
        // A full stop and restart of the list makes it load again and show the new state.
        listController.pause().stop().restart().resume();
        waitFor(() -> rows(list).getAdapter().getItemCount() == 5 + 1);
        assertEquals("商品已寄出，待商家确认收货", status(list, 2));
        // Once the goods are sent, the row no longer offers sending them back.
        assertEquals(View.GONE, visibility(row(list, 2), R.id.return_goods));
    }
}
