/*
 * Pays seeded unpaid order 1001 in GoodPayment, opened with the extras the order list passes. The
 * first test checks the WeChat path fails without the app and that an Alipay attempt leaves the
 * order unpaid until a success answer. The second feeds each other result code and checks its
 * message. Server state is read through orderState after each step.
 */
package com.example.chunjiafu.pay;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Paying a goods order in GoodPayment. */
public class GoodPaymentTest extends PaySteps {

    /** Seeded unpaid order 1001, opened with the extras the order list passes. */
    private GoodPayment openUnpaidOrder() {
        loginSeededUser();
        // The order id travels as a string, as the order list sends it.
        Intent i = new Intent(context(), GoodPayment.class)
                .putExtra("amount", "49.70").putExtra("order_sn", "CJF2024030100001").putExtra("order_id", "1001");
        return Robolectric.buildActivity(GoodPayment.class, i).setup().get();
    }

    @Test
    public void wechatNeedsTheAppAlipayStaysUnpaidUntilAPaidAnswer() {
        GoodPayment pay = openUnpaidOrder();
        View root = pay.getWindow().getDecorView();
        assertEquals("确认支付 ￥49.70", ((TextView) root.findViewById(R.id.payment_btn)).getText().toString());

        // WeChat is the preselected method; without its app the payment stops at a toast.
        click(root, R.id.payment_btn);
        assertEquals("未安装微信，请先安装微信再支付", toast());

        click(root, R.id.aliPay);
        // The Alipay attempt runs the real SDK with no network; the test waits for the toast that
        // ends the attempt, and the order stays in state 1.
        click(root, R.id.payment_btn);
        waitFor(() -> "重复请求".equals(toast()));
        assertEquals(1, orderState(1001));

        // A 9000 answer opens the main screen with index_flag 3 and moves the order to state 2.
        alipayAnswers(pay, "9000");
        Intent hub = started(pay);
        assertEquals(MainActivity.class.getName(), hub.getComponent().getClassName());
        assertEquals(3, hub.getIntExtra("index_flag", 0));
        assertEquals(2, orderState(1001));
    }

    @Test
    public void alipayResultCodesShowTheirMessages() {
        GoodPayment pay = openUnpaidOrder();
        // Each non-success code shows its own message and leaves the order in state 1.
        String[][] codes = {{"8000", "支付结果确认中"}, {"6001", "支付取消"}, {"6002", "网络异常"}, {"5000", "重复请求"}, {"4000", "支付失败"}};
        for (String[] c : codes) {
            alipayAnswers(pay, c[0]);
            assertEquals(c[1], toast());
        }
        assertEquals(1, orderState(1001));
    }
}
