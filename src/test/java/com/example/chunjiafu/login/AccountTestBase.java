/*
 * Gives the login and account tests one set of Robolectric steps: taps that first reopen the
 * fast-click gate, typing into and reading views, waiting for toasts, and finding which screen an
 * activity started. The started-screen helpers consume Robolectric's queue of started intents, so
 * each intent is returned once and later calls see only newer ones. memberCentre and
 * loadedMemberCentre build on tap and idle to reach the hub's "me" tab as a user would.
 */
package com.example.chunjiafu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.chunjiafu.AppTestBase;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the login and account tests: taps past the fast-click gate, screens the app opens. */
abstract class AccountTestBase extends AppTestBase {

    @Before
    public void noWeChatAnswerYet() {
        // s_code is static, so a WeChat code set by an earlier test would otherwise survive into
        // this one and be acted on when a login screen resumes.
        LoginIndex.s_code = "";
    }


    static void tap(Activity a, int id) {
        // The gate is reopened before every tap, so taps a test makes in quick succession are not
        // dropped as double clicks.
        allowClick();
        click(a.getWindow().getDecorView(), id);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text (worker threads post theirs to the main looper). */
    static void waitToast(String expected) {
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Cleared after the match so that a later wait for the same text cannot pass on this old
        // toast.
        ShadowToast.reset();
    }

    /** The screen the activity started last, checked by class (the hub's permission request is skipped). */
    static Intent started(Activity from, Class<?> target) {
        Intent next = nextScreen(from);
        assertNotNull("nothing started", next);
        assertEquals(target.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits until the activity starts the given screen (started from a worker thread or a handler). */
    static Intent waitStarted(Activity from, Class<?> target) {
        Intent[] next = new Intent[1];
        // The one-element array lets the condition keep the intent it found, since a lambda can
        // only capture effectively final locals.
        waitFor(() -> (next[0] = nextScreen(from)) != null);
        assertEquals(target.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static Intent nextScreen(Activity from) {
        Intent next;
        do {
            // Intents without a component, such as the hub's permission request, are skipped; each
            // call removes what it reads from the queue, and null means nothing more was started.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** The hub on its "me" tab, as the user opens it. */
    static MainActivity memberCentre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tap(main, R.id.tab4);
        return main;
    }

    /** The member centre of the logged-in user, once its profile has loaded. */
    static MainActivity loadedMemberCentre() {
        MainActivity main = memberCentre();
        waitFor(() -> main.findViewById(R.id.u_user).getVisibility() == View.VISIBLE
                && ((TextView) main.findViewById(R.id.u_name)).getText().length() > 0);
        return main;
    }
}
