/*
 * Drives the address list screen through the real UI, from the member centre's settings into the
 * list, and checks both the rows shown and what the server then stores. Every test enters through
 * openAddresses, which logs in the seeded user, walks from the hub to settings to the address
 * list, and starts each screen from the intent the one before it fired. The form and the region
 * picker are popups, taken by latestPopup after the looper drains. Rows are found by their name
 * text through row, and waits use waitAsTimePasses because popups and list layout appear only as
 * the clock runs.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.mime.mime.activity.ViewSetting;
import com.example.chunjiafu.mime.mime.address.ViewAddressList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The address list, reached from the member centre's settings. */
public class AddressListTest extends MemberTestBase {

    @Test
    public void listSetDefaultAddEditAndDelete() throws Exception {
        // The seeded user starts with one address, already the default, so one row is expected
        // before anything is added.
        ViewAddressList screen = openAddresses();
        RecyclerView list = screen.findViewById(R.id.address_list);
        waitForRows(list, 1);
        View zhang = row(list, "张三");
        assertEquals("北京市 北京市 朝阳区", ((TextView) zhang.findViewById(R.id.roughly_address)).getText().toString());
        assertTrue(((RadioButton) zhang.findViewById(R.id.setDefaultBtn)).isChecked());

        // Add one with the region picker.
        screen.findViewById(R.id.add_address).performClick();
        // The add button shows the form as a popup window, not a new activity, so it is taken from
        // the application's latest popup.
        View form = latestPopup().getContentView();
        type(form, R.id.userName, "李四");
        type(form, R.id.userPhone, "13912345678");
        type(form, R.id.userAddress, "天河路1号");
        // The three names walk the province, city and district lists in order, and the field shows
        // them joined by single spaces.
        pickRegion(form, "广东省", "广州市", "天河区");
        assertEquals("广东省 广州市 天河区", ((TextView) form.findViewById(R.id.provinces)).getText().toString());
        form.findViewById(R.id.saveBtn).performClick();
        // Two rows means the server accepted the new address and the list reloaded after saving.
        waitForRows(list, 2);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());

        // Make it the default.
        row(list, "李四").findViewById(R.id.setDefaultBtn).performClick();
        // The server lists the default address first, so seeing the new name at index 0 confirms
        // the switch reached the server and did not only tick the radio button.
        waitFor(() -> "李四".equals(serverAddresses().optJSONObject(0).optString("consignee")));
        assertEquals(1, serverAddresses().getJSONObject(0).getInt("is_default"));

        // Edit the first one: the form comes filled in.
        row(list, "张三").findViewById(R.id.editBtn).performClick();
        // Editing reuses the same popup form, which must come filled in from the row, region text
        // included.
        form = latestPopup().getContentView();
        assertEquals("张三", ((EditText) form.findViewById(R.id.userName)).getText().toString());
        assertEquals("北京市 北京市 朝阳区", ((TextView) form.findViewById(R.id.provinces)).getText().toString());
        type(form, R.id.userAddress, "建国路99号");
        form.findViewById(R.id.saveBtn).performClick();
        // The row is looked up afresh on every check because the list rebinds after reloading, so
        // an earlier view may be stale or recycled.
        waitFor(() -> row(list, "张三") != null
                && "建国路99号".equals(((TextView) row(list, "张三").findViewById(R.id.full_address)).getText().toString()));

