/*
 * Binds one card per order from maps supplied by the caller, showing the order number, state,
 * totals, reward money, a nested list of the order's goods and a set of action buttons.
 * onBindViewHolder reads every field with toString() and parses four of them as integers, then
 * showBtn picks which of eight buttons are visible from order_code, with shipping and comment
 * values refining some cases. Each MyViewHolder builds its own MyOrderFragmentGoodAdapter once and
 * refills it with the row's "goods" list on every bind. All button and row clicks go to one
 * OnRecyclerItemClickListener with the adapter position, and the receiver tells buttons apart by
 * view id.
 */
package com.example.chunjiafu.mime.order.my_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.ChildTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyOrderFragmentAdapter extends RecyclerView.Adapter<MyOrderFragmentAdapter.MyViewHolder> {
    /**
     * Rows as maps; setData stores the caller's list itself, and getData hands back that same list
     * for the caller to read or change.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private Context context;

    public MyOrderFragmentAdapter(Context context) {
        this.context = context;
    }
    public List<Map<String, Object>> getData() {
        return list;
    }
    /**
     * Does not notify, so the caller must call notifyDataSetChanged or a finer notify method after
     * setting data.
     */
    public void setData(List<Map<String, Object>> data) {
        this.list = data;
    }
    /**
     * Removes the row at position from the stored list, then redraws all rows so the remaining
     * holders are rebound with their shifted positions.
     */
    public void removeData(int position) {
        notifyItemRemoved(position);
        list.remove(position);
        notifyDataSetChanged();
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //创建视图
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_my_order_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Each map must hold every key read here with a non-null value; a missing one makes
        // toString() throw a NullPointerException.
        holder.order_sn.setText(list.get(position).get("order_sn").toString());
        holder.order_state.setText(list.get(position).get("order_state").toString());
        holder.total_amount.setText("总价 ￥" + list.get(position).get("total_amount").toString());
        holder.pay_amount.setText(list.get(position).get("pay_amount").toString());
        // The reward line is hidden only for the exact string "0.00"; "5.00" shows as "，奖励金
        // -￥5.00", and a differently formatted zero such as "0" would still be shown.
        if (!list.get(position).get("user_money").toString().equals("0.00")){
            holder.user_money.setVisibility(View.VISIBLE);
            holder.user_money.setText("，奖励金 -￥" + list.get(position).get("user_money").toString());
        } else {
            holder.user_money.setVisibility(View.GONE);
        }
        // Unchecked cast: "goods" must hold a list of maps for the nested adapter.
        holder.ShowItem((List<Map<String, Object>>) list.get(position).get("goods"));

        // These four values must be integer strings; Integer.parseInt throws NumberFormatException
        // on anything else, such as "3.0".
        int order_code = Integer.parseInt(list.get(position).get("order_code").toString());
        int shipping_time = Integer.parseInt(list.get(position).get("shipping_time").toString());
        int shipping_code = Integer.parseInt(list.get(position).get("shipping_code").toString());
        int is_commented = Integer.parseInt(list.get(position).get("is_commented").toString());
        showBtn(holder, order_code, shipping_code, shipping_time, is_commented);
    }

    /**
     * Sets all eight buttons explicitly for each listed order_code because holders are recycled; a
     * code not listed, such as 7, leaves the buttons as the holder's previous row had them.
     */
    private void showBtn(MyViewHolder holder, int order_code, int shipping_code, int shipping_time, int is_commented) {
        switch (order_code){
            case 1:
                holder.order_delBtn.setVisibility(View.VISIBLE);
                holder.order_payBtn.setVisibility(View.VISIBLE);
                holder.order_buyBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.GONE);
                holder.order_shipBtn.setVisibility(View.GONE);
                holder.order_evalBtn.setVisibility(View.GONE);
                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.GONE);
                break;
            case 2:
                holder.order_delBtn.setVisibility(View.GONE);
                holder.order_buyBtn.setVisibility(View.VISIBLE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.VISIBLE);
                holder.order_shipBtn.setVisibility(View.GONE);
                holder.order_evalBtn.setVisibility(View.GONE);
                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.GONE);
                break;
            case 3:
                holder.order_delBtn.setVisibility(View.GONE);
                holder.order_buyBtn.setVisibility(View.GONE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.VISIBLE);
                // For code 3 the shipping button is hidden only when shipping_code is 1 and
                // shipping_time is 0 together; shipping_code 1 with shipping_time 5 shows it.
                if (shipping_code == 1 && shipping_time == 0){
                    holder.order_shipBtn.setVisibility(View.GONE);
                } else {
                    holder.order_shipBtn.setVisibility(View.VISIBLE);
                }
                holder.order_evalBtn.setVisibility(View.GONE);
                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.GONE);
                break;
            case 4:
                holder.order_delBtn.setVisibility(View.VISIBLE);
                holder.order_buyBtn.setVisibility(View.VISIBLE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.GONE);
                holder.order_shipBtn.setVisibility(View.VISIBLE);
                if (shipping_code == 1 && shipping_time == 0){
                    holder.order_shipBtn.setVisibility(View.GONE);
                } else {
                    holder.order_shipBtn.setVisibility(View.VISIBLE);
                }
                // For code 4 the same evaluation button reads "评价" when is_commented is 0 and "追评"
                // when it is 1; any other value hides it.
                if (is_commented == 0){
                    holder.order_evalBtn.setText("评价");
                    holder.order_evalBtn.setVisibility(View.VISIBLE);
                } else if (is_commented == 1) {
                    holder.order_evalBtn.setText("追评");
                    holder.order_evalBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.order_evalBtn.setVisibility(View.GONE);
                }

                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.GONE);
                break;
            case 5:
                holder.order_delBtn.setVisibility(View.VISIBLE);
                holder.order_buyBtn.setVisibility(View.VISIBLE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.GONE);
                holder.order_shipBtn.setVisibility(View.VISIBLE);
                if (shipping_code == 1 && shipping_time == 0){
                    holder.order_shipBtn.setVisibility(View.GONE);
                } else {
                    holder.order_shipBtn.setVisibility(View.VISIBLE);
                }
                holder.order_evalBtn.setVisibility(View.GONE);
                // For code 5 the separate add-evaluation button shows for every is_commented value
                // except 2.
                if (is_commented != 2) {
                    holder.order_addevalBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.order_addevalBtn.setVisibility(View.GONE);
                }
                holder.after_saleBtn.setVisibility(View.GONE);
                break;
            // Codes 6 and 8 both show the after-sale button; code 8 also shows delete.
            case 6:
                holder.order_delBtn.setVisibility(View.GONE);
                holder.order_buyBtn.setVisibility(View.GONE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.GONE);
                holder.order_shipBtn.setVisibility(View.GONE);
                holder.order_evalBtn.setVisibility(View.GONE);
                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.VISIBLE);
                break;
            case 8:
                holder.order_delBtn.setVisibility(View.VISIBLE);
                holder.order_buyBtn.setVisibility(View.GONE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.GONE);
                holder.order_shipBtn.setVisibility(View.GONE);
                holder.order_evalBtn.setVisibility(View.GONE);
                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.VISIBLE);
                break;
            // Code 9 shows only delete and buy.
            case 9:
                holder.order_delBtn.setVisibility(View.VISIBLE);
                holder.order_buyBtn.setVisibility(View.VISIBLE);
                holder.order_payBtn.setVisibility(View.GONE);
                holder.order_conBtn.setVisibility(View.GONE);
                holder.order_shipBtn.setVisibility(View.GONE);
                holder.order_evalBtn.setVisibility(View.GONE);
                holder.order_addevalBtn.setVisibility(View.GONE);
                holder.after_saleBtn.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty view rather than an exception.
        return list == null ? 0 : list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Each holder owns its goods adapter, created once in the constructor and reused whenever
         * the holder is rebound to another order.
         */
        private MyOrderFragmentGoodAdapter myOrderFragmentGoodAdapter = null;
        private TextView order_sn, total_amount, pay_amount, order_state, user_money;
        private Button order_payBtn, order_buyBtn, order_delBtn, order_conBtn, order_shipBtn, order_evalBtn, order_addevalBtn, after_saleBtn;
        private RecyclerView good_list_rv;

        public MyViewHolder(View itemView){
            super(itemView);
            order_sn = itemView.findViewById(R.id.order_sn);
            order_state = itemView.findViewById(R.id.order_state);
            total_amount = itemView.findViewById(R.id.total_amount);
            user_money = itemView.findViewById(R.id.user_money);
            pay_amount = itemView.findViewById(R.id.pay_amount); // 实付
            good_list_rv = itemView.findViewById(R.id.good_list_rv);
            order_delBtn = itemView.findViewById(R.id.order_delBtn);
            order_buyBtn = itemView.findViewById(R.id.order_buyBtn);
            order_payBtn = itemView.findViewById(R.id.order_payBtn);
            order_shipBtn = itemView.findViewById(R.id.order_shipBtn);
            order_conBtn = itemView.findViewById(R.id.order_conBtn);
            order_evalBtn = itemView.findViewById(R.id.order_evalBtn);
            order_addevalBtn = itemView.findViewById(R.id.order_addevalBtn);
            after_saleBtn = itemView.findViewById(R.id.after_saleBtn);

            // Every button and the row itself report through this holder's onClick, so the
            // listener needs v.getId() to know which action was tapped.
            after_saleBtn.setOnClickListener(this);

            order_delBtn.setOnClickListener(this);
            order_buyBtn.setOnClickListener(this);
            order_payBtn.setOnClickListener(this);
            order_shipBtn.setOnClickListener(this);
            order_conBtn.setOnClickListener(this);
            order_evalBtn.setOnClickListener(this);
            order_addevalBtn.setOnClickListener(this);

            good_list_rv.setLayoutManager(new LinearLayoutManager(context));
            myOrderFragmentGoodAdapter = new MyOrderFragmentGoodAdapter(context);
            good_list_rv.setAdapter(myOrderFragmentGoodAdapter);
            good_list_rv.setOnTouchListener(new ChildTouchListener(itemView));
            itemView.setOnClickListener(this);
        }
        /**
         * Passes the order's goods to the nested adapter and assigns the adapter again; re-setting
         * it on the RecyclerView drops the nested list's current views and binds them anew.
         */
        public void ShowItem(List<Map<String, Object>> list) {
            myOrderFragmentGoodAdapter.SetData(list);
            good_list_rv.setAdapter(myOrderFragmentGoodAdapter);
        }

        @Override
        public void onClick(View v) {
            if (monRecyclerItemClickListener != null) {
                // Any view other than orderFragement_rv, which covers the buttons and the row, is
                // reported as ITEM; getAdapterPosition() can be RecyclerView.NO_POSITION (-1)
                // while the row is being removed or before layout.
                if (v.getId() != R.id.orderFragement_rv ) {
                    monRecyclerItemClickListener.onRecyclerItemClick(v, ViewName.ITEM, getAdapterPosition());
                } else {
                    monRecyclerItemClickListener.onRecyclerItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                }
            }
        }
    }

    public OnRecyclerItemClickListener monRecyclerItemClickListener;
    public interface OnRecyclerItemClickListener {
        void onRecyclerItemClick(View v, ViewName viewName, int position);
    }

    public enum ViewName {
        ITEM,
        PRACTISE
    }

    /**
     * Keeps one listener; a later call replaces it, and until one is set clicks are ignored.
     */
    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener listener) {
        this.monRecyclerItemClickListener = listener;
    }
}
