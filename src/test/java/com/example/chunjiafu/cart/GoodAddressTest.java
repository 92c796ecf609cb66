/*
 * Tests how an order gets its receiving address from the GoodAddress list, and how that list adds,
 * edits, sets default and deletes addresses against the seeded server. The order screen is built
 * as the cart would open it and kept in orderCtrl. Opening the list stops the order, and choosing
 * or saving an address finishes the list. Restarting the order must then show the new address. The
 * add and edit form, and its province, city and area picker, are popups, so helpers reach them
 * through the application's latest popup.
 */
package com.example.chunjiafu.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.good_address.GoodAddress;
import com.example.chunjiafu.good_order.GoodOrder;
import com.example.chunjiafu.mime.mime.address.component.CityInfoBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The receiving address of an order, chosen and kept in GoodAddress. */
public class GoodAddressTest extends ShopSteps {

    /**
     * Set by order() and used by each later step to stop the order while the list is open and
     * restart it afterwards.
     */
    private ActivityController<GoodOrder> orderCtrl;

    /** The order screen as the cart opens it (one apple), its address shown. */
    private GoodOrder order() {
        ArrayList<Object> list = new ArrayList<>();
        // One good, one apple, put in the shape the order reads from its list extra. The raw cast
        // lets putParcelableArrayList take the list.
        list.add(List.of(new HashMap<>(Map.of("sku_id", 10101, "goods_nums", 1))));
        Bundle b = new Bundle();
        b.putParcelableArrayList("list", (ArrayList) list);
        b.putString("cart_flag", "isFromCart");
        orderCtrl = Robolectric.buildActivity(GoodOrder.class, new Intent(context(), GoodOrder.class).putExtras(b)).setup();
        GoodOrder order = orderCtrl.get();
        // The order loads its default address from the server. Waiting for the name line means
        // that load is done.
        waitFor(() -> text(order.getWindow().getDecorView(), R.id.address_user).length() > 0);
        return order;
    }

