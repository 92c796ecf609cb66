/*
 * Shared steps for the member centre tests: opening the hub and its member tab, waiting for the
 * header, user-like taps, answering permission requests, scrolling lists and starting the next
 * activity from a recorded intent. openMemberTab keeps the controller in hub so tests can pause
 * and resume it. It also keeps the permission request the hub made at start, so a test can answer
 * it later. Of the two kinds of wait, waitFor only polls, while waitAsTimePasses also moves the
 * main looper clock on 20 ms per check.
 */
package com.example.chunjiafu.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.example.chunjiafu.AppTestBase;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Opens the member centre as a user does: the hub, then its third tab. */
abstract class MemberTestBase extends AppTestBase {
    /**
     * Set by openMemberTab; tests pause and resume it to make the hub reload after a login change.
     */
    protected ActivityController<MainActivity> hub;
    /** The permission request the hub makes at its start, still unanswered. */
    protected ShadowActivity.IntentForResult hubPermissionRequest;

    protected MainActivity openMemberTab() {
        hub = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = hub.get();
        // The hub asks for permissions as it starts; this request is kept for later, and clearing
        // the started-activity queue keeps it from being taken for a screen a tap opened.
        hubPermissionRequest = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).clearNextStartedActivities();
        click(main.findViewById(R.id.tab4), R.id.tab4);
        // The member page is built only after the tab switch, so its header view exists only after
        // waiting.
        waitFor(() -> main.findViewById(R.id.u_user) != null);
        return main;
    }

    /** The header once personCenter has answered. */
    protected void waitForHeader(Activity main) {
        // A visible header with a non-empty name means the profile request has answered; a visible
        // but empty header is not enough.
        waitFor(() -> main.findViewById(R.id.u_user).getVisibility() == View.VISIBLE
                && text(main, R.id.u_name).length() > 0);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Like waitFor, but lets the clock run too: layout frames (popups, lists, the poster dialog
     * built on a worker looper) come only as time passes.
     */
    protected static void waitAsTimePasses(BooleanSupplier condition) {
        waitFor(() -> {
            // Each check moves the paused main looper clock on 20 ms, so delayed posts and frame
            // callbacks run; waitFor alone runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Answers a system permission request as the user would, granting or denying all it asks. */
    protected static void answerPermissions(Activity a, ShadowActivity.IntentForResult request, boolean grant) {
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every name gets the same answer: for example, two names with grant false give two
        // PERMISSION_DENIED entries.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded on the application shadow, so later permission checks see
            // it and not only the activity's result callback.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        // The result carries the names and their per-name results in the extras the platform's
        // permission request uses.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }


    /** The view of a ViewPager2 page (FragmentStateAdapter tags pages "f" + position). */
    protected static View page(FragmentActivity a, int position) {
        // Gives null when the page has not been created yet, for example before the pager has
        // reached it.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("f" + position);
        return f == null ? null : f.getView();
    }

    /**
     * The end of a fling to the bottom: the list shows its last row and reports the idle scroll
     * state to its listener (as AbsListView does); waits until the list holds the given rows.
     */
    protected static void scrollToEnd(ListView list, int rows) {
        waitAsTimePasses(() -> list.getChildCount() > 0);
        // setSelection jumps to the last row without a fling, so no scroll state change is
        // reported by itself.
        list.setSelection(list.getCount() - 1);
        waitAsTimePasses(() -> list.getLastVisiblePosition() == list.getCount() - 1);
        try {
            // The private scroll listener is read by reflection and called with the idle state,
            // the moment paging code reacts, and a missing field fails the test.
            Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
            f.setAccessible(true);
            ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Paging adds rows asynchronously, so the expected count is awaited after the idle report.
        waitFor(() -> list.getCount() == rows);
    }

    /** A finger tap (down, up) after a pause: unlike performClick it does nothing on a disabled view. */
    protected static void tap(View v) {
        allowClick();
        // Down and up share the down time t, with the up event 50 ms later: a short tap that an
        // enabled view treats as a click.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume, so the one returned is fully
        // shown.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
