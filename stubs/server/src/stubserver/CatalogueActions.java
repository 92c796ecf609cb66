/*
 * Serves the catalogue endpoints from the Store. find keeps on-sale goods of a category whose
 * name, category name and spec values hold every lower-cased keyword word, and goodsPage slices
 * the matches into rows that goodsRow builds from each goods' defaultSku. Reviews are filtered by
 * sku_id or goods_id, sorted newest first, averaged into star grades and paged. addGoods adds to
 * the logged-in user's cart up to the SKU's stock, and the merchant handlers create goods, SKUs
 * and reviews, with new goods and spec values taking ids one past the largest in use.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Categories, goods lists and search, goods detail, reviews, add to cart. */
final class CatalogueActions extends Actions {
    CatalogueActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("getCateList", this::getCateList);
        r.add("getGoodsList", this::getGoodsList);
        r.add("getPromoSearchKeyword", this::getPromoSearchKeyword);
        r.add("getGoods", this::getGoods);
        r.add("getCommentList", this::getCommentList);
        r.add("addGoods", this::addGoods);
        r.add("getShoppingCartGoodsNums", this::getShoppingCartGoodsNums);
        r.add("admin_add_goods", this::adminAddGoods);
        r.add("admin_add_review", this::adminAddReview);
    }

    /** The SKU a list row shows: the first one in stock, else the first. */
    static Store.Sku defaultSku(Store.Goods g) {
        for (Store.Sku k : g.skus) if (k.stock > 0) return k;
        return g.skus.get(0);
    }

    static Map<String, Object> goodsRow(Store.Goods g) {
        Store.Sku k = defaultSku(g);
        return Json.obj(
                "sku_id", k.id,
                "goods_id", g.id,
                "image", k.image(),
                "show_name", g.name,
                "attributes_list_name", k.a1.name + " " + k.a2.name,
                "goods_price", Store.price(k.price),
                "member_price", Store.price(k.member),
                "strikethrough_price", Store.price(k.strike));
    }

    /** On-sale goods of a category (0 = all) whose text holds every word of the keyword. */
    private List<Store.Goods> find(int cateId, String keyword) {
        String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Store.Goods> out = new ArrayList<>();
        for (Store.Goods g : store.goods.values()) {
            if (!g.onSale || (cateId != 0 && g.cateId != cateId)) continue;
            StringBuilder text = new StringBuilder(g.name).append(' ');
            for (Store.Category c : store.categories) if (c.id == g.cateId) text.append(c.name).append(' ');
            for (Store.Attr a : g.v1) text.append(a.name).append(' ');
            for (Store.Attr a : g.v2) text.append(a.name).append(' ');
            String t = text.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !t.contains(w)) all = false;
            if (all) out.add(g);
        }
        return out;
    }

    private Map<String, Object> goodsPage(List<Store.Goods> found, int page, int limit) {
        List<Object> rows = new ArrayList<>();
        for (Store.Goods g : slice(found, page, limit)) rows.add(goodsRow(g));
        return Json.obj("goods", rows, "page", pageInfo(page, limit, found.size()));
    }

    private Map<String, Object> getCateList(Req req) {
        List<Object> cates = new ArrayList<>();
        for (Store.Category c : store.categories) cates.add(Json.obj("cate_id", c.id, "cate_name", c.name));
        if (store.categories.isEmpty()) return reply("code", FAIL, "msg", "暂无分类", "data", Json.obj());
        int first = store.categories.get(0).id;
        return reply("code", OK, "data", Json.obj("cate", cates, "goods", goodsPage(find(first, ""), page(req), limit(req, 20))));
    }

    private Map<String, Object> getGoodsList(Req req) {
        int cateId = req.integer("cate_id", 0);
        if (cateId != 0 && store.categories.stream().noneMatch(c -> c.id == cateId)) return fail("code", FAIL, "分类不存在");
        return reply("code", OK, "data", goodsPage(find(cateId, req.text("keyword")), page(req), limit(req, 20)));
    }

    private Map<String, Object> getPromoSearchKeyword(Req req) {
        List<Object> data = new ArrayList<>();
        for (String k : store.keywords) data.add(Json.obj("keyword", k));
        return reply("code", OK, "data", data);
    }

    private Map<String, Object> getGoods(Req req) {
        Store.Sku k = store.skus.get(req.integer("sku_id", 0));
        if (k == null) return fail("code", FAIL, "商品不存在");
        Store.Goods g = k.goods;
        StringBuilder html = new StringBuilder(g.detail);
        for (int i = 1; i <= 2; i++) html.append("<p><img src=\"").append(store.baseUrl).append("img/detail/").append(g.id).append('_').append(i).append(".png\"></p>");
        Map<String, Object> goods = Json.obj(
                "goods_id", g.id,
                "sku_id", k.id,
                "goods_show_name", g.name,
                "goods_price", Store.price(k.price),
                "member_price", Store.price(k.member),
                "strikethrough_price", Store.price(k.strike),
                "image", k.image(),
                "stock", k.stock,
                "is_on_sale", g.onSale ? 1 : 0,
                "goods_details", html.toString());
        List<Object> imgs = new ArrayList<>();
        for (int i = 1; i <= g.images; i++) imgs.add(Json.obj("img_url", "img/goods/" + g.id + "_" + i + ".png"));
        List<Object> l1 = new ArrayList<>(), l2 = new ArrayList<>();
        for (Store.Attr a : g.v1) l1.add(Json.obj("attr_1_id", a.id, "attr_1", a.name));
        for (Store.Attr a : g.v2) l2.add(Json.obj("attr_2_id", a.id, "attr_2", a.name));
        List<Object> cate = List.of(
                Json.obj("attr_cate_name", g.dim1, "selected_attr_id", k.a1.id, "selected_attr", k.a1.name, "attr_1_list", l1),
                Json.obj("attr_cate_name", g.dim2, "selected_attr_id", k.a2.id, "selected_attr", k.a2.name, "attr_2_list", l2));
        List<Object> lists = new ArrayList<>();
        for (Store.Sku s : g.skus) {
            lists.add(Json.obj("sku_id", s.id, "attr_1_id", s.a1.id, "attr_2_id", s.a2.id, "attr_1", s.a1.name, "attr_2", s.a2.name,
                    "attributes_list", s.a1.id + "#" + s.a2.id));
        }
        return reply("code", OK, "data", Json.obj("goods", goods, "imgLists", imgs, "attrCate", cate, "attrLists", lists));
    }

    private static Object images(String prefix, int n) {
        if (n == 0) return "";
        List<Object> l = new ArrayList<>();
        for (int i = 1; i <= n; i++) l.add(Json.obj("url", prefix + i + ".png"));
        return l;
    }

    /** Uploaded images of a review written in the app, else the generated ones. */
    private static Object images(List<String> urls, String prefix, int n) {
        if (urls.isEmpty()) return images(prefix, n);
        List<Object> l = new ArrayList<>();
        for (String u : urls) l.add(Json.obj("url", u));
        return l;
    }

    private Map<String, Object> getCommentList(Req req) {
        int skuId = req.integer("sku_id", 0), goodsId = req.integer("goods_id", 0);
        List<Store.Review> found = new ArrayList<>();
        for (Store.Review r : store.reviews) {
            if (req.has("sku_id") ? r.sku.id == skuId : !req.has("goods_id") || r.sku.goods.id == goodsId) found.add(r);
        }
        found.sort(Comparator.comparing((Store.Review r) -> r.time).thenComparingInt(r -> r.id).reversed());
        double d = 0, l = 0, a = 0;
        for (Store.Review r : found) {
            d += r.describe;
            l += r.logistics;
            a += r.attitude;
        }
        int n = Math.max(1, found.size());
        Map<String, Object> grade = Json.obj(
                "star_describe", String.format(Locale.ROOT, "%.1f", d / n),
                "star_logistics", String.format(Locale.ROOT, "%.1f", l / n),
                "star_attitude", String.format(Locale.ROOT, "%.1f", a / n));
        int page = page(req), limit = limit(req, 20);
        List<Object> rows = new ArrayList<>();
        for (Store.Review r : slice(found, page, limit)) {
            List<Object> child = new ArrayList<>();
            for (int i = 0; i < r.child.size(); i++) {
                Store.FollowUp f = r.child.get(i);
                child.add(Json.obj("content", f.content, "images", images(f.urls, "img/review/" + r.id + "_add" + i + "_", f.images), "created_time", f.createdTime));
            }
            rows.add(Json.obj(
                    "comment_id", r.id,
                    "sku_id", r.sku.id,
                    "goods_id", r.sku.goods.id,
                    "user_name", r.userName,
                    "head_img", "img/head/r" + r.id + ".png",
                    "content", r.content,
                    "images", images(r.urls, "img/review/" + r.id + "_", r.images),
                    "comment_time", r.time,
                    "star_describe", r.describe,
                    "star_logistics", r.logistics,
                    "star_attitude", r.attitude,
                    "attributes_list_name", r.sku.a1.name + "#" + r.sku.a2.name,
                    "child", child));
        }
        return reply("code", OK, "data", Json.obj("lists", rows, "grade", grade, "total_count", found.size(), "page", pageInfo(page, limit, found.size())));
    }

    private Map<String, Object> addGoods(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Sku k = store.skus.get(req.integer("sku_id", 0));
        int num = req.integer("goods_num", 1);
        if (k == null) return fail("code", FAIL, "商品不存在");
        if (num < 1) return fail("code", FAIL, "数量不能少于1件");
        if (!k.goods.onSale) return fail("code", 1003, "该商品已下架");
        if (k.stock == 0) return fail("code", 1004, "该商品暂时无货");
        int total = u.cart.getOrDefault(k.id, 0) + num;
        if (total > k.stock) return fail("code", 1004, "库存不足，最多只能买" + k.stock + "件");
        u.cart.remove(k.id);
        u.cart.put(k.id, total);
        return reply("code", OK, "msg", "已加入购物车");
    }

    private Map<String, Object> getShoppingCartGoodsNums(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        return reply("code", OK, "data", Json.obj("cartGoodsNums", Json.obj("count", u.cart.size())));
    }

    /** Merchant side: a new on-sale goods in a category with one SKU (one value per spec dimension). */
    private Map<String, Object> adminAddGoods(Req req) {
        int cateId = req.integer("cate_id", 0);
        if (store.categories.stream().noneMatch(c -> c.id == cateId)) return both(FAIL, "msg", "分类不存在");
        if (req.text("name").isEmpty()) return both(FAIL, "msg", "商品名称不能为空");
        int attrId = 0, goodsId = 0;
        for (Store.Goods o : store.goods.values()) {
            goodsId = Math.max(goodsId, o.id);
            for (Store.Attr a : o.v1) attrId = Math.max(attrId, a.id);
            for (Store.Attr a : o.v2) attrId = Math.max(attrId, a.id);
        }
        Store.Goods g = new Store.Goods();
        g.id = goodsId + 1;
        g.cateId = cateId;
        g.name = req.text("name");
        g.color = 0x88aa66;
        g.onSale = true;
        g.images = 1;
        g.detail = "<p>" + g.name + "</p>";
        g.dim1 = "规格";
        g.dim2 = "包装";
        Store.Attr a1 = new Store.Attr(), a2 = new Store.Attr();
        a1.id = attrId + 1;
        a1.name = "标准";
        a2.id = attrId + 2;
        a2.name = "散装";
        g.v1.add(a1);
        g.v2.add(a2);
        Store.Sku k = new Store.Sku();
        k.id = g.id * 100 + 1;
        k.goods = g;
        k.a1 = a1;
        k.a2 = a2;
        k.price = Store.cents(req.text("price").isEmpty() ? "9.90" : req.text("price"));
        k.stock = req.integer("stock", 100);
        g.skus.add(k);
        store.goods.put(g.id, g);
        store.skus.put(k.id, k);
        return both(OK, "data", Json.obj("goods_id", g.id, "sku_id", k.id));
    }

    /** Merchant side: a review of a SKU written now, stars describe/logistics/attitude 1-5. */
    private Map<String, Object> adminAddReview(Req req) {
        Store.Sku k = store.skus.get(req.integer("sku_id", 0));
        if (k == null) return both(FAIL, "msg", "商品不存在");
        Store.Review r = new Store.Review();
        r.id = store.newReviewId();
        r.sku = k;
        r.userName = req.text("user_name").isEmpty() ? "用户" + r.id : req.text("user_name");
        r.content = req.text("content");
        r.describe = Math.max(1, Math.min(5, req.integer("star_describe", 5)));
        r.logistics = Math.max(1, Math.min(5, req.integer("star_logistics", 5)));
        r.attitude = Math.max(1, Math.min(5, req.integer("star_attitude", 5)));
        r.time = Store.time(Store.now());
        store.reviews.add(r);
        return both(OK, "data", Json.obj("comment_id", r.id));
    }
}
