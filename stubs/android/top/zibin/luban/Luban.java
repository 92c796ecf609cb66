// Stand-in for Luban (top.zibin.luban; not served by any registry here).
// Compresses image files on a worker thread: decodes each with BitmapFactory, sampled down by
// powers of two until the longer side is at most 1280 px, and re-encodes it as a JPEG (quality 60) into
// <cache dir>/luban. Results go to the OnCompressListener on the main thread.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(String path) {
        paths.add(path);
        return this;
    }

    public Luban load(List<String> list) {
        if (list != null) {
            paths.addAll(list);
        }
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        Handler main = new Handler(Looper.getMainLooper());
        File dir = new File(context.getCacheDir(), "luban");
        new Thread(() -> {
            for (String path : paths) {
                if (listener != null) {
                    main.post(listener::onStart);
                }
                try {
                    File out = compress(path, dir);
                    if (listener != null) {
                        main.post(() -> listener.onSuccess(out));
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        main.post(() -> listener.onError(e));
                    }
                }
            }
        }, "luban").start();
    }

    private static File compress(String path, File dir) throws IOException {
        if (path == null) {
            throw new IOException("no image path");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            throw new IOException("not a decodable image: " + path);
        }
        // Every image is sampled and re-encoded here, however small, and the compressed copy is
        // always what gets returned. Luban by default returns files of 100 KB or less unchanged.
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // The EXIF orientation of a JPEG is not applied before re-encoding, so the output keeps
        // the stored, unrotated pixels. Luban rotates such images upright.
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            throw new IOException("not a decodable image: " + path);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File out = File.createTempFile("luban_", ".jpg", dir);
        try (OutputStream os = new FileOutputStream(out)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) {
                throw new IOException("JPEG encoding failed: " + path);
            }
        } finally {
            bitmap.recycle();
        }
        return out;
    }
}
