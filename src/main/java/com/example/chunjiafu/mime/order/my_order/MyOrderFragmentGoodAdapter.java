/*
 * Shows the goods of one order in a RecyclerView. The caller hands in a list of maps through
 * SetData, and onCreateViewHolder inflates one row per goods item. onBindViewHolder then copies
 * each map's image, name, specs, total amount and count into that row's views, loading the image
 * with Glide.
 */
package com.example.chunjiafu.mime.order.my_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @describe 传递商品列表过来进行展示
 */
public class MyOrderFragmentGoodAdapter extends RecyclerView.Adapter<MyOrderFragmentGoodAdapter.MyViewHolder> {

    private Context context;
    /**
     * Starts empty, so getItemCount returns 0 before any data arrives. SetData may replace it with
     * null, which getItemCount also reports as 0.
     */
    private List<Map<String,Object>> list = new ArrayList<>();


    /**
     * Only swaps the reference and does not notify the RecyclerView, so the caller triggers the
     * redraw after calling it.
     */
    public void SetData(List<Map<String,Object>> list){
        this.list = list;
    }

    public MyOrderFragmentGoodAdapter(Context context){
        this.context = context;
    }

    @Override
    public MyOrderFragmentGoodAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_my_order_item_goodlist,parent,false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(MyOrderFragmentGoodAdapter.MyViewHolder holder, int position) {
        if(holder!=null){
            // Every key read here must be present with a non-null value, since toString is called
            // on each one. The price row shows the total_amount value.
            Glide.with(context).load(list.get(position).get("image").toString()).into(holder.order_image);
            holder.order_name.setText(list.get(position).get("goods_show_name").toString());
            holder.order_specs.setText(list.get(position).get("attributes_list_name").toString());
            holder.order_price.setText(list.get(position).get("total_amount").toString());
            holder.order_count.setText(list.get(position).get("goods_count").toString());
        }
    }

    @Override
    public int getItemCount() {
        return list==null?0:list.size();
    }

    public class MyViewHolder  extends RecyclerView.ViewHolder {
        private ImageView order_image;
        private TextView order_name;
        private TextView order_specs;
        private TextView order_price;
        private TextView order_count;


        public MyViewHolder(View itemView) {
            super(itemView);
            order_image = itemView.findViewById(R.id.order_image);
            order_name = itemView.findViewById(R.id.order_name);
            order_price = itemView.findViewById(R.id.order_price);
            order_specs = itemView.findViewById(R.id.order_specs);
            order_count = itemView.findViewById(R.id.order_count);
        }

    }
}
