package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Receiving addresses and the region tree. */
final class AddressActions extends Actions {
    AddressActions(Store store) {
        super(store);
    }

    @Override
    void register(Router r) {
        r.add("RecList", this::recList);
        r.add("set_default", this::setDefault);
        r.add("addressAct", this::addressAct);
        r.add("getRegionVersion", this::getRegionVersion);
        r.add("getRegionList", this::getRegionList);
    }

    private String name(String regionId) {
        Store.Region r = store.regionById.get(regionId);
        return r == null ? "" : r.name;
    }

    Map<String, Object> row(Store.Address a) {
        String p = name(a.province), c = name(a.city), d = name(a.district);
        return Json.obj(
                "id", a.id,
                "is_default", a.isDefault ? 1 : 0,
                "consignee", a.consignee,
                "mobile", a.mobile,
                "provinces", p,
                "citys", c,
                "districts", d,
                "address", a.address,
                "province", a.province,
                "city", a.city,
                "district", a.district,
                "street", "",
                "address_tree", (p + " " + c + " " + d).trim().replaceAll(" +", " "));
    }

    private static Store.Address find(Store.User u, int aid) {
        for (Store.Address a : u.addresses) if (a.id == aid) return a;
        return null;
    }

    private Map<String, Object> recList(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        List<Object> rows = new ArrayList<>();
        for (Store.Address a : u.addresses) if (a.isDefault) rows.add(row(a));
        for (Store.Address a : u.addresses) if (!a.isDefault) rows.add(row(a));
        return reply("status", OK, "data", rows);
    }

    private Map<String, Object> setDefault(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        Store.Address a = find(u, req.integer("aid", 0));
        if (a == null) return fail("status", FAIL, "地址不存在");
        for (Store.Address o : u.addresses) o.isDefault = o == a;
        return reply("status", 1004, "msg", "设置成功");
    }

    private Map<String, Object> addressAct(Req req) {
        Store.User u = user(req);
        if (u == null) return noLogin();
        String act = req.text("act");
        if (act.equals("del")) {
            Store.Address a = find(u, req.integer("aid", 0));
            if (a == null) return fail("status", FAIL, "地址不存在");
            u.addresses.remove(a);
            if (a.isDefault && !u.addresses.isEmpty()) u.addresses.get(0).isDefault = true;
            return reply("status", OK, "msg", "删除成功");
        }
        if (!act.equals("add") && !act.equals("edit")) return fail("status", FAIL, "参数错误");
        Store.Address a = act.equals("edit") ? find(u, req.integer("aid", 0)) : new Store.Address();
        if (a == null) return fail("status", FAIL, "地址不存在");
        String consignee = req.text("consignee"), mobile = req.text("mobile"), address = req.text("address");
        String p = req.text("province"), c = req.text("city"), d = req.text("district");
        if (consignee.isEmpty()) return fail("status", FAIL, "请输入姓名");
        if (!isMobile(mobile)) return fail("status", FAIL, "请输入正确的手机号码");
        Store.Region pr = store.regionById.get(p);
        if (pr == null || pr.parent != null) return fail("status", FAIL, "请选择所在省市区");
        if (pr.child.isEmpty()) {
            c = "";
            d = "";
        } else {
            Store.Region cr = store.regionById.get(c), dr = store.regionById.get(d);
            if (cr == null || cr.parent != pr || dr == null || dr.parent != cr) return fail("status", FAIL, "请选择所在省市区");
        }
        if (address.isEmpty()) return fail("status", FAIL, "请输入详细地址");
        a.consignee = consignee;
        a.mobile = mobile;
        a.province = p;
        a.city = c;
        a.district = d;
        a.address = address;
        if (act.equals("add")) {
            a.id = store.newAddressId();
            u.addresses.add(a);
        }
        if (req.integer("is_default", 0) == 1 || u.addresses.size() == 1) {
            for (Store.Address o : u.addresses) o.isDefault = o == a;
        } else if (a.isDefault) {
            // clearing the default of the default address: the first other address takes it
            a.isDefault = false;
            for (Store.Address o : u.addresses) if (o != a) { o.isDefault = true; break; }
        }
        return reply("status", 1004, "msg", "保存成功", "data", Json.obj("aid", a.id));
    }

    private Map<String, Object> getRegionVersion(Req req) {
        return reply("code", OK, "data", store.regionVersion);
    }

    private static Map<String, Object> tree(Store.Region r, int depth) {
        Map<String, Object> m = Json.obj("id", r.id, "name", r.name);
        if (depth < 2) {
            List<Object> child = new ArrayList<>();
            for (Store.Region c : r.child) child.add(tree(c, depth + 1));
            m.put("child", child);
        }
        return m;
    }

    private Map<String, Object> getRegionList(Req req) {
        List<Object> data = new ArrayList<>();
        for (Store.Region r : store.regions) data.add(tree(r, 0));
        return reply("code", OK, "data", data);
    }
}
