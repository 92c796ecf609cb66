/*
 * Checks the member centre header in three states. A logged-in user sees profile, team counts and
 * wallet from the server. A logged-out user sees login and register entries with masked numbers. A
 * stored token the server rejects must clear the local login. Screens are reached only through
 * taps, and started activities are read from the shadow's queue of started intents.
 */
package com.example.chunjiafu.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.login.LoginIndex;
import com.example.chunjiafu.login.LoginRegister;
import com.example.chunjiafu.mime.mime.address.ViewAddressList;

import org.junit.Test;

/** The member centre header, logged in, logged out and with a stale token. */
public class MemberCentreTest extends MemberTestBase {

    @Test
    public void headerShowsProfileTeamAndWallet() {
        loginSeededUser();
        MainActivity main = openMemberTab();
        waitForHeader(main);
        assertEquals("测试用户", text(main, R.id.u_name));
        assertEquals(MOBILE, text(main, R.id.u_mobile));
        assertEquals(View.GONE, main.findViewById(R.id.vip_img).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.not_login).getVisibility());
        // Counts carry the 人 suffix and money a ￥ sign with two decimals: the seeded team has one
        // member of each kind, two in total.
        assertEquals("1人", text(main, R.id.normal_txt));
        assertEquals("1人", text(main, R.id.member_txt));
        assertEquals("2人", text(main, R.id.total_txt));
        assertEquals("￥128.50", text(main, R.id.ready_txt));
        assertEquals("￥20.00", text(main, R.id.collected_txt));
        // The server's picture replaces the default one (decoded from the download, not a resource).
        ImageView avatar = main.findViewById(R.id.head_img);
        // A bitmap whose created-from resource id is -1 was decoded from data rather than loaded
        // from a resource, so it must be the downloaded picture.
        waitAsTimePasses(() -> avatar.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromResId() == -1);
    }

    @Test
    public void loggedOutOffersLoginAndRegisterThenLoginMakesEntriesWork() {
        MainActivity main = openMemberTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_login).getVisibility());
        // While logged out, counts are masked rather than shown as zero.
        assertEquals("***人", text(main, R.id.total_txt));
        tap(main.findViewById(R.id.address));
        // Entries that need a login start nothing while logged out.
        assertEquals(null, nextStarted(main));

        tap(main.findViewById(R.id.v_login));
        Intent login = nextStarted(main);
        assertEquals(LoginIndex.class.getName(), login.getComponent().getClassName());
        tap(main.findViewById(R.id.v_reg));
        assertEquals(LoginRegister.class.getName(), nextStarted(main).getComponent().getClassName());

        // The login screen stores the login and closes; the hub comes back.
        loginSeededUser();
        // Pausing and resuming the hub makes it read the stored login again, as returning from the
        // login screen would.
        hub.pause().resume();
        waitForHeader(main);
        tap(main.findViewById(R.id.address));
        assertEquals(ViewAddressList.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void tokenTheServerNoLongerKnowsLogsOut() {
        Helper.setUserInfo(context(), "stale-token", MOBILE, false);
        MainActivity main = openMemberTab();
        // The server refuses the token and the app clears it, so an empty stored value shows the
        // logout took place.
        waitFor(() -> Helper.getUserInfo(context(), "user_token").isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.u_user).getVisibility());
        // Once logged out, the wallet falls back to the masked text.
        assertEquals("***", text(main, R.id.ready_txt));
    }
}
