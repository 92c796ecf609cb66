/*
 * Gathers static helpers that share no state except one private preferences file, reached through
 * cache(). The set/get pairs write with commit and read back with defaults, so a key that was
 * never written gives an empty string, 0, or an empty list or array, never null. Lists and the
 * region tree are stored as JSON text and rebuilt on read. fun_getJsonParser turns that region
 * JSON into nested CityInfoBean objects.
 */
package com.example.chunjiafu.custom;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.example.chunjiafu.mime.mime.address.component.CityInfoBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Small shared helpers: toasts, window dimming, clipboard, string splitting, order state
 * texts, and the caches kept in SharedPreferences.
 */
public class ToolUtils {
    /** Caches that outlive a logout (logout clears "UserInfo", not this file). */
    private static final String CACHE_PREFS = "ToolUtils";

    /** A centred toast shown for about durationMs; safe from any thread. */
    public static void midToast(final Context context, final String text, final int durationMs) {
        // The toast and its cancel both go through the main looper, because a toast must be made
        // on a looper thread; the delayed cancel lets a duration end before the fixed toast
        // length.
        final Handler main = new Handler(Looper.getMainLooper());
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // Over 2000 ms uses LENGTH_LONG; cancel can only shorten a toast, so a duration
                // beyond the system length ends at that length. The application context keeps the
                // toast from holding an activity.
                final Toast toast = Toast.makeText(context.getApplicationContext(), text,
                        durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, durationMs);
            }
        };
        // Shows at once when already on the main thread and posts otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            main.post(show);
        }
    }

    /** Dims (alpha < 1) or restores (1f) the activity window behind a popup. */
    public static void setAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        // FLAG_DIM_BEHIND is set only while dimming and is cleared at 1f, so a call with 1f after
        // a popup closes restores the window fully.
        if (alpha < 1f) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The changed attributes take effect only once they are passed back through setAttributes.
        activity.getWindow().setAttributes(lp);
    }

    /** Screen height in pixels. */
    public static int getWindowHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Puts text on the clipboard. The ClipData callers hand in is unused (they pass null). */
    public static void copyText(Context context, ClipData clipData, ClipboardManager clipboardManager, String text) {
        // Falls back to the system clipboard service when no manager is passed in.
        ClipboardManager cm = clipboardManager != null ? clipboardManager
                : (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Label", text));
        midToast(context, "复制成功", 1000);
    }

    /** Splits on the literal delimiter; a result shorter than two parts is padded with "". */
    public static String[] splitStr(String str, String delimiter) {
        // Pattern.quote makes the delimiter literal, so "." or "|" split as written; limit -1
        // keeps trailing empty parts, e.g. "a|" gives ["a", ""]. A null str splits as empty.
        String[] parts = (str == null ? "" : str).split(Pattern.quote(delimiter), -1);
        if (parts.length >= 2) {
            return parts;
        }
        // e.g. "abc" split on "|" gives ["abc", ""], and null gives ["", ""], so callers can read
        // index 1 without a bounds check.
        return new String[]{parts.length == 1 ? parts[0] : "", ""};
    }

    /** The state text of an order_code, as the order lists and the order detail show it. */
    public static String getCodeState(int orderCode) {
        // Codes 7 and 8 share one text; any other code gives an empty string.
        switch (orderCode) {
            case 1:
                return "待付款";
            case 2:
                return "待发货";
            case 3:
                return "待收货";
            case 4:
                return "待评价";
            case 5:
                return "已完成";
            case 6:
                return "申请售后中";
            case 7:
            case 8:
                return "交易关闭";
            case 9:
                return "交易已取消";
            default:
                return "";
        }
    }

    public static String getVipOrderId(Context context, String key) {
        // Reads any key, while setVipOrderId always writes "vip_order_id"; a key never written
        // gives an empty string.
        return cache(context).getString(key, "");
    }

    public static void setVipOrderId(Context context, String orderId) {
        cache(context).edit().putString("vip_order_id", orderId).commit();
    }

    /** The classify screen's category list (maps of cate_name, cate_id); empty when none. */
    public static void setLeftList(Context context, String key, List<Map<String, Object>> list) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> map : list) {
            // Each map becomes one JSON object, so its values are stored as JSON values rather
            // than as the Java objects themselves.
            array.put(new JSONObject(map));
        }
        cache(context).edit().putString(key, array.toString()).commit();
    }

    public static List<Map<String, Object>> getLeftList(Context context, String key) {
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            // A missing key reads as "[]". Values come back as whatever org.json parses from the
            // text, such as numbers and strings, and a parse error returns the maps read before
            // it.
            JSONArray array = new JSONArray(cache(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, obj.get(k));
                }
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void setCate_id_default(Context context, String key, int cateId) {
        cache(context).edit().putInt(key, cateId).commit();
    }

    public static int getCate_id_default(Context context, String key) {
        // 0 when no id was stored under the key.
        return cache(context).getInt(key, 0);
    }

    /** The cached region tree; an empty array when none is stored. */
    public static void setRegionData(Context context, String key, JSONArray data) {
        cache(context).edit().putString(key, data.toString()).commit();
    }

    public static JSONArray getRegionData(Context context, String key) {
        try {
            // Stored text that fails to parse also falls back to an empty array.
            return new JSONArray(cache(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static void setRegionVersion(Context context, String key, String version) {
        cache(context).edit().putString(key, version).commit();
    }

    public static String getRegionVersion(Context context, String key) {
        // An empty string means no version has been stored yet.
        return cache(context).getString(key, "");
    }

    /**
     * Parses the region tree: provinces [{id, name, child:[cities {id, name, child:[areas
     * {id, name}]}]}]; a missing child list counts as empty.
     */
    public static ArrayList<CityInfoBean> fun_getJsonParser(JSONArray data) {
        ArrayList<CityInfoBean> provinces = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and these are skipped at
            // every level; optString gives "" for a missing id or name.
            JSONObject p = data.optJSONObject(i);
            if (p == null) {
                continue;
            }
            CityInfoBean province = new CityInfoBean();
            province.setId(p.optString("id"));
            province.setName(p.optString("name"));
            ArrayList<CityInfoBean.CityBean> cities = new ArrayList<>();
            JSONArray cityArr = p.optJSONArray("child");
            // A null cityArr ends the loop at once, leaving the province with an empty city list;
            // areas work the same way.
            for (int j = 0; cityArr != null && j < cityArr.length(); j++) {
                JSONObject c = cityArr.optJSONObject(j);
                if (c == null) {
                    continue;
                }
                CityInfoBean.CityBean city = new CityInfoBean.CityBean();
                city.setId(c.optString("id"));
                city.setName(c.optString("name"));
                ArrayList<CityInfoBean.AreaBean> areas = new ArrayList<>();
                JSONArray areaArr = c.optJSONArray("child");
                for (int k = 0; areaArr != null && k < areaArr.length(); k++) {
                    JSONObject a = areaArr.optJSONObject(k);
                    if (a == null) {
                        continue;
                    }
                    CityInfoBean.AreaBean area = new CityInfoBean.AreaBean();
                    area.setId(a.optString("id"));
                    area.setName(a.optString("name"));
                    areas.add(area);
                }
                city.setChild(areas);
                cities.add(city);
            }
            province.setChild(cities);
            provinces.add(province);
        }
        return provinces;
    }

    private static SharedPreferences cache(Context context) {
        // Every cache helper goes through this one private file.
        return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
    }
}
