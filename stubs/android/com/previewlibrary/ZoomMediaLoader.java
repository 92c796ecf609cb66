// Stand-in for the preview library (com.previewlibrary; not served by any registry here).
// Holds the image loader the preview screen (GPreviewActivity) loads its pictures with.
package com.previewlibrary;

import com.previewlibrary.loader.IZoomMediaLoader;

public class ZoomMediaLoader {

    private static final ZoomMediaLoader INSTANCE = new ZoomMediaLoader();

    private volatile IZoomMediaLoader loader;

    private ZoomMediaLoader() {
    }

    public static ZoomMediaLoader getInstance() {
        return INSTANCE;
    }

    public void init(IZoomMediaLoader loader) {
        this.loader = loader;
    }

    /** null until init is called (e.g. in a process restarted straight into the preview). */
    public IZoomMediaLoader getLoader() {
        return loader;
    }
}
