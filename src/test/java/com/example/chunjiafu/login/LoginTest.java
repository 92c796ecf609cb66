/*
 * Runs the account screens end to end against the test server: SMS codes on the login, register
 * and forgotten-password screens, login by code, by password and through WeChat, registration and
 * a password reset. Each test enters through the hub's member centre where it can, follows the
 * intents each screen starts with started or waitStarted, and opens the next screen from that very
 * intent so its extras are the real ones. A successful login is checked by the phone Helper saved,
 * the screen finishing, and the hub opening on the member page with the user's nickname. Tests
 * that start network workers wait for them to end before returning.
 */
package com.example.chunjiafu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

/** SMS codes, the three ways to log in, register and the forgotten password. */
public class LoginTest extends AccountTestBase {

    /** The login screen as the member centre opens it. */
    private LoginIndex loginFromMemberCentre() {
        MainActivity main = memberCentre();
        // v_login on the member page starts LoginIndex; opening the screen from that intent keeps
        // whatever extras the hub put on it.
        tap(main, R.id.v_login);
        return open(LoginIndex.class, started(main, LoginIndex.class));
    }

    private static void requestCode(Activity screen, String mobile) {
        type(screen, R.id.obtain_phone, mobile);
        tap(screen, R.id.request_code);
    }

    private static void waitCode(Activity screen) {
        // The tests take a six-character code field as the sign that a code came back; nothing
        // here types the code in.
        waitFor(() -> text(screen, R.id.obtain_code).length() == 6);
    }

    /** The hub a login opens: it shows the member centre of the logged-in user. */
    private static void assertHubShowsMember(Intent hub, String nickname) {
        MainActivity main = open(MainActivity.class, hub);
        // Index 2 is the pager page that shows the member centre; the nickname appears there once
        // the profile request answers.
        assertEquals(2, ((ViewPager2) main.findViewById(R.id.vp_container)).getCurrentItem());
        waitFor(() -> nickname.equals(text(main, R.id.u_name)));
    }

    @Test
    public void smsCodeOnLoginRegisterAndForgetScreens() {
        Set<Thread> before = liveThreads();
        LoginIndex login = loginFromMemberCentre();
        // An empty number and the seven-digit 1380000 are each refused with their own toast.
        requestCode(login, "");
        waitToast("手机号不能为空");
        requestCode(login, "1380000");
        waitToast("请输入有效地手机号");
        requestCode(login, MOBILE);
        waitCode(login);
        // The label now counts down, and the button stays disabled until the countdown ends.
        assertTrue(text(login, R.id.request_code).endsWith("秒后重新获取"));
        assertFalse(login.findViewById(R.id.request_code).isEnabled());

        tap(login, R.id.use_reg);
        LoginRegister reg = open(LoginRegister.class, started(login, LoginRegister.class));
        // 12345678901 has eleven digits but its second digit is 2, which InfoVerify refuses as
        // LoginRulesTest shows for 128….
        requestCode(reg, "12345678901");
        waitToast("请输入有效地手机号");
        requestCode(reg, "13612345678");
        waitCode(reg);

        // forget_pwd only shows in password mode (see loginSwitchesBetweenCodeAndPasswordMode), so
        // that mode is switched on first.
        tap(login, R.id.use_pwd_login);
        tap(login, R.id.forget_pwd);
        LoginForgetPwd forget = open(LoginForgetPwd.class, started(login, LoginForgetPwd.class));
        requestCode(forget, "");
        waitToast("手机号不能为空");
        // 13612345678 is not registered yet, so this screen refuses it, while the register screen
        // above accepted it.
        requestCode(forget, "13612345678");
        waitToast("该手机号未注册");
        requestCode(forget, MOBILE);
        waitCode(forget);
        waitForWorkersToEnd(before);
    }

    @Test
    public void smsLoginNeedsTheAgreementThenOpensTheMemberCentre() {
        Set<Thread> before = liveThreads();
        LoginIndex login = loginFromMemberCentre();
        requestCode(login, MOBILE);
        waitCode(login);
        // Without the agreement box checked the login is refused even though the code is right.
        tap(login, R.id.btn_login);
        waitToast("请勾选同意《使用协议》《隐私政策》");
        ((CheckBox) login.findViewById(R.id.checked)).setChecked(true);
        tap(login, R.id.btn_login);
        Intent hub = waitStarted(login, MainActivity.class);
        waitFor(login::isFinishing);
        assertEquals(MOBILE, Helper.getUserInfo(context(), "phone"));
        // A login also stores an invite flag of 1 in the INVITE preferences.
        assertEquals(1, context().getSharedPreferences("INVITE", 0).getInt("invite", 0));
        assertHubShowsMember(hub, "测试用户");
        waitForWorkersToEnd(before);
    }

