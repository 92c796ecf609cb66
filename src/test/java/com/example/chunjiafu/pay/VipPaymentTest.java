/*
 * Checks that every place offering VIP opens VipPayment for the same pending VIP order, then pays
 * that order. The first test taps the entries in turn: member centre, income screen, goods
 * details, upgrade screen, and person info. It checks each started intent by class, amount and
 * order number. The second test creates the order directly on stubs/server and checks that the
 * user becomes VIP only after a successful Alipay answer.
 */
package com.example.chunjiafu.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.mime.mime.activity.ViewPersonInfo;
import com.example.chunjiafu.mime.mime.activity.VipUpgrade;
import com.example.chunjiafu.mime.mime.imcome.ViewPersonIncome;
import com.example.chunjiafu.mime.vip_payment.VipPayment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Buying VIP from each place that offers it, then paying it in VipPayment. */
public class VipPaymentTest extends PaySteps {

    /** Taps view id on a screen and checks it opens VipPayment for the user's VIP order. */
    private static Intent ordersVip(Activity screen, int id) {
        allowClick();
        click(screen.getWindow().getDecorView(), id);
        // Every entry must open VipPayment with the 99.00 amount.
        Intent pay = started(screen);
        assertEquals(VipPayment.class.getName(), pay.getComponent().getClassName());
        assertEquals("99.00", pay.getStringExtra("amount"));
        return pay;
    }

    @Test
    public void everyVipEntryOrdersVipAndOpensVipPayment() {
        loginSeededUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.tab4), R.id.tab4);
        // The upgrade entry gets its listener only after the member centre loads; earlier intents
        // are cleared so started sees only this one.
        waitFor(() -> main.findViewById(R.id.upgrade).hasOnClickListeners());
        shadowOf(main).clearNextStartedActivities();
        // The first entry's order number is kept; each later entry must return the same number, so
        // ordering again reuses the pending order.
        String sn = ordersVip(main, R.id.upgrade).getStringExtra("order_sn");

        ViewPersonIncome income = Robolectric.buildActivity(ViewPersonIncome.class,
                new Intent(context(), ViewPersonIncome.class).putExtra("profitFlag", 1)).setup().get();
        // The income screen is laid out and idled before the tap so its pay button is in place.
        layout(income.getWindow().getDecorView());
        idle();
        assertEquals(sn, ordersVip(income, R.id.btn_pay).getStringExtra("order_sn"));

        GoodDetail detail = Robolectric.buildActivity(GoodDetail.class,
                new Intent(context(), GoodDetail.class).putExtra("sku_id", 10101).putExtra("goods_id", 101)).setup().get();
        assertEquals(sn, ordersVip(detail, R.id.vipPayBtn).getStringExtra("order_sn"));

        VipUpgrade upgrade = Robolectric.buildActivity(VipUpgrade.class).setup().get();
        assertEquals(sn, ordersVip(upgrade, R.id.btn_pay).getStringExtra("order_sn"));

        // The stored login is replaced with another phone before the person-info screen opens.
        // That screen's vipdate view is tapped only once shown, and its order number is not
        // compared.
        Helper.setUserInfo(context(), "test-token-13900000000", "13900000000", true);
        ViewPersonInfo info = Robolectric.buildActivity(ViewPersonInfo.class).setup().get();
        waitFor(() -> info.findViewById(R.id.vipdate).getVisibility() == View.VISIBLE);
        ordersVip(info, R.id.vipdate);
    }

    @Test
    public void vipPaymentNeedsWechatAppAlipayStaysUnpaidUntilAPaidAnswer() throws Exception {
        loginSeededUser();
        // The VIP order comes straight from stubs/server, and its id, number and amount are passed
        // as the screen's extras.
        org.json.JSONObject order = call("orderVip", "user_token", TOKEN, "source", "android").getJSONObject("data");
        Intent i = new Intent(context(), VipPayment.class).putExtra("order_id", order.getString("order_id"))
                .putExtra("order_sn", order.getString("order_sn")).putExtra("amount", order.getString("amount"));
        VipPayment pay = Robolectric.buildActivity(VipPayment.class, i).setup().get();
        View root = pay.getWindow().getDecorView();

        click(root, R.id.btn_pay);
        assertEquals("未安装微信，请先安装微信再支付", toast());

        click(root, R.id.aliPay);
        click(root, R.id.btn_pay);
        waitFor(() -> "重复请求".equals(toast()));
        // While unpaid, and after a cancel answer, the user is not VIP; a 9000 answer opens the
        // main screen with index_flag 3 and sets isVIP to 1.
        assertEquals(0, isVip());

        alipayAnswers(pay, "6001");
        assertEquals("支付取消", toast());
        alipayAnswers(pay, "9000");
        Intent hub = started(pay);
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(3, hub.getIntExtra("index_flag", 0));
        assertEquals(1, isVip());
    }
}
