package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Payments of goods and VIP orders. The payment services are not there: the prepare actions only
 * build and record what the app hands to the WeChat / Alipay SDK; an order is paid only when a
 * success action is called for an order prepared with that service.
 */
final class PayActions extends Actions {
    static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    static final String WX_MCH_ID = "1900000109";
    static final String WX_KEY = "stubserver-wechat-pay-key-000000";
    static final String ALI_APP_ID = "2021000000000000";
    /** Answer of a success action for an order that is already paid; WXPayEntryActivity reads it as success. */
    static final int PAID_BEFORE = 1001;
    static final int NOT_PAYABLE = 1002;

    private KeyPair aliKey;

    PayActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("orderPayApp", this::orderPayApp);
        r.add("alipayApp", this::alipayApp);
        r.add("paySuccess", this::paySuccess);
        r.add("alipaySuccess", this::alipaySuccess);
        r.add("orderVip", this::orderVip);
        r.add("orderVipPayApp", this::orderVipPayApp);
        r.add("orderVipAlipayApp", this::orderVipAlipayApp);
        r.add("orderVipPaySuccess", this::orderVipPaySuccess);
        r.add("orderVipAlipaySuccess", this::orderVipAlipaySuccess);
    }

    // ---- what the SDKs get

    /** The fields of a WeChat PayReq, signed the way the app-pay API signs them (MD5). */
    private Map<String, Object> wxPayReq() {
        Map<String, String> p = new TreeMap<>();
        p.put("appid", WX_APP_ID);
        p.put("partnerid", WX_MCH_ID);
        // The prepay id is made up here from random hex, while WeChat Pay issues it from its
        // unified-order call, so WeChat Pay would not know this id.
        p.put("prepayid", "wx" + store.hex(14));
        p.put("package", "Sign=WXPay");
        p.put("noncestr", store.hex(16));
        p.put("timestamp", String.valueOf(Store.now()));
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) b.append(e.getKey()).append('=').append(e.getValue()).append('&');
        b.append("key=").append(WX_KEY);
        return Json.obj(
                "appId", p.get("appid"),
                "partnerId", p.get("partnerid"),
                "prepayId", p.get("prepayid"),
                "packageValue", p.get("package"),
                "nonceStr", p.get("noncestr"),
                "timeStamp", p.get("timestamp"),
                "sign", md5(b.toString()));
    }

    /** An Alipay app-pay order string (alipay.trade.app.pay), RSA2-signed with a key made at start. */
    private String aliOrderString(String sn, long cents, String subject) {
        Map<String, String> p = new TreeMap<>();
        p.put("app_id", ALI_APP_ID);
        p.put("biz_content", Json.write(Json.obj("out_trade_no", sn, "total_amount", Store.price(cents), "subject", subject,
                "product_code", "QUICK_MSECURITY_PAY", "timeout_express", "30m")));
        p.put("charset", "utf-8");
        p.put("format", "json");
        p.put("method", "alipay.trade.app.pay");
        p.put("sign_type", "RSA2");
        p.put("timestamp", LocalDateTime.now().format(Store.TIME));
        p.put("version", "1.0");
        StringBuilder plain = new StringBuilder(), out = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (plain.length() > 0) {
                plain.append('&');
                out.append('&');
            }
            plain.append(e.getKey()).append('=').append(e.getValue());
            out.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            if (aliKey == null) {
                // The key pair is made on first use and kept only in memory, so the signature
                // matches no key registered with Alipay, while Alipay app pay checks the order
                // string against the merchant's uploaded public key.
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(2048);
                aliKey = g.generateKeyPair();
            }
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(aliKey.getPrivate());
            s.update(plain.toString().getBytes(StandardCharsets.UTF_8));
            String sign = Base64.getEncoder().encodeToString(s.sign());
            return out.append("&sign=").append(URLEncoder.encode(sign, StandardCharsets.UTF_8)).toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- goods orders

    private Store.Order bySn(Store.User u, String sn) {
        for (Store.Order d : store.orders.values()) if (d.userId == u.id && !d.deleted && d.sn.equals(sn)) return d;
        return null;
    }

    /** Why an order cannot be paid now (amount as the app sends it, the goods total), or null. */
    private static String unpayable(Store.Order d, String amount) {
        if (d == null) return "订单不存在";
        if (d.state != 1) return d.state == 9 ? "订单已取消" : "订单已支付";
        if (!Store.price(d.total()).equals(amount)) return "订单金额有误";
        return null;
    }

    private Map<String, Object> orderPayApp(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = bySn(u, req.text("order_sn"));
        String why = unpayable(d, req.text("order_total_amount"));
        if (why != null) return fail("code", FAIL, why);
        d.wxPrepared = true;
        return reply("code", OK, "msg", "", "data", wxPayReq());
    }

    private Map<String, Object> alipayApp(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = bySn(u, req.text("order_sn"));
        String why = unpayable(d, req.text("order_total_amount"));
        if (why != null) return fail("code", FAIL, why);
        d.aliPrepared = true;
        store.lastAliOrder.put(u.id, d.id);
        return reply("code", OK, "msg", "", "data", Json.obj("result", aliOrderString(d.sn, d.payAmount(), "春加福订单" + d.sn)));
    }

    /**
     * Both goods success actions end here, so an order becomes paid on the app's own report. With
     * WeChat Pay and Alipay, the merchant server learns the payment result from the provider
     * itself, by its asynchronous notification or an order query.
     */
    private static void pay(Store.Order d, int payCode) {
        d.state = 2;
        d.payCode = payCode;
        d.paid = Store.now();
    }

    private Map<String, Object> paySuccess(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = store.orders.get(req.integer("order_id", 0));
        if (d == null || d.userId != u.id) return fail("code", NOT_PAYABLE, "订单不存在");
        if (d.payCode != 0) return fail("code", PAID_BEFORE, "订单已支付");
        if (d.state != 1) return fail("code", NOT_PAYABLE, "订单已取消");
        if (!d.wxPrepared) return fail("code", NOT_PAYABLE, "订单未发起微信支付");
        pay(d, 1);
        return reply("code", OK, "msg", "支付成功");
    }

    // GoodPayment sends order_id null when opened from OrderDetails: then the order last prepared for Alipay is meant.
    private Map<String, Object> alipaySuccess(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int id = req.has("order_id") ? req.integer("order_id", 0) : store.lastAliOrder.getOrDefault(u.id, 0);
        Store.Order d = store.orders.get(id);
        if (d == null || d.userId != u.id) return fail("code", FAIL, "订单不存在");
        if (d.payCode == 2) return reply("code", OK, "msg", "订单已支付");
        if (d.payCode != 0) return fail("code", FAIL, "订单已支付");
        if (d.state != 1) return fail("code", FAIL, "订单已取消");
        if (!d.aliPrepared) return fail("code", FAIL, "订单未发起支付宝支付");
        pay(d, 2);
        return reply("code", OK, "msg", "支付成功");
    }

    // ---- VIP orders

    private Map<String, Object> orderVip(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.VipOrder v = null;
        for (Store.VipOrder o : store.vipOrders.values()) if (o.userId == u.id && o.paid == 0) v = o;
        if (v == null) {
            v = new Store.VipOrder();
            v.id = store.newVipId();
            v.userId = u.id;
            v.created = Store.now();
            v.sn = Store.serial("VIP", v.created, v.id);
            v.amount = store.vipPrice;
            store.vipOrders.put(v.id, v);
        }
        return reply("code", OK, "msg", "", "data", Json.obj("order_id", v.id, "order_sn", v.sn, "amount", Store.price(v.amount)));
    }

    private Store.VipOrder vipBySn(Store.User u, String sn) {
        for (Store.VipOrder v : store.vipOrders.values()) if (v.userId == u.id && v.sn.equals(sn)) return v;
        return null;
    }

    private static String vipUnpayable(Store.VipOrder v, String amount) {
        if (v == null) return "订单不存在";
        if (v.paid != 0) return "订单已支付";
        if (!Store.price(v.amount).equals(amount)) return "订单金额有误";
        return null;
    }

    private Map<String, Object> orderVipPayApp(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.VipOrder v = vipBySn(u, req.text("order_sn"));
        String why = vipUnpayable(v, req.text("order_total_amount"));
        if (why != null) return fail("code", FAIL, why);
        v.wxPrepared = true;
        return reply("code", OK, "msg", "", "data", wxPayReq());
    }

    private Map<String, Object> orderVipAlipayApp(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.VipOrder v = vipBySn(u, req.text("order_sn"));
        String why = vipUnpayable(v, req.text("order_total_amount"));
        if (why != null) return fail("code", FAIL, why);
        v.aliPrepared = true;
        return reply("code", OK, "msg", "", "data", Json.obj("result", aliOrderString(v.sn, v.amount, "春加福VIP会员一年")));
    }

    /** Pays a VIP order: one more year of VIP, counted from now or from the current end. */
    private static void payVip(Store.User u, Store.VipOrder v) {
        v.paid = Store.now();
        LocalDateTime from = u.isVip() ? LocalDateTime.parse(u.vipUntil, Store.TIME) : LocalDateTime.now().withNano(0);
        u.vipUntil = from.plusYears(1).format(Store.TIME);
    }

    private Map<String, Object> vipSuccess(Req req, boolean wechat) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.VipOrder v = store.vipOrders.get(req.integer("order_id", 0));
        if (v == null || v.userId != u.id) return fail("code", NOT_PAYABLE, "订单不存在");
        if (v.paid != 0) return fail("code", PAID_BEFORE, "订单已支付");
        if (wechat ? !v.wxPrepared : !v.aliPrepared) return fail("code", NOT_PAYABLE, wechat ? "订单未发起微信支付" : "订单未发起支付宝支付");
        payVip(u, v);
        return reply("code", OK, "msg", "开通成功");
    }

    private Map<String, Object> orderVipPaySuccess(Req req) {
        return vipSuccess(req, true);
    }

    private Map<String, Object> orderVipAlipaySuccess(Req req) {
        return vipSuccess(req, false);
    }
}
