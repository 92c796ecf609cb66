/*
 * Shows a list of areas and highlights the selected one. Each area is a map whose "area" value is
 * the label and whose "aId" value identifies it. A row is highlighted when its "aId" matches the
 * string set through setPid. Tapping a row passes its position and label to the onItemClick
 * listener, which must be set before any row is tapped. setAid and getAid hold a second identifier
 * that binding does not read.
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
 * 区域选择列表适配器
 */
public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.ViewHolder> {
    private List<Map<String, Object>> dataList; //区域列表数据
    private Context applicationContext;
    private String id,aid;
    /**
     * -1 means no item. setDefSelect stores the index and rebinds every row.
     */
    private int defItem = - 1; //默认选中项下标

    public AreaAdapter(Context application) {
        this.applicationContext = application;
    }

    public AreaAdapter(Context application, List<Map<String, Object>> areaList) {
        this.applicationContext = application;
        this.dataList = areaList;
    }

    public void setData(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public String getAid() {
        return id;
    }

    public void setAid(String aid) {
        this.id = aid;
    }

    public void setDefSelect(int position) {
        this.defItem = position;
        notifyDataSetChanged();
    }

    public String getPid() {
        return aid;
    }

    public void setPid(String aid) {
        this.aid = aid;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_city_picker,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mTvName.setText((String) dataList.get(position).get("area"));
        // String.valueOf turns a numeric or string "aId" into text, so 12 and "12" both match a
        // selected value of "12". A missing key becomes "null".
        String aids = String.valueOf(dataList.get(position).get("aId"));
        // Compares against the value from setPid. The else branch matters because holders are
        // reused: it clears a highlight left over from a previous row.
        if(aids.equals(aid)){
            holder.mTvName.setSelected(true);
        }else{
            holder.mTvName.setSelected(false);
        }
        // Each bind sets a new listener that captures the bound position, replacing the listener
        // from the holder's earlier bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.onClick(position, (String) dataList.get(position).get("area"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView mTvName;

        public ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.name);
        }
    }

    private onItemClick itemClick;

    public void setOnItemClickListener(onItemClick listener) {
        this.itemClick = listener;
    }

    public interface onItemClick {
        void onClick(int position, String areaName);
    }


}
