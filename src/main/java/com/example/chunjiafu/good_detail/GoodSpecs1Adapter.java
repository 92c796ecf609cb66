/*
 * Shows a product's first-level specification options as text rows, taking each label from attr_1
 * and each id from attr_1_id. One id is held as the current selection, and every bind compares
 * each row's id with it to set that row's selected state. A per-row disabled flag switches the
 * text view between enabled and disabled looks. setCurrentPosition does not redraw anything by
 * itself, so rows change only after a later setData or notify call rebinds them. Taps go to an
 * optional listener as adapter positions.
 */
package com.example.chunjiafu.good_detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodSpecs1Adapter extends RecyclerView.Adapter<GoodSpecs1Adapter.MyViewHolder>{

    // Item内容
    private List<Map<String, Object>> list = new ArrayList<>();

    // 设置数据
    public void setData(List<Map<String, Object>> list){
        this.list = list;
        this.notifyDataSetChanged();
    }

    private Context context;

    public GoodSpecs1Adapter(Context context){
        this.context = context;
    }

    /**
     * Sets the list without calling notifyDataSetChanged. If used before the adapter is set on a
     * RecyclerView, the list is read when the view first lays out.
     */
    public GoodSpecs1Adapter(List<Map<String, Object>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    // 对外公布的Item点击接口
    public  interface OnRecyclerItemClickListener{
        public  void onRecyclerItemClick(int position);
    }
    private GoodSpecs1Adapter.OnRecyclerItemClickListener monRecyclerItemClickListener;

    // 当前选中的attr_1_id
    private int currentPosition;

    // 获取全局默认选中的值
    public int getCurrentPosition() {
        return currentPosition;
    }

    // 设置全局默认选中的值
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * ViewHolder抽象出来
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView specs1_tv;

        public MyViewHolder(View itemView ) {
            super(itemView);
            specs1_tv = itemView.findViewById(R.id.specs1_tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 未设置监听时不回调
                    if (monRecyclerItemClickListener!=null){
                        // getAdapterPosition()是Adapter在当前操作RecyclerView时的位置.
                        // getLayoutPosition()是LayoutManager布局时的位置
                        monRecyclerItemClickListener.onRecyclerItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public GoodSpecs1Adapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.goodspecs1_item,parent,false);
        return new GoodSpecs1Adapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GoodSpecs1Adapter.MyViewHolder holder, int position) {
        holder.specs1_tv.setText(list.get(position).get("attr_1").toString());
        holder.specs1_tv.setEnabled(false);

        // Parses the row's id from its string form and compares it with the stored id. With
        // currentPosition 12, the row whose attr_1_id is "12" or the number 12 is selected and
        // every other row is cleared, which also resets recycled views. A non-numeric attr_1_id
        // throws NumberFormatException.
        if (Integer.parseInt(list.get(position).get("attr_1_id").toString()) == getCurrentPosition()) {
            holder.specs1_tv.setSelected(true);
        } else {
            holder.specs1_tv.setSelected(false);
        }

        // disabled为true时显示为不可用样式，否则显示为可用样式
        if ((boolean)list.get(position).get("disabled") == true) {
            holder.specs1_tv.setEnabled(false);
            holder.specs1_tv.setClickable(true);
        } else {
            holder.specs1_tv.setClickable(false);
            holder.specs1_tv.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list passed to setData or the second constructor.
        return list == null ? 0 : list.size();
    }

    public void setOnRecyclerItemClickListener(GoodSpecs1Adapter.OnRecyclerItemClickListener listener) {
        this.monRecyclerItemClickListener = listener;
    }

}
