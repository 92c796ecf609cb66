package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Member centre, profile edits, password change, image uploads, team, wallet, messages, invitation code. */
final class MemberActions extends Actions {
    MemberActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("personCenter", this::personCenter);
        r.add("personMsg", this::personMsg);
        r.add("unameEdit", this::unameEdit);
        r.add("usexEdit", this::usexEdit);
        r.add("brothEdit", this::brothEdit);
        r.add("passEdit", this::passEdit);
        r.add("headImgUpload", this::headImgUpload);
        r.add("imgUpload", this::imgUpload);
        r.add("logout", this::logout);
        r.add("get_relation_lists", this::relationLists);
        r.add("get_bonus_lists_wallet", this::bonusLists);
        r.add("getUserMsgList", this::msgList);
        r.add("addMsg", this::addMsg);
        r.add("delMsg", this::delMsg);
        r.add("getWXACodeUnlimited", this::invitationCode);
        // Merchant side, not called by the app: answer a message, credit a bonus.
        r.add("admin_reply_msg", this::adminReplyMsg);
        r.add("admin_add_bonus", this::adminAddBonus);
    }

    private Map<String, Object> personCenter(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int normal = 0, vip = 0;
        for (Store.User o : store.users.values()) {
            if (o.inviterId != u.id) continue;
            if (o.isVip()) vip++;
            else normal++;
        }
        return reply("status", OK, "data", Json.obj(
                "nickname", u.nickname,
                "password", u.password.isEmpty() ? 1 : 2,
                "mobile", u.mobile,
                "isVIP", u.isVip() ? 1 : 0,
                "head_img", u.headImg,
                "members", Json.obj("normal", normal, "vip", vip, "all", normal + vip),
                "wallet", Json.obj("balance", Store.price(u.balance), "frozen", Store.price(u.frozen))));
    }

    private Map<String, Object> personMsg(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        return reply("status", OK, "data", Json.obj(
                "head_img", u.headImg,
                "nickname", u.nickname,
                "isVIP", u.isVip() ? 1 : 0,
                "vip_expiration_date_format", u.isVip() ? u.vipUntil : "",
                "sex", u.sex == 1 ? "男" : u.sex == 2 ? "女" : "保密",
                "borth", u.borth));
    }

    private Map<String, Object> unameEdit(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String name = req.text("nickname");
        if (name.isEmpty()) return fail("status", FAIL, "昵称不能为空");
        if (name.length() > 20) return fail("status", FAIL, "昵称不能超过20个字");
        u.nickname = name;
        return reply("status", 1004, "msg", "修改成功");
    }

    private Map<String, Object> usexEdit(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int sex = req.integer("sex", -1);
        if (sex < 0 || sex > 2) return fail("status", FAIL, "性别参数错误");
        u.sex = sex;
        return reply("status", 1004, "msg", "修改成功");
    }

    private Map<String, Object> brothEdit(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String b = req.text("borth");
        try {
            if (LocalDate.parse(b).isAfter(LocalDate.now())) return fail("status", FAIL, "生日不能晚于今天");
        } catch (DateTimeParseException e) {
            return fail("status", FAIL, "日期格式错误");
        }
        u.borth = b;
        return reply("status", 1004, "msg", "修改成功");
    }

    private Map<String, Object> passEdit(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String old = req.text("password"), nw = req.text("newpassword"), re = req.text("repassword");
        if (!u.password.isEmpty() && !u.password.equals(old)) return fail("status", FAIL, "原密码错误");
        if (nw.length() < 6) return fail("status", FAIL, "密码长度至少6位");
        if (!nw.equals(re)) return fail("status", FAIL, "两次输入的密码不一致");
        u.password = nw;
        store.dropTokens(u);
        return reply("status", 1004, "msg", "修改成功", "data", Json.obj("user_token", store.issueToken(u)));
    }

    /** Stores part "file"; returns its path "uploads/NAME" or null when there is no file. */
    private String store(Req req) {
        Req.Upload f = req.files.get("file");
        if (f == null || f.bytes.length == 0) return null;
        String name = f.fileName == null ? "" : f.fileName.toLowerCase(Locale.ROOT);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        if (!ext.matches("png|jpg|jpeg|gif|webp")) ext = f.contentType.contains("png") ? "png" : "jpg";
        String type = ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
        return store.putUpload(ext, type, f.bytes);
    }

    private Map<String, Object> headImgUpload(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String path = store(req);
        if (path == null) return fail("status", FAIL, "请选择图片");
        u.headImg = path;
        return reply("status", 1004, "msg", "上传成功", "data", path);
    }

    private Map<String, Object> imgUpload(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String path = store(req);
        if (path == null) return fail("status", FAIL, "请选择图片");
        return reply("status", OK, "msg", "上传成功", "data", path);
    }

    private Map<String, Object> logout(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        store.tokens.remove(req.has("user_token") ? req.text("user_token") : req.text("token"));
        return reply("status", OK, "msg", "已退出登录");
    }

    /** Users this user invited: status 1 normal, 2 VIP, 3 all; newest first. */
    private Map<String, Object> relationLists(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int status = req.integer("status", 3);
        if (status < 1 || status > 3) return fail("status", FAIL, "参数错误");
        List<Store.User> found = new ArrayList<>();
        for (Store.User o : store.users.values()) {
            if (o.inviterId == u.id && (status == 3 || (status == 2) == o.isVip())) found.add(o);
        }
        found.sort(Comparator.comparingLong((Store.User o) -> o.regTime).thenComparingInt(o -> o.id).reversed());
        List<Object> rows = new ArrayList<>();
        for (Store.User o : slice(found, page(req), limit(req, 15))) {
            int promo = 0;
            for (Store.User x : store.users.values()) if (x.inviterId == o.id) promo++;
            rows.add(Json.obj(
                    "head_img", o.headImg,
                    "nickname", o.nickname,
                    "mobile", Store.maskMobile(o.mobile),
                    "promoNums", promo,
                    "reg_time", Store.time(o.regTime)));
        }
        return reply("status", OK, "data", rows);
    }

    /** Wallet income records: status "balance" (available) or "frozen" (estimated); newest first. */
    private Map<String, Object> bonusLists(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String status = req.text("status");
        boolean frozen = status.equals("frozen");
        String total = Store.price(frozen ? u.frozen : u.balance);
        if (!frozen && !status.equals("balance")) return reply("status", FAIL, "msg", "参数错误", "data", Json.obj("total", total, "lists", new ArrayList<>()));
        List<Store.Bonus> found = new ArrayList<>();
        for (Store.Bonus b : store.bonuses) if (b.userId == u.id && b.frozen == frozen) found.add(b);
        found.sort(Comparator.comparingLong((Store.Bonus b) -> b.time).reversed());
        List<Object> rows = new ArrayList<>();
        for (Store.Bonus b : slice(found, page(req), limit(req, 15))) {
            Store.User from = store.users.get(b.fromId);
            rows.add(Json.obj(
                    "head_img", from == null ? "img/head/u0.png" : from.headImg,
                    "nickname", from == null ? "" : from.nickname,
                    "income_mobile", from == null ? "" : Store.maskMobile(from.mobile),
                    "format_bonus", "+" + Store.price(b.cents),
                    "format_date", Store.time(b.time),
                    "remark", b.remark));
        }
        return reply("status", OK, "data", Json.obj("total", total, "lists", rows));
    }

    private static Map<String, Object> msgRow(Store.Msg msg) {
        return Json.obj(
                "msg_id", msg.id,
                "title", msg.title,
                "content", msg.content,
                "submit_time", Store.time(msg.submitted),
                "feedback", msg.feedback,
                "feedback_time", msg.replied == 0 ? null : Store.time(msg.replied));
    }

    private Map<String, Object> msgList(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        List<Store.Msg> found = new ArrayList<>();
        for (Store.Msg msg : store.msgs.values()) if (msg.userId == u.id) found.add(0, msg); // newest first
        List<Object> rows = new ArrayList<>();
        for (Store.Msg msg : slice(found, page(req), limit(req, 14))) rows.add(msgRow(msg));
        return reply("status", OK, "msg", "", "data", rows);
    }

    private Map<String, Object> addMsg(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String title = req.text("msg-title"), content = req.text("msg-content");
        if (title.isEmpty() || content.isEmpty()) return fail("status", FAIL, "留言标题和内容都要填写哦");
        if (title.length() > 50) return fail("status", FAIL, "留言标题不能超过50个字");
        if (content.length() > 500) return fail("status", FAIL, "留言内容不能超过500个字");
        Store.Msg msg = new Store.Msg();
        msg.id = store.newMsgId();
        msg.userId = u.id;
        msg.title = title;
        msg.content = content;
        msg.submitted = Store.now();
        store.msgs.put(msg.id, msg);
        return reply("status", OK, "msg", "留言成功");
    }

    private Map<String, Object> delMsg(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Msg msg = store.msgs.get(req.integer("msg_id", 0));
        if (msg == null || msg.userId != u.id) return fail("status", FAIL, "留言不存在");
        store.msgs.remove(msg.id);
        return reply("status", OK, "msg", "删除成功");
    }

    private Map<String, Object> adminReplyMsg(Req req) {
        Store.Msg msg = store.msgs.get(req.integer("msg_id", 0));
        if (msg == null) return both(FAIL, "msg", "留言不存在");
        if (req.text("feedback").isEmpty()) return both(FAIL, "msg", "回复内容不能为空");
        msg.feedback = req.text("feedback");
        msg.replied = Store.now();
        return both(OK, "msg", "已回复");
    }

    /** A bonus for user_id from from_id: amount, status balance|frozen, remark; adds to that wallet field. */
    private Map<String, Object> adminAddBonus(Req req) {
        Store.User u = store.users.get(req.integer("user_id", 0));
        if (u == null || !store.users.containsKey(req.integer("from_id", 0))) return both(FAIL, "msg", "用户不存在");
        String status = req.text("status");
        if (!status.equals("balance") && !status.equals("frozen")) return both(FAIL, "msg", "参数错误");
        long cents;
        try {
            cents = Store.cents(req.text("amount"));
        } catch (RuntimeException e) {
            return both(FAIL, "msg", "金额错误");
        }
        if (cents <= 0) return both(FAIL, "msg", "金额错误");
        Store.Bonus b = new Store.Bonus();
        b.userId = u.id;
        b.fromId = req.integer("from_id", 0);
        b.cents = cents;
        b.frozen = status.equals("frozen");
        b.time = Store.now();
        b.remark = req.text("remark");
        store.bonuses.add(b);
        if (b.frozen) u.frozen += cents;
        else u.balance += cents;
        return both(OK, "msg", "已入账");
    }

    /**
     * The invitation poster code, answered as Base64 text of a PNG (not JSON): a square code
     * drawn from page + "?" + scene, width x width, transparent when is_hyaline, lines in line_color.
     */
    private Map<String, Object> invitationCode(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String scene = req.text("scene"), page = req.text("page");
        if (scene.isEmpty() || scene.length() > 32) return fail("code", FAIL, "scene 长度应为1-32个字符");
        int width = Math.max(280, Math.min(1280, req.integer("width", 430)));
        int rgb = 0;
        Object c = req.params.get("line_color");
        if (c instanceof Map && !"true".equals(req.text("auto_color"))) {
            Map<String, Object> m = Store.asMap(c);
            rgb = (channel(m.get("r")) << 16) | (channel(m.get("g")) << 8) | channel(m.get("b"));
        }
        byte[] png = Images.code(page + "?" + scene, width, rgb, "true".equals(req.text("is_hyaline")));
        return text(Base64.getEncoder().encodeToString(png));
    }

    private static int channel(Object o) {
        return Math.max(0, Math.min(255, OrderActions.intOf(o, 0)));
    }
}
