/*
 * Displays a list of picked evaluation images, each a map whose "url" value Glide loads, followed
 * by one footer row for adding more. The row count is the image count plus one, and
 * getItemViewType marks the last position as the footer, so images occupy positions 0 to size-1.
 * The footer text counts the slots left out of five, and its upload area disappears once five
 * images are present. Clicks on image rows, their clear button and the footer's upload area all go
 * to the single listener set through setMonRecyclerItemClickListener, tagged with a ViewName and
 * the adapter position.
 */
package com.example.chunjiafu.mime.order.my_evaluation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyEvalImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "春之惠";
    /**
     * Holds the image maps; setData stores the caller's list reference itself rather than a copy.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private Context context;
    private final int TYPE_ITEM = 1;
    private final int TYPE_FOOTER = 2;
    private int loadState = 1;
    public final int LOADING = 1;
    public final int LOADING_END = 3;

    public MyEvalImageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Swaps in a new list and redraws every row, including the footer, whose text depends on the
     * count.
     */
    public void setData(List<Map<String, Object>> data) {
        this.list = data;
        notifyDataSetChanged();
    }
    /**
     * Removes the row at position from the given list; the rows shown follow it only when it is
     * the same list that was passed to setData.
     */
    public void removeItem(List<Map<String, Object>> data, int position) {
        notifyItemRemoved(position);
        data.remove(position);
    }
    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 3 images the count is 4, so position 3 gets
        // TYPE_FOOTER and positions 0 to 2 get TYPE_ITEM.
        if (position + 1 == getItemCount()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View footerView = LayoutInflater.from(context).inflate(R.layout.my_evaluation_image_footer, parent, false);
            return new FootViewHolder(footerView);
        } else if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.my_evaluation_image_item, parent, false);
            return new MyViewHolder(itemView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof FootViewHolder) {
            FootViewHolder footViewHolder = (FootViewHolder) holder;
            // With 2 images the tip reads "还可上传3张"; with none it shows "添加图片" instead.
            if (list.size() == 0){
                footViewHolder.num_tip.setText("添加图片");
            } else {
                footViewHolder.num_tip.setText("还可上传" + String.valueOf(5 - list.size()) + "张");
            }
            // At five images the upload area is removed from the layout, so no further image can
            // be added from the footer.
            if (list.size() == 5){
                footViewHolder.uploadImg.setVisibility(View.GONE);
            } else {
                footViewHolder.uploadImg.setVisibility(View.VISIBLE);
            }
        } else {
            MyViewHolder myHolder = (MyViewHolder) holder;
            // Position indexes the list directly, which holds because only positions before the
            // footer reach this branch; a map without "url" makes toString() throw here.
            Glide.with(context).load(list.get(position).get("url").toString()).into(myHolder.eval_image);
        }
    }
    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so no footer appears then; otherwise it adds one row for the
        // footer.
        return list == null ? 0 : list.size() + 1;
    }
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView eval_image;
        private ImageView clearBtn;

        public MyViewHolder(View itemView) {
            super(itemView);
            eval_image = itemView.findViewById(R.id.eval_image);
            clearBtn = itemView.findViewById(R.id.clearBtn);
            // The row and its clear button share this listener, so the receiver tells them apart
            // by v.getId().
            itemView.setOnClickListener(this);
            clearBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnRecyclerItemClickListener != null) {
                // Any view whose id is not eval_image_rv, including the row itself and clearBtn,
                // is reported as ITEM.
                if (v.getId() != R.id.eval_image_rv ) {
                    mOnRecyclerItemClickListener.onItemClick(v, ViewName.ITEM, getAdapterPosition());
                } else {
                    mOnRecyclerItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
                }
            }
        }
    }
    public class FootViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout uploadImg;
        private TextView num_tip;
        public FootViewHolder(View footerView) {
            super(footerView);
            num_tip = footerView.findViewById(R.id.num_tips);
            uploadImg = footerView.findViewById(R.id.uploadImg);
            uploadImg.setOnClickListener(this);
        }
        /**
         * Footer clicks are always reported as PRACTISE, with the footer's position, which equals
         * the image count.
         */
        public void onClick(View v) {
            if (mOnRecyclerItemClickListener != null) {
                mOnRecyclerItemClickListener.onItemClick(v, ViewName.PRACTISE, getAdapterPosition());
            }
        }
    }
    public OnRecyclerItemClickListener mOnRecyclerItemClickListener;

    public interface OnRecyclerItemClickListener {
        void onItemClick(View v, ViewName viewName, int position);
    }

    public enum ViewName {
        ITEM,
        PRACTISE
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns off click reporting.
     */
    public void setMonRecyclerItemClickListener(OnRecyclerItemClickListener listener) {
        this.mOnRecyclerItemClickListener = listener;
    }

    /**
     * Stores the state and rebinds every row.
     */
    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }
}
