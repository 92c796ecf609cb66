package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * After-sale (refund) orders. While one is open its order shows state 6; when it ends the order
 * goes back to its former state, or to 8 (all refunded) / 9 (unshipped order refunded).
 */
final class AfterSaleActions extends Actions {
    private static final List<String> RETURN_REASONS = List.of("商品质量问题", "商品与描述不符", "收到商品破损", "少件/错发", "七天无理由退货");
    private static final List<String> REFUND_REASONS = List.of("未收到货", "商品破损已拒签", "少件/漏发", "商品质量问题", "其他");
    private static final List<String> CANCEL_REASONS = List.of("拍错/多拍/不想要", "地址信息填写错误", "未按约定时间发货", "其他");

    private final OrderActions orders;

    AfterSaleActions(Store store) {
        super(store);
        orders = new OrderActions(store);
    }

    @Override
    void register(Router r) {
        r.add("get_as_order_list", this::list);
        r.add("get_as_order_detail", this::detail);
        r.add("del_as_order", this::delete);
        r.add("cancel_as_order", this::cancel);
        r.add("get_receive_address", this::receiveAddress);
        r.add("send_as_order_goods", this::sendGoods);
        r.add("init_after_sale_order", this::initApply);
        r.add("apply_after_sale", this::apply);
        r.add("cancel_pay_order", this::cancelPayOrder);
        r.add("as_refund_reason", this::reasons);
        r.add("get_aso_count", this::count);
        // Merchant side, not called by the app: agree, refuse, receive, refund.
        r.add("admin_handle_as", this::adminHandle);
    }

    /** Reasons offered per type: 1 return and refund, 2 refund only, 3 whole unshipped order. */
    static List<String> reasonsOf(int type) {
        return type == 1 ? RETURN_REASONS : type == 2 ? REFUND_REASONS : type == 3 ? CANCEL_REASONS : List.of();
    }

    private Store.AfterSale own(Store.User u, int id) {
        Store.AfterSale a = store.afterSales.get(id);
        return a == null || a.deleted || a.order.userId != u.id ? null : a;
    }

    private static List<Object> goods(Store.AfterSale a) {
        List<Object> rows = new ArrayList<>();
        for (Store.AsLine x : a.lines) {
            Store.Sku k = x.line.sku;
            rows.add(Json.obj(
                    "order_goods_id", x.line.id,
                    "image", k.image(),
                    "goods_show_name", k.goods.name,
                    "attributes_list_name", OrderActions.attrs(k),
                    "goods_count", x.count,
                    "apply_refund_amount", Store.price(x.amount)));
        }
        return rows;
    }

    private Map<String, Object> list(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        List<Store.AfterSale> found = new ArrayList<>();
        for (Store.AfterSale a : store.afterSales.values()) if (!a.deleted && a.order.userId == u.id) found.add(0, a); // newest first
        int page = page(req), limit = limit(req, 12);
        List<Object> rows = new ArrayList<>();
        for (Store.AfterSale a : slice(found, page, limit)) {
            rows.add(Json.obj("as_order_id", a.id, "state", a.state, "after_sale_order_goods", goods(a)));
        }
        return reply("code", OK, "data", Json.obj("as_order_lists", rows, "page", pageInfo(page, limit, found.size())));
    }

    private Map<String, Object> detail(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.AfterSale a = own(u, req.integer("as_order_id", 0));
        if (a == null) return fail("code", FAIL, "售后单不存在");
        List<Object> images = new ArrayList<>();
        for (String s : a.images) images.add(Json.obj("url", s));
        return reply("code", OK, "data", Json.obj(
                "as_order_id", a.id,
                "as_order_no", a.no,
                "state", a.state,
                "services_type", a.type,
                "order_id", a.order.id,
                "order_sn", a.order.sn,
                "apply_refund_amount", Store.price(a.amount),
                "refund_act_amount", Store.price(a.act),
                "refund_user_money", Store.price(a.userMoney),
                "pay_code", a.order.payCode,
                "apply_time", Store.time(a.applied),
                "last_handle_time", Store.time(a.refundedAt),
                "last_msg", a.lastMsg,
                "refund_reason", a.reason,
                "describe", a.describe,
                "mobile", a.mobile,
                "images", images,
                "shipping_remark", a.remark,
                "after_sale_order_goods", goods(a)));
    }

    private Map<String, Object> delete(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.AfterSale a = own(u, req.integer("as_order_id", 0));
        if (a == null) return fail("code", FAIL, "售后单不存在");
        if (a.open()) return fail("code", FAIL, "售后处理中，不能删除");
        a.deleted = true;
        return reply("code", OK, "msg", "删除成功");
    }

