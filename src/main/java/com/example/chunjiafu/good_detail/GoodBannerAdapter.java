/*
 * Feeds a list of image address strings into a RecyclerView, one ImageView per item, loaded with
 * Glide and cropped to fill its frame. Callers replace the whole list through setData, which
 * redraws every item. They may also register one click listener, which receives the adapter
 * position of the tapped image. The Context from the constructor is used both to inflate item
 * views and to start the Glide loads.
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

/**
  *商品详情页顶部的轮播图适配器
  */
public class GoodBannerAdapter extends RecyclerView.Adapter<GoodBannerAdapter.MyViewHolder> {

    // 轮播图内容
    private ArrayList<String> list=new ArrayList<>();

    // 设置数据
    public void setData(ArrayList<String> list){
        // Keeps the caller's list itself rather than a copy, so later edits to it show only after
        // another notify call. Passing null is tolerated because getItemCount then reports zero.
        this.list=list;
        this.notifyDataSetChanged();
    }

    private Context context;
    public GoodBannerAdapter(Context context){
        this.context=context;
    }

    // 对外公布的Item点击接口
    public  interface OnRecyclerItemClickListener{
        public  void OnRecyclerItemClick(int position);
    }
    /**
     * Only one listener is held; a later call to the setter replaces the earlier one.
     */
    private  OnRecyclerItemClickListener monRecyclerItemClickListener;

    /**
     * ViewHolder抽象出来
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView banner_image;
        public MyViewHolder(View itemView ) {
            super(itemView);
            banner_image = itemView.findViewById(R.id.banner_iv);
            // The listener is attached once per holder, not on every bind, so the position is read
            // at click time. getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a
            // removal is pending, and that value is passed on unchanged.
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
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view=LayoutInflater.from(context).inflate(R.layout.gooddetail_banner_image,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GoodBannerAdapter.MyViewHolder holder, int position) {
        // Loads the string at this position, so with three addresses, position 2 shows the third.
        Glide.with(context).load(list.get(position)).into(holder.banner_image);
        holder.banner_image.setScaleType(ImageView.ScaleType.CENTER_CROP);    //设置显示模式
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
