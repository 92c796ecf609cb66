/*
 * Binds promoted-user records to ListView rows, each map supplying an avatar URL, nickname,
 * mobile, registration time and promotion count. Rows reuse inflated views through a ViewHolder
 * kept in the view tag. setData only swaps the list, so the caller must notify or reset the
 * adapter for the rows to redraw.
 */
package com.example.chunjiafu.mime.mime.promo;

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
 * Rows of the promoted-users list: keys head_img, nickname, mobile, promoNums, reg_time.
 */
public class ListPromoAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private Context context;

    public ListPromoAdapter(Context context) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows are inflated against parent for layout params without being attached; recycled
        // rows get their holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lm_list_promo_item, parent, false);
            holder = new ViewHolder();
            holder.head_img = convertView.findViewById(R.id.lm_promo_head_img);
            holder.nickname = convertView.findViewById(R.id.lm_promo_nickname);
            holder.mobile = convertView.findViewById(R.id.lm_promo_mobile);
            holder.reg_time = convertView.findViewById(R.id.lm_promo_reg_time);
            holder.promoNums = convertView.findViewById(R.id.lm_promo_nums);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> row = list.get(position);
        // The avatar path goes through Helper.fixImgUrl before Glide loads it into the row.
        Glide.with(context).load(Helper.fixImgUrl((String) row.get("head_img"))).into(holder.head_img);
        // nickname and mobile are cast to String, so those keys must hold a String or null.
        holder.nickname.setText((String) row.get("nickname"));
        holder.mobile.setText((String) row.get("mobile"));
        // reg_time and promoNums are joined into labels by string concatenation instead of a cast,
        // so numbers work; for example promoNums 3 shows 推广 3 人, and a missing key shows null.
        holder.reg_time.setText("注册时间：" + row.get("reg_time"));
        holder.promoNums.setText("推广 " + row.get("promoNums") + " 人");
        return convertView;
    }

    static class ViewHolder {
        ImageView head_img;
        TextView nickname, mobile, reg_time, promoNums;
    }
}
