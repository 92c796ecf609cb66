// Stand-in for the preview library (com.previewlibrary; not served by any registry here).
// Full-screen image preview opened by GPreviewBuilder: a ViewPager2 of pages, each loaded
// through the loader registered with ZoomMediaLoader, and an "n/total" counter on top.
package com.previewlibrary;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.previewlibrary.loader.MySimpleTarget;

import java.util.ArrayList;

public class GPreviewActivity extends FragmentActivity {

    static final String EXTRA_URLS = "gpreview_urls";
    static final String EXTRA_INDEX = "gpreview_index";
    static final String EXTRA_SINGLE_FLING = "gpreview_single_fling";
    static final String EXTRA_NUMBER = "gpreview_number";

    // Fixed id so that ViewPager2 restores its page fragments after a configuration change.
    private static final int PAGER_ID = 0x00ff0a01;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_URLS);
        if (urls == null || urls.isEmpty() || ZoomMediaLoader.getInstance().getLoader() == null) {
            finish();
            return;
        }
        boolean singleFling = getIntent().getBooleanExtra(EXTRA_SINGLE_FLING, false);
        int index = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_INDEX, 0), urls.size() - 1));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ViewPager2 pager = new ViewPager2(this);
        pager.setId(PAGER_ID);
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView counter = new TextView(this);
        counter.setTextColor(Color.WHITE);
        counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                getResources().getDisplayMetrics());
        root.addView(counter, lp);
        counter.setVisibility(getIntent().getBooleanExtra(EXTRA_NUMBER, false) ? View.VISIBLE : View.GONE);

        setContentView(root);

        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return PageFragment.newInstance(urls.get(position), singleFling);
            }

            @Override
            public int getItemCount() {
                return urls.size();
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                counter.setText((position + 1) + "/" + urls.size());
            }
        });
        if (savedInstanceState == null) {
            // The pager jumps straight to the start index. The library instead zooms the picture
            // in from the thumbnail's on-screen bounds, which this stub never receives.
            pager.setCurrentItem(index, false);
        }
        counter.setText((pager.getCurrentItem() + 1) + "/" + urls.size());
    }

    /** One preview page: the picture (fit to the screen) and a spinner until it has loaded. */
    public static class PageFragment extends Fragment {

        private static final String ARG_URL = "url";
        private static final String ARG_SINGLE_FLING = "single_fling";

        static PageFragment newInstance(String url, boolean singleFling) {
            PageFragment f = new PageFragment();
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putBoolean(ARG_SINGLE_FLING, singleFling);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            FrameLayout page = new FrameLayout(requireContext());
            ImageView image = new ImageView(requireContext());
            // Each page is a plain ImageView fitted to the screen, so it cannot be pinch-zoomed,
            // unlike the library, whose preview pages are zoomable image views.
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar progress = new ProgressBar(requireContext());
            page.addView(progress, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            if (requireArguments().getBoolean(ARG_SINGLE_FLING)) {
                View.OnClickListener close = v -> requireActivity().finish();
                image.setOnClickListener(close);
                page.setOnClickListener(close);
            }

            String url = requireArguments().getString(ARG_URL);
            ZoomMediaLoader.getInstance().getLoader().displayImage(this, url == null ? "" : url, image,
                    new MySimpleTarget() {
                        @Override
                        public void onResourceReady() {
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            progress.setVisibility(View.GONE);
                            if (errorDrawable != null) {
                                image.setImageDrawable(errorDrawable);
                            }
                        }
                    });
            return page;
        }
    }
}
