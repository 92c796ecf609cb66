/*
 * Drives the goods detail screen end to end under Robolectric against the test server. Each test
 * opens the detail for a sku and goods id, waits for the goods name to load, then taps controls
 * and checks views, toasts, started intents and the server's cart. The spec pop-up is reached
 * through openSpecs, which stores its two option lists in fields that pick and chip then read, so
 * those helpers only work after openSpecs on the current detail. Most tests log in the seeded user
 * first; the logged-out test shows every cart, buy and spec opener guarded by a login dialog
 * instead.
 */
package com.example.chunjiafu.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_order.GoodOrder;
import com.example.chunjiafu.good_search.GoodSearch;
import com.example.chunjiafu.login.LoginIndex;
import com.example.chunjiafu.mime.mime.leaveword.AddMsg;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The goods detail, its spec pop-up, cart, buy now, share, menu and bars. */
public class GoodDetailTest extends CatalogueBase {

    /**
     * Every openDetail call replaces the detail and its window root, so later lookups always reach
     * the most recently opened screen.
     */
    private GoodDetail d;
    private View root, pop;
    /**
     * These are the option lists of the pop-up last opened by openSpecs. pick and chip compare
     * their argument with specs1 by identity to choose the chip id, so any other list is treated
     * as the second one.
     */
    private RecyclerView specs1, specs2;

    private void openDetail(int sku, int goods) {
        d = open(GoodDetail.class, detailIntent(sku, goods));
        root = d.getWindow().getDecorView();
        // A non-empty name is the sign that the detail request has answered. Checks made before
        // that would read the layout's empty views.
        waitFor(() -> text(root, R.id.show_name).length() > 0);
    }

    /** Opens the spec pop-up with one of the detail's three openers. */
    private void openSpecs(int opener) {
        click(root, opener);
        // The content view is read only after the click, because the pop-up shown depends on which
        // opener was tapped.
        pop = popup().getContentView();
        specs1 = pop.findViewById(R.id.specs1_rv);
        specs2 = pop.findViewById(R.id.specs2_rv);
        // The short settle lets the option rows bind before row() reaches for them.
        settle(50);
    }

    /** A finger on an option chip. */
    private void pick(RecyclerView specs, int position) {
        View item = row(specs, position);
        // Each list uses its own chip id: specs1_tv in the first list and specs2_tv in the second.
        tap(item, item.findViewById(specs == specs1 ? R.id.specs1_tv : R.id.specs2_tv));
    }

    private View chip(RecyclerView specs, int position) {
        return row(specs, position).findViewById(specs == specs1 ? R.id.specs1_tv : R.id.specs2_tv);
    }

