/*
 * Connects the preview library's loader interface to Glide. The library calls displayImage with a
 * fragment, a path and a view. Glide loads the path into the view under the fragment's lifecycle,
 * and the listener reports the outcome to the library's target.
 */
package com.example.chunjiafu.custom.ImagePreview;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

/**
 * Loads the preview images with Glide (ZoomMediaLoader.getInstance().init(...)).
 */
public class ImagePreviewLoader implements IZoomMediaLoader {

    public ImagePreviewLoader() {
    }

    @Override
    public void displayImage(@NonNull Fragment fragment, @NonNull String path,
                             @NonNull ImageView imageView, @NonNull final MySimpleTarget target) {
        // Binding to the fragment ties the request to that fragment's lifecycle.
        Glide.with(fragment)
                .load(path)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> t, boolean isFirstResource) {
                        // No drawable is passed; the target only learns that loading failed.
                        target.onLoadFailed(null);
                        // False lets Glide carry on with its usual failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> t,
                                                   DataSource dataSource, boolean isFirstResource) {
                        target.onResourceReady();
                        // False lets Glide still set the drawable on the view; the target is only
                        // told that the image is ready.
                        return false;
                    }
                })
                .into(imageView);
    }
}
