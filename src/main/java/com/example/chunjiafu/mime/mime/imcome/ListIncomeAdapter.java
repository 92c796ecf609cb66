/*
 * Binds income records to ListView rows, each map supplying an avatar URL, nickname, mobile,
 * bonus, date and remark. Rows reuse inflated views through a ViewHolder kept in the view tag, so
 * the views are looked up once per inflated row. setData only swaps the list, so the caller must
 * notify or reset the adapter for the rows to redraw.
 */
package com.example.chunjiafu.mime.mime.imcome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

import java.util.List;
import java.util.Map;

/**
 * Rows of the income list: keys head_img, nickname, mobile, format_bonus, format_date, remark.
 */
public class ListIncomeAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private Context context;

    public ListIncomeAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Map<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated against parent for layout params without being attached; recycled
        // rows get their holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lm_list_income_item, parent, false);
            holder = new ViewHolder();
            holder.head_img = convertView.findViewById(R.id.lm_income_head_img);
            holder.nickname = convertView.findViewById(R.id.lm_income_nickname);
            holder.mobile = convertView.findViewById(R.id.lm_income_mobile);
            holder.remark = convertView.findViewById(R.id.lm_income_remark);
            holder.format_date = convertView.findViewById(R.id.lm_income_date);
            holder.format_bonus = convertView.findViewById(R.id.lm_income_bonus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> row = list.get(position);
        // The avatar path goes through Helper.fixImgUrl before Glide loads it into the row.
        Glide.with(context).load(Helper.fixImgUrl((String) row.get("head_img"))).into(holder.head_img);
        // Each value is cast to String, so these keys must hold a String or null.
        holder.nickname.setText((String) row.get("nickname"));
        holder.mobile.setText((String) row.get("mobile"));
        holder.remark.setText((String) row.get("remark"));
        holder.format_date.setText((String) row.get("format_date"));
        holder.format_bonus.setText((String) row.get("format_bonus"));
        return convertView;
    }

    static class ViewHolder {
        ImageView head_img;
        TextView nickname, mobile, remark, format_date, format_bonus;
    }
}
