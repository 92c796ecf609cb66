/*
 * Checks the invitation share entry and the poster dialog in the member centre header, including
 * saving the poster to shared storage. Each test logs in, opens the member tab and waits for the
 * header first. openPoster taps the code entry and waits until the dialog has a drawn code image
 * and a laid-out poster. savedPosters lists the folder the app writes to, giving an empty array
 * until that folder exists. Storage permission is set through the application shadow or through
 * the hub's recorded start-up permission request.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Sharing the invitation and the invitation poster. */
public class InvitationTest extends MemberTestBase {

    @Before
    public void deviceHasPicturesFolder() {
        // The poster is saved under the Pictures folder of external storage, which the emulated
        // device does not create by itself.
        new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
    }

    @Test
    public void shareSaysWeChatIsMissing() {
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitForHeader(main);
        tap(main.findViewById(R.id.icon_share));
        // Nothing that handles the share is installed on the test device, so the tap ends in a
        // toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未安装微信，请安装后再试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void posterShowsTheCodeAndSavesItToTheGallery() {
        loginSeededUser();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMemberTab();
        waitForHeader(main);
        Dialog poster = openPoster(main);
        ImageView code = poster.findViewById(R.id.qr_code);
        // A bitmap 580 pixels wide in the code view shows that the code was generated and set.
        assertEquals(580, ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth());

        poster.findViewById(R.id.save_btn).performClick();
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !poster.isShowing());
        File[] saved = savedPosters();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // The saved file must also be announced to the media scanner, by a broadcast whose data
        // path equals the file's path.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                        && i.getData().getPath().equals(saved[0].getPath())));
    }

    @Test
    public void savingAsksForStorageRefusedAtStartAndSavesOnceGranted() {
        loginSeededUser();
        MainActivity main = openMemberTab();
        // Denying the hub's start-up request leaves storage ungranted, so the later save has to
        // ask again.
        answerPermissions(main, hubPermissionRequest, false);
        waitForHeader(main);
        Dialog poster = openPoster(main);
        poster.findViewById(R.id.save_btn).performClick();
        idle();
        // Without the permission nothing is written, and the app starts the system permission
        // request instead.
        assertEquals(0, savedPosters().length);

        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Granting now must finish the pending save without another tap on the button.
        answerPermissions(main, ask, true);
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, savedPosters().length);
    }

    @Test
    public void codeRefusedForAnEndedLoginShowsNoPosterAndLeavesTheEntryUsable() throws Exception {
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitForHeader(main);
        Map<String, Object> params = new HashMap<>();
        params.put("user_token", TOKEN);
        // Logging out on the server ends the token while the app still holds it, and 1000 is the
        // status this test expects back.
        assertEquals(1000, Helper.httpRequest("logout", params).getInt("status"));

        tap(main.findViewById(R.id.show_code));
        // The latest dialog is the loading one, and once it closes without a poster, no qr_code
        // view exists in the activity.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the loading dialog closes
        assertEquals(null, main.findViewById(R.id.qr_code));

        // Logging in again, the same entry works.
        params.clear();
        params.put("mobile", MOBILE);
        params.put("password", PASSWORD);
        JSONObject login = Helper.httpRequest("login", params);
        // The fresh token is stored as the login screen would store it, and pausing and resuming
        // the hub makes the header load again with it.
        Helper.setUserInfo(context(), login.getJSONObject("data").getString("user_token"), MOBILE, false);
        hub.pause().resume();
        waitForHeader(main);
        Dialog poster = openPoster(main);
        poster.findViewById(R.id.cancel_btn).performClick();
        waitFor(() -> !poster.isShowing());
    }

    private Dialog openPoster(MainActivity main) {
        tap(main.findViewById(R.id.show_code));
        waitAsTimePasses(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ImageView code = d == null ? null : d.findViewById(R.id.qr_code);
            // All three must hold: the dialog is up, the code drawable is set and the poster
            // layout has a width, since saving draws that layout.
            return d.isShowing() && code != null && code.getDrawable() != null
                    && d.findViewById(R.id.layout_poster).getWidth() > 0;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static File[] savedPosters() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/Poster").listFiles();
        // listFiles gives null while the folder is missing, which is the case before any save.
        return files == null ? new File[0] : files;
    }
}
