/*
 * Shows the goods of one after-sale entry in a RecyclerView, binding each map's image, name,
 * attribute and price to one inflated row. Every value goes through String.valueOf, so non-String
 * values are accepted and a missing key shows as the text null.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.List;
import java.util.Map;

/**
 * Goods of one after-sale row. Each map holds "image" (a loadable URL), "name", "attr" and
 * "price" as Strings. setData does not notify; the caller sets the adapter again.
 */
public class ViewRefundSaleGoodAdapter extends RecyclerView.Adapter<ViewRefundSaleGoodAdapter.MyViewHolder> {
    private Context context;
    private List<Map<String, Object>> list;

    public ViewRefundSaleGoodAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Map<String, Object>> list) {
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the adapter's context against parent for layout params, without
        // being attached.
        View view = LayoutInflater.from(context).inflate(R.layout.view_refund_sale_good, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Runs only for positions below getItemCount, which reports 0 while the list is null.
        Map<String, Object> item = list.get(position);
        Glide.with(context).load(String.valueOf(item.get("image"))).into(holder.good_img);
        holder.good_name.setText(String.valueOf(item.get("name")));
        holder.good_attr.setText(String.valueOf(item.get("attr")));
        holder.good_price.setText(String.valueOf(item.get("price")));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Looks up the four views once per inflated row, so binding only sets their content.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView good_img;
        TextView good_name, good_attr, good_price;

        public MyViewHolder(View itemView) {
            super(itemView);
            good_img = itemView.findViewById(R.id.good_img);
            good_name = itemView.findViewById(R.id.good_name);
            good_attr = itemView.findViewById(R.id.good_attr);
            good_price = itemView.findViewById(R.id.good_price);
        }
    }
}
