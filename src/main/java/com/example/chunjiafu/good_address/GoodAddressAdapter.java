/*
 * Binds address maps into RecyclerView rows showing name, phone, region plus street, a default
 * radio button, and either a use button or a used marker. Every clickable view in a row goes to
 * one ViewHolder handler. That handler reports the view, a ViewName and the adapter position to a
 * single caller-set listener, which tells actions apart by the view's id. setData replaces the
 * whole list and refreshes every row.
 */
package com.example.chunjiafu.good_address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodAddressAdapter  extends RecyclerView.Adapter<GoodAddressAdapter.MyViewHolder> {

    /**
     * 定义View的名字
     */
    public enum ViewName{
        ITEM,
        PRACTISE
    }

    // 定义RecyclerView单击事件的接口，供调用者实现对应的方法
    public interface OnGoodAddressItemClickListener{
        void onItemClick(View view, ViewName viewName, int position);
    }
    public OnGoodAddressItemClickListener mOnGoodAddressItemClickListener;

    private Context context;
    /**
     * Starts empty, so getItemCount is 0 before setData.
     */
    private List<Map<String,Object>> list = new ArrayList<>();
    public GoodAddressAdapter(Context context) {
        this.context = context;
    }
    /**
     * Stores the caller's list itself, not a copy, and accepts null, which getItemCount reports as
     * zero rows.
     */
    public void setData(List<Map<String,Object>> list) {
        this.list = list;
        notifyDataSetChanged();
    }
    public void removeData(int position) {
        notifyItemRemoved(position);
        this.list.remove(position);
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.good_address_item,parent, false);
        return new MyViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Each key read here must hold a non-null value or toString throws a NullPointerException;
        // aid and is_default must also parse as integers.
        holder.user_name.setText(list.get(position).get("user_name").toString());
        holder.user_phone.setText(list.get(position).get("user_phone").toString());
        holder.user_address.setText(list.get(position).get("user_provinces").toString() + " " + list.get(position).get("address").toString());
        String aid = String.valueOf(Integer.parseInt(list.get(position).get("aid").toString()));
        int isDefault = Integer.parseInt(list.get(position).get("is_default").toString());
        // parseBoolean gives true only for "true", ignoring case, so a stored "1" or "yes" shows
        // the use button.
        Boolean isUsed = Boolean.parseBoolean(list.get(position).get("is_used").toString());
        // Rows are recycled, so an is_default other than 0 or 1 leaves whatever check state the
        // reused row already had.
        if(isDefault == 1){
            holder.setDefaultBtn.setChecked(true);
        }else if(isDefault == 0){
            holder.radioGroup.clearCheck();
        }
        // Exactly one of useBtn and useImg is visible in each row.
        if(isUsed){
            holder.useBtn.setVisibility(View.GONE);
            holder.useImg.setVisibility(View.VISIBLE);
        }else{
            holder.useBtn.setVisibility(View.VISIBLE);
            holder.useImg.setVisibility(View.GONE);
        }
    }
    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView user_name;
        private TextView user_phone;
        private TextView user_address;
        private RadioGroup radioGroup;
        private RadioButton setDefaultBtn;
        private LinearLayout address_content;
        private Button useBtn;
        private TextView editBtn;
        private TextView delBtn;
        private ImageView useImg;
        public MyViewHolder(View itemView) {
            super(itemView);
            user_name = itemView.findViewById(R.id.user_name);
            user_phone = itemView.findViewById(R.id.user_phone);
            user_address = itemView.findViewById(R.id.user_address);
            radioGroup = itemView.findViewById(R.id.radioGroup);
            // Assumes the group's first child is a RadioButton; otherwise the cast throws.
            setDefaultBtn = (RadioButton) radioGroup.getChildAt(0);
            setDefaultBtn.setChecked(false); // 初始化全不选择
            address_content = itemView.findViewById(R.id.address_content);
            useBtn = itemView.findViewById(R.id.useBtn);
            editBtn = itemView.findViewById(R.id.editBtn);
            delBtn = itemView.findViewById(R.id.delBtn);
            useImg = itemView.findViewById(R.id.useImg);
            // Six views share this holder as their listener, so onClick can receive any of them.
            setDefaultBtn.setOnClickListener(this);	// 设置为默认
            radioGroup.setOnClickListener(this);	// 设置为默认
            address_content.setOnClickListener(this);
            useBtn.setOnClickListener(this);	// 点击选中地址、开始使用
            editBtn.setOnClickListener(this);	// 编辑地址
            delBtn.setOnClickListener(this);	// 删除地址
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks are dropped; getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the row's position is not yet settled.
            if(mOnGoodAddressItemClickListener != null){
                if(v.getId()  != R.id.address_rv){
                    mOnGoodAddressItemClickListener.onItemClick(v, ViewName.ITEM, getAdapterPosition());
                }else{
                    mOnGoodAddressItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                }
            }
        }
    }
    /**
     * Only one listener is kept; each call replaces the previous one.
     */
    public void setMonGoodAddressItemClickListener(OnGoodAddressItemClickListener listener){
        this.mOnGoodAddressItemClickListener = listener;
    }
}