    /** Taps the order's address and opens the address list it asks for, rows loaded. */
    private GoodAddress addresses(GoodOrder order, int rows) {
        click(order.getWindow().getDecorView(), R.id.address_layout);
        Intent next = shadowOf(order).getNextStartedActivity();
        assertEquals(GoodAddress.class.getName(), next.getComponent().getClassName());
        // The order is stopped before the list is built, as it would be when the list covers it.
        orderCtrl.pause().stop();
        GoodAddress a = Robolectric.buildActivity(GoodAddress.class, next).setup().get();
        RecyclerView rv = a.findViewById(R.id.address_rv);
        // The list loads from the server; waiting for the expected row count means it is ready.
        waitFor(() -> rv.getAdapter().getItemCount() == rows);
        return a;
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Picks province, city and area rows in the open region picker. */
    private static void pick(int... rows) {
        View picker = popup();
        int[] lists = {R.id.rv_province, R.id.rv_city, R.id.rv_area};
        // The lists are filled one level at a time. Each tap is followed by idle so the next
        // level's list has its rows before it is tapped.
        for (int i = 0; i < rows.length; i++) {
            row(picker.findViewById(lists[i]), rows[i]).performClick();
            idle();
        }
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static JSONArray addressesOnServer() {
        // optJSONArray gives null when the answer has no data array.
        return call("RecList", "user_token", TOKEN).optJSONArray("data");
    }

    @Test
    public void orderTakesTheAddressUsedInTheList() {
        loginSeededUser();
        // A second, non-default address is added on the server, so the list holds the default 张三
        // first and 王五 second.
        call("addressAct", "user_token", TOKEN, "act", "add", "consignee", "王五", "mobile", "13900001111",
                "province", "310000", "city", "310100", "district", "310104", "address", "衡山路1号", "is_default", 0, "tag", 0);
        GoodOrder order = order();
        assertEquals("张三  13800000000", text(order.getWindow().getDecorView(), R.id.address_user));

        GoodAddress list = addresses(order, 2);
        RecyclerView rv = list.findViewById(R.id.address_rv);
        assertEquals("张三", text(row(rv, 0), R.id.user_name));
        // The first row is marked as the address the order uses now.
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.useImg).getVisibility());
        assertEquals("上海市 上海市 徐汇区 衡山路1号", text(row(rv, 1), R.id.user_address));
        click(row(rv, 1), R.id.useBtn);
        // Using a row ends the list. The restarted order shows that address, with name and phone
        // split by two spaces.
        assertTrue(list.isFinishing());

        orderCtrl.restart().start().resume();
        View root = order.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.address_user).equals("王五  13900001111"));
        assertEquals("上海市 上海市 徐汇区 衡山路1号", text(root, R.id.address_detail));
    }

    @Test
    public void addWithRegionPickerSetDefaultEditAndDelete() throws JSONException {
        loginSeededUser();
        GoodOrder order = order();
        GoodAddress list = addresses(order, 1);
        click(list.getWindow().getDecorView(), R.id.addBtn);
        View form = popup();
        assertEquals("添加收货地址", text(form, R.id.address_title));
        type(form, R.id.userName, "王五");
        type(form, R.id.userPhone, "13900001111");
        type(form, R.id.userAddress, "衡山路1号");
        // The region data must be loaded before the picker opens. The picked rows 1, 0, 1 give 上海市
        // 上海市 徐汇区.
        waitForRegionList();
        click(form, R.id.checkProvince);
        pick(1, 0, 1); // 上海市 上海市 徐汇区
        assertEquals("上海市 上海市 徐汇区", text(form, R.id.provinces));
        click(form, R.id.saveBtn);
        // Saving a new address ends the list, and the order takes the new address.
        waitFor(list::isFinishing);
        orderCtrl.restart().start().resume();
        waitFor(() -> text(order.getWindow().getDecorView(), R.id.address_user).equals("王五  13900001111"));

        list = addresses(order, 2);
        RecyclerView rv = list.findViewById(R.id.address_rv);
        click(row(rv, 1), R.id.setDefaultBtn);
        // Making row 1 the default moves 王五 to the head of the server's list.
        waitFor(() -> addressesOnServer().optJSONObject(0).optString("consignee").equals("王五"));

        click(row(rv, 1), R.id.editBtn);
        form = popup();
        assertEquals("编辑收货地址", text(form, R.id.address_title));
        assertEquals("王五", text(form, R.id.userName));
        type(form, R.id.userAddress, "衡山路2号");
        click(form, R.id.saveBtn);
        waitFor(list::isFinishing);
        JSONObject edited = addressesOnServer().getJSONObject(0);
        assertEquals("衡山路2号", edited.getString("address"));
        // Editing changes only the street. The district picked earlier is still stored.
        assertEquals("310104", edited.getString("district"));

        orderCtrl.restart().start().resume();
        waitFor(() -> text(order.getWindow().getDecorView(), R.id.address_detail).endsWith("衡山路2号"));
        list = addresses(order, 2);
        RecyclerView rv2 = list.findViewById(R.id.address_rv);
        click(row(rv2, 1), R.id.delBtn);
        AlertDialog confirm = AlertDialogUtils.alert;
        // A loading dialog is opened after the confirm, so tapping confirm must close the confirm
        // itself although a newer dialog exists.
        AlertDialog loading = AlertDialogUtils.showLoadingDialog(list); // a load that starts meanwhile
        click(confirm.getWindow().getDecorView(), R.id.comfirm_btn);
        assertFalse(confirm.isShowing());
        loading.dismiss();
        // The row goes only after the server agrees, so the wait is on the list size.
        waitFor(() -> rv2.getAdapter().getItemCount() == 1);
        assertEquals("删除成功", toast());
        assertEquals(1, addressesOnServer().length());
    }

    @Test
    public void formChecksEachFieldAndTakesProvinceWithoutCities() throws JSONException {
        loginSeededUser();
        GoodOrder order = order();
        GoodAddress list = addresses(order, 1);
        click(list.getWindow().getDecorView(), R.id.addBtn);
        View form = popup();
        // Each save is checked in this order: name, phone, an 11-digit phone, region, detail
        // address. Each refusal toasts without saving.
        click(form, R.id.saveBtn);
        assertEquals("请输入姓名", toast());
        type(form, R.id.userName, "陈六");
        click(form, R.id.saveBtn);
        assertEquals("请输入手机号", toast());
        type(form, R.id.userPhone, "1390000");
        click(form, R.id.saveBtn);
        assertEquals("请输入正确的手机号码", toast());
        type(form, R.id.userPhone, "13900002222");
        click(form, R.id.saveBtn);
        assertEquals("请选择所在省市区", toast());
        waitForRegionList();
        click(form, R.id.checkProvince);
        // Row 5 has no city level. The picker takes the province alone and stores an empty city.
        pick(5); // 香港特别行政区: no city level
        assertEquals("香港特别行政区", text(form, R.id.provinces));
        click(form, R.id.saveBtn);
        assertEquals("请输入详细地址", toast());
        type(form, R.id.userAddress, "弥敦道1号");
        click(form, R.id.saveBtn);
        waitFor(list::isFinishing);
        JSONObject saved = addressesOnServer().getJSONObject(1);
        assertEquals("47493", saved.getString("province"));
        assertEquals("", saved.getString("city"));
        // The new address also becomes the one the application holds as its aid.
        assertEquals(saved.getInt("id"), ((MyApplication) list.getApplication()).getAid());
    }

    @Test
    public void regionPickerBeforeTheRegionDataSaysSo() {
        loginSeededUser();
        Helper.baseUrl = "http://127.0.0.1:1/";
        GoodAddress list = Robolectric.buildActivity(GoodAddress.class, new Intent(context(), GoodAddress.class)).setup().get();
        // With the server unreachable, the list's own load fails first with the network toast.
        waitFor(() -> "网络异常，请检查网络".equals(toast()));
        click(list.getWindow().getDecorView(), R.id.addBtn);
        View form = popup();
        ShadowToast.reset();
        click(form, R.id.checkProvince);
        // Without region data the picker does not open. Tapping only toasts, and the latest popup
        // is still the form.
        assertEquals("网络异常，请检查网络", toast());
        assertSame(form, popup());
    }

    @Test
    public void regionTreeParsesToStringIdsAndEmptyChildLists() throws JSONException {
        ArrayList<CityInfoBean> tree = ToolUtils.fun_getJsonParser(call("getRegionList").getJSONArray("data"));
        // The region tree has 8 provinces. Ids come back as strings, and a province without cities
        // gets an empty child list, not null.
        assertEquals(8, tree.size());
        CityInfoBean beijing = tree.get(0);
        assertEquals("110000", beijing.getId());
        assertEquals("北京市", beijing.getChild().get(0).getName());
        assertEquals("朝阳区", beijing.getChild().get(0).getChild().get(2).getName());
        assertEquals("110105", beijing.getChild().get(0).getChild().get(2).getId());
        assertEquals(0, tree.get(5).getChild().size());

        ArrayList<CityInfoBean> odd = ToolUtils.fun_getJsonParser(
                new JSONArray("[{\"id\":7,\"name\":\"甲省\",\"child\":[{\"id\":71,\"name\":\"乙市\"}]}]"));
        assertEquals("7", odd.get(0).getId());
        assertEquals("71", odd.get(0).getChild().get(0).getId());
        assertEquals(0, odd.get(0).getChild().get(0).getChild().size());
    }
}
