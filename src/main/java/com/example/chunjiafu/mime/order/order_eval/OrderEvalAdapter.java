/*
 * Adapter for the review screen's goods list. Each row shows the goods image, name and specs, and
 * setBtnText decides which of two buttons is visible from the item's is_commented value. Taps on
 * either button go to the listener set through setOnOrderEvalItemClickListener, together with the
 * clicked view and the row position.
 */
package com.example.chunjiafu.mime.order.order_eval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @describe 订单展示
 */
public class OrderEvalAdapter extends RecyclerView.Adapter<OrderEvalAdapter.MyViewHolder> {
    private Context context;
    private List<Map<String,Object>> list = new ArrayList<>();



    /**
     * Notifies the RecyclerView right away, so the new rows are drawn without further calls; a
     * null list shows zero rows.
     */
    public void setData(List<Map<String, Object>> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    public OrderEvalAdapter(Context context){
        this.context  = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.order_eval_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Glide.with(context).load(list.get(position).get("image").toString()).into(holder.oe_image);
        holder.oe_showName.setText(list.get(position).get("goods_show_name").toString());
        holder.oe_specs.setText(list.get(position).get("attributes_list_name").toString());
        // is_commented is read through its string form, so any value whose text is an integer
        // works. A missing key throws, because toString is then called on null.
        setBtnText(holder,Integer.parseInt(list.get(position).get("is_commented").toString()));

    }
    /**
    * 被点击的视图类型
    */
    public enum ViewName {
        PRACTISE,
        ITEM
    }

    @Override
    public int getItemCount() {
        return list==null?0:list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView oe_image;
        private TextView oe_showName,oe_specs;
        private Button oe_btn1,oe_btn2;

        public MyViewHolder(View itemView) {
            super(itemView);
            oe_image = itemView.findViewById(R.id.oe_image);
            oe_showName = itemView.findViewById(R.id.oe_showName);
            oe_specs = itemView.findViewById(R.id.oe_specs);
            oe_btn1 = itemView.findViewById(R.id.oe_btn1);
            oe_btn2 = itemView.findViewById(R.id.oe_btn2);
            // The holder itself is the click listener for both buttons, so a single onClick serves
            // both.
            oe_btn1.setOnClickListener(this);
            oe_btn2.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
                if (mOnOrderEvalItemClickListener!= null) {
                    // The position is read at tap time, so it follows moves of the row; it can be
                    // RecyclerView.NO_POSITION (-1) while the row is being rebound.
                    mOnOrderEvalItemClickListener.onItemClick(view,ViewName.ITEM,getAdapterPosition());
                }
        }
    }


    /***********************订单列表事件点击*********************************************************************************************/
    private OnOrderEvalItemClickListener mOnOrderEvalItemClickListener;

    public interface OnOrderEvalItemClickListener
    {
        void onItemClick(View view, ViewName viewName,int pos);
    }

    public void setOnOrderEvalItemClickListener(OnOrderEvalItemClickListener listener)
    {
        this.mOnOrderEvalItemClickListener = listener;
    }


    /**
     * Holders are recycled, so each case sets the visibility, enabled state and text of the button
     * it shows. A value outside 0, 1, 2 and -1 matches no case and leaves the buttons as the
     * holder last had them.
     */
    private void setBtnText(MyViewHolder holder,int is_commented_temp){
        switch(is_commented_temp){
            case 0://待评价
                holder.oe_btn1.setVisibility(View.VISIBLE);
                holder.oe_btn2.setVisibility(View.GONE);
                holder.oe_btn1.setText("评价");
                break;
            // Status 1 shows the follow-up button enabled; 2 and -1 show that same button
            // disabled, each with its own label.
            case 1:
                holder.oe_btn1.setVisibility(View.GONE);
                holder.oe_btn2.setVisibility(View.VISIBLE);
                holder.oe_btn2.setEnabled(true);
                holder.oe_btn2.setText("追评");
                break;
            case 2://已追评
                holder.oe_btn1.setVisibility(View.GONE);
                holder.oe_btn2.setVisibility(View.VISIBLE);
                holder.oe_btn2.setEnabled(false);
                holder.oe_btn2.setText("已追评");
                break;
            case -1://退款
                holder.oe_btn1.setVisibility(View.GONE);
                holder.oe_btn2.setVisibility(View.VISIBLE);
                holder.oe_btn2.setEnabled(false);
                holder.oe_btn2.setText("已退款");
                break;
        }
    }

}
