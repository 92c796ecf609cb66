/*
 * Displays a list of product records in a RecyclerView, one row each, and reports taps on a row or
 * its pay button. Each record is a string-keyed map that onBindViewHolder reads by fixed keys,
 * filling in the image, name, specs and price, and choosing which price blocks show. The member
 * price and the strikethrough price share the mem_stroke container, so their visibility is set in
 * two steps. Each holder sends its clicks to a single listener stored on the adapter.
 */
package com.example.chunjiafu.classify;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassifyRightAdapter extends RecyclerView.Adapter<ClassifyRightAdapter.MyViewHolder> {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Every map must hold non-null values for image, show_name, attributes_list_name, goods_price,
     * member_price and strikethrough_price, because onBindViewHolder calls toString on each.
     */
    private List<Map<String, Object>> list = new ArrayList<>();

    public List<Map<String, Object>> getData() {
        return list;
    }

    /**
     * Keeps the given list by reference and calls no notify method, so rows change only after a
     * separate notify call; a null list makes getItemCount return 0.
     */
    public void setData(List<Map<String, Object>> data) {
        this.list = data;
    }


    public ClassifyRightAdapter(Context context) {
        this.context = context;
    }

    public enum ViewName {
        PRACTISE, ITEM;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.classify_right_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        Glide.with(context).load(list.get(position).get("image").toString()).into(holder.item_iv);
        holder.item_name.setText(list.get(position).get("show_name").toString());
        holder.item_specs.setText(list.get(position).get("attributes_list_name").toString());
        holder.good_price.setText(list.get(position).get("goods_price").toString());
        // Prices are compared as text, so only the exact string "0.00" counts as no price; "0" or
        // "0.0" would still show the member block.
        String mem = list.get(position).get("member_price").toString();
        String strike = list.get(position).get("strikethrough_price").toString();
        if (!mem.equals("0.00")) {
            holder.mem_stroke.setVisibility(View.VISIBLE);
            holder.member.setVisibility(View.VISIBLE);
            holder.member_price.setText("￥" + mem);
        } else {
            holder.member.setVisibility(View.GONE);
            holder.mem_stroke.setVisibility(View.GONE);
        }
        // The strikethrough price is shown only when there is no member price
        if (!mem.equals("0.00") || strike.equals("0.00")) {

            holder.stroke.setVisibility(View.GONE);

        } else {
            // The first block hid mem_stroke when the member price is "0.00", so it must be shown
            // again here for the strikethrough row to appear.
            holder.mem_stroke.setVisibility(View.VISIBLE);
            holder.stroke.setVisibility(View.VISIBLE);
            holder.stroke_price.setText("￥" + strike);

            // setFlags replaces all paint flags, so anti-aliasing is passed along with the
            // strike-through to keep the text smooth.
            holder.stroke_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }

    }

    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    /**
     * Optional, and clicks are dropped while it is null.
     */
    private OnRecyclerItemClickListener monRecyclerItemClickListener;


    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener onRecyclerItemClickListener) {
        this.monRecyclerItemClickListener = onRecyclerItemClickListener;
    }

    public interface OnRecyclerItemClickListener {
        void onItemClick(View v, ViewName viewName, int position);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView item_iv;
        private TextView item_name;
        private TextView item_specs;
        private TextView good_price;
        private TextView member_price;
        private TextView stroke_price;
        private LinearLayout member;
        private LinearLayout stroke;
        private TextView vipPayBtn;
        private LinearLayout mem_stroke;

        public MyViewHolder(View viewItem) {
            super(viewItem);
            item_iv = viewItem.findViewById(R.id.right_item_iv);
            item_name = viewItem.findViewById(R.id.right_item_name);
            item_specs = viewItem.findViewById(R.id.right_item_specs);
            good_price = viewItem.findViewById(R.id.right_good_price);
            member_price = viewItem.findViewById(R.id.right_member_price);
            stroke_price = viewItem.findViewById(R.id.right_stroke_price);
            mem_stroke = viewItem.findViewById(R.id.mem_stroke);
            member = viewItem.findViewById(R.id.member);
            stroke = viewItem.findViewById(R.id.stroke);
            vipPayBtn = viewItem.findViewById(R.id.vipPayBtn);

            vipPayBtn.setOnClickListener(this);
            // The button has its own listener, so a tap on it does not also reach the row.
            viewItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (monRecyclerItemClickListener != null) {
                // The button and the whole row share this handler. The pay button is reported as
                // PRACTISE, and every other view as ITEM.
                if (v.getId() != R.id.vipPayBtn) {
                    // getAdapterPosition can be -1 while the row is being removed, and that value
                    // is passed on unchanged.
                    monRecyclerItemClickListener.onItemClick(v, ViewName.ITEM, getAdapterPosition());
                } else {
                    monRecyclerItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                }
            }
        }

    }


}
