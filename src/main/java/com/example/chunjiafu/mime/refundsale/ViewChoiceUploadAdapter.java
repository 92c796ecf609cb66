/*
 * RecyclerView adapter for up to five chosen images, followed by one footer cell that shows how
 * many more can be added and holds the add button. The item count is the list size plus one, and
 * the last position is always the footer. Positions 0 to size-1 bind images and position size
 * binds the footer. Taps on image cells and on the footer go to one OnRecyclerItemClickListener
 * with a ViewName tag and the adapter position. The adapter never changes its list on a tap. The
 * list changes only through setData or removeItem.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ViewChoiceUploadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "示例商城";
    private Context context;
    /**
     * Starts empty, so only the footer shows before setData is called.
     */
    private List<Map<String,Object>> list = new ArrayList<>();
    private final int TYPE_ITEM = 1;
    private final int TYPE_FOOTER = 2;
    private int loadState = 1;
    public final int LOADING = 1;
    public final int LOADING_END = 3;

    public ViewChoiceUploadAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Map<String,Object>> data) {
        // Keeps the caller's list by reference, so the caller's later edits appear on the next
        // bind.
        this.list = data;
        notifyDataSetChanged();
    }

    /**
     * Removes from the list passed in rather than the adapter's own field. What is shown only
     * changes when that argument is the same list given to setData.
     */
    public void removeItem(List<Map<String,Object>> data, int position) {
        notifyItemRemoved(position);
        data.remove(position);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 images getItemCount is 4, so position 3 is the footer and positions 0 to 2 are
        // images.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * 创建布局
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.my_evaluation_image_footer, viewGroup, false);
            return new FootViewHolder(view);
        } else if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.my_evaluation_image_item, viewGroup, false);
            return new MyViewHolder(view);
        } else {
            // getItemViewType yields only the two known types, so this branch is not reached from
            // it.
            return null;
        }
    }

    /**
     * 设置值
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FootViewHolder) {
            final FootViewHolder footViewHolder = (FootViewHolder) holder;
            if(list.size()==0){
               footViewHolder.num_tip.setText("添加图片");
            }else {
               // Remaining slots are 5 minus the image count, e.g. 2 images gives 3.
               footViewHolder.num_tip.setText("还可上传" + (5 - list.size()) + "张");
            }
            // At exactly five images the add button is hidden, while the tip stays and reads zero
            // remaining.
            if (list.size() == 5) {
                footViewHolder.uploadImg.setVisibility(View.GONE);
            } else {
                footViewHolder.uploadImg.setVisibility(View.VISIBLE);
            }
        } else {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            // Each image map needs a non-null "url" value, because toString is called on it.
            Glide.with(context).load(list.get(position).get("url").toString()).into(myViewHolder.eval_image);
        }
    }

    /**
     * 得到总条数
     */
    @Override
    public int getItemCount() {
        // A null list, as setData(null) would store, gives zero items, so not even the footer is
        // shown.
        return list == null ? 0 : list.size() + 1;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView eval_image;
        private ImageView clearBtn;

        public MyViewHolder(View itemView) {
            super(itemView);
            eval_image = itemView.findViewById(R.id.eval_image);
            clearBtn = itemView.findViewById(R.id.clearBtn);
            itemView.setOnClickListener(this);
            // The whole cell and its clear button share one onClick, which tells them apart only
            // by view id.
            clearBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnRecyclerItemClickListener != null) {
                // Only a view whose id is eval_image_rv is reported as PRACTISE. Any other id,
                // including clearBtn's, is reported as ITEM, so the listener has to check
                // view.getId() to tell a clear tap from a cell tap.
                if (v.getId() != R.id.eval_image_rv) {
                    mOnRecyclerItemClickListener.onItemClick(v, ViewName.ITEM, getAdapterPosition());
                } else {
                    mOnRecyclerItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                }
            }
        }
    }


    /**
     * 底部View
     */
    public class FootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView num_tip;
        private LinearLayout uploadImg;

        public FootViewHolder(View itemView) {
            super(itemView);
            num_tip = itemView.findViewById(R.id.num_tips);
            uploadImg = itemView.findViewById(R.id.uploadImg);
            uploadImg.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnRecyclerItemClickListener != null) {
                // Footer taps are reported as PRACTISE with the footer's position, which equals
                // the number of images.
                mOnRecyclerItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
            }
        }
    }

    public enum ViewName {
        ITEM,
        PRACTISE
    }

    //单击事件监听器
    public OnRecyclerItemClickListener mOnRecyclerItemClickListener = null;

    public void setMonRecyclerItemClickListener(OnRecyclerItemClickListener listener) {
        this.mOnRecyclerItemClickListener = listener;
    }

    public interface OnRecyclerItemClickListener {
        public void onItemClick(View view, ViewName viewName, int position);
    }

}
