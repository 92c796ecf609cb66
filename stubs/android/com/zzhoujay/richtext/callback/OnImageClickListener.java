// Stand-in for RichText (com.zzhoujay.richtext; not served by any registry here).
// Tap on an image of the rendered HTML: all image URLs in document order and the tapped index.
package com.zzhoujay.richtext.callback;

import java.util.List;

public interface OnImageClickListener {

    void imageClicked(List<String> imageUrls, int position);
}
