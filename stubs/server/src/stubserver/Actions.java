package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Base of each area's actions: shared store and reply helpers. */
abstract class Actions {
    static final int OK = 1000;
    static final int FAIL = 1001;
    static final int NO_LOGIN = -1009;
    /** Key of a reply that is sent as plain text instead of JSON. */
    static final String RAW = "\u0000text";

    final Store store;

    Actions(Store store) {
        this.store = store;
    }

    abstract void register(Router router);

    /** A reply with the caller's success field ("code" or "status"), its value, then more key/value pairs. */
    static Map<String, Object> reply(String field, int value, Object... more) {
        Map<String, Object> m = Json.obj(field, value);
        m.putAll(Json.obj(more));
        return m;
    }

    /** A plain-text reply body. */
    static Map<String, Object> text(String body) {
        return Json.obj(RAW, body);
    }

    static Map<String, Object> fail(String field, int value, String msg) {
        return reply(field, value, "msg", msg);
    }

    /** Missing or unknown token; carries both fields so every caller sees the failure. */
    static Map<String, Object> noLogin() {
        return Json.obj("code", NO_LOGIN, "status", NO_LOGIN, "msg", "登录已失效，请重新登录", "data", Json.obj());
    }

    /** The user of the token sent as "user_token" or "token"; null if none. */
    Store.User user(Req req) {
        Store.User u = store.userByToken(req.str("user_token"));
        return u != null ? u : store.userByToken(req.str("token"));
    }

    static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** Both success fields, for actions read by callers of either kind. */
    static Map<String, Object> both(int value, Object... more) {
        Map<String, Object> m = Json.obj("status", value, "code", value);
        m.putAll(Json.obj(more));
        return m;
    }

    static int page(Req req) {
        return Math.max(1, req.integer("page", 1));
    }

    static int limit(Req req, int def) {
        int l = req.integer("limit", def);
        return l < 1 ? def : l;
    }

    static <T> List<T> slice(List<T> all, int page, int limit) {
        int from = (page - 1) * limit;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    static Map<String, Object> pageInfo(int page, int limit, int count) {
        return Json.obj("page", page, "limit", limit, "count", count, "max_page", Math.max(1, (count + limit - 1) / limit));
    }
}
