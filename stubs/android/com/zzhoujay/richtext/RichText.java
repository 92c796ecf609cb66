// Stand-in for RichText (com.zzhoujay.richtext; not served by any registry here).
// Renders an HTML string into a TextView with android.text.Html; <img> pictures are loaded with
// Glide and scaled to the TextView's width (size(Integer.MAX_VALUE, ..)) or shown at their own
// width if narrower, keeping the aspect ratio. Image taps go to the OnImageClickListener, links
// are followed when clickable(true). Pending loads are grouped by the bind() tag for clear().
package com.zzhoujay.richtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zzhoujay.richtext.callback.OnImageClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class RichText {

    // Renders still waiting for images, per bind() tag and per TextView (main thread only).
    private static final Map<Object, List<Render>> BY_TAG = new HashMap<>();
    private static final Map<TextView, Render> BY_VIEW = new WeakHashMap<>();

    private final String html;
    private Object tag;
    private int width = Integer.MAX_VALUE;
    private OnImageClickListener imageClickListener;
    private boolean clickable;

    private RichText(String html) {
        this.html = html == null ? "" : html;
    }

    public static RichText from(String html) {
        return new RichText(html);
    }

    /** Glide keeps its own disk cache, so there is nothing to set up here. */
    public static void initCacheDir(Context context) {
    }

    /** Cancels the image loads of every render bound to tag. */
    public static void clear(Object tag) {
        List<Render> renders = BY_TAG.remove(tag);
        if (renders != null) {
            for (Render r : new ArrayList<>(renders)) {
                r.cancel();
            }
        }
    }

    public RichText bind(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Borders around images are never drawn by this stand-in. */
    public RichText showBorder(boolean showBorder) {
        return this;
    }

    /** width Integer.MAX_VALUE: images fill the TextView's width; height always follows the aspect ratio. */
    public RichText size(int width, int height) {
        this.width = width;
        return this;
    }

    public RichText imageClick(OnImageClickListener listener) {
        this.imageClickListener = listener;
        return this;
    }

    public RichText clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public void into(TextView textView) {
        Render old = BY_VIEW.remove(textView);
        if (old != null) {
            old.cancel();
        }
        Render render = new Render(textView, tag == null ? textView : tag, width);
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, render::placeholder, null));
        render.text = text;

        if (!clickable) {
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                text.removeSpan(span);
            }
        }
        if (imageClickListener != null) {
            ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
            Arrays.sort(images, Comparator.comparingInt(text::getSpanStart));
            List<String> urls = new ArrayList<>();
            for (ImageSpan span : images) {
                urls.add(span.getSource());
            }
            OnImageClickListener listener = imageClickListener;
            for (int i = 0; i < images.length; i++) {
                final int position = i;
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        listener.imageClicked(urls, position);
                    }
                }, text.getSpanStart(images[i]), text.getSpanEnd(images[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (clickable || imageClickListener != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        textView.setText(text);

        if (!render.loads.isEmpty()) {
            BY_VIEW.put(textView, render);
            List<Render> list = BY_TAG.get(render.tag);
            if (list == null) {
                list = new ArrayList<>();
                BY_TAG.put(render.tag, list);
            }
            list.add(render);
            render.start();
        }
    }

    /** One into() call: the rendered text and the images still loading into it. */
    private static final class Render {
        final TextView textView;
        final Object tag;
        final int width;
        final List<ImageLoad> loads = new ArrayList<>();
        Spannable text;
        boolean cancelled;

        Render(TextView textView, Object tag, int width) {
            this.textView = textView;
            this.tag = tag;
            this.width = width;
        }

        Drawable placeholder(String source) {
            ImageLoad load = new ImageLoad(this, source);
            loads.add(load);
            return load.holder;
        }

        void start() {
            Context app = textView.getContext().getApplicationContext();
            for (ImageLoad load : new ArrayList<>(loads)) {
                if (load.source == null || load.source.isEmpty()) {
                    done(load);
                } else {
                    Glide.with(app).load(load.source).into(load);
                }
            }
        }

        void cancel() {
            cancelled = true;
            Context app = textView.getContext().getApplicationContext();
            for (ImageLoad load : new ArrayList<>(loads)) {
                Glide.with(app).clear(load);
            }
            finish();
        }

        void done(ImageLoad load) {
            loads.remove(load);
            if (loads.isEmpty()) {
                finish();
            }
        }

        private void finish() {
            loads.clear();
            List<Render> list = BY_TAG.get(tag);
            if (list != null) {
                list.remove(this);
                if (list.isEmpty()) {
                    BY_TAG.remove(tag);
                }
            }
            if (BY_VIEW.get(textView) == this) {
                BY_VIEW.remove(textView);
            }
        }

        void show(ImageLoad load, Drawable image) {
            if (cancelled) {
                return;
            }
            int available = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            if (available <= 0) {
                available = textView.getResources().getDisplayMetrics().widthPixels;
            }
            int iw = Math.max(1, image.getIntrinsicWidth());
            int ih = Math.max(1, image.getIntrinsicHeight());
            // When size() was given a width other than Integer.MAX_VALUE, that width is never used
            // as a pixel size here: the image keeps its own width, capped at the TextView's.
            // RichText instead sizes the image to the width passed to size().
            int w = width == Integer.MAX_VALUE ? available : Math.min(iw, available);
            int h = Math.round(w * (float) ih / iw);
            load.holder.setImage(image, w, h);
            textView.setText(text);
        }
    }

    /** Glide target for one <img>; fills its placeholder drawable when the picture arrives. */
    private static final class ImageLoad extends CustomTarget<Drawable> {
        final Render render;
        final String source;
        final Holder holder = new Holder();

        ImageLoad(Render render, String source) {
            this.render = render;
            this.source = source;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            render.show(this, resource);
            render.done(this);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            render.done(this);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            holder.image = null;
        }
    }

    /** Drawable put into the ImageSpan; empty until the image is loaded. */
    private static final class Holder extends Drawable {
        private Drawable image;

        void setImage(Drawable image, int w, int h) {
            this.image = image;
            image.setBounds(0, 0, w, h);
            setBounds(0, 0, w, h);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            if (image != null) {
                image.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
