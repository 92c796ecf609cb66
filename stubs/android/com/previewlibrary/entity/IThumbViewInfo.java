// Stand-in for the preview library (com.previewlibrary; not served by any registry here).
// One image handed to GPreviewBuilder.setData: the preview shows getUrl().
package com.previewlibrary.entity;

public interface IThumbViewInfo {

    /**
     * The library's version also declares getBounds for the thumbnail rectangle.
     */
    String getUrl();
}
