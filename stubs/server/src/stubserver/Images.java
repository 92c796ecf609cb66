/*
 * Makes PNG images in memory. forPath picks a colour for a path, shading the owning goods' colour
 * for goods, detail and SKU images and hashing the path otherwise. png and code build unfiltered
 * 8-bit rows, and encode wraps them in the signature, an IHDR chunk, one zlib IDAT chunk and IEND,
 * each chunk with its CRC-32.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Solid-colour PNG images for every path under /img/. */
final class Images {
    private static final Pattern GOODS = Pattern.compile("(goods|detail)/(\\d+)_(\\d+)\\.png");
    private static final Pattern SKU = Pattern.compile("sku/(\\d+)\\.png");

    private Images() {
    }

    /** PNG bytes for img/<path>, or null when the path names no PNG. */
    static byte[] forPath(Store store, String path) {
        if (!path.endsWith(".png")) return null;
        int rgb;
        Matcher m = GOODS.matcher(path);
        Matcher k = SKU.matcher(path);
        if (m.matches() && store.goods.containsKey(Integer.parseInt(m.group(2)))) {
            int n = Integer.parseInt(m.group(3));
            rgb = shade(store.goods.get(Integer.parseInt(m.group(2))).color, m.group(1).equals("detail") ? 40 + n * 10 : -n * 12);
        } else if (k.matches() && store.skus.containsKey(Integer.parseInt(k.group(1)))) {
            Store.Sku sku = store.skus.get(Integer.parseInt(k.group(1)));
            rgb = shade(sku.goods.color, -10 * sku.goods.v1.indexOf(sku.a1) + 6 * sku.goods.v2.indexOf(sku.a2));
        } else {
            rgb = path.hashCode() & 0xffffff;
        }
        return png(160, 160, rgb);
    }

    private static int shade(int rgb, int d) {
        int r = clamp(((rgb >> 16) & 255) + d), g = clamp(((rgb >> 8) & 255) + d), b = clamp((rgb & 255) + d);
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    static byte[] png(int w, int h, int rgb) {
        byte[] row = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        byte[][] rows = new byte[h][];
        for (int y = 0; y < h; y++) rows[y] = row;
        return encode(w, h, 2, rows);
    }

    /**
     * A square code image for text: 25 x 25 modules (three corner finder squares, the rest bits of
     * SHA-256 chains of the text) with a 2-module margin; modules in rgb, the rest white or transparent.
     */
    static byte[] code(String text, int size, int rgb, boolean transparent) {
        int n = 29;
        boolean[] on = new boolean[n * n];
        byte[] bits = new byte[0];
        try {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // The modules are SHA-256 bits, so unlike a real QR code the image carries no format
            // data or error correction, and no reader can get the text back from it.
            for (int i = 0; b.size() * 8 < 25 * 25; i++) b.write(md.digest((i + ":" + text).getBytes(StandardCharsets.UTF_8)));
            bits = b.toByteArray();
        } catch (java.security.NoSuchAlgorithmException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (int y = 0; y < 25; y++) {
            for (int x = 0; x < 25; x++) {
                int fx = x < 8 ? 0 : x >= 17 ? 18 : -1, fy = y < 8 ? 0 : y >= 17 ? 18 : -1;
                boolean v;
                if (fx >= 0 && fy >= 0 && !(fx == 18 && fy == 18)) {
                    int d = Math.max(Math.abs(x - fx - 3), Math.abs(y - fy - 3));
                    v = d <= 3 && d != 2;
                } else {
                    int i = y * 25 + x;
                    v = (bits[i / 8] >> (i % 8) & 1) == 1;
                }
                on[(y + 2) * n + x + 2] = v;
            }
        }
        byte[][] rows = new byte[size][];
        for (int py = 0; py < size; py++) {
            byte[] row = new byte[1 + size * 4];
            for (int px = 0; px < size; px++) {
                boolean v = on[(py * n / size) * n + px * n / size];
                int o = 1 + px * 4;
                row[o] = (byte) (v ? rgb >> 16 : 255);
                row[o + 1] = (byte) (v ? rgb >> 8 : 255);
                row[o + 2] = (byte) (v ? rgb : 255);
                row[o + 3] = (byte) (v || !transparent ? 255 : 0);
            }
            rows[py] = row;
        }
        return encode(size, size, 6, rows);
    }

    /** PNG of 8-bit rows (each starting with filter byte 0); colorType 2 = RGB, 6 = RGBA. */
    private static byte[] encode(int w, int h, int colorType, byte[][] rows) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (byte[] row : rows) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = new byte[13];
            int32(ihdr, 0, w);
            int32(ihdr, 4, h);
            ihdr[8] = 8; // bit depth
            ihdr[9] = (byte) colorType;
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        int32(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        int32(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    private static void int32(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
