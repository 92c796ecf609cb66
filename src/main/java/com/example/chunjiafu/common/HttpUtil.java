/*
 * Makes one HTTP exchange per call over HttpURLConnection with fixed timeouts and returns the
 * reply body as UTF-8 text. send does this work for Helper, and getBuffer wraps it for replies
 * that are not JSON.
 */
package com.example.chunjiafu.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Raw HTTP calls to the backend. Helper builds on send(); getBuffer hands back the reply text.
 */
public class HttpUtil {
    /**
     * Milliseconds: 10 s to connect and 20 s to wait on reads.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    /**
     * Sends the JSON body to baseUrl + action and returns the reply body as text (the poster
     * code comes back as Base64 text), or null on failure, including a JSON error reply.
     */
    public static String getBuffer(String action, JSONObject body, String method) {
        // A null body is sent as "{}".
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        String text = send(Helper.baseUrl + action, method, "application/json; charset=utf-8", bytes);
        // A reply whose trimmed text starts with "{" counts as an error object.
        return text == null || text.trim().startsWith("{") ? null : text;
    }

    /**
     * One request. body is written unless it is null. Returns the reply text (also for error
     * statuses, whose bodies carry msg), or null when the connection fails.
     */
    static String send(String url, String method, String contentType, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // A null method means POST. Names are upper-cased because setRequestMethod accepts
            // only upper-case names.
            conn.setRequestMethod(method == null ? "POST" : method.toUpperCase());
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // The known length lets the body stream out without being buffered again.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream. That stream can be null
            // when there is no body, which returns null.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including errors.
                conn.disconnect();
            }
        }
    }
}