        // Delete it after confirming.
        row(list, "张三").findViewById(R.id.delBtn).performClick();
        // Deleting goes through a confirmation dialog kept in a static field of AlertDialogUtils,
        // and its confirm button sends the delete.
        AlertDialogUtils.alert.findViewById(R.id.comfirm_btn).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        waitForRows(list, 1);
        // One address is left on the server: the seeded one is gone and the added one remains.
        assertEquals(1, serverAddresses().length());
    }

    @Test
    public void emptyFieldsShowTheirMessagesAndARegionWithoutCitiesEndsThePicker() throws Exception {
        ViewAddressList screen = openAddresses();
        RecyclerView list = screen.findViewById(R.id.address_list);
        waitForRows(list, 1);
        screen.findViewById(R.id.add_address).performClick();
        View form = latestPopup().getContentView();
        // Fields are checked in the order the form validates them, and saveExpecting clears the
        // last toast first so a repeated message cannot end the wait early.
        saveExpecting(form, "请输入姓名");
        type(form, R.id.userName, "王五");
        saveExpecting(form, "请输入手机号");
        // Seven digits passes the empty check but fails the phone format check.
        type(form, R.id.userPhone, "1371234");
        saveExpecting(form, "请输入正确的手机号码");
        type(form, R.id.userPhone, "13712345678");
        saveExpecting(form, "请选择所在省市区");
        // This region has no cities, so a single tap closes the picker and the field shows only
        // the province name.
        pickRegion(form, "香港特别行政区");
        assertEquals("香港特别行政区", ((TextView) form.findViewById(R.id.provinces)).getText().toString());
        saveExpecting(form, "请输入详细地址");
        type(form, R.id.userAddress, "皇后大道1号");
        form.findViewById(R.id.saveBtn).performClick();
        waitForRows(list, 2);
        // The second server row is the new address: province holds the server's value for the
        // picked region, and city stays empty because none was picked.
        assertEquals("47493", serverAddresses().getJSONObject(1).getString("province"));
        assertEquals("", serverAddresses().getJSONObject(1).getString("city"));
    }

    @Test
    public void theRegionFieldWaitsForRegionDataThatCouldNotBeHad() {
        // The base URL changes after settings are open but before the address screen starts, so
        // only the region data load fails.
        ViewAddressList screen = openAddresses(() -> Helper.baseUrl = "http://127.0.0.1:1/");
        screen.findViewById(R.id.add_address).performClick();
        PopupWindow form = latestPopup();
        // With no region data, tapping the region field opens no picker: the latest popup is still
        // the form, and it stays on screen.
        form.getContentView().findViewById(R.id.checkProvince).performClick();
        assertSame(form, latestPopup());
        assertTrue(form.isShowing());
    }

    private ViewAddressList openAddresses() {
        return openAddresses(() -> { });
    }

    /** The address screen from the member centre's settings; {@code beforeOpening} runs as it opens. */
    private ViewAddressList openAddresses(Runnable beforeOpening) {
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitForHeader(main);
        tap(main.findViewById(R.id.setting));
        // Starting the next screen from the intent the shadow recorded plays the system's part,
        // because a tap alone only queues the intent.
        ViewSetting settings = start(ViewSetting.class, nextStarted(main));
        tap(settings.findViewById(R.id.addManage));
        beforeOpening.run();
        return start(ViewAddressList.class, nextStarted(settings));
    }

    private static PopupWindow latestPopup() {
        // Draining the main looper first lets work posted by a click show its popup before the
        // shadow is asked for it.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the region picker from the form and taps each name in turn. */
    private static void pickRegion(View form, String... names) {
        // The picker works only once region data has loaded, so the test waits for it before
        // tapping the field.
        waitForRegionList();
        form.findViewById(R.id.checkProvince).performClick();
        View picker = latestPopup().getContentView();
        // The i-th name is searched in the i-th list, so fewer names stop the walk early, as for a
        // region without cities.
        int[] lists = {R.id.rv_province, R.id.rv_city, R.id.rv_area};
        for (int i = 0; i < names.length; i++) {
            RecyclerView rv = picker.findViewById(lists[i]);
            String name = names[i];
            // A one-element array, because the lambda can only capture effectively final locals,
            // and it keeps the scroll position between retries.
            int[] next = {0};
            waitAsTimePasses(() -> {
                if (row(rv, name) != null) {
                    return true;
                }
                if (rv.getAdapter().getItemCount() > 0) { // scroll the list along, as a user looks for a name
                    // Only bound rows are children of the RecyclerView, so a name lower down is
                    // found only after scrolling, and the modulo wraps around: with 34 items the
                    // positions run 0, 1 … 33, 0.
                    rv.scrollToPosition(next[0]++ % rv.getAdapter().getItemCount());
                }
                return false;
            });
            row(rv, name).performClick();
            // Idling lets the click load the next level's list before the next pass of the loop
            // searches it.
            idle();
        }
    }

    private static void saveExpecting(View form, String toast) {
        ShadowToast.reset();
        form.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void waitForRows(RecyclerView list, int rows) {
        // Both counts must match: the adapter count shows the data arrived, and the child count
        // shows the rows are laid out where row can find them.
        waitAsTimePasses(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    /** The shown row whose name text is the given one (address rows and picker rows alike). */
    private static View row(RecyclerView rv, String name) {
        // Only laid-out children are searched, so a row scrolled off screen gives null even while
        // the adapter holds it.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.equals(t.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    private static JSONArray serverAddresses() {
        // Asks the server directly with the seeded token, so assertions see what is stored rather
        // than what the screen shows.
        return call("RecList", "user_token", TOKEN).optJSONArray("data");
    }
}
