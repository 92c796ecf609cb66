/*
 * Wraps a RecyclerView that it creates itself inside a SwipeRefreshLayout, using the theme colour
 * for the spinner. Callers fill the list through getRecyclerView and stop the spinner with
 * refreshComplete.
 */
package com.example.chunjiafu.cart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.chunjiafu.R;

/**
 * Pull-to-refresh container that holds its own RecyclerView.
 */
public class PullRefreshView extends SwipeRefreshLayout {
    private final RecyclerView recyclerView;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        // The list fills the layout as its content child.
        addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setColorSchemeResources(R.color.theme_color);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        // An overload taking this class's own listener type, adapted to the parent's listener by
        // method reference.
        super.setOnRefreshListener(listener::onRefresh);
    }

    public void refreshComplete() {
        setRefreshing(false);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
