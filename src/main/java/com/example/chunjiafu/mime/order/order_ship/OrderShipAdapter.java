/*
 * Shows one row per shipped package of an order and reports taps on a row or its ship button to a
 * single registered listener. The hosting screen fills the rows through setData, which keeps the
 * caller's list object itself, so later changes to that list appear after notifyDataSetChanged.
 * Each row reads the order number, pay time, image URL, item count and a numeric order code from
 * its map, and the code chooses between a signed and an awaiting-signature label and icon. Clicks
 * pass from the view holder through the public listener field, tagged with a ViewName and the
 * adapter position.
 */
package com.example.chunjiafu.mime.order.order_ship;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderShipAdapter extends RecyclerView.Adapter<OrderShipAdapter.MyViewHolder>{
    private List<Map<String,Object>> list = new ArrayList<>();

    private Context context;
    public OrderShipAdapter(Context context){
        this.context = context;
    }

    public List<Map<String, Object>> getData() {
        return list;
    }

    public void setData(List<Map<String, Object>> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order_shipping_item, parent, false);
        return new MyViewHolder(view);
    }
    public enum ViewName{
        ITEM, PRACTISE
    }
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder,int position) {
        // Every map must hold order_sn, order_payTime, good_image and order_code, because calling
        // toString on the null that Map.get returns for a missing key throws.
        holder.order_sn.setText(list.get(position).get("order_sn").toString());//订单编号

        holder.order_payTime.setText(list.get(position).get("order_payTime").toString());//订单支付时间

        Glide.with(context).load(list.get(position).get("good_image").toString()).into(holder.good_image);//商品缩略图

        holder.good_num.setText("共"+list.get(position).get("good_num")+"件商品");//商品数量

        // The code is parsed from its text, so the map may store it as an Integer or a String.
        // Codes 4 and 5 count as signed: 5 shows the signed label with accept1, while 3 falls to
        // the awaiting-signature label and the plain accept icon.
        int order_code = Integer.parseInt(list.get(position).get("order_code").toString());
        if(order_code==4 || order_code==5) {
            holder.accept_state.setText("已签收");//物流状态
            holder.accept_img.setBackgroundResource(R.drawable.accept1);
        }else{
            holder.accept_state.setText("待签收");
            holder.accept_img.setBackgroundResource(R.drawable.accept);
        }
    }

    @Override
    public int getItemCount() {
        // A null list, which setData(null) would leave, yields zero rows.
        return list==null?0:list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView order_sn;//订单编号
        private TextView order_payTime;
        private ImageView good_image;
        private TextView good_num;
        private Button order_shipBtn;
        private ImageView accept_img;
        private TextView accept_state;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            order_sn = itemView.findViewById(R.id.order_sn);
            order_payTime=itemView.findViewById(R.id.order_payTime);
            good_image=itemView.findViewById(R.id.good_image);
            good_num=itemView.findViewById(R.id.good_num);
            order_shipBtn=itemView.findViewById(R.id.order_shipBtn);
            accept_img=itemView.findViewById(R.id.accept_img);
            accept_state=itemView.findViewById(R.id.accept_state);
            // The button and the whole row share this holder as their listener, so onClick can
            // tell them apart only by the clicked view.
            order_shipBtn.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if(monRecyclerItemClickListener!=null){
                // Only a view carrying the list's own id is reported as PRACTISE. Every other
                // view, including the ship button, is reported as ITEM.
                if(v.getId()!=R.id.orderShip_rv){
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout is
                    // changing, and that value is passed on to the listener unchanged.
                    monRecyclerItemClickListener.onRecyclerItemClick(v,ViewName.ITEM,getAdapterPosition());
                }else{
                    monRecyclerItemClickListener.onRecyclerItemClick(v,ViewName.PRACTISE,getAdapterPosition());

                }
            }
        }
    }
    /** 自定义接口类 */
    public interface OnRecyclerItemClickListener {
        /**
         * @param position item的索引
         */
        void onRecyclerItemClick(View view,ViewName viewName,int position);
    }

    /**
     * 对  OnRecyclerItemClickListener 对象初始化的方法
     *
     * @param listener 初始化接口对象
     */
    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener listener) {
        // Only one listener is kept, so a later call replaces the earlier one, and passing null
        // turns click reporting off.
        monRecyclerItemClickListener = listener;
    }

    /** 声明接口对象 */
    public OnRecyclerItemClickListener monRecyclerItemClickListener;
}
