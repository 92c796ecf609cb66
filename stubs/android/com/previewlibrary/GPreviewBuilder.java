// Stand-in for the preview library (com.previewlibrary; not served by any registry here).
// Builder that opens GPreviewActivity: a full-screen pager over the given images, starting at
// the current index, with a "n/total" counter.
package com.previewlibrary;

import android.app.Activity;
import android.content.Intent;

import com.previewlibrary.entity.IThumbViewInfo;

import java.util.ArrayList;
import java.util.List;

public final class GPreviewBuilder {

    public enum IndicatorType {
        Number
    }

    private final Activity activity;
    private final ArrayList<String> urls = new ArrayList<>();
    private int currentIndex;
    private boolean singleFling;
    private IndicatorType type;

    private GPreviewBuilder(Activity activity) {
        this.activity = activity;
    }

    public static GPreviewBuilder from(Activity activity) {
        return new GPreviewBuilder(activity);
    }

    public GPreviewBuilder setData(List<? extends IThumbViewInfo> data) {
        urls.clear();
        for (IThumbViewInfo info : data) {
            // Only each item's URL is kept, so the thumbnail bounds that the library animates from
            // are never passed on.
            urls.add(info.getUrl());
        }
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        this.currentIndex = index;
        return this;
    }

    /** true: a single tap on the picture closes the preview. */
    public GPreviewBuilder setSingleFling(boolean singleFling) {
        this.singleFling = singleFling;
        return this;
    }

    /** Drag-to-close is not offered by this stand-in, so only false is meaningful. */
    public GPreviewBuilder setDrag(boolean drag) {
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        this.type = type;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, GPreviewActivity.class);
        intent.putStringArrayListExtra(GPreviewActivity.EXTRA_URLS, urls);
        intent.putExtra(GPreviewActivity.EXTRA_INDEX, currentIndex);
        intent.putExtra(GPreviewActivity.EXTRA_SINGLE_FLING, singleFling);
        intent.putExtra(GPreviewActivity.EXTRA_NUMBER, type == IndicatorType.Number);
        activity.startActivity(intent);
    }
}
