/*
 * Drives the order confirmation screen end to end: each test seeds a user and cart through call,
 * ticks rows in the hub's cart tab, builds GoodOrder from the intent the cart started, and checks
 * goods rows, address and total before submitting. Submitting must start GoodPayment carrying the
 * amount. created then reads the new order back to compare its order_sn and count its goods, and
 * the cart is read again to see which rows were consumed. checkout and created are static so other
 * tests in the package can reuse them; both expect the user behind TOKEN to be logged in already.
 */
package com.example.chunjiafu.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_order.GoodOrder;
import com.example.chunjiafu.mime.order.good_payment.GoodPayment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Order confirmation from the cart or from a goods detail. */
public class GoodOrderTest extends ShopSteps {

    /** Taps 结算 and opens the order screen the cart asks for. */
    static GoodOrder checkout(MainActivity main) {
        allowClick();
        click(main.getWindow().getDecorView(), R.id.settlement);
        // Only the first started intent is taken, so the cart must have started nothing else since
        // the activities were last cleared in openCart.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodOrder.class.getName(), next.getComponent().getClassName());
        // The order screen is built from the cart's own intent, so whatever extras the cart chose
        // are what GoodOrder receives.
        GoodOrder order = Robolectric.buildActivity(GoodOrder.class, next).setup().get();
        // Address and goods fill in after the activity is set up, so the test waits for both
        // before anyone reads rows or totals.
        waitFor(() -> text(order.getWindow().getDecorView(), R.id.address_user).length() > 0
                && ((RecyclerView) order.findViewById(R.id.goodOrder_rv)).getAdapter().getItemCount() > 0);
        return order;
    }

    /** The order GoodPayment was opened for, as stubs/server has it (checks order_sn too). */
    static JSONObject created(Intent pay) throws JSONException {
        // The payment screen carries order_id as a string extra, so it is parsed to an int for
        // viewOrder.
        JSONObject d = call("viewOrder", "user_token", TOKEN, "order_id", Integer.parseInt(pay.getStringExtra("order_id")))
                .getJSONObject("data");
        assertEquals(pay.getStringExtra("order_sn"), d.getString("order_sn"));
        // order_code 1 is the state a freshly created order must be in.
        assertEquals(1, d.getInt("order_code"));
        return d;
    }

    @Test
    public void cartCheckoutShowsGoodsAddressTotalAndCreatesOrder() throws JSONException {
        loginSeededUser();
        MainActivity main = openCart();
        // Waits for the two seeded cart rows before the select-all tap, which would otherwise find
        // an empty list.
        cartRows(main, 2);
        click(main.getWindow().getDecorView(), R.id.allCheck);
        // The total of both seeded rows; the same figure must reappear on the order screen and in
        // the payment amount.
        waitFor(() -> "69.70".equals(text(main.getWindow().getDecorView(), R.id.total)));
        GoodOrder order = checkout(main);
        View root = order.getWindow().getDecorView();
        RecyclerView goods = order.findViewById(R.id.goodOrder_rv);

        assertEquals(2, goods.getAdapter().getItemCount());
        assertEquals("有机西兰花", text(row(goods, 0), R.id.go_item_name));
        assertEquals("9.90", text(row(goods, 0), R.id.go_item_price));
        assertEquals("2", text(row(goods, 1), R.id.go_item_count));
        assertEquals("张三  13800000000", text(root, R.id.address_user));
        assertEquals("北京市 北京市 朝阳区 建国路88号", text(root, R.id.address_detail));
        // The order screen shows the total with a currency sign, while the payment extra carries
        // the bare figure.
        assertEquals("￥69.70", text(root, R.id.total_price));

        click(root, R.id.submitBtn);
        Intent pay = started(order);
        assertEquals(GoodPayment.class.getName(), pay.getComponent().getClassName());
        assertEquals("69.70", pay.getStringExtra("amount"));
        // Both cart rows must become order goods.
        assertEquals(2, created(pay).getJSONArray("order_goods").length());
        // Ordered rows leave the cart, so it must be empty afterwards.
        assertEquals(0, call("getShoppingCart", "user_token", TOKEN).getJSONObject("data").getJSONArray("goods").length());
    }

