/*
 * ListView that adds a hidden footer when constructed and listens to its own scrolling; when
 * scrolling stops with the last row showing and no load pending, it shows the footer and calls the
 * load-more listener once. The caller must call setLoadComplete when loading ends to hide the
 * footer and allow the next load.
 */
package com.example.chunjiafu.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.example.chunjiafu.R;

//滑动到底部时加载更多数据的ListView
public class LoadListView extends ListView implements AbsListView.OnScrollListener{
	int lastVisibleItem;
	int totalItemCount;
	private OnLoadMoreListener mOnLoadMoreListener;
	boolean isLoading;
	View footer;
	//该属性用来记录当前listView中的item是否全部可见（未占满全屏）
	private boolean mIsAllVisible;
	//该属性用来记录当前是否加载或者加载完成
	private boolean mIsLoadingOrComplete;
	public LoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	private void initView(Context context){
		//add a footer(include ProgressBar and TextView)
		footer = LayoutInflater.from(context).inflate(R.layout.footer_layout, null);
		//Initialize to not display
		footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
		addFooterView(footer);//add a footer to ListView before setAdapter
		setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(totalItemCount==visibleItemCount)//判断是否占满全屏
			mIsAllVisible = true;
		else
			mIsAllVisible = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(totalItemCount==lastVisibleItem && scrollState==SCROLL_STATE_IDLE){
			// getAdapter() here wraps the data together with the footer, so the count includes the
			// footer row: with 20 data rows the count is 21 and position 20, the footer, must be
			// visible; isLoading blocks repeat calls until setLoadComplete.
			if(view.getLastVisiblePosition()==(getAdapter().getCount()-1) && !isLoading){
				isLoading = true;
				//显示正在加载
				footer.findViewById(R.id.load_layout).setVisibility(View.VISIBLE);
				if(mOnLoadMoreListener!=null)
					mOnLoadMoreListener.loadMore();
			}
		}
	}
	
	//当加载完成时，将footer设置为GONE
	public void setLoadComplete(){
		isLoading=false;
		footer.findViewById(R.id.load_layout).setVisibility(View.GONE);
	}
	
	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
		mOnLoadMoreListener = onLoadMoreListener;
	}
	
	public interface OnLoadMoreListener{
		void loadMore();
	}

}
