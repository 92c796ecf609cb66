/*
 * Drives the personal-info screen, reached from settings, against the test server: it edits
 * nickname, sex, birthday and avatar, then reads the profile back both from the server and on a
 * fresh screen. Pickers are found as the latest popup window, the sex wheel is turned with
 * synthetic touch drags, and the avatar is picked through a fake gallery provider that maps any
 * image uri to a PNG the test writes. Two further tests use an unreachable server or a stale token
 * and check that the screen stays as it was and closes its dialogs.
 */
package com.example.chunjiafu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.mime.mime.activity.EditNickname;
import com.example.chunjiafu.mime.mime.activity.ViewPersonInfo;
import com.example.chunjiafu.mime.mime.activity.ViewSetting;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/** Personal info (nickname, sex, birthday, avatar). */
public class PersonInfoTest extends AccountTestBase {

    /** The gallery's answer to a query for a picked image's file. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by pickAvatarFromGallery to the PNG it writes, before the screen asks for it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any uri, projection or selection gets the same one-row cursor with only the DATA
            // column, holding path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Pickers here are popup windows, not dialogs, so they are found through the application's
     * latest popup.
     */
    private static PopupWindow popup() {
        PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    private static void drag(View view, float dy) {
        // Down, move and up share one start time and are 50 ms apart, at the view's centre; a
        // positive dy drags downward.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static JSONObject personMsg() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("user_token", TOKEN);
        // Reads the profile straight from the server with TOKEN, bypassing the screen, to see what
        // the edits stored.
        return Helper.httpRequest("personMsg", p).getJSONObject("data");
    }

    @Test
    public void personInfoLoadsAndEditsNicknameSexBirthdayAndAvatar() throws Exception {
        loginSeededUser();
        MainActivity main = loadedMemberCentre();
        tap(main, R.id.setting);
        ViewSetting setting = open(ViewSetting.class, started(main, ViewSetting.class));
        tap(setting, R.id.go_person_info);
        ViewPersonInfo info = open(ViewPersonInfo.class, started(setting, ViewPersonInfo.class));
        waitFor(() -> "测试用户".equals(text(info, R.id.nickname)));
        assertEquals("男", text(info, R.id.male));
        assertEquals("1990-05-20", text(info, R.id.date));

        // nickname
        tap(info, R.id.change_nickname);
        Intent edit = started(info, EditNickname.class);
        EditNickname nick = open(EditNickname.class, edit);
        assertEquals("测试用户", text(nick, R.id.name));
        // Two spaces count as an empty nickname.
        type(nick, R.id.name, "  ");
        tap(nick, R.id.btnsave);
        waitToast("昵称不能为空");
        type(nick, R.id.name, "春天");
        tap(nick, R.id.btnsave);
        waitFor(nick::isFinishing);
        // Robolectric does not deliver results by itself, so EditNickname's RESULT_OK is handed
        // over here; the empty intent is enough for the screen to show the new name.
        shadowOf(info).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertEquals("春天", text(info, R.id.nickname));

        // sex: the wheel starts on 男; drag it one row down to 女
        Set<Thread> before = liveThreads();
        tap(info, R.id.change_male);
        View wheel = popup().getContentView().findViewById(R.id.pvPickView);
        // The wheel must be laid out for the drag to cover any distance; a fifth of its height is
        // the one-row move.
        assertTrue(wheel.getHeight() > 0);
        drag(wheel, wheel.getHeight() / 5f);
        popup().getContentView().findViewById(R.id.sure).performClick();
        waitFor(() -> "女".equals(text(info, R.id.male)));
        // The server has stored the change as well, not only the label.
        assertEquals("女", personMsg().getString("sex"));
        // a wheel turned to 女 and back to 男 sends 男
        tap(info, R.id.change_male);
        View wheel2 = popup().getContentView().findViewById(R.id.pvPickView);
        drag(wheel2, wheel2.getHeight() / 5f);
        drag(wheel2, -wheel2.getHeight() / 5f);
        popup().getContentView().findViewById(R.id.sure).performClick();
        waitFor(() -> "男".equals(text(info, R.id.male)));
        assertEquals("男", personMsg().getString("sex"));

        // birthday
        tap(info, R.id.select_date);
        ((DatePicker) popup().getContentView().findViewById(R.id.date_picker)).updateDate(2001, 2, 9);
        // DatePicker months are zero-based, so updateDate(2001, 2, 9) is March 9, shown as
        // 2001-03-09.
        popup().getContentView().findViewById(R.id.sure).performClick();
        waitFor(() -> "2001-03-09".equals(text(info, R.id.date)));

        // avatar: pick a picture from the gallery; it is compressed and uploaded
        pickAvatarFromGallery(info, 200, 120);
        // personMsg throws checked exceptions, which the condition cannot, so they are rethrown as
        // AssertionError.
        waitFor(() -> {
            try {
                return personMsg().getString("head_img").startsWith("uploads/");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // back hands the new avatar to the screen that opened this one, once the upload's reply is read
        waitFor(() -> String.valueOf((Object) ReflectionHelpers.getField(info, "s_head_img")).contains("/uploads/"));
        // the sex, birthday and avatar requests' threads have ended
        waitForWorkersToEnd(before);
        // backspace is the screen's back button; the IMG preference written on it must carry the
        // uploaded path.
        tap(info, R.id.backspace);
        waitFor(() -> context().getSharedPreferences("IMG", 0).getString("IMG", "").contains("/uploads/"));

        // a later visit shows what the server kept
        ViewPersonInfo again = open(ViewPersonInfo.class, new Intent(context(), ViewPersonInfo.class));
        waitFor(() -> "春天".equals(text(again, R.id.nickname)));
        assertEquals("男", text(again, R.id.male));
        assertEquals("2001-03-09", text(again, R.id.date));
    }

    @Test
    public void anUnreachableServerLeavesPersonInfoAsItWas() throws Exception {
        loginSeededUser();
        List<Throwable> crashes = recordWorkerCrashes();
        // Port 1 on the loopback address takes no connections, so the profile load and every edit
        // below fail.
        Helper.baseUrl = "http://127.0.0.1:1/";
        Set<Thread> before = liveThreads();
        ViewPersonInfo info = open(ViewPersonInfo.class, new Intent(context(), ViewPersonInfo.class));
        tap(info, R.id.change_male);
        // Each picker is confirmed unchanged; with the server unreachable, neither label is filled
        // in.
        popup().getContentView().findViewById(R.id.sure).performClick();
        tap(info, R.id.select_date);
        popup().getContentView().findViewById(R.id.sure).performClick();
        waitForWorkersToEnd(before);
        assertEquals("", text(info, R.id.male));
        assertEquals("", text(info, R.id.date));

        // avatar: the compressor's thread ("luban") hands the picture to the main looper, which starts the upload
        pickAvatarFromGallery(info, 20, 12);
        // Waiting for luban to end first means the upload it hands on has started before the final
        // wait for workers.
        waitFor(() -> liveThreads().stream().noneMatch(t -> t.getName().equals("luban")));
        waitForWorkersToEnd(before);
        assertFalse(info.isFinishing());
        // No worker died on the failed requests, and the screen stayed open.
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void aRefusedProfileOrVipOrderLeavesTheScreenShownAndUsable() {
        // A token the server does not know makes requests come back refused rather than
        // unreachable.
        Helper.setUserInfo(context(), "stale-token", MOBILE, false);
        Set<Thread> before = liveThreads();
        ViewPersonInfo info = open(ViewPersonInfo.class, new Intent(context(), ViewPersonInfo.class));
        waitToast("登录已失效，请重新登录");
        // the profile request's thread has ended and whatever it sent is handled
        waitForWorkersToEnd(before);
        assertEquals("", text(info, R.id.nickname));

        // the tap alone, with no frame after it: the worker may already have asked to close the dialog
        allowClick();
        info.findViewById(R.id.vipdate).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The VIP order's loading dialog closes again after the refusal instead of staying up.
        waitFor(() -> !loading.isShowing());
    }

    /** The user picks a picture of this size from the gallery for the avatar (the portrait dialog's album entry). */
    private static void pickAvatarFromGallery(ViewPersonInfo info, int width, int height) throws Exception {
        // Both permissions are granted first, so no permission request stands between the album
        // tap and the pick intent.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(info.getCacheDir(), "picked.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", picture);
        Gallery.path = picture.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("media");
        tap(info, R.id.replace_portrait);
        ShadowDialog.getLatestDialog().findViewById(R.id.album).performClick();
        // The album entry starts an ACTION_PICK; Robolectric records it instead of opening a
        // gallery, and the result is handed over by hand.
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Only the uri's media authority matters, since Gallery ignores the rest of it.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }
}
