/*
 * Shows a product's second-level specification options, reading labels from attr_2 and ids from
 * attr_2_id. It marks the row whose id equals the stored current id as selected. Each bind also
 * applies a per-row disabled flag to the text view's enabled and clickable states. The stored id
 * is read only while binding, so after setCurrentPosition the rows must be rebound to show the
 * change. Click callbacks use the listener interface declared in GoodSpecs1Adapter and report the
 * adapter position.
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

public class GoodSpecs2Adapter extends RecyclerView.Adapter<GoodSpecs2Adapter.MyViewHolder>{

    // Item内容
    private List<Map<String, Object>> list = new ArrayList<>();

    // 设置数据
    public void setData(List<Map<String, Object>> list){
        this.list = list;
        this.notifyDataSetChanged();
    }

    private Context context;

    public GoodSpecs2Adapter(Context context){
        this.context = context;
    }

    /**
     * Sets the list without calling notifyDataSetChanged. If used before the adapter is set on a
     * RecyclerView, the list is read when the view first lays out.
     */
    public GoodSpecs2Adapter(List<Map<String, Object>> list, Context context) {
        this.list = list;
        this.context = context;
    }

    // 对外公布的Item点击接口
    public  interface OnRecyclerItemClickListener{
        public  void onRecyclerItemClick(int position);
    }
    /**
     * Typed with GoodSpecs1Adapter's listener interface, so the setter below takes that interface.
     */
    private GoodSpecs1Adapter.OnRecyclerItemClickListener monRecyclerItemClickListener;

    // 当前选中的attr_2_id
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

        private TextView specs2_tv;

        public MyViewHolder(View itemView ) {
            super(itemView);
            specs2_tv = itemView.findViewById(R.id.specs2_tv);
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
    public GoodSpecs2Adapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.goodspecs2_item,parent,false);
        return new GoodSpecs2Adapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GoodSpecs2Adapter.MyViewHolder holder, int position) {

        holder.specs2_tv.setText(list.get(position).get("attr_2").toString());

        // With currentPosition 3, only the row whose attr_2_id parses to 3 is selected; the else
        // branch clears recycled rows. A non-numeric id throws NumberFormatException.
        if (Integer.parseInt(list.get(position).get("attr_2_id").toString()) == getCurrentPosition()) {
            holder.specs2_tv.setSelected(true);
        } else {
            holder.specs2_tv.setSelected(false);
        }

        // disabled为true时显示为不可用样式，否则显示为可用样式
        if ((boolean)list.get(position).get("disabled") == true) {
            holder.specs2_tv.setClickable(true);
            holder.specs2_tv.setEnabled(false);
        } else {
            holder.specs2_tv.setClickable(false);
            holder.specs2_tv.setEnabled(true);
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
