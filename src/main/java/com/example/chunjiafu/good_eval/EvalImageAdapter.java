/*
 * Shows a row of review images in a RecyclerView. Each item is a map whose "url" entry Glide loads
 * into the row's image view. setData swaps in a new list and redraws every row. A tap on a row is
 * passed to the listener set through setOnRecyclerItemClick, along with the row's adapter
 * position.
 */
package com.example.chunjiafu.good_eval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EvalImageAdapter extends RecyclerView.Adapter<EvalImageAdapter.MyViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before setData is first called.
     */
    private  List<Map<String,Object>> list =new ArrayList<>();
    private Context context;
    public EvalImageAdapter(Context context ){
        this.context= context;
    }

    /**
     * The list is stored by reference, not copied, and may be null: the review screen stores a
     * null image list when a review has no pictures, and getItemCount reports 0 for it.
     */
    public void  setData(  List<Map<String, Object>> list){
        this.list= list;
        notifyDataSetChanged();

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //获取Item布局 加载Item布局
        View inflate = LayoutInflater.from(context).inflate(R.layout.eval_image_item,parent,false);
        return new MyViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each map must hold a non-null "url" entry. The review screen fills it from
        // Helper.fixImgUrl.
        Glide.with(context).load(list.get(position).get("url").toString()).into(holder.eval_image_default);

    }

    @Override
    public int getItemCount() {
        return list==null ? 0 :list.size();
    }


    public class MyViewHolder extends  RecyclerView.ViewHolder  {
        private  ImageView eval_image_default,eval_image_max;

        public MyViewHolder(View itemView) {
            super(itemView);
            eval_image_default=itemView.findViewById(R.id.eval_image_default);

            // One listener per holder; it reads the position when the tap happens, so it stays
            // correct after items move.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnRecyclerItemClick!=null){
                        // No listener registered means taps are ignored.
                        mOnRecyclerItemClick.itemClick(getAdapterPosition());
                    }
                }
            });




        }


    }

    //item点击事件监听
    /*  1.自定义一个Item点击监听的接口
    2.定义一个设置item点击事件监听的方法
    3.定义一个接口的引用
    4.声明item被点击的方法，在ViewHolder中绑定监听
    5.判断是否调用了接口中的方法
    */
    //2.
    public void setOnRecyclerItemClick(OnRecyclerItemClickListener onRecyclerItemClick){
        // Replaces any earlier listener; passing null turns click forwarding off.
        mOnRecyclerItemClick=onRecyclerItemClick;
    }
    //3.定义接口引用
    public OnRecyclerItemClickListener mOnRecyclerItemClick;
    //1.自定义一个Item点击监听接口
    public interface OnRecyclerItemClickListener{
        /**
         * Receives the adapter position at tap time.
         */
        void itemClick(int position);
    }



}
