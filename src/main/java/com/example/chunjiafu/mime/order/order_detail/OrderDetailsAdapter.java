/*
 * Lists the goods of an order detail in a RecyclerView and reports row taps. setData supplies the
 * list of maps, and each bound row shows its image (through Glide), name, specs, actually_price
 * and count. A tap on a row is forwarded with its adapter position to the listener registered
 * through setOnRecyclerItemClickListener.
 */
package com.example.chunjiafu.mime.order.order_detail;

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

public class OrderDetailsAdapter extends RecyclerView.Adapter<OrderDetailsAdapter.MyViewHolder>{

    private Context context;
    /**
     * Begins empty; a null list passed to setData is reported as zero items by getItemCount.
     */
    private List<Map<String,Object>> list = new ArrayList<>();

    private List<Map<String,Object>> getData() {
        return list;
    }

    /**
     * Replaces the reference without notifying the RecyclerView, so the caller refreshes it
     * afterwards.
     */
    public void setData(List<Map<String,Object>> list) {
        this.list = list;
    }

    public OrderDetailsAdapter(Context context){
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order_details_item,parent,false);
        return new MyViewHolder(view);
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // There is no null check on holder here. Every map must hold non-null image,
        // goods_show_name, attributes_list_name, actually_price and goods_count values, since
        // toString is called on each.
        Glide.with(context).load(list.get(position).get("image").toString()).into(holder.order_image);
        holder.order_name.setText(list.get(position).get("goods_show_name").toString());
        holder.order_specs.setText(list.get(position).get("attributes_list_name").toString());
        holder.order_price.setText(list.get(position).get("actually_price").toString());
        holder.order_count.setText(list.get(position).get("goods_count").toString());
    }

    @Override
    public int getItemCount() {
        return list==null?0:list.size();
    }

    /***********************订单列表事件点击*********************************************************************************************/
    public OnRecyclerItemClickListener monRecyclerItemClickListener;
    /***
     * 创建一个回调接口
     */
    public interface OnRecyclerItemClickListener {
        void onItemClick( int position);
    }

    /***
     * 在activity里面adapter就是调用的这个方法,将点击事件监听传递过来,并赋值给全局的监听
     */
    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener listener) {
        // Holds a single listener: a later call replaces the earlier one, and passing null stops
        // tap reports.
        monRecyclerItemClickListener =listener;
    }

    /*******************订单列表事件点击********************************************************************************************/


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
            order_specs = itemView.findViewById(R.id.order_specs);
            order_price = itemView.findViewById(R.id.order_price);
            order_count = itemView.findViewById(R.id.order_count);

            //item点击事件
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (monRecyclerItemClickListener!= null) {
                        // One click listener is made per holder when its view is created, so the
                        // position is read at tap time rather than taken from binding.
                        // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row's
                        // position is not yet known, and the listener receives that value.
                        monRecyclerItemClickListener.onItemClick(getAdapterPosition());//这个getAdapterPosition()是ViewHolder本身的方法,可以直接使用
                        //获取当前位置
                    }
                }
            });

        }

    }
}
