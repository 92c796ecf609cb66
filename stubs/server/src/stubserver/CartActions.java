/*
 * Serves the cart endpoints from the in-memory Store. Each handler resolves the user from the
 * request, answers noLogin when there is none, then reads or changes that user's cart map of SKU
 * id to count. Listing pages the SKU ids in reverse key order. Quantity changes are checked
 * against stock and sale state, and the selected total is priced per piece with unitPrice.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The shopping cart: list, quantity, selected total, delete. */
final class CartActions extends Actions {
    CartActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("getShoppingCart", this::getShoppingCart);
        r.add("updateGoodsNums", this::updateGoodsNums);
        r.add("selectGoods", this::selectGoods);
        r.add("delGoods", this::delGoods);
        // Merchant side, not called by the app.
        r.add("admin_goods_sale", this::adminGoodsSale);
    }

    /** Price one piece costs this user: the member price for a VIP when there is one. */
    static long unitPrice(Store.User u, Store.Sku k) {
        return u.isVip() && k.member > 0 ? k.member : k.price;
    }

    private Map<String, Object> getShoppingCart(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        List<Integer> ids = new ArrayList<>(u.cart.keySet());
        Collections.reverse(ids); // newest first
        int page = page(req), limit = limit(req, Math.max(1, ids.size()));
        List<Object> rows = new ArrayList<>();
        for (Integer id : slice(ids, page, limit)) {
            Store.Sku k = store.skus.get(id);
            rows.add(Json.obj(
                    "sku_id", k.id,
                    "goods_id", k.goods.id,
                    "image", k.image(),
                    "show_name", k.goods.name,
                    "attr_1", k.a1.name,
                    "attr_2", k.a2.name,
                    "goods_price", Store.price(k.price),
                    "member_price", Store.price(k.member),
                    "goods_count", String.valueOf(u.cart.get(id)),
                    "is_on_sale", k.goods.onSale ? "1" : "0",
                    "stock", k.stock));
        }
        return reply("code", OK, "data", Json.obj("goods", rows, "page", pageInfo(page, limit, ids.size())));
    }

    // The caller reads "data" before "code", so every reply carries it.
    private Map<String, Object> updateGoodsNums(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        int skuId = req.integer("sku_id", 0), num = req.integer("goods_num", 0);
        Store.Sku k = store.skus.get(skuId);
        if (k == null || !u.cart.containsKey(skuId)) return reply("code", FAIL, "msg", "购物车中没有该商品", "data", Json.obj());
        if (!k.goods.onSale) return reply("code", 1003, "msg", "该商品已下架", "data", Json.obj());
        if (num < 1) return reply("code", FAIL, "msg", "数量不能少于1件", "data", Json.obj());
        if (num > k.stock) {
            if (k.stock > 0) u.cart.put(skuId, k.stock);
            return reply("code", 1004, "msg", "库存不足", "data", Json.obj("stock", k.stock));
        }
        u.cart.put(skuId, num);
        return reply("code", OK, "msg", "修改成功", "data", Json.obj("goods_num", num, "stock", k.stock));
    }

    private Map<String, Object> selectGoods(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        long total = 0;
        for (Object o : req.list("goods")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> row = Store.asMap(o);
            Store.Sku k = row.get("sku_id") == null ? null : store.skus.get(Integer.parseInt(String.valueOf(row.get("sku_id"))));
            if (k == null || !k.goods.onSale || k.stock == 0) continue;
            int n = row.get("goods_nums") == null ? 0 : Integer.parseInt(String.valueOf(row.get("goods_nums")));
            total += unitPrice(u, k) * Math.max(0, n);
        }
        return reply("code", OK, "data", Store.price(total));
    }

    private Map<String, Object> delGoods(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        if ("true".equals(req.text("empty"))) {
            u.cart.clear();
        } else {
            for (Object id : req.list("sku_ids")) u.cart.remove(Integer.parseInt(String.valueOf(id)));
        }
        return reply("code", OK, "msg", "删除成功");
    }

    /** Merchant side: puts goods (`goods_id`) on sale (`on_sale` 1) or takes them off (0). */
    private Map<String, Object> adminGoodsSale(Req req) {
        Store.Goods g = store.goods.get(req.integer("goods_id", 0));
        if (g == null) return both(FAIL, "msg", "商品不存在");
        g.onSale = req.integer("on_sale", 0) == 1;
        return both(OK, "msg", g.onSale ? "已上架" : "已下架");
    }
}
