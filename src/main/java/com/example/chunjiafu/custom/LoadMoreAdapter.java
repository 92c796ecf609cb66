/*
 * Wraps another RecyclerView adapter and adds one footer row after its items that shows a loading
 * state. Positions 0 to n-1 go to the wrapped adapter unchanged and position n is the footer,
 * where n is the wrapped item count. The caller moves the footer between states with setLoadState,
 * which rebinds all rows; in a GridLayoutManager the footer spans the whole row.
 */
package com.example.chunjiafu.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int TYPE_ITEM=1; //正常条目
    private final int TYPE_FOOTER = 2;  // 底部fooview
    private Context context;
    private RecyclerView.Adapter adapter;
    /**
     * Starts at 0, which matches none of the three constants, so the footer is hidden until
     * setLoadState is called.
     */
    private int loadState;
    public final int LOADING = 1;  //正在加载
    public final int LOADING_COMPLETE = 2;  //加载完成
    public final int LOADING_END = 3;  //加载到底

    public LoadMoreAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getItemViewType(int position) {
        // 最后一个item设置为footerView
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }

    }

    //创建View，如果是foot_view布局则显示加载刷新 如果是普通布局 则套用Adapter的布局
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == TYPE_FOOTER){
            View view = LayoutInflater.from(parent.getContext()).inflate((R.layout.foot_view), parent, false);
            return new FootViewHolder(view);
        }else if(viewType == TYPE_ITEM){
            // The wrapped adapter always receives TYPE_ITEM here, never its own view types, so it
            // can only produce one kind of row.
            return adapter.onCreateViewHolder(parent,viewType);
        }
        // Only reached for a view type this adapter never returns.
        return null;
    }

    //绑定View，这里传递过来的只有2种布局,普通布局，脚布局
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FootViewHolder){
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            switch (loadState) { //根据加载状态设置样式
                case LOADING: //上提加载
                    footViewHolder.foot_tv.setVisibility(View.VISIBLE);
                    footViewHolder.foot_tv.setText("正在加载中");
                    footViewHolder.foot_progressBar.setVisibility(View.VISIBLE);
                    break;
                case LOADING_COMPLETE: //加载完成
                    footViewHolder.foot_tv.setVisibility(View.VISIBLE);
                    footViewHolder.foot_tv.setText("加载完成");
                    footViewHolder.foot_progressBar.setVisibility(View.GONE);
                    break;
                case LOADING_END: //加载到底
                    footViewHolder.foot_tv.setVisibility(View.VISIBLE);
                    footViewHolder.foot_tv.setText("亲！到底线了~~~");
                    footViewHolder.foot_progressBar.setVisibility(View.GONE);
                    break;
                default: //隐藏样式
                    footViewHolder.foot_tv.setVisibility(View.GONE);
                    footViewHolder.foot_progressBar.setVisibility(View.GONE);
                    break;
            }
        }else{
            // The position needs no shift, because the footer comes after all wrapped items.
            adapter.onBindViewHolder(holder,position);
        }
    }

    @Override
    public int getItemCount() {
        // 数据数量+1 给footView
        return adapter == null ? 0 : adapter.getItemCount()+1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only the layout manager set when the adapter is attached is checked, so the span rule is
        // not installed for one set later.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if(layoutManager instanceof GridLayoutManager){
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if(getItemViewType(position) == TYPE_FOOTER){
                        // The footer fills the whole row, e.g. all 3 cells of a 3-column grid,
                        // while every item takes one cell.
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    // 设置状态
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        // Rebinds every row, not just the footer.
        notifyDataSetChanged();
    }

    public class FootViewHolder extends RecyclerView.ViewHolder{
        private TextView foot_tv;
        private ProgressBar foot_progressBar;

        public FootViewHolder(View itemView) {
            super(itemView);
            foot_tv = itemView.findViewById(R.id.foot_tv);
            foot_progressBar = itemView.findViewById(R.id.foot_progressBar);
        }
    }
}
