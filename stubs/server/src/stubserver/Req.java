package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request: query, form, JSON and multipart fields merged into one map. */
final class Req {
    /** A file part of a multipart body. */
    static final class Upload {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final String action;
    final Map<String, Object> params = new LinkedHashMap<>();
    final Map<String, Upload> files = new LinkedHashMap<>();

    Req(String action) {
        this.action = action;
    }

    static Req parse(String action, String rawQuery, String contentType, InputStream in) throws IOException {
        Req r = new Req(action);
        if (rawQuery != null) r.parseForm(rawQuery);
        byte[] body = readAll(in);
        String ct = contentType == null ? "" : contentType.toLowerCase();
        if (body.length == 0) return r;
        if (ct.startsWith("multipart/form-data")) {
            r.parseMultipart(body, boundary(contentType));
        } else {
            String text = new String(body, StandardCharsets.UTF_8);
            String t = text.trim();
            if (ct.contains("json") || t.startsWith("{")) {
                Object o = Json.parse(t);
                if (o instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) r.params.put(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                r.parseForm(text);
            }
        }
        return r;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void parseForm(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            String t = part.trim();
            if (t.toLowerCase().startsWith("boundary=")) {
                String b = t.substring(9);
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = null, fileName = null, type = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (low.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) files.put(name, new Upload(fileName, type, data));
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String headerParam(String line, String key) {
        for (String part : line.split(";")) {
            String t = part.trim();
            if (t.startsWith(key + "=")) {
                String v = t.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The value as text; null when absent, JSON null, or the text "null". */
    String str(String key) {
        Object v = params.get(key);
        if (v == null) return null;
        String s = v instanceof String ? (String) v : (v instanceof Map || v instanceof List) ? Json.write(v) : String.valueOf(v);
        return "null".equals(s) ? null : s;
    }

    /** The trimmed value, "" when absent. */
    String text(String key) {
        String s = str(key);
        return s == null ? "" : s.trim();
    }

    boolean has(String key) {
        return str(key) != null && !str(key).trim().isEmpty();
    }

    int integer(String key, int def) {
        String s = str(key);
        if (s == null) return def;
        try {
            s = s.trim();
            if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A JSON array value (or a form value holding JSON array text); empty when absent. */
    List<Object> list(String key) {
        Object v = params.get(key);
        if (v instanceof List) return cast(v);
        if (v instanceof String && ((String) v).trim().startsWith("[")) {
            Object o = Json.parse(((String) v).trim());
            if (o instanceof List) return cast(o);
        }
        return new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> cast(Object o) {
        return (List<Object>) o;
    }
}
