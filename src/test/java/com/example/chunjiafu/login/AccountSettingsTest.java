/*
 * Walks the account pages reachable from login, register, the consent screen, about us and the
 * settings hub, plus logout and both password forms. Each screen is built from the intent the
 * previous screen started, so every step also checks the navigation. Server-side effects are
 * checked by calling Helper.httpRequest directly, as serverLogin and the SMS login do, rather than
 * through the UI. Password checks run in a fixed order: local field checks first, then the
 * server's verdict, and only success finishes the screen.
 */
package com.example.chunjiafu.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.extend.AgreePrivacy;
import com.example.chunjiafu.mime.mime.activity.PersonPhone;
import com.example.chunjiafu.mime.mime.activity.ViewAboutUs;
import com.example.chunjiafu.mime.mime.activity.ViewChangingPasswords;
import com.example.chunjiafu.mime.mime.activity.ViewPayment;
import com.example.chunjiafu.mime.mime.activity.ViewPersonInfo;
import com.example.chunjiafu.mime.mime.activity.ViewSetting;
import com.example.chunjiafu.mime.mime.activity.ViewUserProto;
import com.example.chunjiafu.mime.mime.activity.ViewUserSecurity;
import com.example.chunjiafu.mime.mime.address.ViewAddressList;
import com.example.chunjiafu.mime.mime.leaveword.AddMsg;
import com.example.chunjiafu.mime.mime.privacy.Privacy;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Legal pages, the settings hub, logout, account security, about us. */
public class AccountSettingsTest extends AccountTestBase {

    /** The settings screen as the logged-in member centre opens it. */
    private ViewSetting settings() {
        // The hub is reached through the member centre's setting entry, not opened directly, so
        // the entry itself is tested on every use.
        MainActivity main = loadedMemberCentre();
        tap(main, R.id.setting);
        return open(ViewSetting.class, started(main, ViewSetting.class));
    }

    /**
     * Taps an entry, takes the intent started for the target and checks its "txt" title extra. A
     * null title means the target receives none, as with Privacy.
     */
    private static void opens(Activity screen, int entry, Class<?> target, String title) {
        tap(screen, entry);
        Intent next = started(screen, target);
        assertEquals(title, next.getStringExtra("txt"));
    }

    /**
     * Sends the login request straight to the server, so the result shows only which password the
     * server now accepts.
     */
    private static JSONObject serverLogin(String mobile, String password) {
        Map<String, Object> p = new HashMap<>();
        p.put("mobile", mobile);
        p.put("password", password);
        return Helper.httpRequest("login", p);
    }

    @Test
    public void agreementAndPrivacyOpenFromLoginRegisterConsentAndAbout() {
        // Login sends the title "用户协议" while register sends "使用协议"; both privacy links send no
        // title.
        LoginIndex login = open(LoginIndex.class, new Intent(context(), LoginIndex.class).putExtra("isFromWhere", ""));
        opens(login, R.id.proto, ViewUserProto.class, "用户协议");
        opens(login, R.id.privacy, Privacy.class, null);
        LoginRegister reg = open(LoginRegister.class, new Intent(context(), LoginRegister.class).putExtra("isFromWhere", ""));
        opens(reg, R.id.proto, ViewUserProto.class, "使用协议");
        opens(reg, R.id.privacy, Privacy.class, null);

        AgreePrivacy consent = open(AgreePrivacy.class, new Intent(context(), AgreePrivacy.class));
        TextView first = consent.findViewById(R.id.txtFirstContent);
        Spanned text = (Spanned) first.getText();
        // The consent text holds exactly two clickable spans. Each span's own visible text decides
        // which screen it must open and which title it must pass.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(first);
            String shown = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            Intent next = started(consent, shown.equals("《用户协议》") ? ViewUserProto.class : Privacy.class);
            assertEquals(shown.equals("《用户协议》") ? "用户协议" : null, next.getStringExtra("txt"));
        }