    /**
     * Opens the detail from the category list, then checks its prices, banner and default spec. It
     * then checks goods 102's other price layout and the offline retry path.
     */
    @Test
    public void showsTheGoodsOpenedFromTheCategoryListAndRetriesOffline() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView right = main.findViewById(R.id.classify_right);
        waitFor(() -> right.getAdapter().getItemCount() > 1);
        settle(50);
        row(right, 0).performClick();
        // The detail is built from the intent the list row actually started, so the ids it uses
        // are the list's own.
        d = open(GoodDetail.class, shadowOf(main).getNextStartedActivity());
        root = d.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.show_name).equals("红富士苹果"));
        assertEquals("29.90", text(root, R.id.gs_price));
        assertEquals("￥26.90", text(root, R.id.vip_price));
        // This goods shows a member price and hides the struck price; goods 102 below shows the
        // reverse.
        assertTrue(root.findViewById(R.id.vipPrice).isShown());
        assertFalse(root.findViewById(R.id.stroke_price).isShown());
        assertEquals(3, d.<ViewPager2>findViewById(R.id.banner_vp).getAdapter().getItemCount());
        // The banner counter reads "1" of "3", which matches the three banner pages counted above.
        assertEquals("1", text(root, R.id.current_index));
        assertEquals("3", text(root, R.id.count));
        // choose_spec puts " , " after each chosen option, so two options leave a trailing
        // separator.
        assertEquals("2.5kg , 山东烟台 , ", text(root, R.id.choose_spec));
        assertEquals("1件", text(root, R.id.choose_num));
        assertTrue(text(root, R.id.goods_details).startsWith("脆甜多汁，果园直发。"));
        assertTrue(root.findViewById(R.id.cartBuy_isOnSaleBtn).isShown());

        // a goods with a struck-through price and no member price
        openDetail(10201, 102);
        assertEquals("12.80", text(root, R.id.gs_price));
        assertFalse(root.findViewById(R.id.vipPrice).isShown());
        assertEquals("￥16.00", text(root, R.id.stroke_price));

        // Reopening with the same intent while offline shows the retry container in place of the
        // content. Once back online, refreshBtn reloads the same goods, 102.
        online(false);
        d = open(GoodDetail.class, d.getIntent());
        root = d.getWindow().getDecorView();
        // nothing loads while offline: the retry view shows instead
        View net = root.findViewById(R.id.network_container);
        assertTrue(net.isShown());
        assertFalse(root.findViewById(R.id.container).isShown());
        online(true);
        click(net, R.id.refreshBtn);
        waitFor(() -> root.findViewById(R.id.container).isShown());
        assertEquals("海南香蕉", text(root, R.id.show_name));
    }

    /**
     * Goods 303 opens with the first weight and the second cut preselected, and a stock of 18.
     */
    @Test
    public void specPopupDisablesImpossiblePicksAndAFullPickReloadsTheSku() {
        loginSeededUser();
        openDetail(30301, 303);
        openSpecs(R.id.specs_moreImage);
        assertEquals("库存18", text(pop, R.id.gd_stock));
        assertTrue(chip(specs1, 0).isSelected());
        assertTrue(chip(specs2, 1).isSelected());
        // 整扇 is sold in no size: it cannot be picked
        assertFalse(chip(specs2, 0).isEnabled());
        // Tapping the disabled chip changes nothing, and chip 1 keeps the selection.
        pick(specs2, 0);
        assertFalse(chip(specs2, 0).isSelected());
        assertTrue(chip(specs2, 1).isSelected());

        // Picking the second weight completes a valid pair, so the sku is looked up again. The
        // pop-up shows 168.00 and stock 9, and the page's price and spec line follow it.
        pick(specs1, 1);
        waitFor(() -> text(pop, R.id.gd_price).equals("168.00"));
        assertEquals("库存9", text(pop, R.id.gd_stock));
        assertEquals("168.00", text(root, R.id.gs_price));
        assertEquals("2kg , 剁块 , ", text(root, R.id.choose_spec));
        assertFalse(chip(specs2, 0).isEnabled());
        // When opened from specs_moreImage, the pop-up shows the cart-and-buy pair. goCart_btn
        // shows the single confirm button instead.
        assertTrue(pop.findViewById(R.id.cart_buy_btn).isShown());
        assertFalse(pop.findViewById(R.id.confirm_cart_btn).isShown());
    }

    @Test
    public void addToCartRaisesTheCartBadge() {
        loginSeededUser();
        openDetail(10201, 102);
        // The badge appears only for a logged-in user once the cart count has arrived; the seeded
        // cart starts at 2.
        waitFor(() -> root.findViewById(R.id.cart_count).isShown());
        assertEquals("2", text(root, R.id.cart_count));
        openSpecs(R.id.goCart_btn);
        assertTrue(pop.findViewById(R.id.confirm_cart_btn).isShown());
        // One tap on plus raises the quantity from 1 to 2.
        click(pop, R.id.add_num_btn);
        click(pop, R.id.confirm_cart_btn);
        // The badge goes from 2 to 3 although two units were added, so it moves with cart lines,
        // not units. The pop-up closes once the add succeeds.
        waitFor(() -> text(root, R.id.cart_count).equals("3"));
        assertFalse(popup().isShowing());
        assertEquals("亲亲，已在购物车等您了~", ShadowToast.getTextOfLatestToast());
        // Reading the server cart directly confirms that sku 10201 was stored as the first line
        // with a count of "2".
        JSONArray cart = call("getShoppingCart", "user_token", TOKEN).optJSONObject("data").optJSONArray("goods");
        assertEquals(10201, cart.optJSONObject(0).optInt("sku_id"));
        assertEquals("2", cart.optJSONObject(0).optString("goods_count"));
    }

    /**
     * Picking the second weight of goods 301 resolves to sku 30103 at 42.00, and one tap on plus
     * makes the count 2 before buying.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void buyNowOpensTheOrderWithTheChosenSkuAndCount() {
        loginSeededUser();
        openDetail(30101, 301);
        openSpecs(R.id.goBuy_btn);
        pick(specs1, 1);
        waitFor(() -> text(pop, R.id.gd_price).equals("42.00"));
        click(pop, R.id.add_num_btn);
        click(pop, R.id.confirm_buy_btn);
        Intent order = shadowOf(d).getNextStartedActivity();
        assertEquals(GoodOrder.class.getName(), order.getComponent().getClassName());
        assertEquals("isFromDetail", order.getExtras().getString("cart_flag"));
        // The order intent carries a parcelable list whose first element is itself a list of row
        // maps, which is why the cast is unchecked.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) order.getExtras().getParcelableArrayList("list").get(0);
        assertEquals(30103, rows.get(0).get("sku_id"));
        assertEquals(2, rows.get(0).get("goods_nums"));
    }

    /**
     * Each target other than WeChat only shows a toast and leaves the share pop-up open, so the
     * loop keeps using the same content view. WeChat closes the pop-up and reports the app as not
     * installed.
     */
    @Test
    public void shareToWeChatSaysItIsMissingOtherTargetsAreNotSupported() {
        openDetail(10101, 101);
        click(root, R.id.shareBtn);
        View share = popup().getContentView();
        String[] not = {"抱歉亲，暂时不支持转发至朋友圈", "抱歉亲，暂时不支持转发给QQ好友", "抱歉亲，暂时不支持转发至QQ空间", "抱歉亲，暂时不支持转发至微博"};
        int[] ids = {R.id.bottom_share_wxcircle, R.id.bottom_share_qq, R.id.bottom_share_qzone, R.id.bottom_share_sina};
        for (int i = 0; i < ids.length; i++) {
            click(share, ids[i]);
            assertEquals(not[i], ShadowToast.getTextOfLatestToast());
        }
        click(share, R.id.bottom_share_wechat);
        assertFalse(popup().isShowing());
        assertEquals("未安装微信，请安装后再试！", ShadowToast.getTextOfLatestToast());
        // Reopening the pop-up and cancelling shows it can be closed without choosing any target.
        click(root, R.id.shareBtn);
        assertTrue(popup().isShowing());
        click(popup().getContentView(), R.id.share_cancel);
        assertFalse(popup().isShowing());
    }

    @Test
    public void menuBarsTabsBackToTopAndCopyName() {
        loginSeededUser();
        // a finger-driven screen, as on a phone
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<GoodDetail> c = Robolectric.buildActivity(GoodDetail.class, detailIntent(10101, 101)).setup();
        d = c.get();
        root = d.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.show_name).length() > 0 && text(root, R.id.star_describe).length() > 0);
        settle(100);
        // The test hands the window focus to the activity explicitly, after the content has
        // loaded.
        c.windowFocusChanged(true);
        ShadowActivity sd = shadowOf(d);

        NestedScrollView nv = d.findViewById(R.id.nv_content);
        // the detail's pictures arrive on Glide's threads and lengthen the page that the tabs scroll
        waitFor(() -> {
            settle(16);
            return nv.getChildAt(0).getHeight() - nv.getHeight() >= d.findViewById(R.id.detail_content).getTop() - 130;
        });
        click(root, R.id.tab_details);
        // Each tab scrolls to its section's top less 130, and the comment tab does the same with
        // its own section.
        assertEquals(d.findViewById(R.id.detail_content).getTop() - 130, nv.getScrollY());
        click(root, R.id.tab_comment);
        assertEquals(d.findViewById(R.id.comment_content).getTop() - 130, nv.getScrollY());
        assertTrue(root.findViewById(R.id.go_top_btn).isShown());
        click(root, R.id.go_top_btn);
        // Frames are drawn so that any animated return can finish before scrollY is read.
        drawFrames(root, 1000);
        assertEquals(0, nv.getScrollY());

        // A long press on the name copies it to the system clipboard and shows a toast.
        d.findViewById(R.id.show_name).performLongClick();
        idle();
        ClipboardManager cm = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("红富士苹果", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        click(root, R.id.goHome);
        // goHome starts the main screen with index_flag 1.
        assertEquals(1, sd.getNextStartedActivity().getIntExtra("index_flag", 0));
        int[] items = {R.id.other_goHome, R.id.other_goSearch, R.id.other_goWord};
        Class<?>[] opens = {MainActivity.class, GoodSearch.class, AddMsg.class};
        // Each round reopens the menu, because choosing an entry closes it and starts that entry's
        // screen.
        for (int k = 0; k < items.length; k++) {
            click(root, R.id.otherBtn);
            click(popup().getContentView(), items[k]);
            assertFalse(popup().isShowing());
            assertEquals(opens[k].getName(), sd.getNextStartedActivity().getComponent().getClassName());
        }
        click(root, R.id.otherBtn);
        click(popup().getContentView(), R.id.other_goCart);
        // The cart entry is started for a result with request code 123 and index_flag 2.
        ShadowActivity.IntentForResult cart = sd.getNextStartedActivityForResult();
        assertEquals(123, cart.requestCode);
        assertEquals(2, cart.intent.getIntExtra("index_flag", 0));
        // back from the cart after a delete there: the badge is fetched again
        waitFor(() -> text(root, R.id.cart_count).equals("2"));
        // Deleting sku 20101 on the server cuts the cart from 2 lines to 1 behind the screen's
        // back.
        call("delGoods", "user_token", TOKEN, "sku_ids", new JSONArray().put(20101));
        sd.receiveResult(cart.intent, 123, new Intent());
        waitFor(() -> text(root, R.id.cart_count).equals("1"));
        click(root, R.id.goCart);
        assertEquals(123, sd.getNextStartedActivityForResult().requestCode);
        click(root, R.id.backBtn);
        assertTrue(d.isFinishing());
    }

    /**
     * A logged-out user sees no badge, and every guarded opener raises the shared alert.
     */
    @Test
    public void loggedOutUserIsSentToLogin() {
        openDetail(10101, 101);
        assertFalse(root.findViewById(R.id.cart_count).isShown());
        click(root, R.id.goCart_btn);
        assertTrue(AlertDialogUtils.alert.isShowing());
        // Cancel closes the alert and starts nothing, as the null next activity shows.
        click(AlertDialogUtils.alert.getWindow().getDecorView(), R.id.cancel_btn);
        assertFalse(AlertDialogUtils.alert.isShowing());
        assertEquals(null, shadowOf(d).getNextStartedActivity());
        int[] openers = {R.id.goBuy_btn, R.id.specs_moreImage, R.id.goCart};
        // For each remaining opener, confirming the alert starts LoginIndex.
        for (int opener : openers) {
            click(root, opener);
            click(AlertDialogUtils.alert.getWindow().getDecorView(), R.id.comfirm_btn);
            assertEquals(LoginIndex.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        }
        // The menu's cart entry goes straight to login, with no alert in between.
        click(root, R.id.otherBtn);
        click(popup().getContentView(), R.id.other_goCart);
        assertEquals(LoginIndex.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skuIsLookedUpFromTwoPicksAndAnUnpickedOptionAsksForOne() {
        loginSeededUser();
        openDetail(10101, 101);
        openSpecs(R.id.specs_moreImage);
        // Picking the second weight gives 55.00 and stock 30; then picking the second origin gives
        // 52.00.
        pick(specs1, 1);
        waitFor(() -> text(pop, R.id.gd_price).equals("55.00"));
        assertEquals("库存30", text(pop, R.id.gd_stock));
        pick(specs2, 1);
        waitFor(() -> text(pop, R.id.gd_price).equals("52.00"));
        assertEquals("5kg , 陕西洛川 , ", text(root, R.id.choose_spec));
        // taking a pick back leaves no SKU: neither cart nor buy goes on
        pick(specs2, 1);
        assertFalse(chip(specs2, 1).isSelected());
        click(pop, R.id.cartBuy_cart_btn);
        assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
        // Resetting clears the recorded toast, so the next assertion cannot pass on the toast from
        // the cart button.
        ShadowToast.reset();
        click(pop, R.id.cartBuy_buy_btn);
        assertEquals("请选择商品属性", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(d).getNextStartedActivity());
    }

    @Test
    public void quantityStaysWithinOneAndTheStock() {
        loginSeededUser();
        openDetail(30102, 301);
        openSpecs(R.id.goCart_btn);
        assertEquals("库存3", text(pop, R.id.gd_stock));
        // At quantity 1 the minus button is disabled.
        assertFalse(pop.findViewById(R.id.sub_num_btn).isEnabled());
        // Four adds against a stock of 3 stop at 3, after which plus is disabled; the page's count
        // line follows each change.
        for (int i = 0; i < 4; i++) {
            click(pop, R.id.add_num_btn);
        }
        assertEquals("3", text(pop, R.id.good_num_et));
        assertEquals("3件", text(root, R.id.choose_num));
        assertFalse(pop.findViewById(R.id.add_num_btn).isEnabled());
        click(pop, R.id.sub_num_btn);
        assertEquals("2", text(pop, R.id.good_num_et));
        assertTrue(pop.findViewById(R.id.add_num_btn).isEnabled());
        // a new SKU starts again at 1
        pick(specs1, 1);
        waitFor(() -> text(pop, R.id.gd_stock).equals("库存15"));
        assertEquals("1", text(pop, R.id.good_num_et));
        assertEquals("1件", text(root, R.id.choose_num));

        // the server holds the cart and the stock: 10101 is in the cart twice, 50 in stock
        openDetail(10101, 101);
        openSpecs(R.id.goCart_btn);
        // Forty-nine adds take the count from 1 to 50, the whole stock. The server still refuses
        // because two are already in the cart, and the pop-up stays open for a smaller count.
        for (int i = 0; i < 49; i++) {
            click(pop, R.id.add_num_btn);
        }
        assertEquals("50", text(pop, R.id.good_num_et));
        click(pop, R.id.confirm_cart_btn);
        waitFor(() -> "库存不足，最多只能买50件".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(popup().isShowing());

        // none in stock, or off sale: nothing can be chosen or added
        openDetail(50301, 503);
        openSpecs(R.id.goCart_btn);
        assertFalse(pop.findViewById(R.id.confirm_cart_btn).isEnabled());
        assertEquals("暂时无货", text(pop, R.id.confirm_cart_btn));
        assertFalse(pop.findViewById(R.id.add_num_btn).isEnabled());
        openDetail(10501, 105);
        assertTrue(root.findViewById(R.id.cartBuy_isNoOnSaleBtn).isShown());
        assertFalse(root.findViewById(R.id.cartBuy_isOnSaleBtn).isShown());
    }
}
