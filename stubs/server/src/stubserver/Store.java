package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All shop data, in memory, loaded from the seed file. Callers synchronize on the store. */
final class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Category {
        int id;
        String name;
    }

    static final class Attr {
        int id;
        String name;
    }

    static final class Goods {
        int id, cateId, images, color;
        String name, detail, dim1, dim2;
        boolean onSale;
        final List<Attr> v1 = new ArrayList<>(), v2 = new ArrayList<>();
        final List<Sku> skus = new ArrayList<>();
    }

    static final class Sku {
        int id, stock;
        Goods goods;
        Attr a1, a2;
        long price, member, strike; // cents; 0 = none

        String image() {
            return "img/sku/" + id + ".png";
        }
    }

    static final class Review {
        int id, images, describe, logistics, attitude;
        Sku sku;
        String userName, content, time;
        final List<FollowUp> child = new ArrayList<>();
        /** Uploaded image paths of a review written through submitCommnet (then images is 0). */
        final List<String> urls = new ArrayList<>();
    }

    static final class FollowUp {
        String content;
        long createdTime;
        int images;
        final List<String> urls = new ArrayList<>();
    }

    /** One courier event; action uses the courier-tracking codes the app reads (1, 2, 202, 301, 4xx). */
    static final class Trace {
        long time;
        String action, location, station;
    }

    /** One package of an order, with its courier events. */
    static final class Parcel {
        String company, no;
        long shipTime;
        final List<Trace> traces = new ArrayList<>();
    }

    static final class OrderLine {
        int id, count, refunded;
        Sku sku;
        long unit; // cents paid per piece
        Parcel parcel;
        Review review;

        /** 0 not reviewed, 1 reviewed, 2 follow-up written, -1 refunded without review. */
        int commented() {
            if (review != null) return review.child.isEmpty() ? 1 : 2;
            return refunded >= count ? -1 : 0;
        }
    }

    /** Order states: 1 unpaid, 2 paid, 3 shipped, 4 received, 5 reviewed, 6 after-sale open, 8 closed (refunded), 9 cancelled. */
    static final class Order {
        int id, userId, state, prevState, payCode;
        String sn, consignee, mobile, address;
        long created, paid, received, userMoney, shippingPrice;
        boolean deleted, wxPrepared, aliPrepared;
        final List<OrderLine> lines = new ArrayList<>();

        long total() {
            long t = 0;
            for (OrderLine l : lines) t += l.unit * l.count;
            return t;
        }

        long payAmount() {
            return total() + shippingPrice - userMoney;
        }
    }

    static final class AsLine {
        OrderLine line;
        int count;
        long amount;
    }

    /** After-sale states: 1 waiting, 2 closed, 3 agreed/return goods, 4 refused, 5 goods sent back, 6 goods refused, 7 refunding, 8 refunded. Types: 1 return+refund, 2 refund only, 3 whole unshipped order. */
    static final class AfterSale {
        int id, type, state;
        String no, reason, describe, mobile, lastMsg = "", remark = "";
        Order order;
        long applied, refundedAt, amount, act, userMoney;
        boolean deleted;
        final List<AsLine> lines = new ArrayList<>();
        final List<String> images = new ArrayList<>();

        boolean open() {
            return state == 1 || state == 3 || state == 5 || state == 7;
        }
    }

    static final class VipOrder {
        int id, userId;
        String sn;
        long amount, created, paid;
        boolean wxPrepared, aliPrepared;
    }

    static final class Msg {
        int id, userId;
        String title, content, feedback;
        long submitted, replied;
    }

    /** An income record of the wallet lists. */
    static final class Bonus {
        int userId, fromId;
        long cents, time;
        String remark;
        boolean frozen;
    }

    static final class Address {
        int id;
        String consignee, mobile, province, city, district, address;
        boolean isDefault;
    }

    static final class User {
        int id, sex, inviterId;
        String mobile, password, nickname, headImg, borth, vipUntil, unionid;
        long balance, frozen, regTime;
        boolean resetAllowed;
        final LinkedHashMap<Integer, Integer> cart = new LinkedHashMap<>();
        final List<Address> addresses = new ArrayList<>();

        boolean isVip() {
            return vipUntil != null && !vipUntil.isEmpty() && vipUntil.compareTo(LocalDateTime.now().format(TIME)) > 0;
        }
    }

    static final class Region {
        String id, name;
        Region parent;
        final List<Region> child = new ArrayList<>();
    }

    static final class Sms {
        String sid, mobile, code;
    }

    static final class Upload {
        final String contentType;
        final byte[] bytes;

        Upload(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final List<Category> categories = new ArrayList<>();
    final Map<Integer, Goods> goods = new LinkedHashMap<>();
    final Map<Integer, Sku> skus = new HashMap<>();
    final List<Review> reviews = new ArrayList<>();
    final List<String> keywords = new ArrayList<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Sms> smsBySid = new HashMap<>();
    final Map<String, Sms> lastSmsByMobile = new HashMap<>();
    final List<Region> regions = new ArrayList<>();
    final Map<String, Region> regionById = new HashMap<>();
    String regionVersion;
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<Integer, AfterSale> afterSales = new LinkedHashMap<>();
    final Map<Integer, VipOrder> vipOrders = new LinkedHashMap<>();
    final Map<Integer, Msg> msgs = new LinkedHashMap<>();
    final List<Bonus> bonuses = new ArrayList<>();
    /** Order last prepared for Alipay, per user id (alipaySuccess may come without order_id). */
    final Map<Integer, Integer> lastAliOrder = new HashMap<>();
    long vipPrice;
    /** Where returned goods go: name, mobile, address. */
    String[] returnAddress;
    /** Absolute base URL of the running server, ends with '/'. */
    String baseUrl = "";

    private final SecureRandom random = new SecureRandom();
    private int nextUserId, nextAddressId, nextUploadId, nextAttrId;
    private int nextOrderId, nextLineId, nextAsId, nextVipId, nextMsgId, nextReviewId;
    /** Seed times are given in hours before this moment. */
    private final long loadedAt = now();

    static Store load(Path file) throws IOException {
        Store s = new Store();
        s.read(asMap(Json.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))));
        return s;
    }

    private void read(Map<String, Object> root) {
        regionVersion = (String) root.get("region_version");
        for (Object k : asList(root.get("keywords"))) keywords.add((String) k);
        for (Object o : asList(root.get("categories"))) {
            List<Object> row = asList(o);
            Category c = new Category();
            c.id = num(row.get(0));
            c.name = (String) row.get(1);
            categories.add(c);
        }
        for (Object o : asList(root.get("goods"))) {
            Map<String, Object> m = asMap(o);
            Goods g = new Goods();
            g.id = num(m.get("id"));
            g.cateId = num(m.get("cate"));
            g.name = (String) m.get("name");
            g.color = Integer.parseInt((String) m.get("color"), 16);
            g.onSale = num(m.get("on_sale")) == 1;
            g.images = num(m.get("images"));
            g.detail = (String) m.get("detail");
            List<Object> dims = asList(m.get("dims"));
            g.dim1 = (String) dims.get(0);
            g.dim2 = (String) dims.get(1);
            List<Object> v1 = asList(m.get("v1")), v2 = asList(m.get("v2"));
            for (Object v : v1) g.v1.add(attr(++nextAttrId, (String) v));
            for (Object v : v2) g.v2.add(attr(++nextAttrId, (String) v));
            for (Object so : asList(m.get("skus"))) {
                List<Object> r = asList(so);
                Sku k = new Sku();
                k.id = num(r.get(0));
                k.goods = g;
                k.a1 = g.v1.get(num(r.get(1)));
                k.a2 = g.v2.get(num(r.get(2)));
                k.price = cents((String) r.get(3));
                k.member = cents((String) r.get(4));
                k.strike = cents((String) r.get(5));
                k.stock = num(r.get(6));
                g.skus.add(k);
                skus.put(k.id, k);
            }
            goods.put(g.id, g);
        }
        for (Object o : asList(root.get("reviews"))) {
            Map<String, Object> m = asMap(o);
            Review r = new Review();
            r.id = num(m.get("id"));
            r.sku = skus.get(num(m.get("sku")));
            r.userName = (String) m.get("user");
            r.content = (String) m.get("content");
            List<Object> stars = asList(m.get("stars"));
            r.describe = num(stars.get(0));
            r.logistics = num(stars.get(1));
            r.attitude = num(stars.get(2));
            r.time = m.containsKey("ago_h") ? time(ago(m.get("ago_h"))) : (String) m.get("time");
            r.images = num(m.get("images"));
            nextReviewId = Math.max(nextReviewId, r.id);
            long t = epoch(r.time);
            for (Object co : asList(m.get("child"))) {
                Map<String, Object> cm = asMap(co);
                FollowUp f = new FollowUp();
                f.content = (String) cm.get("content");
                f.createdTime = t + num(cm.get("after_days")) * 86400L - 3600;
                f.images = num(cm.get("images"));
                r.child.add(f);
            }
            reviews.add(r);
        }
        for (Object o : asList(root.get("regions"))) regions.add(region(asList(o), null));
        for (Object o : asList(root.get("users"))) {
            Map<String, Object> m = asMap(o);
            User u = new User();
            u.id = num(m.get("id"));
            u.mobile = (String) m.get("mobile");
            u.password = (String) m.get("password");
            u.nickname = (String) m.get("nickname");
            u.sex = num(m.get("sex"));
            u.borth = (String) m.get("borth");
            u.vipUntil = (String) m.get("vip_until");
            u.inviterId = num(m.get("inviter"));
            u.balance = cents((String) m.get("balance"));
            u.frozen = cents((String) m.get("frozen"));
            u.headImg = "img/head/u" + u.id + ".png";
            u.regTime = ago(m.get("reg_h"));
            String wx = (String) m.get("wx_code");
            if (!wx.isEmpty()) u.unionid = unionidFor(wx);
            String token = (String) m.get("token");
            if (!token.isEmpty()) tokens.put(token, u.id);
            for (Object co : asList(m.get("cart"))) {
                List<Object> r = asList(co);
                u.cart.put(num(r.get(0)), num(r.get(1)));
            }
            for (Object ao : asList(m.get("addresses"))) {
                Map<String, Object> am = asMap(ao);
                Address a = new Address();
                a.id = num(am.get("id"));
                a.consignee = (String) am.get("consignee");
                a.mobile = (String) am.get("mobile");
                a.province = (String) am.get("province");
                a.city = (String) am.get("city");
                a.district = (String) am.get("district");
                a.address = (String) am.get("address");
                a.isDefault = num(am.get("is_default")) == 1;
                u.addresses.add(a);
                nextAddressId = Math.max(nextAddressId, a.id);
            }
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id);
        }
        readOrders(root);
    }

    /** Orders, parcels, after-sales, VIP price, messages and wallet records; times are hours ago. */
    private void readOrders(Map<String, Object> root) {
        vipPrice = cents((String) root.get("vip_price"));
        returnAddress = asList(root.get("return_address")).toArray(new String[0]);
        Map<Integer, Review> reviewById = new HashMap<>();
        for (Review r : reviews) reviewById.put(r.id, r);
        Map<Integer, OrderLine> lineById = new HashMap<>();
        for (Object o : asList(root.get("orders"))) {
            Map<String, Object> m = asMap(o);
            User u = users.get(num(m.get("user")));
            Order d = new Order();
            d.id = num(m.get("id"));
            d.sn = (String) m.get("sn");
            d.userId = u.id;
            d.state = num(m.get("state"));
            d.prevState = m.containsKey("prev") ? num(m.get("prev")) : 0;
            d.payCode = m.containsKey("pay") ? num(m.get("pay")) : 0;
            d.userMoney = m.containsKey("money") ? cents((String) m.get("money")) : 0;
            List<Object> h = asList(m.get("h"));
            d.created = ago(h.get(0));
            d.paid = h.size() > 1 ? ago(h.get(1)) : 0;
            d.received = h.size() > 2 ? ago(h.get(2)) : 0;
            snapshot(d, u.addresses.get(0));
            for (Object lo : asList(m.get("lines"))) {
                List<Object> r = asList(lo);
                OrderLine l = new OrderLine();
                l.id = num(r.get(0));
                l.sku = skus.get(num(r.get(1)));
                l.count = num(r.get(2));
                l.unit = CartActions.unitPrice(u, l.sku);
                if (r.size() > 3) l.review = reviewById.get(num(r.get(3)));
                d.lines.add(l);
                lineById.put(l.id, l);
                nextLineId = Math.max(nextLineId, l.id);
            }
            for (Object po : m.containsKey("parcels") ? asList(m.get("parcels")) : List.of()) {
                List<Object> r = asList(po);
                Parcel p = new Parcel();
                p.company = (String) r.get(0);
                p.no = (String) r.get(1);
                p.shipTime = ago(r.get(2));
                for (Object i : asList(r.get(3))) d.lines.get(num(i)).parcel = p;
                for (Object to : asList(r.get(4))) {
                    List<Object> t = asList(to);
                    p.traces.add(trace(ago(t.get(0)), (String) t.get(1), (String) t.get(2), (String) t.get(3)));
                }
            }
            orders.put(d.id, d);
            nextOrderId = Math.max(nextOrderId, d.id);
        }
        for (Object o : asList(root.get("after_sales"))) {
            Map<String, Object> m = asMap(o);
            AfterSale a = new AfterSale();
            a.id = num(m.get("id"));
            a.no = (String) m.get("no");
            a.order = orders.get(num(m.get("order")));
            a.type = num(m.get("type"));
            a.state = num(m.get("state"));
            a.reason = (String) m.get("reason");
            a.describe = (String) m.get("describe");
            a.mobile = a.order.mobile;
            if (m.containsKey("msg")) a.lastMsg = (String) m.get("msg");
            if (m.containsKey("remark")) a.remark = (String) m.get("remark");
            List<Object> h = asList(m.get("h"));
            a.applied = ago(h.get(0));
            a.refundedAt = h.size() > 1 ? ago(h.get(1)) : 0;
            for (Object lo : asList(m.get("lines"))) {
                List<Object> r = asList(lo);
                AsLine al = new AsLine();
                al.line = lineById.get(num(r.get(0)));
                al.count = num(r.get(1));
                al.amount = al.line.unit * al.count;
                a.lines.add(al);
                a.amount += al.amount;
            }
            splitRefund(a);
            if (a.state == 8) for (AsLine al : a.lines) al.line.refunded += al.count;
            afterSales.put(a.id, a);
            nextAsId = Math.max(nextAsId, a.id);
        }
        for (Object o : asList(root.get("messages"))) {
            Map<String, Object> m = asMap(o);
            Msg msg = new Msg();
            msg.id = num(m.get("id"));
            msg.userId = num(m.get("user"));
            msg.title = (String) m.get("title");
            msg.content = (String) m.get("content");
            msg.feedback = (String) m.get("feedback");
            List<Object> h = asList(m.get("h"));
            msg.submitted = ago(h.get(0));
            msg.replied = h.size() > 1 ? ago(h.get(1)) : 0;
            msgs.put(msg.id, msg);
            nextMsgId = Math.max(nextMsgId, msg.id);
        }
        for (Object o : asList(root.get("bonuses"))) {
            List<Object> r = asList(o);
            Bonus b = new Bonus();
            b.userId = num(r.get(0));
            b.fromId = num(r.get(1));
            b.cents = cents((String) r.get(2));
            b.frozen = "frozen".equals(r.get(3));
            b.time = ago(r.get(4));
            b.remark = (String) r.get(5);
            bonuses.add(b);
        }
        nextVipId = 5000;
    }

    static Trace trace(long time, String action, String location, String station) {
        Trace t = new Trace();
        t.time = time;
        t.action = action;
        t.location = location;
        t.station = station;
        return t;
    }

    /** Copies the receiving address into the order. */
    void snapshot(Order d, Address a) {
        d.consignee = a.consignee;
        d.mobile = a.mobile;
        StringBuilder b = new StringBuilder();
        for (String id : new String[]{a.province, a.city, a.district}) {
            Region r = regionById.get(id);
            if (r != null) b.append(r.name).append(' ');
        }
        d.address = b.append(a.address).toString();
    }

    /** Pieces of a line not refunded and not in an open after-sale. */
    int refundable(OrderLine l) {
        int pending = 0;
        for (AfterSale a : afterSales.values()) {
            if (a.open()) for (AsLine x : a.lines) if (x.line == l) pending += x.count;
        }
        return Math.max(0, l.count - l.refunded - pending);
    }

    /** Splits a refund into the part paid by the payment service and the part paid with wallet money. */
    static void splitRefund(AfterSale a) {
        Order d = a.order;
        long goods = d.total();
        a.userMoney = goods == 0 ? 0 : Math.min(d.userMoney, a.amount * d.userMoney / goods);
        a.act = a.amount - a.userMoney;
    }

    private Region region(List<Object> row, Region parent) {
        Region r = new Region();
        r.id = (String) row.get(0);
        r.name = (String) row.get(1);
        r.parent = parent;
        if (row.size() > 2) for (Object c : asList(row.get(2))) r.child.add(region(asList(c), r));
        regionById.put(r.id, r);
        return r;
    }

    private static Attr attr(int id, String name) {
        Attr a = new Attr();
        a.id = id;
        a.name = name;
        return a;
    }

    // ---- users, tokens, codes

    User userByToken(String token) {
        if (token == null) return null;
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User userByUnionid(String unionid) {
        for (User u : users.values()) if (unionid.equals(u.unionid)) return u;
        return null;
    }

    User newUser(String mobile) {
        User u = new User();
        u.id = ++nextUserId;
        u.mobile = mobile;
        u.password = "";
        u.nickname = "用户" + mobile.substring(mobile.length() - 4);
        u.borth = "";
        u.vipUntil = "";
        u.headImg = "img/head/u" + u.id + ".png";
        u.regTime = now();
        users.put(u.id, u);
        return u;
    }

    String issueToken(User u) {
        String t = hex(16);
        tokens.put(t, u.id);
        return t;
    }

    void dropTokens(User u) {
        tokens.values().removeIf(id -> id == u.id);
    }

    Sms issueSms(String mobile) {
        Sms s = new Sms();
        s.sid = hex(8);
        s.mobile = mobile;
        // The code is only stored here and no text message goes out from this method, unlike an
        // SMS gateway, which delivers the code to the phone.
        s.code = String.format("%06d", random.nextInt(1000000));
        smsBySid.put(s.sid, s);
        lastSmsByMobile.put(mobile, s);
        return s;
    }

    /** Checks a code against the sid's record (or the mobile's latest code when sid is unknown) and uses it up. */
    boolean useSms(String mobile, String code, String sid) {
        Sms s = sid == null ? null : smsBySid.get(sid);
        if (s == null) s = lastSmsByMobile.get(mobile);
        if (s == null || !s.mobile.equals(mobile) || !s.code.equals(code)) return false;
        smsBySid.remove(s.sid);
        if (lastSmsByMobile.get(mobile) == s) lastSmsByMobile.remove(mobile);
        return true;
    }

    /** The WeChat identity a login code stands for. */
    static String unionidFor(String code) {
        // The identity is derived from the login code itself by SHA-256, so the same code always
        // gives the same id and no call to WeChat is made. A real WeChat login code can be used
        // once and is exchanged at WeChat's server for the user's ids.
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder("wxu_");
            for (int i = 0; i < 8; i++) s.append(String.format("%02x", d[i]));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    int newAddressId() {
        return ++nextAddressId;
    }

    int newOrderId() {
        return ++nextOrderId;
    }

    int newLineId() {
        return ++nextLineId;
    }

    int newAsId() {
        return ++nextAsId;
    }

    int newVipId() {
        return ++nextVipId;
    }

    int newMsgId() {
        return ++nextMsgId;
    }

    int newReviewId() {
        return ++nextReviewId;
    }

    /** A serial number: prefix, local date and time, then the id padded to 5 digits. */
    static String serial(String prefix, long epoch, int id) {
        return prefix + DateTimeFormatter.ofPattern("yyyyMMdd").format(local(epoch)) + String.format("%05d", id % 100000);
    }

    String putUpload(String ext, String contentType, byte[] bytes) {
        String name = "up" + (++nextUploadId) + "_" + hex(4) + "." + ext;
        uploads.put(name, new Upload(contentType, bytes));
        return "uploads/" + name;
    }

    // ---- small helpers

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Seed time: a number of hours before the data was loaded; absent or 0 = none. */
    long ago(Object hours) {
        if (hours == null || ((Number) hours).doubleValue() == 0) return 0;
        return loadedAt - Math.round(((Number) hours).doubleValue() * 3600);
    }

    static LocalDateTime local(long epoch) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epoch), ZoneId.systemDefault());
    }

    /** "yyyy-MM-dd HH:mm:ss", or "" for 0. */
    static String time(long epoch) {
        return epoch == 0 ? "" : local(epoch).format(TIME);
    }

    static String maskMobile(String m) {
        return m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m;
    }

    static long epoch(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static long cents(String price) {
        String[] p = price.split("\\.");
        long c = Long.parseLong(p[0]) * 100;
        if (p.length > 1) c += Long.parseLong((p[1] + "0").substring(0, 2));
        return c;
    }

    static String price(long cents) {
        return (cents / 100) + "." + String.format("%02d", cents % 100);
    }

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return (List<Object>) o;
    }
}
