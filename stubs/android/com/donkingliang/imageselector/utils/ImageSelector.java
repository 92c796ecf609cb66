// Stand-in for ImageSelector (com.donkingliang.imageselector; not served by any registry here).
// Builder that starts ImageSelectorActivity, which opens the device's own image picker and/or
// camera and returns the picked images as file paths under SELECT_RESULT (content URIs are
// copied into the app's cache dir first) to the caller's onActivityResult.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

public final class ImageSelector {

    /** Result extra: ArrayList&lt;String&gt; of file paths. */
    public static final String SELECT_RESULT = "select_result";
    /** Result extra: true when the image was just taken with the camera. */
    public static final String IS_CAMERA_IMAGE = "is_camera_image";

    private ImageSelector() {
    }

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static final class ImageSelectorBuilder {
        private boolean onlyTakePhoto;
        private boolean useCamera;
        private boolean single;
        private int maxSelectCount;

        private ImageSelectorBuilder() {
        }

        /** true: open the camera straight away, no picker. */
        public ImageSelectorBuilder onlyTakePhoto(boolean onlyTakePhoto) {
            this.onlyTakePhoto = onlyTakePhoto;
            return this;
        }

        /** true: offer "take a photo" next to the picker (when the CAMERA permission is granted). */
        public ImageSelectorBuilder useCamera(boolean useCamera) {
            this.useCamera = useCamera;
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        /** The device picker has no preview step of ours, so the flag changes nothing. */
        public ImageSelectorBuilder canPreview(boolean canPreview) {
            // In the library this flag lets the user tap an image in its grid to see it full size;
            // this stub ignores the argument.
            return this;
        }

        /** At most this many of the picked images are returned (0 or less: no limit). */
        public ImageSelectorBuilder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ImageSelectorActivity.class);
            intent.putExtra(ImageSelectorActivity.EXTRA_ONLY_TAKE_PHOTO, onlyTakePhoto);
            intent.putExtra(ImageSelectorActivity.EXTRA_USE_CAMERA, useCamera);
            intent.putExtra(ImageSelectorActivity.EXTRA_SINGLE, single);
            intent.putExtra(ImageSelectorActivity.EXTRA_MAX_COUNT, maxSelectCount);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
