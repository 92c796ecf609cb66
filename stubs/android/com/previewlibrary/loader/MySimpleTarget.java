// Stand-in for the preview library (com.previewlibrary; not served by any registry here).
// Outcome callback an IZoomMediaLoader calls when an image is shown or fails to load.
package com.previewlibrary.loader;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public interface MySimpleTarget {

    void onResourceReady();

    void onLoadFailed(@Nullable Drawable errorDrawable);
}
