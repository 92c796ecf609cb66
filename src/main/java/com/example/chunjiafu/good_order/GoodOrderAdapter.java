/*
 * Shows one product of an order per RecyclerView row from string-keyed maps. Each row has an
 * image, name, spec, count and price. The price shown depends on the member flag and member price.
 * A banner with a message covers the row when the product is off sale, sold out or short of stock.
 * setData replaces the list and redraws every row.
 */
package com.example.chunjiafu.good_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodOrderAdapter extends RecyclerView.Adapter<GoodOrderAdapter.MyViewHolder> {
    private Context context;
    /**
     * One map per ordered product; every key read in onBindViewHolder must be present, since each
     * value is converted with toString or parsed.
     */
    private List<Map<String,Object>> list = new ArrayList<>();

    public GoodOrderAdapter(Context context) {
        this.context = context;
    }

    /**
     * setData:订单商品列表数据
     * @param list
     */
    public void setData(List<Map<String, Object>> list) {
        // Keeps the caller's list by reference and triggers a full rebind.
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.good_order_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        /**
         * 绑定数据
         */
        Glide.with(context).load(list.get(position).get("image")).into(holder.go_item_iv);
        holder.go_item_name.setText(list.get(position).get("show_name").toString());
        holder.go_item_specs.setText(list.get(position).get("goods_specs").toString());
        holder.go_item_count.setText(list.get(position).get("goods_count").toString());
        String shop_price = list.get(position).get("goods_price").toString();
        String goods_member_price = list.get(position).get("member_price").toString();
        // Parsed from text, so only "true" in any letter case counts as a member; any other text
        // gives false.
        Boolean isVip = Boolean.parseBoolean(list.get(position).get("isVip").toString());
        int is_on_sale = Integer.parseInt(list.get(position).get("is_on_sale").toString());
        // stock is a signed int; the checks below treat 0 and -1 as special values and any other
        // number as in stock.
        int stock = Integer.parseInt(list.get(position).get("stock").toString());

        // Members get member_price unless it is the text "0.00", which stands for no member price;
        // e.g. isVip "true", member_price "0.00" and goods_price "12.50" show 12.50. The match is
        // on exact text, so "0" would be shown as a price.
        if (isVip){
            if (!goods_member_price.equals("0.00")) {
                holder.go_item_price.setText(goods_member_price);
            }else {
                holder.go_item_price.setText(shop_price);
            }
        }else {
            holder.go_item_price.setText(shop_price);
        }

        // 判断商品是否有货
        if (is_on_sale == 1) {
            // The banner is hidden first and then set again by the stock branches, because
            // recycled holders may carry the state of another row.
            holder.noStock_layout.setVisibility(View.GONE);
            // Only rows that are on sale reach these checks: 0 shows the sold-out message, -1
            // shows the low-stock message, and any other value keeps the banner hidden.
            if (stock == 0) {
                holder.noStock_layout.setVisibility(View.VISIBLE);
                holder.stock_tip.setText("商品已售罄");
            } else if(stock == -1) {
                holder.noStock_layout.setVisibility(View.VISIBLE);
                holder.stock_tip.setText("库存不足");
            }else {
                holder.noStock_layout.setVisibility(View.GONE);
            }
        } else {
            // Any is_on_sale value other than 1 shows the off-shelf message whatever the stock is.
            holder.noStock_layout.setVisibility(View.VISIBLE);
            holder.stock_tip.setText("商品已下架");
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return (list == null ) ? 0 : list.size();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView go_item_iv;
        private TextView go_item_name;
        private TextView go_item_specs;
        private TextView go_item_price;
        private TextView go_item_count;
        private LinearLayout content_layout;
        private LinearLayout noStock_layout;
        private TextView stock_tip;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            go_item_iv = itemView.findViewById(R.id.go_item_iv);
            go_item_name = itemView.findViewById(R.id.go_item_name);
            go_item_specs = itemView.findViewById(R.id.go_item_specs);
            go_item_price = itemView.findViewById(R.id.go_item_price);
            go_item_count = itemView.findViewById(R.id.go_item_count);
            content_layout = itemView.findViewById(R.id.content_layout);
            noStock_layout = itemView.findViewById(R.id.noStock_layout);
            stock_tip = itemView.findViewById(R.id.stock_tip);
        }
    }
}
