/*
 * Wraps one image URL, fixed at construction, as a gallery item for the preview library.
 */
package com.example.chunjiafu.custom.ImagePreview;

import com.previewlibrary.entity.IThumbViewInfo;

/**
 * One image of a preview gallery (GPreviewBuilder.setData).
 */
public class ImageViewInfo implements IThumbViewInfo {
    private final String url;

    public ImageViewInfo(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
