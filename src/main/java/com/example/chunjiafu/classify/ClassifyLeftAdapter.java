/*
 * Adapter for the left category column. It binds each map's "cate_name" to a row and highlights
 * the row whose "cate_id" equals the stored cate_id: selected, size 17, with an enter animation.
 * Every other row is unselected at size 14. Row clicks report the adapter position to the listener
 * given to setOnRecyclerItemClickListener. setData replaces the list and redraws, but setCateId
 * does not redraw, so callers notify afterwards.
 */
package com.example.chunjiafu.classify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassifyLeftAdapter extends RecyclerView.Adapter<ClassifyLeftAdapter.MyViewHolder> {
    private Context context;
    public LayoutInflater inflater;
    /**
     * setData stores the list object the caller passes in.
     */
    public List<Map<String, Object>> list = new ArrayList<>();
    private OnRecyclerItemClickListener monRecyclerItemClickListener;
    /**
     * Id of the highlighted category; it stays 0 until setCateId is called.
     */
    private int cate_id;

    public void setData(List<Map<String, Object>> list) {
        this.list=list;
        notifyDataSetChanged();
    }
    public ClassifyLeftAdapter(Context context) {
        this.context = context;
    }
    public int getCateId () {
        return cate_id;
    }
    /**
     * Only stores the id; the highlight moves on the next bind, so Classify calls
     * notifyDataSetChanged after a click.
     */
    public void setCateId(int cate_id) {
        this.cate_id = cate_id;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.classify_left_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.item_tv.setText(list.get(position).get("cate_name").toString());
        // cate_id is parsed through toString, so it matches whether the map holds an Integer or a
        // numeric string.
        if (Integer.parseInt(list.get(position).get("cate_id").toString()) == getCateId()){
            holder.item_tv.setSelected(true);
            holder.item_tv.setTextSize(17);
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.imagepreview_enter_anim);
            holder.item_tv.setAnimation(anim);
        }else {
            holder.item_tv.setSelected(false);
            holder.item_tv.setTextSize(14);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null? 0:list.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView item_tv;
        public MyViewHolder(View itemView) {
            super(itemView);
            item_tv = itemView.findViewById(R.id.left_item_tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (monRecyclerItemClickListener != null) {
                        // getAdapterPosition can be RecyclerView.NO_POSITION while the layout
                        // updates, and the value is passed on unchanged.
                        monRecyclerItemClickListener.onRecyclerItemClick(getAdapterPosition());
                    }
                }
            });

        }

    }

    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(int position);
    }
    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener  monRecyclerItemClickListener) {
        this.monRecyclerItemClickListener = monRecyclerItemClickListener;
    }
}
