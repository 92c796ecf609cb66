/*
 * Shows a list of cities and highlights the selected one. Each city is a map whose "city" value is
 * the label and whose "cId" value identifies it. A row is highlighted when its "cId" matches the
 * string set through setPid. Tapping a row passes its position and label to the onItemClick
 * listener, which must be set before any row is tapped. setCid and getCid hold a second identifier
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
 * 城市选择列表适配器
 */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {
    private List<Map<String, Object>> dataList; //城市列表数据
    private String cid,id;
    private Context applicationContext;
    /**
     * -1 means no item. setDefSelect stores the index and rebinds every row.
     */
    private int defItem = - 1; //默认选中项下标

    public CityAdapter(Context application) {
        this.applicationContext = application;
    }

    public CityAdapter(Context application, List<Map<String, Object>> cityList) {
        this.applicationContext = application;
        this.dataList = cityList;
    }

    public void setData(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public String getPid() {
        return cid;
    }

    public void setPid(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return id;
    }

    public void setCid(String cid) {
        this.id = cid;
    }

    public void setDefSelect(int position) {
        this.defItem = position;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_city_picker,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.mTvName.setText((String) dataList.get(position).get("city"));
        // String.valueOf turns a numeric or string "cId" into text, so 7 and "7" both match a
        // selected value of "7". A missing key becomes "null".
        String cids = String.valueOf(dataList.get(position).get("cId"));
        // Compares against the value from setPid. The else branch matters because holders are
        // reused: it clears a highlight left over from a previous row.
        if(cids.equals(cid)){
            holder.mTvName.setSelected(true);
        }else{
            holder.mTvName.setSelected(false);
        }
        // Each bind sets a new listener that captures the bound position, replacing the listener
        // from the holder's earlier bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.onClick(position, (String) dataList.get(position).get("city"));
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