        ViewAboutUs about = open(ViewAboutUs.class, new Intent(context(), ViewAboutUs.class));
        opens(about, R.id.member_intro, ViewUserProto.class, "用户协议");
        tap(about, R.id.privacy);
        Privacy privacy = open(Privacy.class, started(about, Privacy.class));
        // Privacy shows its fixed title and loads the bundled HTML asset in its WebView.
        assertEquals("隐私政策", text(privacy, R.id.back_text));
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) privacy.findViewById(R.id.privacy)).getLastLoadedUrl());
        ViewUserProto proto = open(ViewUserProto.class,
                new Intent(context(), ViewUserProto.class).putExtra("txt", "使用协议"));
        assertEquals("使用协议", text(proto, R.id.back_text));
        assertEquals("file:///android_asset/proto.html",
                shadowOf((WebView) proto.findViewById(R.id.proto)).getLastLoadedUrl());
        tap(proto, R.id.backspace);
        assertTrue(proto.isFinishing());
    }

    @Test
    public void settingsHubShowsTheUserAndOpensEachEntry() {
        loginSeededUser();
        ViewSetting setting = settings();
        assertEquals("账户设置", text(setting, R.id.back_text));
        // The hub shows the seeded user's nickname.
        assertEquals("测试用户", text(setting, R.id.nickname));
        tap(setting, R.id.go_person_info);
        started(setting, ViewPersonInfo.class);
        tap(setting, R.id.addManage);
        started(setting, ViewAddressList.class);
        tap(setting, R.id.account_manage);
        started(setting, ViewUserSecurity.class);
        opens(setting, R.id.privacy, Privacy.class, null);
        opens(setting, R.id.userProc, ViewUserProto.class, "用户协议");
        tap(setting, R.id.feedback);
        started(setting, AddMsg.class);
        tap(setting, R.id.about_us);
        started(setting, ViewAboutUs.class);
        tap(setting, R.id.pay_set);
        // The payment screen is opened and left through its back button.
        ViewPayment pay = open(ViewPayment.class, started(setting, ViewPayment.class));
        assertEquals("支付设置", text(pay, R.id.back_text));
        tap(pay, R.id.backspace);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void logoutClearsTheUserAndShowsTheMemberCentreLoggedOut() {
        loginSeededUser();
        ViewSetting setting = settings();
        // Logout finishes the hub and empties the token. TYPE and INVITE then read 0; since 0 is
        // also the default given to getInt, removed keys would pass too.
        tap(setting, R.id.logout);
        assertTrue(setting.isFinishing());
        assertEquals("", Helper.getUserInfo(context(), "user_token"));
        assertEquals(0, context().getSharedPreferences("TYPE", 0).getInt("type", 0));
        assertEquals(0, context().getSharedPreferences("INVITE", 0).getInt("invite", 0));
        // The member centre reopens on page 2 in its logged-out layout.
        MainActivity hub = open(MainActivity.class, started(setting, MainActivity.class));
        assertEquals(2, ((ViewPager2) hub.findViewById(R.id.vp_container)).getCurrentItem());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.not_login).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.u_user).getVisibility());
    }

    @Test
    public void securityShowsTheMaskedPhoneAndChangesThePassword() throws Exception {
        loginSeededUser();
        ViewSetting setting = settings();
        tap(setting, R.id.account_manage);
        ViewUserSecurity security = open(ViewUserSecurity.class, started(setting, ViewUserSecurity.class));
        assertEquals("修改登录密码", text(security, R.id.txt_pwd));
        tap(security, R.id.psnPhone);
        PersonPhone phone = open(PersonPhone.class, started(security, PersonPhone.class));
        // Only the phone's first three and last four digits are shown.
        assertEquals("138****0000", text(phone, R.id.showphone));

        tap(security, R.id.psnPasswd);
        // Opening the password form also finishes the security screen.
        assertTrue(security.isFinishing());
        ViewChangingPasswords change = open(ViewChangingPasswords.class, started(security, ViewChangingPasswords.class));
        assertEquals("修改密码", text(change, R.id.back_text));
        assertEquals(View.VISIBLE, change.findViewById(R.id.pwd_01).getVisibility());
        // The first check is for an empty old password. A wrong old password or a mismatched
        // confirmation then gets one combined local message. With matching new fields, the server
        // rejects the wrong old password, and the correct one succeeds.
        tap(change, R.id.change_passwd);
        waitToast("旧密码不能为空");
        type(change, R.id.old_pwd, "wrongold1");
        type(change, R.id.new_pwd, "newpass77");
        type(change, R.id.sure_pwd, "newpass78");
        tap(change, R.id.change_passwd);
        waitToast("旧密码错误或新密码与确认密码不一致");
        type(change, R.id.sure_pwd, "newpass77");
        tap(change, R.id.change_passwd);
        waitToast("原密码错误");
        type(change, R.id.old_pwd, PASSWORD);
        tap(change, R.id.change_passwd);
        waitToast("密码修改成功");
        assertTrue(change.isFinishing());
        // A successful change stores a new token and keeps the phone number. On the server the new
        // password now logs in with status 1000, while the old one gets 1001.
        String token = Helper.getUserInfo(context(), "user_token");
        assertNotEquals(TOKEN, token);
        assertEquals(MOBILE, Helper.getUserInfo(context(), "phone"));
        assertEquals(1000, serverLogin(MOBILE, "newpass77").getInt("status"));
        assertEquals(1001, serverLogin(MOBILE, PASSWORD).getInt("status"));
    }

    @Test
    public void anAccountWithoutPasswordSetsOne() throws Exception {
        // the seeded user 3 has no password; he logs in by SMS code
        Map<String, Object> p = new HashMap<>();
        p.put("mobile", "13700000000");
        JSONObject code = Helper.httpRequest("valid_mobile", p).getJSONObject("data");
        p.put("valid_code", code.getString("valid_code"));
        p.put("sid", code.getString("sid"));
        JSONObject session = Helper.httpRequest("smsLogin", p).getJSONObject("data");
        Helper.setUserInfo(context(), session.getString("user_token"), "13700000000", false);

        ViewSetting setting = settings();
        tap(setting, R.id.account_manage);
        ViewUserSecurity security = open(ViewUserSecurity.class, started(setting, ViewUserSecurity.class));
        // Without a password, the entry reads 设置密码 and the form hides the old-password row.
        assertEquals("设置密码", text(security, R.id.txt_pwd));
        tap(security, R.id.psnPasswd);
        ViewChangingPasswords set = open(ViewChangingPasswords.class, started(security, ViewChangingPasswords.class));
        assertEquals("设置密码", text(set, R.id.back_text));
        assertEquals(View.GONE, set.findViewById(R.id.pwd_01).getVisibility());
        // The set form checks in this order: empty new password, empty confirmation, mismatch,
        // then success.
        tap(set, R.id.change_passwd);
        waitToast("需设密码不能为空");
        type(set, R.id.new_pwd, "first123");
        tap(set, R.id.change_passwd);
        waitToast("确认密码不能为空");
        type(set, R.id.sure_pwd, "first124");
        tap(set, R.id.change_passwd);
        waitToast("设置密码与确认密码不一致");
        type(set, R.id.sure_pwd, "first123");
        tap(set, R.id.change_passwd);
        waitToast("密码设置成功");
        assertTrue(set.isFinishing());
        assertEquals(1000, serverLogin("13700000000", "first123").getInt("status"));
    }

    @Test
    public void anUnreachableServerLeavesThePasswordScreensAsTheyWere() {
        loginSeededUser();
        // The base URL points where the test expects no answer, so every request from here on
        // fails.
        Helper.baseUrl = "http://127.0.0.1:1/";
        // The thread snapshot taken before the taps lets waitForWorkersToEnd wait for the request
        // threads they start, so the assertions run only after both requests have failed.
        Set<Thread> before = liveThreads();
        // TYPE is written as 2 before the change form and as 1 before the set form, matching the
        // fields each is then filled with.
        context().getSharedPreferences("TYPE", 0).edit().putInt("type", 2).commit();
        ViewChangingPasswords change = open(ViewChangingPasswords.class, new Intent(context(), ViewChangingPasswords.class));
        type(change, R.id.old_pwd, PASSWORD);
        type(change, R.id.new_pwd, "newpass77");
        type(change, R.id.sure_pwd, "newpass77");
        tap(change, R.id.change_passwd);
        context().getSharedPreferences("TYPE", 0).edit().putInt("type", 1).commit();
        ViewChangingPasswords set = open(ViewChangingPasswords.class, new Intent(context(), ViewChangingPasswords.class));
        type(set, R.id.new_pwd, "first123");
        type(set, R.id.sure_pwd, "first123");
        tap(set, R.id.change_passwd);
        waitForWorkersToEnd(before);
        // Both failures leave the screens open and the stored token unchanged.
        assertFalse(change.isFinishing());
        assertFalse(set.isFinishing());
        assertEquals(TOKEN, Helper.getUserInfo(context(), "user_token"));
    }

    @Test
    public void aboutUsShowsVersionAndCopyright() {
        loginSeededUser();
        ViewSetting setting = settings();
        tap(setting, R.id.about_us);
        ViewAboutUs about = open(ViewAboutUs.class, started(setting, ViewAboutUs.class));
        assertEquals("关于我们", text(about, R.id.back_text));
        // The version is compared with the app's own string resource rather than a fixed text.
        assertEquals(about.getString(R.string.app_version), text(about, R.id.version_tv));
        assertEquals("Copyright ©2020-" + Calendar.getInstance().get(Calendar.YEAR), text(about, R.id.date));
        assertEquals("示例商城 shop.example 版权所有", text(about, R.id.proprietorial));
    }
}
