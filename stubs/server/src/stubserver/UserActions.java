package stubserver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** SMS codes, login, register, password reset, WeChat login and binding. */
final class UserActions extends Actions {
    /** WeChat login codes already turned in: like WeChat's, each code works once. */
    private final Set<String> usedWxCodes = new HashSet<>();

    UserActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("valid_mobile", this::validMobile);
        r.add("smsLogin", this::smsLogin);
        r.add("login", this::login);
        r.add("reg", this::reg);
        r.add("forgetPass", this::forgetPass);
        r.add("regPass", this::regPass);
        r.add("wxLgoinApp", this::wxLogin);
        r.add("bindWeChatApp", this::bindWeChat);
    }

    /** data of a successful login: a fresh token. */
    private Map<String, Object> session(Store.User u) {
        return Json.obj("user_token", store.issueToken(u), "isVIP", u.isVip() ? 1 : 0, "user_id", u.id);
    }

    /** Sets the inviter from invitation_id (a user id) or invitation_mobile, if known. */
    private void invitedBy(Store.User u, Req req) {
        Store.User by = store.users.get(req.integer("invitation_id", 0));
        if (by == null && req.has("invitation_mobile")) by = store.userByMobile(req.text("invitation_mobile"));
        if (by != null && by != u) u.inviterId = by.id;
    }

    // The SMS gateway is not there: the code is returned in data.valid_code.
    private Map<String, Object> validMobile(Req req) {
        String mobile = req.text("mobile");
        if (!isMobile(mobile)) return fail("status", FAIL, "请输入有效的手机号");
        if ("forget".equals(req.text("act")) && store.userByMobile(mobile) == null) return fail("status", FAIL, "该手机号未注册");
        Store.Sms s = store.issueSms(mobile);
        return reply("status", OK, "msg", "验证码已发送", "data", Json.obj("sid", s.sid, "valid_code", s.code));
    }

    private Map<String, Object> smsLogin(Req req) {
        String mobile = req.text("mobile");
        if (!isMobile(mobile)) return fail("status", FAIL, "请输入有效的手机号");
        if (!store.useSms(mobile, req.text("valid_code"), req.str("sid"))) return fail("status", FAIL, "验证码错误");
        Store.User u = store.userByMobile(mobile);
        if (u == null) {
            u = store.newUser(mobile);
            invitedBy(u, req);
        }
        return reply("status", OK, "msg", "登录成功", "data", session(u));
    }

    private Map<String, Object> login(Req req) {
        Store.User u = store.userByMobile(req.text("mobile"));
        if (u == null) return fail("status", FAIL, "该手机号未注册");
        if (u.password.isEmpty()) return fail("status", FAIL, "尚未设置密码，请使用验证码登录");
        if (!u.password.equals(req.text("password"))) return fail("status", FAIL, "密码错误");
        return reply("status", OK, "msg", "登录成功", "data", session(u));
    }

    private Map<String, Object> reg(Req req) {
        String mobile = req.text("mobile");
        String password = req.text("password"), code = req.text("valid_code");
        if (!isMobile(mobile)) return fail("status", FAIL, "请输入有效的手机号");
        if (store.userByMobile(mobile) != null) return fail("status", FAIL, "该手机号已注册");
        if (password.isEmpty() && code.isEmpty()) return fail("status", FAIL, "密码或验证码至少填写其中一项");
        if (!code.isEmpty() && !store.useSms(mobile, code, req.str("sid"))) return fail("status", FAIL, "验证码错误");
        if (!password.isEmpty() && password.length() < 6) return fail("status", FAIL, "密码长度至少6位");
        Store.User u = store.newUser(mobile);
        u.password = password;
        invitedBy(u, req);
        return reply("status", OK, "msg", "注册成功", "data", session(u));
    }

    private Map<String, Object> forgetPass(Req req) {
        String mobile = req.text("mobile");
        Store.User u = store.userByMobile(mobile);
        if (u == null) return fail("status", FAIL, "该手机号未注册");
        if (!store.useSms(mobile, req.text("valid_code"), req.str("sid"))) return fail("status", FAIL, "验证码错误");
        u.resetAllowed = true;
        return reply("status", OK, "msg", "验证成功", "data", Json.obj("user_id", u.id, "mobile", u.mobile));
    }

    private Map<String, Object> regPass(Req req) {
        Store.User u = store.users.get(req.integer("user_id", 0));
        if (u == null || !u.mobile.equals(req.text("mobile")) || !u.resetAllowed) return fail("status", FAIL, "请先验证手机号");
        String password = req.text("password");
        if (password.length() < 6) return fail("status", FAIL, "密码长度至少6位");
        u.password = password;
        u.resetAllowed = false;
        store.dropTokens(u);
        return reply("status", OK, "msg", "密码已重置", "data", Json.obj("user_token", store.issueToken(u)));
    }

    private Map<String, Object> wxLogin(Req req) {
        String code = req.text("code");
        // Any non-empty string that has not been turned in before passes this check, so the stub
        // accepts made-up codes, unlike WeChat, which accepts only codes that it issued itself.
        if (code.isEmpty() || !usedWxCodes.add(code)) return fail("code", FAIL, "微信授权失败");
        String unionid = Store.unionidFor(code);
        Store.User u = store.userByUnionid(unionid);
        if (u == null) return reply("code", -1000, "msg", "请绑定手机号", "data", Json.obj("unionid", unionid));
        Map<String, Object> data = session(u);
        data.put("mobile", u.mobile);
        return reply("code", OK, "msg", "登录成功", "data", data);
    }

    private Map<String, Object> bindWeChat(Req req) {
        String mobile = req.text("mobile"), unionid = req.text("unionid");
        if (unionid.isEmpty()) return fail("code", FAIL, "微信授权失败");
        if (!isMobile(mobile)) return fail("code", FAIL, "请输入有效的手机号");
        if (!store.useSms(mobile, req.text("valid_code"), req.str("sid"))) return fail("code", FAIL, "验证码错误");
        Store.User other = store.userByUnionid(unionid);
        Store.User u = store.userByMobile(mobile);
        if (other != null && other != u) return fail("code", FAIL, "该微信已绑定其他手机号");
        if (u != null && u.unionid != null && !u.unionid.equals(unionid)) return fail("code", FAIL, "该手机号已绑定其他微信");
        if (u == null) u = store.newUser(mobile);
        u.unionid = unionid;
        return reply("code", OK, "msg", "绑定成功", "data", session(u));
    }
}
