/*
 * Shows product search results in a RecyclerView from string-keyed maps: image, name, spec text
 * and price per row. The row also shows either a member price or a struck-through price, chosen
 * from two price strings. Clicks on the row or its vipBtn are passed to one registered listener
 * with a view kind and the adapter position.
 */
package com.example.chunjiafu.good_search;

import android.content.Context;
import android.graphics.Paint;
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

public class GoodSearchAdpter extends RecyclerView.Adapter<GoodSearchAdpter.MyViewHolder> {
    private Context context;
    private List<Map<String, Object>> list = new ArrayList<>();
    /**
     * Optional; when it is null, clicks are ignored.
     */
    private OnRecyclerItemClickListener monRecyclerItemClickListener;

    public GoodSearchAdpter(Context context) {
        this.context = context;
    }

    public List<Map<String, Object>> getData() {
        return this.list;
    }

    /**
     * Replaces the list reference without any notify call, so the caller refreshes the
     * RecyclerView after calling it.
     */
    public void setData(List<Map<String,Object>> mList){
        this.list = mList;
    }

    // 页面view类型枚举
    public enum ViewName {PRACTISE,ITEM}
    // 点击事件监听
    public interface OnRecyclerItemClickListener{
        /**
         * viewName reports which kind of view was clicked, and position is the adapter position at
         * click time.
         */
        void onItemClick(View view, ViewName viewName, int position);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.good_search_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Glide.with(context)
                .load(list.get(position).get("image"))
                .into(holder.gs_iv);
        holder.gs_name.setText(list.get(position).get("show_name").toString());
        holder.gs_specs.setText(list.get(position).get("attributes_list_name").toString());
        holder.gs_price.setText(list.get(position).get("goods_price").toString());
        // Both prices are compared as text against "0.00", which these rows use to mean no such
        // price.
        String vip_price = list.get(position).get("member_price").toString();
        String stroke_price = list.get(position).get("strikethrough_price").toString();

        // A member price is shown with a "￥" prefix inside the gs_vipPrice block; "0.00" hides
        // that block.
        if (!vip_price.equals("0.00")){
            // 会员价格
            holder.gs_vipPrice.setVisibility(View.VISIBLE);
            holder.gs_vip_price.setText("￥"+vip_price);
        }else {
            // 没有会员价格
            holder.gs_vipPrice.setVisibility(View.GONE);
        }
        // 有划线价即显示
        if(vip_price.equals("0.00") && !stroke_price.equals("0.00")){
            // The struck-through price appears only when there is no member price and the struck
            // price is not "0.00"; e.g. member "0.00" and struck "19.90" show ￥19.90 crossed out,
            // while member "15.00" hides it whatever the struck price is.
            holder.gs_stroke_price.setVisibility(View.VISIBLE);
            holder.gs_stroke_price.setText("￥"+stroke_price);
            // setFlags replaces all paint flags, leaving only strike-through and anti-aliasing on
            // this text.
            holder.gs_stroke_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG);
        }else {
            holder.gs_stroke_price.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return (list == null ) ? 0 : list.size();
    }

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener onRecyclerItemClickListener) {
        monRecyclerItemClickListener = onRecyclerItemClickListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView gs_iv;
        private TextView gs_name;
        private TextView gs_specs;
        private TextView gs_price;
        private TextView gs_vip_price;
        private TextView gs_stroke_price;
        private TextView vipBtn;
        private LinearLayout gs_vipPrice;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            gs_iv = itemView.findViewById(R.id.gs_iv);
            gs_name = itemView.findViewById(R.id.gs_name);
            gs_specs = itemView.findViewById(R.id.gs_specs);
            gs_price = itemView.findViewById(R.id.gs_price);
            gs_vip_price = itemView.findViewById(R.id.gs_vip_price);
            gs_stroke_price = itemView.findViewById(R.id.gs_stroke_price);
            vipBtn = itemView.findViewById(R.id.vipBtn);
            gs_vipPrice = itemView.findViewById(R.id.gs_vipPrice);

            // Both the button and the whole row use this holder as their click handler.
            vipBtn.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (monRecyclerItemClickListener != null) {
                // Any clicked view whose id is not goodSearch_rv reports ITEM, and only a view
                // carrying that id reports PRACTISE; getAdapterPosition returns
                // RecyclerView.NO_POSITION if the row is no longer bound.
                if (v.getId() != R.id.goodSearch_rv) {
                    monRecyclerItemClickListener.onItemClick(v, ViewName.ITEM, getAdapterPosition());
                } else {
                    monRecyclerItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                }
            }
        }
    }
}
