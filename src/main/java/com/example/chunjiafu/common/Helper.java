/*
 * Builds backend requests and keeps the login state. Request methods turn a map or JSON object
 * into a query string or a form, JSON or multipart body. They send it through HttpUtil.send to
 * baseUrl plus an action path, then run the reply text through parse. Login values live in the
 * UserInfo preferences and consent in a separate file, written with commit so changes are stored
 * when the call returns.
 */
package com.example.chunjiafu.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Backend calls and the stored login. Every request method blocks, so call it off the main
 * thread; each returns the reply's JSON object, or null when the call or the parse fails.
 */
public class Helper {
    /** The one server setting; always ends with '/'. */
    public static String baseUrl = System.getProperty("chunjiafu.server", "http://127.0.0.1:8686/");

    /**
     * Preference file names, and the upload action paths appended to baseUrl.
     */
    private static final String USER_PREFS = "UserInfo";
    private static final String AGREE_PREFS = "AGREE";
    private static final String IMG_UPLOAD = "imgUpload";
    private static final String HEAD_IMG_UPLOAD = "headImgUpload";

    public static JSONObject httpRequest(String action) {
        return httpRequest(action, new HashMap<String, Object>(), "POST");
    }

    public static JSONObject httpRequest(String action, Map<String, Object> params) {
        return httpRequest(action, params, "POST");
    }

    /** Form-encoded POST, or a query string for "GET". */
    public static JSONObject httpRequest(String action, Map<String, Object> params, String method) {
        // Encoded once and used either as the query string or as the POST body. An empty map still
        // sends a POST with an empty body.
        String query = formEncode(params);
        if ("GET".equalsIgnoreCase(method)) {
            // For example, action "goods" with {page=1} becomes baseUrl + "goods?page=1". With no
            // parameters, no "?" is added.
            String url = baseUrl + action + (query.isEmpty() ? "" : "?" + query);
            // A GET passes no body, so send writes nothing and sets no Content-Type.
            return parse(HttpUtil.send(url, "GET", null, null));
        }
        return parse(HttpUtil.send(baseUrl + action, "POST",
                "application/x-www-form-urlencoded; charset=utf-8", query.getBytes(StandardCharsets.UTF_8)));
    }

    public static JSONObject httpRequestJson(String action) {
        return httpRequestJson(action, new JSONObject(), "POST");
    }

    public static JSONObject httpRequestJson(String action, JSONObject body) {
        return httpRequestJson(action, body, "POST");
    }

    /** JSON body; for "GET" the top-level keys go into the query string. */
    public static JSONObject httpRequestJson(String action, JSONObject body, String method) {
        // A null body is treated as {}.
        if (body == null) {
            body = new JSONObject();
        }
        if ("GET".equalsIgnoreCase(method)) {
            // Values go through formEncode's String.valueOf, so a nested object or array travels
            // as its JSON text.
            Map<String, Object> params = new HashMap<>();
            Iterator<String> keys = body.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                params.put(key, body.opt(key));
            }
            return httpRequest(action, params, "GET");
        }
        return parse(HttpUtil.send(baseUrl + action, "POST", "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Uploads one image (part "file"); the reply carries status 1000 and the stored path in data. */
    public static JSONObject imgUpload(String filePath, String userToken) {
        return upload(IMG_UPLOAD, filePath, userToken);
    }

    /** Uploads a new avatar (part "file"); the reply carries status 1004 and the path in data. */
    public static JSONObject headImgUpload(String filePath, String userToken) {
        return upload(HEAD_IMG_UPLOAD, filePath, userToken);
    }

    /** A relative server path becomes baseUrl + path; absolute URLs and "" stay as they are. */
    public static String fixImgUrl(String url) {
        // null becomes "". An empty string and absolute http/https URLs come back unchanged.
        if (url == null || url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) {
            return url == null ? "" : url;
        }
        // All leading slashes are dropped because baseUrl already ends with '/'. For example,
        // "/upload/a.png" becomes baseUrl + "upload/a.png".
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        return baseUrl + url;
    }

    /** A stored login value ("user_token", "phone"); "" when absent. */
    public static String getUserInfo(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setUserInfo(Context context, String userToken, String phone, boolean isVip) {
        // All three login values go in one edit.
        prefs(context).edit()
                .putString("user_token", userToken)
                .putString("phone", phone)
                .putBoolean("isVip", isVip)
                .commit();
    }

    /**
     * The key is used as given. The flag written by the setters is "isVip", and a missing key
     * reads as false.
     */
    public static boolean getIsVip(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setIsVip(Context context, boolean isVip) {
        prefs(context).edit().putBoolean("isVip", isVip).commit();
    }

    /** Records the privacy consent (kept apart from UserInfo, which logout clears). */
    public static void setAgreeUseApp(Context context) {
        context.getSharedPreferences(AGREE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("agreeUseApp", true).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keys and values are URL-encoded in UTF-8 and joined with '&'. A null value is sent as
     * "null", and the order follows the map's iteration.
     */
    private static String formEncode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static JSONObject upload(String action, String filePath, String userToken) {
        try {
            File file = new File(filePath);
            // The boundary carries the current time, and the same string closes the body at the
            // end.
            String boundary = "----cjf" + System.currentTimeMillis();
            // Guessed from the file-name extension, falling back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) {
                type = "application/octet-stream";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Two parts: the token as a text field, then the file in field "file" under its own
            // name.
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"user_token\"\r\n\r\n"
                    + userToken + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            // The whole file is buffered in memory so send knows the exact length for fixed-length
            // streaming.
            InputStream in = new FileInputStream(file);
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            in.close();
            // The leading CRLF ends the file part, and the trailing "--" closes the body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return parse(HttpUtil.send(baseUrl + action, "POST",
                    "multipart/form-data; boundary=" + boundary, out.toByteArray()));
        } catch (Exception e) {
            // Any failure, such as a missing file, returns null like a failed request.
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject parse(String text) {
        // A failed connection and a reply that is not a JSON object both give null, so callers
        // only check for null.
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