    @Test
    public void buyNowFromDetailChargesVipTheMemberPrice() throws JSONException {
        String vipToken = "test-token-13900000000";
        // The last argument marks this user as VIP, which is what makes the member price apply
        // below.
        Helper.setUserInfo(context(), vipToken, "13900000000", true);
        // This user needs a default address of their own, or the order screen would have no
        // address line to show.
        call("addressAct", "user_token", vipToken, "act", "add", "consignee", "李四", "mobile", "13900000000",
                "province", "310000", "city", "310100", "district", "310104", "address", "衡山路1号", "is_default", 1, "tag", 0);
        Intent i = new Intent(context(), GoodDetail.class).putExtra("sku_id", 10101).putExtra("goods_id", 101);
        GoodDetail detail = Robolectric.buildActivity(GoodDetail.class, i).setup().get();
        View root = detail.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.show_name).length() > 0);
        click(root, R.id.goBuy_btn);
        // The buy button opens a popup; its confirm button is what starts GoodOrder.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(popup, R.id.confirm_buy_btn);
        Intent next = shadowOf(detail).getNextStartedActivity();
        // isFromDetail tells GoodOrder the goods come from the detail screen rather than the cart.
        assertEquals("isFromDetail", next.getExtras().getString("cart_flag"));

        GoodOrder order = Robolectric.buildActivity(GoodOrder.class, next).setup().get();
        View oroot = order.getWindow().getDecorView();
        RecyclerView goods = order.findViewById(R.id.goodOrder_rv);
        waitFor(() -> goods.getAdapter().getItemCount() == 1 && text(oroot, R.id.address_user).length() > 0);
        // The member price is charged, for both the row and the total.
        assertEquals("26.90", text(row(goods, 0), R.id.go_item_price));
        assertEquals("￥26.90", text(oroot, R.id.total_price));
        assertEquals("李四  13900000000", text(oroot, R.id.address_user));

        click(oroot, R.id.submitBtn);
        assertEquals("26.90", started(order).getStringExtra("amount"));
    }

    @Test
    public void offSaleSoldOutAndShortRowsAreShownButNotOrdered() throws JSONException {
        loginSeededUser();
        // Three more rows on top of the two seeded ones: one for goods that are then taken off
        // sale, one whose stock is bought out, one asking for more than is left.
        call("addGoods", "user_token", TOKEN, "sku_id", 10401, "goods_num", 1);
        call("addGoods", "user_token", TOKEN, "sku_id", 30102, "goods_num", 1);
        call("addGoods", "user_token", TOKEN, "sku_id", 10304, "goods_num", 10);
        call("admin_goods_sale", "goods_id", 104, "on_sale", 0);
        // A separate detail order buys 3 of 30102 and 8 of 10304, leaving the stock the row
        // comment below names.
        JSONArray others = new JSONArray().put(new JSONObject(Map.of("sku_id", 30102, "goods_nums", 3)))
                .put(new JSONObject(Map.of("sku_id", 10304, "goods_nums", 8)));
        call("createOrder", "user_token", TOKEN, "aid", 1, "cart_flag", "isFromDetail", "goods", others);
        MainActivity main = openCart();
        RecyclerView rv = cartRows(main, 5); // 10304 x10 (stock 2), 30102 (stock 0), 10401 (off sale), 20101, 10101

        click(main.getWindow().getDecorView(), R.id.allCheck);
        // Two taps on the same checkbox uncheck then recheck it, so the row must still be selected
        // at checkout.
        click(row(rv, 3), R.id.checkbox);
        click(row(rv, 3), R.id.checkbox);
        GoodOrder order = checkout(main);
        RecyclerView goods = order.findViewById(R.id.goodOrder_rv);
        // All five ticked rows are listed, with the three unorderable ones first and tagged by
        // why.
        assertEquals(5, goods.getAdapter().getItemCount());
        assertEquals("库存不足", text(row(goods, 0), R.id.stock_tip));
        assertEquals("商品已售罄", text(row(goods, 1), R.id.stock_tip));
        assertEquals("商品已下架", text(row(goods, 2), R.id.stock_tip));
        assertEquals(View.VISIBLE, row(goods, 2).findViewById(R.id.noStock_layout).getVisibility());
        // Row 3 is orderable, so its out-of-stock overlay stays hidden.
        assertEquals(View.GONE, row(goods, 3).findViewById(R.id.noStock_layout).getVisibility());
        // Only the two orderable rows count, giving the same total as the plain cart checkout.
        assertEquals("￥69.70", text(order.getWindow().getDecorView(), R.id.total_price));

        click(order.getWindow().getDecorView(), R.id.submitBtn);
        Intent pay = started(order);
        assertEquals("69.70", pay.getStringExtra("amount"));
        // Only the two orderable rows are turned into order goods.
        assertEquals(2, created(pay).getJSONArray("order_goods").length());
        JSONArray left = call("getShoppingCart", "user_token", TOKEN).getJSONObject("data").getJSONArray("goods");
        // The three rows left out of the order stay in the cart.
        assertEquals(3, left.length());
    }
}
