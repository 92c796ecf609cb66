// Stand-in for the preview library (com.previewlibrary; not served by any registry here).
// The image loader the preview screen uses; the app registers one with ZoomMediaLoader.
package com.previewlibrary.loader;

import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public interface IZoomMediaLoader {

    /**
     * Loads the image at path into imageView for the preview page fragment, and reports the
     * outcome to target (onResourceReady or onLoadFailed).
     */
    void displayImage(@NonNull Fragment fragment, @NonNull String path, @NonNull ImageView imageView,
                      @NonNull MySimpleTarget target);
}
