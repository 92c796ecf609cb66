// Stand-in for TextBannerView (com.superluo.textbannerlibrary; not served by any registry here).
// Click on a banner line: its text and its index in the list given to setDatas.
package com.superluo.textbannerlibrary;

public interface ITextBannerItemClickListener {

    void onItemClick(String data, int position);
}
