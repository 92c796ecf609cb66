/*
 * Lists province names in a RecyclerView and marks as selected the row whose pId matches the id
 * given to setPid. setData replaces the list and redraws all rows, while setPid only stores the
 * id, so the highlight changes on the next bind. A row tap reports its position and province name
 * to the listener set through setOnItemClickListener.
 */
package com.example.chunjiafu.mime.mime.address.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.List;
import java.util.Map;

/**
 * 省份选择列表适配器. Each entry needs a "pro" name and a "pId" value.
 */
public class ProvinceAdapter extends RecyclerView.Adapter<ProvinceAdapter.ViewHolder> {
    private List<Map<String, Object>> dataList;
    private String pid;
    private Context applicationContext;
    private onItemClick itemClick;

    public ProvinceAdapter(Context application) {
        this.applicationContext = application;
    }

    public void setData(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_city_picker,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mTvName.setText((String) dataList.get(position).get("pro"));
        // pId is compared as text through String.valueOf, so a numeric 12 matches pid "12"; a null
        // pid selects no row.
        holder.mTvName.setSelected(String.valueOf(dataList.get(position).get("pId")).equals(pid));
        // The listener receives the same "pro" text the row shows.
        holder.itemView.setOnClickListener(v -> itemClick.onClick(position, (String) dataList.get(position).get("pro")));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return dataList == null ? 0 : dataList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;

        public ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.name);
        }
    }

    public void setOnItemClickListener(onItemClick listener) {
        this.itemClick = listener;
    }

    public interface onItemClick {
        void onClick(int position, String proName);
    }
}
