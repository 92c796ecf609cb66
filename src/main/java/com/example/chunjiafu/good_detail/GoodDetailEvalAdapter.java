/*
 * Binds a list of review records, each a map, into rows showing the reviewer's avatar, name and
 * review text, plus a three-column grid of review images. Each row holder builds its own nested
 * RecyclerView and GoodDetailEvalImageAdapter once, when it is created. Every bind hands that
 * nested adapter the current record's image list, so a recycled row shows the new record's images.
 * setData swaps the whole list and refreshes every row, and an optional listener gets the adapter
 * position of a tapped row.
 */
package com.example.chunjiafu.good_detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.ChildTouchListener;
import com.example.chunjiafu.custom.ImageRound;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商品评价列表适配器
 */
public class GoodDetailEvalAdapter extends RecyclerView.Adapter<GoodDetailEvalAdapter.MyViewHolder> {

    // 评价内容
    private List<Map<String, Object>> list=new ArrayList<>();

    // 设置数据
    public void setData(List<Map<String, Object>> list){
        this.list=list;
        this.notifyDataSetChanged();
    }

    private Context context;
    public GoodDetailEvalAdapter(Context context){
        this.context=context;
    }

    // 对外公布的Item点击接口
    public  interface OnRecyclerItemClickListener{
        public  void OnRecyclerItemClick(int position);
    }
    private  OnRecyclerItemClickListener monRecyclerItemClickListener;

    /**
     * ViewHolder抽象出来
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {



        // 用户信息
        private ImageRound user_image;
        private TextView user_name;
        private TextView user_userText;
        // 评价图片的列表展示
        private  RecyclerView gd_evalImage_rv;
        /**
         * Created in the constructor and kept for the holder's whole life, so showImageList can
         * run on every bind without rebuilding the nested list.
         */
        private  GoodDetailEvalImageAdapter goodDetailEvalImageAdapter=null;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            user_image=itemView.findViewById(R.id.user_image);
            user_name=itemView.findViewById(R.id.user_name);
            user_userText=itemView.findViewById(R.id.user_evalText);
            gd_evalImage_rv=itemView.findViewById(R.id.gd_evalImage_rv);
            gd_evalImage_rv.setLayoutManager(new GridLayoutManager(context,3));
            gd_evalImage_rv.setAdapter(goodDetailEvalImageAdapter=new GoodDetailEvalImageAdapter(context));
            gd_evalImage_rv.setOnTouchListener(new ChildTouchListener(itemView));
            // Attached once per holder, so the position is read when the tap happens. It can be
            // RecyclerView.NO_POSITION (-1) if the row is being removed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 未设置监听时不回调
                    if (monRecyclerItemClickListener!=null){
                        // getAdapterPosition()是Adapter在当前操作RecyclerView时的位置.
                        // getLayoutPosition()是LayoutManager布局时的位置
                        monRecyclerItemClickListener.OnRecyclerItemClick(getAdapterPosition());
                    }
                }
            });
        }
        public void showImageList(List<Map<String,Object>> list){
            // Passes the list straight to the nested adapter; whatever that adapter does with a
            // null or empty list applies here too.
            goodDetailEvalImageAdapter.setData(list);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.gooddetail_eval_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoodDetailEvalAdapter.MyViewHolder holder, int position) {

        // Each record map must hold head_img, user_name, eval_content and evalImageList. user_name
        // and eval_content go through toString, so if either is missing or null, binding throws a
        // NullPointerException.
        Glide.with(context).load(list.get(position).get("head_img")).into(holder.user_image);
        holder.user_name.setText(list.get(position).get("user_name").toString());
        holder.user_userText.setText(list.get(position).get("eval_content").toString());
        // The value must be a List, or this cast throws ClassCastException; the type of its
        // elements is not checked here.
        holder.showImageList(
                (List<Map<String, Object>>) list.get(position).get("evalImageList"));
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to setData.
        return list == null ? 0 : list.size();
    }

    public void setOnRecyclerItemClickListener( OnRecyclerItemClickListener listener){
        this.monRecyclerItemClickListener=listener;
    }

}
