/*
 * Gives every test a fresh stub server and points the app's static Helper.baseUrl at it, restoring
 * the default uncaught-exception handler afterwards. Other helpers let a test act outside the UI
 * (call), fake a logged-in session, and control timing: waitFor polls while draining the main
 * looper, the thread helpers tell apart the worker threads a step started, and click and
 * allowClick get past the app's one-second tap throttle. Replies from workers land on the main
 * looper, so tests alternate between idling that looper and waiting for threads.
 */
package com.example.chunjiafu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.ToolUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubserver.ShopServer;

/** Starts a fresh stubs/server for each test and points Helper at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The seeded user of stubs/server (see stubs/server/README.md). */
    protected static final String MOBILE = "13800000000";
    protected static final String PASSWORD = "abc12345";
    protected static final String TOKEN = "test-token-13800000000";

    protected ShopServer server;
    private Thread.UncaughtExceptionHandler handlerBefore;

    @Before
    public void startServer() {
        // Saved before any test can call recordWorkerCrashes, so stopServer can put the JVM-wide
        // handler back and one test's recorder does not carry over into the next.
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        server = ShopServer.start(0);
        // Helper.baseUrl is static, so every request the app makes goes here; a test that points
        // it elsewhere changes it for all later requests until the next test's set-up.
        Helper.baseUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    /** A call to stubs/server made by the test itself (another device, or the merchant's side). */
    protected static JSONObject call(String action, Object... keysAndValues) {
        try {
            JSONObject body = new JSONObject();
            // Arguments alternate key and value: call("x", "page", 1, "limit", 12) sends
            // {"page":1,"limit":12}. An odd count throws ArrayIndexOutOfBoundsException on the
            // last key, and a non-String key throws ClassCastException.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return Helper.httpRequestJson(action, body);
        } catch (JSONException e) {
            // A JSON error becomes an AssertionError, so callers need not declare it and the test
            // fails.
            throw new AssertionError(e);
        }
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs the seeded user in as the login screens do. */
    protected void loginSeededUser() {
        Helper.setUserInfo(context(), TOKEN, MOBILE, false);
        // The INVITE preference is written too, since the login screens store it as part of
        // logging in.
        context().getSharedPreferences("INVITE", Context.MODE_PRIVATE).edit().putInt("invite", 1).commit();
    }

    /** Runs the main looper until the condition holds, letting worker threads answer meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, not looper time, so worker threads get real time
        // to answer.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling first runs every task already posted to the main thread, worker replies
            // included, before the condition is checked; a condition that is already true returns
            // after a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep gives worker threads time to run and post their results before
                // the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits, as a user waits for the region picker's data, until the address screen has stored the region list. */
    protected static void waitForRegionList() {
        waitFor(() -> ToolUtils.getRegionData(RuntimeEnvironment.getApplication(), "RegionData").length() > 0);
    }

    /** The threads alive now, so that a later wait can tell which ones a step started. */
    protected static Set<Thread> liveThreads() {
        // A copy, so threads started afterwards are not added to it.
        return new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** The app's workers (its unnamed threads and timers) started since {@code before} and still running. */
    private static List<Thread> workersSince(Set<Thread> before) {
        List<Thread> workers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads carrying the default Thread-N or Timer-N names count, so threads alive
            // before the snapshot or named otherwise are ignored; a worker that names itself is
            // never waited for.
            if (!before.contains(t) && (t.getName().startsWith("Thread-") || t.getName().startsWith("Timer-"))) {
                workers.add(t);
            }
        }
        return workers;
    }

    /** Waits, running the main looper meanwhile, until the workers started since {@code before} have ended (one that never quits its looper never does). */
    protected static void waitForWorkersToEnd(Set<Thread> before) {
        waitFor(() -> workersSince(before).isEmpty());
    }

    /** Waits until the workers started since {@code before} have ended, without running the main looper: their replies then wait there, unhandled, in order. */
    protected static void joinWorkers(Set<Thread> before) throws InterruptedException {
        for (Thread t : workersSince(before)) {
            // Each join waits at most 15 seconds, and the list is taken once, so a worker started
            // by another worker after this call is not joined.
            t.join(15000);
            if (t.isAlive()) {
                throw new AssertionError("worker still running: " + t);
            }
        }
    }

    /** From here to the test's end, what a worker thread dies of (where the app would crash) is kept in the list returned. */
    protected static List<Throwable> recordWorkerCrashes() {
        // A thread-safe list, because dying workers add to it while the test thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The handler is JVM-wide; stopServer restores the saved one, which is why recording lasts
        // only until the test ends.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        return crashes;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view, as a user who pauses between taps: InfoVerify.isFastClick() lets it through. */
    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
        }
        allowClick();
        v.performClick();
        // idle runs whatever the click posted, such as a dialog or a started activity, before the
        // caller looks at the screen.
        idle();
    }

    /** InfoVerify.isFastClick() refuses a second tap within a second of wall time; this ends that second. */
    protected static void allowClick() {
        try {
            // Setting the private static lastClickTime to 0 makes the next check see a tap long
            // after the last one; renaming that field breaks every test that clicks.
            Field f = InfoVerify.class.getDeclaredField("lastClickTime");
            f.setAccessible(true);
            f.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
