/*
 * Binds each after-sale order map, with its state and goods, to one row that shows a status line,
 * three action buttons and a nested goods list. The adapter holds the activity's list by reference
 * through setData and sends button taps back through OnRecycerItemClickListener.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewRefundSaleListAdapter extends RecyclerView.Adapter<ViewRefundSaleListAdapter.MyViewHolder> {
    private Context context;
    /**
     * Starts empty so the item count is 0 until setData is called; setData stores the caller's
     * list itself.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private OnRecycerItemClickListener mOnRecycerItemClickListener;
    public enum ViewName {
        ITEM,
        PRACTISE
    }

    public interface OnRecycerItemClickListener{
        void OnItemClick(View view, ViewName viewName, int position);
    }

    public void setData(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public ViewRefundSaleListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.view_refund_sale_item,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The state is read through toString so it parses whether it was stored as an Integer or
        // as a String.
        int state = Integer.parseInt(dataList.get(position).get("state").toString());
        holder.good_status.setText(stateToText(state));
        // States 4 and 6 put the status text in its selected state, which the layout can style
        // differently.
        if (state == 4 || state == 6) {
            holder.good_status.setSelected(true);
        } else {
            holder.good_status.setSelected(false);
        }
        // The after-sale return button shows only in state 3.
        if (state == 3) {
            holder.good_return.setVisibility(View.VISIBLE);
        } else {
            holder.good_return.setVisibility(View.GONE);
        }
        // The goods list built by the activity handler is passed to this row's nested adapter.
        holder.ShowItem((List<Map<String, Object>>) dataList.get(position).get("goods"));
    }

    /* 售后状态文字显示 */
    private String stateToText(int state) {
        // States outside 1 to 8 get an empty status text.
        String stateText = "";
        switch (state) {
            case 1:
                stateText = "等待商家处理";
                break;
            case 2:
                stateText = "退款关闭";
                break;
            case 3:
                stateText = "商家已同意退款，商品待寄出";
                break;
            case 4:
                stateText = "商家不同意退款";
                break;
            case 5:
                stateText = "商品已寄出，待商家确认收货";
                break;
            case 6:
                stateText = "商品问题,拒绝退款";
                break;
            case 7:
                stateText = "商家退款中";
                break;
            case 8:
                stateText = "退款已完成";
                break;
        }
        return stateText;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when setData was given null.
        return dataList == null ? 0 : dataList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView good_status; //售后状态
        TextView good_return; //售后申请
        TextView good_del; //删除订单
        TextView good_detail; //查看详情
        RecyclerView good_rv; //商品列表
        private ViewRefundSaleGoodAdapter viewRefundSaleGoodAdapter = null; //商品详情列表适配器

        public MyViewHolder(View itemView) {
            super(itemView);
            good_status = itemView.findViewById(R.id.good_status);
            good_return = itemView.findViewById(R.id.return_goods);
            good_del = itemView.findViewById(R.id.del_order);
            good_detail = itemView.findViewById(R.id.view_details);
            good_rv = itemView.findViewById(R.id.good_rv);

            good_return.setOnClickListener(this);
            good_del.setOnClickListener(this);
            good_detail.setOnClickListener(this);

            // Each holder gets its own layout manager and goods adapter, so rows never share
            // nested list state.
            LinearLayoutManager manager = new LinearLayoutManager(context);
            good_rv.setLayoutManager(manager);
            viewRefundSaleGoodAdapter=new ViewRefundSaleGoodAdapter(context);
            good_rv.setAdapter(viewRefundSaleGoodAdapter);
        }

        /**
         * 商品详情列表设置数据
         */
        public void ShowItem(List<Map<String, Object>> goodDataList){
            viewRefundSaleGoodAdapter.setData(goodDataList);
            // Setting the adapter again makes the inner list rebuild its rows for the new goods.
            good_rv.setAdapter(viewRefundSaleGoodAdapter);
        }

        @Override
        public void onClick(View view) { //按钮点击区，此处是实现item中其他视图的点击事件
            // Taps are dropped when no listener is set. The listener is attached only to the three
            // buttons, so the ITEM call passes the activity the button whose id it switches on.
            if (mOnRecycerItemClickListener != null) {
                if (view.getId() == R.id.refund_sale) {
                    mOnRecycerItemClickListener.OnItemClick(view, ViewName.PRACTISE, getAdapterPosition());
                }
                mOnRecycerItemClickListener.OnItemClick(view, ViewName.ITEM, getAdapterPosition());
            }
        }
    }

    public void setMonRecycerItemClickListener(OnRecycerItemClickListener mOnRecycerItemClickListener) {
        this.mOnRecycerItemClickListener = mOnRecycerItemClickListener;
    }
}
