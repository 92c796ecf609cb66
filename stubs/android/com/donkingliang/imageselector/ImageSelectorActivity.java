// Stand-in for ImageSelector (com.donkingliang.imageselector; not served by any registry here).
// Invisible go-between started by ImageSelector.ImageSelectorBuilder.start: opens the device's
// picker (ACTION_GET_CONTENT) or camera (ACTION_IMAGE_CAPTURE into a new MediaStore entry),
// turns the returned URIs into file paths (file: as is, content: copied into
// <cache dir>/image_selector) and finishes with ImageSelector.SELECT_RESULT / IS_CAMERA_IMAGE.
// Declare it with android:theme="@android:style/Theme.Translucent.NoTitleBar".
package com.donkingliang.imageselector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.donkingliang.imageselector.utils.ImageSelector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageSelectorActivity extends Activity {

    public static final String EXTRA_ONLY_TAKE_PHOTO = "st_only_take_photo";
    public static final String EXTRA_USE_CAMERA = "st_use_camera";
    public static final String EXTRA_SINGLE = "st_single";
    public static final String EXTRA_MAX_COUNT = "st_max_count";

    private static final int RC_PICK = 1;
    private static final int RC_CAMERA = 2;
    private static final String STATE_LAUNCHED = "launched";
    private static final String STATE_CAMERA_URI = "camera_uri";

    private boolean launched;
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            launched = savedInstanceState.getBoolean(STATE_LAUNCHED);
            cameraUri = savedInstanceState.getParcelable(STATE_CAMERA_URI);
        }
        if (launched) {
            return; // waiting for the picker or camera result
        }
        Intent in = getIntent();
        boolean cameraAllowed = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (in.getBooleanExtra(EXTRA_ONLY_TAKE_PHOTO, false)) {
            openCamera();
        } else if (in.getBooleanExtra(EXTRA_USE_CAMERA, false) && cameraAllowed) {
            new AlertDialog.Builder(this)
                    .setItems(new String[]{"拍照", "从相册选择"}, (dialog, which) -> {
                        if (which == 0) {
                            openCamera();
                        } else {
                            openPicker();
                        }
                    })
                    .setOnCancelListener(dialog -> cancel())
                    .show();
        } else {
            openPicker();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_LAUNCHED, launched);
        outState.putParcelable(STATE_CAMERA_URI, cameraUri);
    }

    /**
     * This stub hands picking to whatever app answers ACTION_GET_CONTENT, unlike the library,
     * whose ImageSelectorActivity shows its own grid of the device's images, grouped into folders.
     */
    private void openPicker() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (!getIntent().getBooleanExtra(EXTRA_SINGLE, false)) {
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        launch(pick, RC_PICK);
    }

    private void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            cameraUri = null;
        }
        if (cameraUri == null) {
            cancel();
            return;
        }
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launch(capture, RC_CAMERA);
    }

    private void launch(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
            launched = true;
        } catch (ActivityNotFoundException | SecurityException e) {
            dropCameraEntry();
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Uri> uris = new ArrayList<>();
        if (resultCode == RESULT_OK && requestCode == RC_CAMERA && cameraUri != null) {
            uris.add(cameraUri);
        } else if (resultCode == RESULT_OK && requestCode == RC_PICK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            dropCameraEntry();
            cancel();
            return;
        }
        // Here the limit is applied only after the picker returns. With max 3 and five images
        // picked, the first three that copy successfully are kept and the rest are dropped without
        // notice. The library's own grid instead stops the user once the limit is reached.
        int max = getIntent().getBooleanExtra(EXTRA_SINGLE, false) ? 1 : getIntent().getIntExtra(EXTRA_MAX_COUNT, 0);
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : uris) {
            if (max > 0 && paths.size() >= max) {
                break;
            }
            String path = toPath(uri, paths.size());
            if (path != null) {
                paths.add(path);
            }
        }
        if (paths.isEmpty()) {
            cancel();
            return;
        }
        Intent result = new Intent();
        result.putStringArrayListExtra(ImageSelector.SELECT_RESULT, paths);
        result.putExtra(ImageSelector.IS_CAMERA_IMAGE, requestCode == RC_CAMERA);
        setResult(RESULT_OK, result);
        finish();
    }

    /** file: URIs give their path; content: URIs are copied into the cache dir. */
    private String toPath(Uri uri, int index) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        File dir = new File(getCacheDir(), "image_selector");
        File out = new File(dir, "img_" + System.currentTimeMillis() + "_" + index + "." + (ext == null ? "jpg" : ext));
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null || (!dir.isDirectory() && !dir.mkdirs())) {
                return null;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            return out.getPath();
        } catch (IOException | RuntimeException e) {
            out.delete();
            return null;
        }
    }

    /** Removes the MediaStore entry made for a photo that was not taken. */
    private void dropCameraEntry() {
        if (cameraUri != null) {
            try {
                getContentResolver().delete(cameraUri, null, null);
            } catch (RuntimeException ignored) {
            }
            cameraUri = null;
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
