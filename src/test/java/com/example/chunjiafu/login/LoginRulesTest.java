/*
 * Checks InfoVerify's phone and password rules directly, then drives the login, register and
 * forgotten-password screens through the one-second fast-click gate, the 60-second code countdown,
 * the server's refusals and an unreachable server. Worker threads are waited out before the
 * assertions that depend on them.
 */
package com.example.chunjiafu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.mime.mime.activity.ViewUserProto;
import com.example.chunjiafu.mime.mime.privacy.Privacy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Set;

/** The rules the login screens rest on, and the server's refusals as the screens show them. */
public class LoginRulesTest extends AccountTestBase {

    @Test
    public void mobileAndPasswordRules() {
        // A number passes as exactly eleven digits with a leading 1; 128… is refused, so not every
        // second digit passes, and ten or twelve digits, a letter, a +86 prefix and null all fail.
        assertTrue(InfoVerify.isMobileNO("13800000000"));
        assertTrue(InfoVerify.isMobileNO("19912345678"));
        assertFalse(InfoVerify.isMobileNO("12800000000"));
        assertFalse(InfoVerify.isMobileNO("1380000000"));
        assertFalse(InfoVerify.isMobileNO("138000000001"));
        assertFalse(InfoVerify.isMobileNO("1380000000a"));
        assertFalse(InfoVerify.isMobileNO("+8613800000000"));
        assertFalse(InfoVerify.isMobileNO(null));

        // Passwords run from 8 to 16 characters: the 16-character one passes, 17 and 7 characters
        // fail, and so does a space inside an otherwise valid one.
        assertTrue(InfoVerify.isPassword("abc12345"));
        assertTrue(InfoVerify.isPassword("ABCdef1234567890"));
        assertFalse(InfoVerify.isPassword("ABCdef12345678901"));
        assertFalse(InfoVerify.isPassword("abc1234"));
        assertFalse(InfoVerify.isPassword("abc 12345"));
        assertFalse(InfoVerify.isPassword(null));
    }

    @Test
    public void aSecondTapWithinASecondIsIgnored() throws Exception {
        LoginIndex login = open(LoginIndex.class, new Intent(context(), LoginIndex.class).putExtra("isFromWhere", ""));
        // Only this first tap reopens the gate; the two performClick calls that follow land within
        // the same second and start nothing, as the null from nextScreen shows.
        tap(login, R.id.proto);
        login.findViewById(R.id.proto).performClick();
        login.findViewById(R.id.privacy).performClick();
        assertEquals(ViewUserProto.class.getName(), nextScreen(login).getComponent().getClassName());
        assertNull(nextScreen(login));
        // A real second of waiting is what lets the next click through without allowClick.
        Thread.sleep(1000);
        login.findViewById(R.id.privacy).performClick();
        assertEquals(Privacy.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void codeButtonCountsDownThenOffersANewCode() {
        LoginForgetPwd forget = open(LoginForgetPwd.class, new Intent(context(), LoginForgetPwd.class));
        TextView button = forget.findViewById(R.id.request_code);
        type(forget, R.id.obtain_phone, MOBILE);
        tap(forget, R.id.request_code);
        // Once the button is disabled the countdown has begun, and its label reads 60 seconds.
        waitFor(() -> !button.isEnabled());
        assertEquals("60秒后重新获取", button.getText().toString());
        assertFalse(button.isClickable());
        // Idling the main looper moves the countdown: 30 of its 60 seconds leave 30, and 31 more
        // (61 in all) take it past zero, so the button resets and can be tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30秒后重新获取", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("获取验证码", button.getText().toString());
        assertTrue(button.isEnabled());
        assertTrue(button.isClickable());
    }

    @Test
    public void serverRefusalsAreShown() {
        LoginIndex login = open(LoginIndex.class, new Intent(context(), LoginIndex.class).putExtra("isFromWhere", ""));
        ((CheckBox) login.findViewById(R.id.checked)).setChecked(true);
        type(login, R.id.obtain_phone, MOBILE);
        // The server refuses 12345 as a wrong code, and the screen shows its message as a toast.
        type(login, R.id.obtain_code, "12345");
        tap(login, R.id.btn_login);
        waitToast("验证码错误");

        LoginRegister reg = open(LoginRegister.class, new Intent(context(), LoginRegister.class).putExtra("isFromWhere", ""));
        ((CheckBox) reg.findViewById(R.id.checked)).setChecked(true);
        type(reg, R.id.obtain_phone, MOBILE);
        // MOBILE is already registered, so registering it again is refused.
        type(reg, R.id.obtain_pwd, "another88");
        tap(reg, R.id.btn_reg);
        waitToast("该手机号已注册");

        LoginForgetPwd forget = open(LoginForgetPwd.class, new Intent(context(), LoginForgetPwd.class));
        type(forget, R.id.obtain_phone, MOBILE);
        type(forget, R.id.obtain_code, "12345");
        tap(forget, R.id.next);
        waitToast("验证码错误");
        // A refused code keeps the user on the forgotten-password screen instead of moving on to
        // the reset screen.
        assertFalse(forget.isFinishing());
    }

    @Test
    public void anUnreachableServerLeavesTheLoginScreenAsItWas() {
        List<Throwable> crashes = recordWorkerCrashes();
        // The controller is kept so the screen can be paused and resumed around the WeChat answer
        // below.
        ActivityController<LoginIndex> screen = Robolectric.buildActivity(LoginIndex.class,
                new Intent(context(), LoginIndex.class).putExtra("isFromWhere", "")).setup();
        LoginIndex login = screen.get();
        ((CheckBox) login.findViewById(R.id.checked)).setChecked(true);
        // Port 1 on the loopback address takes no connections, so every request from here on
        // fails.
        Helper.baseUrl = "http://127.0.0.1:1/";
        Set<Thread> before = liveThreads();
        type(login, R.id.obtain_phone, MOBILE);
        tap(login, R.id.request_code);
        waitForWorkersToEnd(before);
        idle();
        // After the failed request the code button still shows its starting label, so no countdown
        // was started.
        assertEquals("获取验证码", text(login, R.id.request_code));

        tap(login, R.id.use_pwd_login);
        type(login, R.id.obtain_code, PASSWORD);
        tap(login, R.id.btn_login);
        waitForWorkersToEnd(before);

        screen.pause();
        // The answer arrives while the screen is paused, and resuming it is what sends the code to
        // the unreachable server.
        LoginTest.weChatAnswers("wxcode-test");
        screen.resume();
        waitForWorkersToEnd(before);
        idle();
        assertFalse(login.isFinishing());
        assertNull(nextScreen(login));
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void aTipDialogWithoutAButtonClosesOnConfirm() {
        // AlertDialog is not imported, so this is the package's own dialog class, whose layout has
        // a sure button.
        AlertDialog dialog = new AlertDialog.Builder(open(LoginIndex.class, new Intent(context(), LoginIndex.class))).setTitle("提示").create();
        dialog.show();
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(dialog.isShowing());
    }
}