    @Test
    public void loginSwitchesBetweenCodeAndPasswordMode() {
        LoginIndex login = loginFromMemberCentre();
        EditText field = login.findViewById(R.id.obtain_code);
        requestCode(login, MOBILE);
        waitCode(login);
        tap(login, R.id.use_pwd_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.variable_passwd).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.forget_pwd).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.request_code).getVisibility());
        // The same field serves for the code and the password: switching clears it, changes the
        // hint and turns on the password input variation.
        assertEquals("请输入密码", field.getHint().toString());
        assertEquals("", field.getText().toString());
        assertTrue((field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

        tap(login, R.id.use_verify_login);
        assertEquals(View.GONE, login.findViewById(R.id.variable_passwd).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.request_code).getVisibility());
        assertEquals("请输入验证码", field.getHint().toString());
        // Back in code mode the field takes numbers only.
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        // the running countdown is stopped, so a new code can be asked for at once
        assertEquals("获取验证码", text(login, R.id.request_code));
        assertTrue(login.findViewById(R.id.request_code).isEnabled());
    }

    @Test
    public void passwordLoginChecksThePasswordThenLogsIn() {
        LoginIndex login = loginFromMemberCentre();
        tap(login, R.id.use_pwd_login);
        ((CheckBox) login.findViewById(R.id.checked)).setChecked(true);
        type(login, R.id.obtain_phone, MOBILE);
        tap(login, R.id.btn_login);
        // The checks come in order: empty, then shorter than 8 (abc12 has five), then a wrong
        // password refused by the server, and finally PASSWORD logs in.
        waitToast("密码不能为空");
        type(login, R.id.obtain_code, "abc12");
        tap(login, R.id.btn_login);
        waitToast("密码长度至少8位");
        type(login, R.id.obtain_code, "abc123456");
        tap(login, R.id.btn_login);
        waitToast("密码错误");
        type(login, R.id.obtain_code, PASSWORD);
        tap(login, R.id.btn_login);
        Intent hub = waitStarted(login, MainActivity.class);
        assertEquals(MOBILE, Helper.getUserInfo(context(), "phone"));
        assertHubShowsMember(hub, "测试用户");
    }

    /** What the WeChat app hands back to wxapi.WXEntryActivity after the user approves a login. */
    static void weChatAnswers(String code) {
        // errCode 0 means the user approved; the code is what the login screen later sends to the
        // server.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = "wechat_sdk_demo_test";
        Bundle extras = new Bundle();
        // The response is written into the extras the same way the SDK writes it, so
        // WXEntryActivity can read it back.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        // The CHECK_SUM call takes the same content, SDK version and package that are set as
        // extras beside it.
        Intent intent = new Intent().putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, 0x26080000)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM,
                        com.tencent.mm.opensdk.channel.a.a.a(content, 0x26080000, "com.tencent.mm"));
        // WXEntryActivity finishes as soon as it has handled the answer.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatLoginSaysWhenThereIsNoWeChatThenLogsInOrBindsOnItsAnswer() {
        Set<Thread> before = liveThreads();
        MainActivity main = memberCentre();
        tap(main, R.id.v_login);
        Intent loginIntent = started(main, LoginIndex.class);
        ActivityController<LoginIndex> screen = Robolectric.buildActivity(LoginIndex.class, loginIntent).setup();
        LoginIndex login = screen.get();
        // The first tap fails on the agreement; with the box checked, the second fails because no
        // WeChat app is installed on the test device.
        tap(login, R.id.request_wx);
        waitToast("请勾选同意《使用协议》《隐私政策》");
        ((CheckBox) login.findViewById(R.id.checked)).setChecked(true);
        tap(login, R.id.request_wx);
        waitToast("未检测到微信应用");

        // the seeded user's WeChat is bound: its answer logs him in
        screen.pause();
        weChatAnswers("wxcode-test");
        // Resuming the screen is what makes it act on the answer, so it is paused first, as if the
        // user had switched to WeChat.
        screen.resume();
        Intent hub = waitStarted(login, MainActivity.class);
        waitFor(login::isFinishing);
        // A WeChat login stores a user token as well as the phone.
        assertFalse(Helper.getUserInfo(context(), "user_token").isEmpty());
        assertEquals(MOBILE, Helper.getUserInfo(context(), "phone"));
        assertHubShowsMember(hub, "测试用户");

        // a WeChat with no phone yet: the bind dialog binds one and logs in (the used code of the
        // first login, still in LoginIndex.s_code, is refused by the server and logs no one in)
        context().getSharedPreferences("UserInfo", 0).edit().clear().commit();
        // A fresh screen built from the same hub intent, with no one logged in now that the
        // UserInfo preferences are cleared.
        ActivityController<LoginIndex> screen2 = Robolectric.buildActivity(LoginIndex.class, loginIntent).setup();
        LoginIndex login2 = screen2.get();
        idle();
        screen2.pause();
        weChatAnswers("wxcode-new-user");
        screen2.resume();
        // An unbound WeChat opens a dialog asking for a phone instead of starting the hub.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog bind = ShadowDialog.getLatestDialog();
        ((EditText) bind.findViewById(R.id.obtain_phone)).setText("13612345678");
        // tap only reaches views in an activity's window, so the dialog's button is clicked
        // directly after the gate is reopened.
        allowClick();
        bind.findViewById(R.id.ver_code).performClick();
        waitFor(() -> ((TextView) bind.findViewById(R.id.obtain_code)).getText().length() == 6);
        bind.findViewById(R.id.wechat_authorization).performClick();
        Intent hub2 = waitStarted(login2, MainActivity.class);
        waitFor(() -> !bind.isShowing());
        // Only one hub is started for the bind.
        assertNull(nextScreen(login2));
        assertEquals("13612345678", Helper.getUserInfo(context(), "phone"));
        // The new user's default nickname ends in the phone's last four digits: 13612345678 gives
        // 用户5678.
        assertHubShowsMember(hub2, "用户5678");
        waitForWorkersToEnd(before);
    }

    /**
     * The agreement is checked first so that only the phone and password decide the outcome.
     */
    private static void passwordLogin(LoginIndex login, String mobile, String password) {
        ((CheckBox) login.findViewById(R.id.checked)).setChecked(true);
        type(login, R.id.obtain_phone, mobile);
        type(login, R.id.obtain_code, password);
        tap(login, R.id.btn_login);
    }

    @Test
    public void registerThenTheNewUserLogsIn() {
        Set<Thread> before = liveThreads();
        MainActivity main = memberCentre();
        tap(main, R.id.v_reg);
        LoginRegister reg = open(LoginRegister.class, started(main, LoginRegister.class));
        type(reg, R.id.obtain_phone, "13612345678");
        tap(reg, R.id.btn_reg);
        // With neither a password nor a code the registration is refused; both are then given, and
        // the agreement is still required.
        waitToast("密码或验证码至少填写其中一项");
        tap(reg, R.id.request_code);
        waitCode(reg);
        type(reg, R.id.obtain_pwd, "newpass88");
        tap(reg, R.id.btn_reg);
        waitToast("请勾选同意《使用协议》《隐私政策》");
        ((CheckBox) reg.findViewById(R.id.checked)).setChecked(true);
        tap(reg, R.id.btn_reg);
        Intent hub = waitStarted(reg, MainActivity.class);
        waitFor(reg::isFinishing);
        assertEquals("13612345678", Helper.getUserInfo(context(), "phone"));
        // Registration itself logs the new user in.
        assertHubShowsMember(hub, "用户5678");

        LoginRegister again = open(LoginRegister.class, new Intent(context(), LoginRegister.class).putExtra("isFromWhere", ""));
        tap(again, R.id.direct_login);
        Intent loginIntent = started(again, LoginIndex.class);
        // direct_login marks the login screen it opens as coming from registration.
        assertEquals("isFromRegister", loginIntent.getStringExtra("isFromWhere"));
        LoginIndex login = open(LoginIndex.class, loginIntent);
        tap(login, R.id.use_pwd_login);
        passwordLogin(login, "13612345678", "newpass88");
        waitStarted(login, MainActivity.class);
        waitForWorkersToEnd(before);
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() {
        Set<Thread> before = liveThreads();
        LoginIndex login = loginFromMemberCentre();
        tap(login, R.id.use_pwd_login);
        tap(login, R.id.forget_pwd);
        LoginForgetPwd forget = open(LoginForgetPwd.class, started(login, LoginForgetPwd.class));
        type(forget, R.id.obtain_phone, MOBILE);
        // Tapping next without a code is refused before any code has been requested.
        tap(forget, R.id.next);
        waitToast("请输入验证码");
        tap(forget, R.id.request_code);
        waitCode(forget);
        tap(forget, R.id.next);
        LoginResetPwd reset = open(LoginResetPwd.class, waitStarted(forget, LoginResetPwd.class));
        // Opening the reset screen closes the forgotten-password one.
        waitFor(forget::isFinishing);
        type(reset, R.id.reset_pwd, "new12");
        tap(reset, R.id.reset_login);
        // The reset screen keeps the same minimum of 8 characters; new12 has five.
        waitToast("密码长度至少8位");
        type(reset, R.id.reset_pwd, "newpass99");
        tap(reset, R.id.reset_login);
        waitFor(reset::isFinishing);

        // login is the screen opened at the start, still in password mode: the old PASSWORD is now
        // refused and the new one logs in.
        passwordLogin(login, MOBILE, PASSWORD);
        waitToast("密码错误");
        passwordLogin(login, MOBILE, "newpass99");
        waitStarted(login, MainActivity.class);
        waitForWorkersToEnd(before);
    }
}
