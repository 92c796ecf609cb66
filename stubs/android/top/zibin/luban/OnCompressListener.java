// Stand-in for Luban (top.zibin.luban; not served by any registry here).
// Callbacks of one compression run, delivered on the main thread: onStart before each image,
// then onSuccess with the compressed file or onError.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