    /** Ends an after-sale without refund; the order gets its former state back. */
    private static void close(Store.AfterSale a, int state, String msg) {
        a.state = state;
        a.lastMsg = msg;
        a.order.state = a.order.prevState;
        OrderActions.settle(a.order);
    }

    /** Ends an after-sale with the refund. */
    private static void refund(Store.AfterSale a) {
        a.state = 8;
        a.refundedAt = Store.now();
        Store.Order d = a.order;
        for (Store.AsLine x : a.lines) x.line.refunded += x.count;
        if (d.lines.stream().allMatch(l -> l.refunded >= l.count)) {
            d.state = a.type == 3 ? 9 : 8;
            if (a.type == 3) for (Store.OrderLine l : d.lines) l.sku.stock += l.count;
        } else {
            d.state = d.prevState;
            OrderActions.settle(d);
        }
    }

    private Map<String, Object> cancel(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.AfterSale a = own(u, req.integer("as_order_id", 0));
        if (a == null) return fail("code", FAIL, "售后单不存在");
        if (a.state == 7) return fail("code", FAIL, "商家退款中，不能撤销");
        if (!a.open()) return fail("code", FAIL, "该售后单已结束");
        close(a, 2, "");
        return reply("code", OK, "msg", "已撤销售后申请");
    }

    private Map<String, Object> receiveAddress(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.AfterSale a = own(u, req.integer("as_order_id", 0));
        if (a == null) return fail("code", FAIL, "售后单不存在");
        if (a.type != 1) return reply("code", OK, "data", Json.obj("receive_name", null, "receive_mobile", null, "receive_address", ""));
        String[] r = store.returnAddress;
        return reply("code", OK, "data", Json.obj("receive_name", r[0], "receive_mobile", r[1], "receive_address", r[2]));
    }

    private Map<String, Object> sendGoods(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.AfterSale a = own(u, req.integer("as_order_id", 0));
        if (a == null) return fail("code", FAIL, "售后单不存在");
        String remark = req.text("shipping_remark");
        if (remark.isEmpty()) return fail("code", FAIL, "物流公司或单号不能为空");
        if (a.state != 3) return fail("code", FAIL, "商家同意退货后才能寄回商品");
        a.remark = remark;
        a.state = 5;
        return reply("code", OK, "msg", "提交成功，等待商家确认收货");
    }

    // ---- applying

    /** The order of an after-sale application and the reason it cannot have one, or null. */
    private String notApplicable(Store.Order d, int... states) {
        if (d == null) return "订单不存在";
        if (d.state == 6) return "该订单有售后正在处理中";
        boolean ok = false;
        for (int s : states) ok |= d.state == s;
        if (!ok) return "该订单当前不能申请售后";
        if (!OrderActions.afterSaleOpen(d)) return "该订单已过售后期限";
        return null;
    }

    private static Store.OrderLine line(Store.Order d, int id) {
        for (Store.OrderLine l : d.lines) if (l.id == id) return l;
        return null;
    }

    private Map<String, Object> initApply(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = orders.own(u, req.integer("order_id", 0));
        String why = notApplicable(d, 3, 4, 5);
        if (why != null) return fail("code", FAIL, why);
        Store.OrderLine l = line(d, req.integer("order_goods_id", 0));
        if (l == null) return fail("code", FAIL, "订单中没有该商品");
        int can = store.refundable(l);
        if (can == 0) return fail("code", FAIL, "该商品已没有可退数量");
        return reply("code", OK, "data", Json.obj(
                "order_id", d.id,
                "order_goods_id", l.id,
                "image", l.sku.image(),
                "goods_show_name", l.sku.goods.name,
                "attributes_list_name", OrderActions.attrs(l.sku),
                "goods_pay_price", Store.price(l.unit),
                "goods_count", l.count,
                "mobile", d.mobile,
                "max_refund_goods_count", String.valueOf(can),
                "max_refund_amount", Store.price(l.unit * can)));
    }

    /** Common checks of both application forms; null when they pass. */
    private String badForm(Req req, int type) {
        if (!reasonsOf(type).contains(req.text("refund_reason"))) return "请选择退款原因";
        if (!isMobile(req.text("mobile"))) return "请输入正确的手机号码";
        if (req.text("describe").length() > 200) return "补充描述不能超过200字";
        if (orders.imageUrls(req).size() > 5) return "最多上传5张图片";
        return null;
    }

