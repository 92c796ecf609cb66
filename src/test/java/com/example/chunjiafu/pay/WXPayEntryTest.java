/*
 * Feeds WXPayEntryActivity hand-built PayResp answers and checks what follows. On success (errCode
 * 0) the screen must open MainActivity on tab 3 and finish. A goods order 1001 must then reach
 * state 2, and a "vip_order" answer must make the user VIP and empty the stored VIP order id. On
 * error (-1) or cancel (-2) the screen must only show its toast text and finish, leaving order
 * 1001 at state 1.
 */
package com.example.chunjiafu.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The WeChat pay result screen for goods and VIP orders. */
public class WXPayEntryTest extends PaySteps {

    /** What WeChat hands the result screen after a payment: a PayResp with the order's extData. */
    private static WXPayEntryActivity answer(int errCode, String extData) {
        // setup() takes the activity through create, start and resume, so onResp reaches a live
        // screen, as it does when WeChat calls back.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.extData = extData;
        entry.onResp(resp);
        idle();
        return entry;
    }

    private static void opensMemberPage(WXPayEntryActivity entry) {
        Intent hub = started(entry);
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        // index_flag is read with default 0, so the expected 3 can only come from the extra that
        // was actually put.
        assertEquals(3, hub.getIntExtra("index_flag", 0));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void paidAnswersCompleteGoodsAndVipOrders() throws JSONException {
        loginSeededUser();
        // the WeChat half GoodPayment / VipPayment run once the WeChat app is there
        call("orderPayApp", "user_token", TOKEN, "order_sn", "CJF2024030100001", "order_total_amount", "49.70");
        opensMemberPage(answer(0, "1001"));
        assertEquals(2, orderState(1001));

        JSONObject vip = call("orderVip", "user_token", TOKEN, "source", "android").getJSONObject("data");
        call("orderVipPayApp", "user_token", TOKEN, "order_sn", vip.getString("order_sn"), "order_total_amount", "99.00");
        // The VIP answer carries only "vip_order" in extData, so the order id has to be stored
        // through ToolUtils before answering; the last assert checks that it is emptied
        // afterwards.
        ToolUtils.setVipOrderId(context(), vip.getString("order_id"));
        opensMemberPage(answer(0, "vip_order"));
        assertEquals(1, isVip());
        assertEquals("", ToolUtils.getVipOrderId(context(), "vip_order_id"));
    }

    @Test
    public void errorAndCancelShowTheirTextAndLeaveOrderUnpaid() {
        loginSeededUser();
        call("orderPayApp", "user_token", TOKEN, "order_sn", "CJF2024030100001", "order_total_amount", "49.70");
        assertTrue(answer(-1, "1001").isFinishing());
        assertEquals("支付错误", toast());
        assertTrue(answer(-2, "1001").isFinishing());
        assertEquals("用户取消了订单", toast());
        assertEquals(1, orderState(1001));
    }
}
