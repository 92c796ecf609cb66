/*
 * Lists search history strings in a RecyclerView and switches between a normal mode and a delete
 * mode through a flag. In normal mode the history text is clickable and the delete icon is hidden.
 * In delete mode the icon is shown and the text is disabled. Taps on the text or icon and long
 * presses on the text go to one registered listener. The caller uses setData, removeItem and
 * removeAll to change the list.
 */
package com.example.chunjiafu.good_search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;

public class GoodSearchHistoryAdapter extends RecyclerView.Adapter<GoodSearchHistoryAdapter.MyViewHolder> {

    private Context context;
    private List<String> list = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    /**
     * Read in every bind; changing it through setShowDelIcon rebinds all rows.
     */
    private Boolean isShowDelIcon = false;

    public GoodSearchHistoryAdapter(Context context) {
        this.context = context;
    }

    /**
     * setData:数据
     * @param list
     */
    public void setData(List<String> list){
        // Keeps the caller's list by reference and triggers a full rebind.
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * removeAll：清空集合
     * @param list
     */
    public void removeAll(List<String> list){
        // Clears the list passed in, so the shown rows empty only when that is the same list
        // object given to setData.
        notifyItemRangeRemoved(0, list.size());
        list.removeAll(list);
        notifyDataSetChanged();
    }

    /**
     * removeItem:移除一条数据
     * @param position
     */
    public void removeItem(int position) {
        // position must be within the list, or the remove call throws IndexOutOfBoundsException;
        // the full notify afterwards rebinds every row.
        notifyItemRemoved(position);
        list.remove(position);
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.good_search_history_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // 绑定数据
        holder.history_tv.setText(this.list.get(position));

        // In delete mode the text is disabled, so it fires neither click nor long click and only
        // the icon reacts to taps.
        if (getShowDelIcon()) {
            // 显示删除图标
            holder.del_singhistory.setVisibility(View.VISIBLE);
            holder.del_singhistory.setEnabled(true);
            holder.history_tv.setEnabled(false);
        }else {
            // Hiding the icon is enough here, because a view that is gone cannot be tapped.
            holder.del_singhistory.setVisibility(View.GONE);
            holder.history_tv.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        return (list == null ) ? 0 : list.size();
    }

    /**
     * setShowDelIcon:设置是否显示删除图标
     * @param showDelIcon
     */
    public void setShowDelIcon(Boolean showDelIcon) {
        // Takes effect through the full rebind, since each row reads the flag only when bound.
        isShowDelIcon = showDelIcon;
        notifyDataSetChanged();
    }

    /**
     * getShowDelIcon:获取是否显示删除图标
     * @return
     */
    public Boolean getShowDelIcon() {
        return isShowDelIcon;
    }

    // 页面view类型枚举
    public enum ViewName {ITEM,PRACTISE}

    //点击事件监听
    public interface OnItemClickListener{
        /**
         * viewName is the kind of view tapped, and position is the adapter position at click time.
         */
        void onItemClick(View view, ViewName viewName, int position);
        /**
         * Called only for long presses on the history text.
         */
        void onLongItemClick(View view, ViewName viewName, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.onItemClickListener = listener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener,View.OnClickListener {

        private TextView history_tv;
        private ImageView del_singhistory;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            history_tv = itemView.findViewById(R.id.history_tv);
            del_singhistory = itemView.findViewById(R.id.del_singhistory);
            history_tv.setOnClickListener(this);
            history_tv.setOnLongClickListener(this);
            del_singhistory.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                switch (v.getId()){
                    // The icon and the text both report ITEM, so the listener tells them apart by
                    // the view's id or by getShowDelIcon.
                    case R.id.del_singhistory:
                    case R.id.history_tv:
                        onItemClickListener.onItemClick(v, ViewName.ITEM, getAdapterPosition());
                        break;
                    case R.id.searchHistory_rv:
                        onItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                        break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onItemClickListener != null) {
                switch (v.getId()){
                    case R.id.history_tv:
                        onItemClickListener.onLongItemClick(v, ViewName.ITEM, getAdapterPosition());
                        break;
                }
            }
            // Returning false leaves the long press unconsumed, so lifting the finger can also
            // deliver an onClick for the same text.
            return false;
        }
    }
}
