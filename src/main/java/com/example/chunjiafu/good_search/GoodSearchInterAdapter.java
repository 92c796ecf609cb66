/*
 * Shows a list of suggestion strings in a RecyclerView, one text per row. A tap on a row reports
 * its adapter position to a single listener. setData and removeAll change the list and redraw all
 * rows.
 */
package com.example.chunjiafu.good_search;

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

public class GoodSearchInterAdapter extends RecyclerView.Adapter<GoodSearchInterAdapter.MyViewHolder> {
    private Context context;
    private List<String> list = new ArrayList<>();
    /**
     * Optional; while it is null, row taps do nothing.
     */
    public OnGoodSearchInterItemClickListener mListener;

    public GoodSearchInterAdapter(Context context) {
        this.context = context;
    }

    /**
     * setData:设置数据
     * @param list
     */
    public void setData(List<String> list) {
        // Keeps the caller's list by reference and rebinds every row.
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * removeAll:清空数据
     * @param list
     */
    public void removeAll(List<String> list) {
        // Clears the list passed in, so the shown rows empty only when it is the list given to
        // setData.
        notifyItemRangeRemoved(0,list.size());
        list.removeAll(list);
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.good_searchinter_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Each string is shown exactly as stored.
        holder.goods_show_name.setText(list.get(position));
    }

    @Override
    public int getItemCount() {
        return (list == null ) ? 0 : list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView goods_show_name;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            goods_show_name = itemView.findViewById(R.id.goods_show_name);

            // The whole row is the click target, and the listener gets only the position, which is
            // RecyclerView.NO_POSITION if the row is no longer bound.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface OnGoodSearchInterItemClickListener{
        /**
         * position is the adapter position of the tapped row.
         */
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnGoodSearchInterItemClickListener listener){
        this.mListener = listener;
    }
}