    private Store.AfterSale open(Store.Order d, int type, Req req) {
        Store.AfterSale a = new Store.AfterSale();
        a.id = store.newAsId();
        a.applied = Store.now();
        a.no = Store.serial("AS", a.applied, a.id);
        a.order = d;
        a.type = type;
        a.state = 1;
        a.reason = req.text("refund_reason");
        a.describe = req.text("describe");
        a.mobile = req.text("mobile");
        a.images.addAll(orders.imageUrls(req));
        d.prevState = d.state;
        d.state = 6;
        store.afterSales.put(a.id, a);
        return a;
    }

    /** Cents of an amount like "25" or "25.00"; -1 when malformed. */
    private static long cents(String s) {
        return s.matches("\\d{1,9}(\\.\\d{1,2})?") ? Store.cents(s) : -1;
    }

    private Map<String, Object> apply(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = orders.own(u, req.integer("order_id", 0));
        String why = notApplicable(d, 3, 4, 5);
        if (why != null) return fail("code", FAIL, why);
        int type = req.integer("services_type", 0);
        if (type != 1 && type != 2) return fail("code", FAIL, "请选择服务类型");
        Store.OrderLine l = line(d, req.integer("order_goods_id", 0));
        if (l == null) return fail("code", FAIL, "订单中没有该商品");
        int count = req.integer("goods_count", 0), can = store.refundable(l);
        if (count < 1) return fail("code", FAIL, "可退数量至少为1");
        if (count > can) return fail("code", FAIL, "最多可退" + can + "件");
        long amount = cents(req.text("refund_amount"));
        if (amount <= 0 || amount > l.unit * count) return fail("code", FAIL, "退款金额不能超过" + Store.price(l.unit * count) + "元");
        why = badForm(req, type);
        if (why != null) return fail("code", FAIL, why);
        Store.AfterSale a = open(d, type, req);
        Store.AsLine x = new Store.AsLine();
        x.line = l;
        x.count = count;
        x.amount = amount;
        a.lines.add(x);
        a.amount = amount;
        Store.splitRefund(a);
        return reply("code", OK, "msg", "申请成功，等待商家处理", "data", Json.obj("as_order_id", a.id));
    }

    private Map<String, Object> cancelPayOrder(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Order d = orders.own(u, req.integer("order_id", 0));
        String why = notApplicable(d, 2);
        if (why == null) why = badForm(req, 3);
        if (why != null) return fail("code", FAIL, why);
        Store.AfterSale a = open(d, 3, req);
        for (Store.OrderLine l : d.lines) {
            Store.AsLine x = new Store.AsLine();
            x.line = l;
            x.count = l.count - l.refunded;
            x.amount = l.unit * x.count;
            if (x.count > 0) a.lines.add(x);
        }
        a.amount = d.total() + d.shippingPrice;
        a.userMoney = d.userMoney;
        a.act = d.payAmount();
        return reply("code", OK, "msg", "申请成功，等待商家处理", "data", Json.obj("as_order_id", a.id));
    }

    private Map<String, Object> reasons(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        List<String> l = reasonsOf(req.integer("type", 0));
        if (l.isEmpty()) return fail("code", FAIL, "服务类型错误");
        List<Object> rows = new ArrayList<>();
        for (String s : l) rows.add(Json.obj("reason", s));
        return reply("code", OK, "data", rows);
    }

    private Map<String, Object> count(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int n = 0;
        for (Store.AfterSale a : store.afterSales.values()) if (!a.deleted && a.open() && a.order.userId == u.id) n++;
        return reply("code", OK, "data", Json.obj("aso_count", n));
    }

    // ---- merchant side

    private Map<String, Object> adminHandle(Req req) {
        Store.AfterSale a = store.afterSales.get(req.integer("as_order_id", 0));
        if (a == null) return both(FAIL, "msg", "售后单不存在");
        int to = req.integer("state", 0);
        String msg = req.text("msg");
        boolean ok = (a.state == 1 && (to == 4 || to == (a.type == 1 ? 3 : 7))) || (a.state == 5 && (to == 6 || to == 7)) || (a.state == 7 && to == 8);
        if (!ok) return both(FAIL, "msg", "不能从状态" + a.state + "变为" + to);
        if (to == 4 || to == 6) close(a, to, msg.isEmpty() ? "商家拒绝退款" : msg);
        else if (to == 8) refund(a);
        else a.state = to;
        return both(OK, "msg", "已处理", "data", Json.obj("state", a.state, "order_code", a.order.state));
    }
}
