package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Orders: create, lists, detail, delete, confirm receipt, buy again, parcels and traces, reviews. */
final class OrderActions extends Actions {
    /** Days after receipt during which an after-sale can be applied for. */
    static final int AFTER_SALE_DAYS = 15;

    OrderActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("createOrder", this::createOrder);
        r.add("getOrderLists", this::getOrderLists);
        r.add("getOrderListsByKeyword", this::getOrderListsByKeyword);
        r.add("viewOrder", this::viewOrder);
        r.add("delOrder", this::delOrder);
        r.add("confirmOrder", this::confirmOrder);
        r.add("addManyGoods", this::addManyGoods);
        r.add("getShippingTraces", this::getShippingTraces);
        r.add("submitCommnet", this::submitComment);
        r.add("getOrderCount", this::getOrderCount);
        // Merchant side, not called by the app: ship lines, add courier events.
        r.add("admin_ship_order", this::adminShipOrder);
        r.add("admin_add_trace", this::adminAddTrace);
    }

    static int intOf(Object o, int def) {
        if (o == null) return def;
        try {
            String s = String.valueOf(o).trim();
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The user's order (not deleted), or null. */
    Store.Order own(Store.User u, int id) {
        Store.Order d = store.orders.get(id);
        return d == null || d.userId != u.id || d.deleted ? null : d;
    }

    /** The user's orders, newest first. */
    List<Store.Order> mine(Store.User u) {
        List<Store.Order> l = new ArrayList<>();
        for (Store.Order d : store.orders.values()) if (d.userId == u.id && !d.deleted) l.add(d);
        l.sort(Comparator.comparingLong((Store.Order d) -> d.created).thenComparingInt(d -> d.id).reversed());
        return l;
    }

    static String attrs(Store.Sku k) {
        return k.a1.name + "#" + k.a2.name;
    }

    /** Distinct parcels of an order, in line order. */
    static List<Store.Parcel> parcels(Store.Order d) {
        List<Store.Parcel> l = new ArrayList<>();
        for (Store.OrderLine x : d.lines) if (x.parcel != null && !l.contains(x.parcel)) l.add(x.parcel);
        return l;
    }

    /** 1 = one parcel (or none yet), 3 = split into several parcels. */
    static int shippingCode(Store.Order d) {
        return parcels(d).size() > 1 ? 3 : 1;
    }

    /** A reviewed order moves on: received with no line left to review -> reviewed. */
    static void settle(Store.Order d) {
        if (d.state != 4) return;
        for (Store.OrderLine l : d.lines) if (l.commented() == 0) return;
        d.state = 5;
    }

    /** Whether an after-sale may still be applied for (paid, shipped, or received within the window). */
    static boolean afterSaleOpen(Store.Order d) {
        if (d.state == 2 || d.state == 3) return true;
        return (d.state == 4 || d.state == 5) && Store.now() - d.received <= AFTER_SALE_DAYS * 86400L;
    }

    static Map<String, Object> lineRow(Store store, Store.Order d, Store.OrderLine l) {
        Store.Sku k = l.sku;
        Store.Review r = l.review;
        int can = d.state >= 2 && d.state <= 5 ? store.refundable(l) : 0;
        return Json.obj(
                "order_id", d.id,
                "order_goods_id", l.id,
                "goods_id", k.goods.id,
                "sku_id", k.id,
                "sku", String.valueOf(k.id),
                "image", k.image(),
                "goods_show_name", k.goods.name,
                "attributes_list_name", attrs(k),
                "goods_count", l.count,
                "actually_price", Store.price(l.unit),
                "total_amount", Store.price(l.unit * l.count),
                "is_commented", l.commented(),
                "content", r == null ? "" : r.content,
                "grade", r == null ? "" : String.format(Locale.ROOT, "%.1f", (r.describe + r.logistics + r.attitude) / 3.0),
                "is_on_sale", k.goods.onSale ? 1 : 0,
                "is_delete", 0,
                "can_refund_count", can,
                "can_refund_amount", Store.price(l.unit * can),
                "shipping_company_name", l.parcel == null ? "" : l.parcel.company,
                "shipping_order", l.parcel == null ? null : l.parcel.no,
                "shipping_time_format", l.parcel == null ? "" : Store.time(l.parcel.shipTime));
    }

    static Map<String, Object> orderRow(Store store, Store.Order d) {
        List<Object> goods = new ArrayList<>();
        for (Store.OrderLine l : d.lines) goods.add(lineRow(store, d, l));
        List<Store.Parcel> ps = parcels(d);
        return Json.obj(
                "order_id", d.id,
                "order_sn", d.sn,
                "order_code", d.state,
                "shipping_code", shippingCode(d),
                "shipping_time", ps.isEmpty() ? 0 : ps.get(0).shipTime,
                "total_amount", Store.price(d.total()),
                "user_money", Store.price(d.userMoney),
                "pay_amount", Store.price(d.payAmount()),
                "order_time_format", Store.time(d.created),
                "order_goods", goods);
    }

    private Map<String, Object> listPage(List<Store.Order> found, Req req) {
        int page = page(req), limit = limit(req, 20);
        List<Object> rows = new ArrayList<>();
        for (Store.Order d : slice(found, page, limit)) rows.add(orderRow(store, d));
        return reply("code", OK, "msg", "", "data", Json.obj("order_lists", rows, "page", pageInfo(page, limit, found.size())));
    }

    // ---- create

    private Map<String, Object> createOrder(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Address addr = null;
        for (Store.Address a : u.addresses) if (a.id == req.integer("aid", 0)) addr = a;
        if (addr == null) return both(FAIL, "msg", "请选择收货地址");
        Map<Store.Sku, Integer> want = new LinkedHashMap<>();
        for (Object o : req.list("goods")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> row = Store.asMap(o);
            Store.Sku k = store.skus.get(intOf(row.get("sku_id"), 0));
            int n = intOf(row.get("goods_nums"), 0);
            if (k == null) return both(FAIL, "msg", "商品不存在");
            if (n < 1) return both(FAIL, "msg", "购买数量不能少于1件");
            want.merge(k, n, Integer::sum);
        }
        if (want.isEmpty()) return both(FAIL, "msg", "没有可购买的商品");
        for (Map.Entry<Store.Sku, Integer> e : want.entrySet()) {
            Store.Sku k = e.getKey();
            if (!k.goods.onSale) return both(FAIL, "msg", k.goods.name + "已下架");
            if (k.stock < e.getValue()) return both(FAIL, "msg", k.goods.name + "库存不足");
        }
        Store.Order d = new Store.Order();
        d.id = store.newOrderId();
        d.userId = u.id;
        d.state = 1;
        d.created = Store.now();
        d.sn = Store.serial("CJF", d.created, d.id);
        store.snapshot(d, addr);
        boolean fromCart = "isFromCart".equals(req.text("cart_flag"));
        for (Map.Entry<Store.Sku, Integer> e : want.entrySet()) {
            Store.OrderLine l = new Store.OrderLine();
            l.id = store.newLineId();
            l.sku = e.getKey();
            l.count = e.getValue();
            l.unit = CartActions.unitPrice(u, l.sku);
            l.sku.stock -= l.count;
            d.lines.add(l);
            if (fromCart) u.cart.remove(l.sku.id);
        }
        store.orders.put(d.id, d);
        return both(OK, "msg", "下单成功", "data", Json.obj("order_id", d.id, "order_sn", d.sn, "amount", Store.price(d.total())));
    }

    // ---- lists and detail

    private Map<String, Object> getOrderLists(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int code = req.integer("order_code", 99);
        if (code != 99 && code != 98 && (code < 1 || code > 9)) return fail("code", FAIL, "订单状态参数错误");
        List<Store.Order> found = new ArrayList<>();
        for (Store.Order d : mine(u)) {
            // 98 = finished (received, reviewed or not); 99 = all
            if (code == 99 || d.state == code || (code == 98 && (d.state == 4 || d.state == 5))) found.add(d);
        }
        return listPage(found, req);
    }

    private Map<String, Object> getOrderListsByKeyword(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String kw = req.text("keyword").toLowerCase(Locale.ROOT);
        if (kw.isEmpty()) return fail("code", FAIL, "请输入搜索关键字");
        List<Store.Order> found = new ArrayList<>();
        for (Store.Order d : mine(u)) {
            boolean hit = d.sn.toLowerCase(Locale.ROOT).contains(kw);
            for (Store.OrderLine l : d.lines) {
                String t = (l.sku.goods.name + " " + l.sku.a1.name + " " + l.sku.a2.name).toLowerCase(Locale.ROOT);
                if (t.contains(kw)) hit = true;
            }
            if (hit) found.add(d);
        }
        return listPage(found, req);
    }

    private Map<String, Object> viewOrder(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = own(u, req.integer("order_id", 0));
        if (d == null) return fail("code", FAIL, "订单不存在");
        Map<String, Object> data = orderRow(store, d);
        List<Store.Parcel> ps = parcels(d);
        Store.Parcel one = ps.size() == 1 ? ps.get(0) : null;
        data.putAll(Json.obj(
                "consignee", d.consignee,
                "mobile", d.mobile,
                "address", d.address,
                "pay_time_format", Store.time(d.paid),
                "pay_code", d.payCode == 0 ? "" : String.valueOf(d.payCode),
                "shipping_price", Store.price(d.shippingPrice),
                "shipping_company_name", one == null ? "" : one.company,
                "shipping_order", one == null ? null : one.no,
                "shipping_time_format", ps.isEmpty() ? "" : Store.time(ps.get(0).shipTime),
                "apply_after_sale", afterSaleOpen(d)));
        return reply("code", OK, "msg", "", "data", data);
    }

    // ---- delete, confirm, buy again

    private Map<String, Object> delOrder(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = own(u, req.integer("order_id", 0));
        if (d == null) return fail("code", FAIL, "订单不存在");
        if (d.state != 1 && d.state != 4 && d.state != 5 && d.state != 8 && d.state != 9) return fail("code", FAIL, "当前订单状态不能删除");
        if (d.state == 1) for (Store.OrderLine l : d.lines) l.sku.stock += l.count; // unpaid: release the stock
        d.deleted = true;
        return reply("code", OK, "msg", "删除成功");
    }

    private Map<String, Object> confirmOrder(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = own(u, req.integer("order_id", 0));
        if (d == null) return fail("code", FAIL, "订单不存在");
        if (d.state != 2 && d.state != 3) return fail("code", FAIL, "当前订单状态不能确认收货");
        d.state = 4;
        d.received = Store.now();
        settle(d);
        return reply("code", OK, "msg", "确认收货成功");
    }

    private Map<String, Object> addManyGoods(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int added = 0, skipped = 0;
        for (Object o : req.list("goods")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> row = Store.asMap(o);
            Store.Sku k = store.skus.get(intOf(row.get("sku_id"), 0));
            int n = intOf(row.get("goods_num"), 1);
            if (k == null || !k.goods.onSale || k.stock == 0 || n < 1) {
                skipped++;
                continue;
            }
            int total = Math.min(k.stock, u.cart.getOrDefault(k.id, 0) + n);
            u.cart.remove(k.id);
            u.cart.put(k.id, total);
            added++;
        }
        if (added == 0) return fail("code", FAIL, skipped == 0 ? "没有要购买的商品" : "商品已下架或库存不足");
        return reply("code", OK, "msg", skipped == 0 ? "已加入购物车" : "部分商品已下架或库存不足，其余已加入购物车");
    }

    // ---- parcels

    private Map<String, Object> getShippingTraces(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = own(u, req.integer("order_id", 0));
        if (d == null) return fail("code", FAIL, "订单不存在");
        String no = req.text("shippingOrder");
        Store.Parcel p = null;
        for (Store.Parcel x : parcels(d)) if (x.no.equals(no)) p = x;
        if (p == null) {
            return reply("code", OK, "data", Json.obj("Success", false, "Traces", new ArrayList<>()));
        }
        List<Store.Trace> ts = new ArrayList<>(p.traces);
        ts.sort(Comparator.comparingLong((Store.Trace t) -> t.time).reversed()); // newest first
        List<Object> rows = new ArrayList<>();
        for (Store.Trace t : ts) {
            Map<String, Object> row = Json.obj("AcceptTime", Store.time(t.time), "AcceptStation", t.station);
            if (t.action != null && !t.action.isEmpty()) {
                row.put("Action", t.action);
                row.put("Location", t.location);
            }
            rows.add(row);
        }
        return reply("code", OK, "data", Json.obj(
                "Success", true,
                "Traces", rows,
                "add_shipper_time", Store.time(p.shipTime),
                "address", d.address,
                "mobile", d.mobile));
    }

    // ---- reviews

    /** Relative path of an uploaded image URL of this server; other URLs stay as sent. */
    String localPath(String url) {
        return url.startsWith(store.baseUrl) ? url.substring(store.baseUrl.length()) : url;
    }

    List<String> imageUrls(Req req) {
        List<String> l = new ArrayList<>();
        for (Object o : req.list("images")) {
            Object url = o instanceof Map ? Store.asMap(o).get("url") : o;
            if (url != null && !String.valueOf(url).trim().isEmpty()) l.add(localPath(String.valueOf(url).trim()));
        }
        return l;
    }

    private static int star(String s) {
        try {
            long v = Math.round(Double.parseDouble(s.trim()));
            return v >= 1 && v <= 5 ? (int) v : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Map<String, Object> submitComment(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = own(u, req.integer("order_id", 0));
        if (d == null) return fail("code", FAIL, "订单不存在");
        if (d.state != 4 && d.state != 5) return fail("code", FAIL, "确认收货后才能评价");
        Store.OrderLine line = null;
        for (Store.OrderLine l : d.lines) if (String.valueOf(l.sku.id).equals(req.text("sku"))) line = l;
        if (line == null) return fail("code", FAIL, "订单中没有该商品");
        List<String> images = imageUrls(req);
        if (images.size() > 5) return fail("code", FAIL, "最多上传5张图片");
        String content = req.text("content");
        if (content.length() > 500) return fail("code", FAIL, "评价内容不能超过500字");
        switch (line.commented()) {
            case 0: {
                int s1 = star(req.text("star_describe")), s2 = star(req.text("star_logistics")), s3 = star(req.text("star_attitude"));
                if (s1 == 0 || s2 == 0 || s3 == 0) return fail("code", FAIL, "请为描述、物流和服务评分（1-5星）");
                Store.Review r = new Store.Review();
                r.id = store.newReviewId();
                r.sku = line.sku;
                r.userName = u.nickname;
                r.content = content;
                r.describe = s1;
                r.logistics = s2;
                r.attitude = s3;
                r.time = Store.time(Store.now());
                r.urls.addAll(images);
                store.reviews.add(r);
                line.review = r;
                settle(d);
                return reply("code", OK, "msg", "评价成功");
            }
            case 1: {
                if (content.isEmpty()) return fail("code", FAIL, "亲，您还没有追加评论呢");
                Store.FollowUp f = new Store.FollowUp();
                f.content = content;
                f.createdTime = Store.now();
                f.urls.addAll(images);
                line.review.child.add(f);
                return reply("code", OK, "msg", "追评成功");
            }
            case 2:
                return fail("code", FAIL, "该商品已追评");
            default:
                return fail("code", FAIL, "该商品已退款，不能评价");
        }
    }

    // ---- member centre badges

    private Map<String, Object> getOrderCount(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int[] count = new int[10];
        int noComment = 0;
        for (Store.Order d : mine(u)) {
            count[d.state]++;
            if (d.state == 4) for (Store.OrderLine l : d.lines) if (l.commented() == 0) noComment++;
        }
        List<Object> data = new ArrayList<>();
        for (int c : new int[]{1, 2, 3, 4, 6}) {
            data.add(Json.obj("order_code", c, "count", count[c], "no_comment_count", c == 4 ? noComment : 0));
        }
        return reply("code", OK, "data", data);
    }

    // ---- merchant side

    private Map<String, Object> adminShipOrder(Req req) {
        Store.Order d = store.orders.get(req.integer("order_id", 0));
        if (d == null) return both(FAIL, "msg", "订单不存在");
        if (d.state != 2) return both(FAIL, "msg", "只能给待发货的订单发货");
        String company = req.text("company"), no = req.text("shipping_order");
        if (company.isEmpty() || no.isEmpty()) return both(FAIL, "msg", "物流公司和单号不能为空");
        List<Store.OrderLine> ship = new ArrayList<>();
        List<Object> ids = req.list("order_goods_ids");
        for (Store.OrderLine l : d.lines) {
            if (l.parcel != null) continue;
            if (ids.isEmpty() || ids.stream().anyMatch(i -> intOf(i, 0) == l.id)) ship.add(l);
        }
        if (ship.isEmpty()) return both(FAIL, "msg", "没有待发货的商品");
        Store.Parcel p = new Store.Parcel();
        p.company = company;
        p.no = no;
        p.shipTime = Store.now();
        for (Store.OrderLine l : ship) l.parcel = p;
        boolean all = d.lines.stream().allMatch(l -> l.parcel != null);
        if (all) d.state = 3;
        return both(OK, "msg", all ? "已发货" : "部分发货", "data", Json.obj("order_code", d.state));
    }

    private Map<String, Object> adminAddTrace(Req req) {
        String no = req.text("shipping_order"), station = req.text("station");
        if (station.isEmpty()) return both(FAIL, "msg", "station 不能为空");
        for (Store.Order d : store.orders.values()) {
            for (Store.Parcel p : parcels(d)) {
                if (!p.no.equals(no)) continue;
                p.traces.add(Store.trace(Math.max(Store.now(), lastTime(p) + 1), req.text("action"), req.text("location"), station));
                return both(OK, "msg", "已添加");
            }
        }
        return both(FAIL, "msg", "运单不存在");
    }

    private static long lastTime(Store.Parcel p) {
        long t = p.shipTime;
        for (Store.Trace x : p.traces) t = Math.max(t, x.time);
        return t;
    }
}
