/*
 * Binds a list of address records, each a map keyed by strings, to RecyclerView rows and reports
 * taps on a row's controls to one listener. The owner supplies rows through setData and registers
 * the listener through setMonItemClickListener. Each holder makes itself the click handler for its
 * edit, delete and default controls, so every tap reaches the listener as the tapped view, a
 * ViewName tag and the adapter position. The listener tells the controls apart by the view's id.
 */
package com.example.chunjiafu.mime.mime.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewAddressAdapter extends RecyclerView.Adapter<ViewAddressAdapter.MyViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before setData is called. setData stores the
     * caller's list reference, so the caller's list is what is shown and what removeData shrinks.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    public OnItemClickListener mOnItemClickListener;
    private Context context;
    /**
     * Tag sent with each click to say which kind of view was tapped; onClick chooses it.
     */
    public enum  ViewName{
        ITEM,PRACTISE
    }
    public ViewAddressAdapter(Context context) {
        this.context = context;
    }
    public void setData(List<Map<String, Object>> array) {
        this.list = array;
        this.notifyDataSetChanged();
    }
    /**
     * Announces the removal at position, then drops that element from the shared list, so the
     * later rows move up by one index.
     */
    public void removeData(int position) {
        this.notifyItemRemoved(position);
        this.list.remove(position);
    }
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_address_text, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The "user_name", "user_phone" and "user_provinces" values go through toString, so a row
        // without one of them throws here; "address" is cast instead and may be null.
        holder.name.setText(list.get(position).get("user_name").toString());
        holder.mobile.setText(list.get(position).get("user_phone").toString());
        holder.roughly_address.setText(list.get(position).get("user_provinces").toString());
        holder.full_address.setText((String) list.get(position).get("address"));
        // is_default is read through its string form, so 1 and "1" both check the default button
        // and any other integer clears the group. Both branches are needed because holders are
        // reused: without clearCheck, a recycled row would keep the checked state of the row it
        // showed before.
        if(Integer.parseInt(list.get(position).get("is_default").toString()) == 1){
            holder.setDefaultBtn.setChecked(true);
        }else{
            holder.radioGroup.clearCheck();
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when setData was given null.
        return list == null ? 0 : list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name,mobile,roughly_address,full_address;
        private TextView editBtn,delBtn;
        private RadioButton setDefaultBtn;
        private RadioGroup radioGroup;
        public MyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            mobile = itemView.findViewById(R.id.mobile);
            roughly_address = itemView.findViewById(R.id.roughly_address);
            full_address = itemView.findViewById(R.id.full_address);
            editBtn = itemView.findViewById(R.id.editBtn);
            delBtn = itemView.findViewById(R.id.delBtn);
            radioGroup = itemView.findViewById(R.id.radioGroup);
            // Takes the group's first child as the default button.
            setDefaultBtn = (RadioButton) radioGroup.getChildAt(0);
            setDefaultBtn.setChecked(false);
            setDefaultBtn.setOnClickListener(this);
            radioGroup.setOnClickListener(this);
            editBtn.setOnClickListener(this);
            delBtn.setOnClickListener(this);
        }


        @Override      ///listView 的点击回调为 PRACTISE，其他控件的点击回调为 ITEM
        public void onClick(View view) {
            if ( mOnItemClickListener != null ) {
                if(view.getId() != R.id.listView){
                    // getAdapterPosition gives the row's current index, so it already accounts for
                    // removals made since the row was bound.
                    mOnItemClickListener.OnItemClick(view, ViewName.ITEM,  this.getAdapterPosition());
                }else{
                    mOnItemClickListener.OnItemClick(view, ViewName.PRACTISE,  this.getAdapterPosition());
                }
            }
        }
    }

    //创建 Item 点击的监听器
    public interface OnItemClickListener {
        //第三个参数 int 是为了得到 点击的 item是哪个
        void OnItemClick(View view, ViewName view_name, int position);
    }

    public void setMonItemClickListener(ViewAddressAdapter.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
