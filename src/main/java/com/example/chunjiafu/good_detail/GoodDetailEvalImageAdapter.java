/*
 * Binds a list of image maps to a grid of ImageViews, each cell loading its "url" value with Glide
 * into the view found in the inflated item layout. setData replaces the whole list and redraws
 * every cell.
 */
package com.example.chunjiafu.good_detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商品详情页评价预览中的图片网格适配器
 * Each map holds "url". No click listener: a tap on the grid counts as a tap on the row.
 */
public class GoodDetailEvalImageAdapter extends RecyclerView.Adapter<GoodDetailEvalImageAdapter.MyViewHolder> {

    private List<Map<String, Object>> list = new ArrayList<>();
    private Context context;

    public GoodDetailEvalImageAdapter(Context context) {
        this.context = context;
    }

    // 设置数据, null shows no images
    public void setData(List<Map<String, Object>> list) {
        // The list is stored as given, not copied, so later changes by the caller show on the next
        // bind.
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.eval_image_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Glide replaces any earlier request on a recycled ImageView, so a reused cell does not
        // keep its old picture.
        Glide.with(context).load(list.get(position).get("url").toString()).into(holder.eval_image);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so onBindViewHolder never sees it.
        return list == null ? 0 : list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView eval_image;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            eval_image = itemView.findViewById(R.id.eval_image_default);
        }
    }
}
