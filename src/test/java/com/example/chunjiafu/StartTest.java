/*
 * Drives the first screens under Robolectric: the privacy consent screen's agree and reject paths,
 * and MainActivity's tab bar, back-key handling and runtime permission request. Each test builds a
 * fresh activity. Activities it starts are checked through the shadow's record of started intents
 * rather than by running them, and messages are checked through ShadowToast.
 */
package com.example.chunjiafu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.extend.AgreePrivacy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Privacy consent, the hub's pages, its back key and its permission request. */
public class StartTest extends AppTestBase {

    @Test
    public void agreeStoresConsentAndOpensHub() {
        AgreePrivacy privacy = Robolectric.buildActivity(AgreePrivacy.class).setup().get();
        click(privacy.getWindow().getDecorView(), R.id.btnAgree);
        Intent next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(privacy.isFinishing());
        // This only checks that something was stored in the AGREE preferences, not which key or
        // value.
        assertTrue(context().getSharedPreferences("AGREE", 0).getAll().size() > 0);
    }

    @Test
    public void rejectAsksAgainAndItsPositiveButtonAgrees() {
        AgreePrivacy privacy = Robolectric.buildActivity(AgreePrivacy.class).setup().get();
        click(privacy.getWindow().getDecorView(), R.id.btnReject);
        // AlertDialogUtils.alert is a static field, which is how the test reaches the dialog that
        // the reject tap opened without a handle from the activity.
        assertTrue(AlertDialogUtils.alert.isShowing());
        click(AlertDialogUtils.alert.getWindow().getDecorView(), R.id.comfirm_btn);
        assertEquals(MainActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsSwitchPagesAndCategoriesLoad() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager2 pager = main.findViewById(R.id.vp_container);
        RecyclerView left = main.findViewById(R.id.classify_left);
        // The category list loads asynchronously, so the test waits for its first items before
        // tapping tabs.
        waitFor(() -> left.getAdapter() != null && left.getAdapter().getItemCount() > 0);
        // Tabs map to pages out of id order: tab3 is page 1, tab4 page 2 and tab2 page 0.
        click(main.findViewById(R.id.tab3), R.id.tab3);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tab3).isSelected());
        click(main.findViewById(R.id.tab4), R.id.tab4);
        assertEquals(2, pager.getCurrentItem());
        click(main.findViewById(R.id.tab2), R.id.tab2);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tab2).isSelected());
    }

    @Test
    public void backGoesToFirstPageThenAsksThenLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager2 pager = main.findViewById(R.id.vp_container);
        // Jumps straight to page 2, without animation, so the first back press has a page to
        // return from.
        pager.setCurrentItem(2, false);
        idle();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, pager.getCurrentItem());
        // Clears the intents started so far, so the intent read after the third press is the one
        // that press started.
        shadowOf(main).clearNextStartedActivities();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次返回键退出春之惠", ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(main).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void hubAsksForItsPermissionsAndToastsARepeatableDenial() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The request happens while setup() brings the activity up, so it is already recorded
        // before the test does anything.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        main.getPackageManager();
        // Marking CAMERA as one whose rationale should be shown puts the denial in the
        // can-ask-again branch, the one checked for its toast below.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限已申请", ShadowToast.getTextOfLatestToast());
    }
}
