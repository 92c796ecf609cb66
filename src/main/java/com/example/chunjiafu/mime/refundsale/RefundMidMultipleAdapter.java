/*
 * Lists the goods of an order that can go to after-sale. Each row shows the image, a shortened
 * name and attribute text, the refundable count, and an after-sale button. The button is disabled
 * when can_count is zero. A tap on it reports the row position to an OnItemClick listener and then
 * redraws the whole list, so any change the listener makes to the shared list shows up at once.
 * All text values are read as strings under fixed map keys.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.List;
import java.util.Map;

public class RefundMidMultipleAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private Context applicationContext;
    private ViewHolder holder = null;
    private OnItemClick onItemClick;

    public RefundMidMultipleAdapter(Context applicationContext, List<Map<String, Object>> list) {
        this.applicationContext = applicationContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_refund_good_multiple, null, false);
            holder = new ViewHolder();
            holder.goodImg = convertView.findViewById(R.id.good_img);
            holder.goodName = convertView.findViewById(R.id.good_name);
            holder.goodAttr = convertView.findViewById(R.id.good_attr);
            holder.goodCount = convertView.findViewById(R.id.good_count);
            holder.afterSale = convertView.findViewById(R.id.after_sale);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image value goes to Glide as stored, without passing through any URL helper.
        Glide.with(applicationContext.getApplicationContext()).load(list.get(position).get("image")).into(holder.goodImg);
        String goods_show_name = (String) list.get(position).get("goods_show_name");
        // Names longer than 22 characters keep their first 22 and get "..." added, e.g. a
        // 30-character name shows 22 characters and the dots.
        if (goods_show_name.length() > 22) {
            holder.goodName.setText(goods_show_name.substring(0, 22) + "...");
        } else {
            holder.goodName.setText(goods_show_name);
        }
        String attributes_list_name = (String) list.get(position).get("attributes_list_name");
        // Attribute text is cut the same way, at 12 characters.
        if (attributes_list_name.length() > 12) {
            holder.goodAttr.setText(attributes_list_name.substring(0, 12) + "...");
        } else {
            holder.goodAttr.setText(attributes_list_name);
        }
        String canCount = (String) list.get(position).get("can_count");
        // can_count must be a numeric string, because Integer.parseInt throws
        // NumberFormatException for anything else.
        if (Integer.parseInt(canCount) == 0) {
            holder.afterSale.setEnabled(false);
        } else {
            // 复用的视图可能之前被禁用
            holder.afterSale.setEnabled(true);
        }
        holder.goodCount.setText("可退款数量×" + canCount);
        holder.afterSale.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onItemClick != null) {
                    // The redraw runs only when a listener is set, after it has returned.
                    onItemClick.onClick(position);
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView goodImg;
        TextView goodName;
        TextView goodAttr;
        TextView goodCount;
        TextView afterSale;
    }

    public interface OnItemClick {
        public void onClick(int position);
    }

    public void setOnItemClickListener(OnItemClick listener) {
        onItemClick = listener;
    }
}
