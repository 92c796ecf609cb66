/*
 * Shows refunded goods from a list of maps, one read-only row per map with image, display name,
 * attribute text and amount. Each row reads the fixed keys good_img, goods_show_name, attr and
 * amount and casts them to String, so the maps must hold strings under those keys. Rows are
 * recycled through a ViewHolder kept as the view's tag.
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
import com.example.chunjiafu.common.Helper;

import java.util.List;
import java.util.Map;

public class RefundGoodDetailItemAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private Context applicationContext;
    private ViewHolder holder = null;
    public RefundGoodDetailItemAdapter(Context applicationContext, List<Map<String, Object>> good_lists) {
        this.applicationContext = applicationContext;
        this.list = good_lists;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            // Inflating with a null parent means the row root's layout_* attributes get no parent
            // to apply them.
            convertView = LayoutInflater.from(applicationContext.getApplicationContext()).inflate(R.layout.view_refund_sale_good,null,false);
            holder = new ViewHolder();
            holder.good_img = convertView.findViewById(R.id.good_img);
            holder.good_name = convertView.findViewById(R.id.good_name);
            holder.good_attr = convertView.findViewById(R.id.good_attr);
            holder.price = convertView.findViewById(R.id.good_price);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        String urlPath=(String) list.get(position).get("good_img");
        // The stored path goes through Helper.fixImgUrl before Glide loads it.
        urlPath = Helper.fixImgUrl(urlPath);
        Glide.with(applicationContext.getApplicationContext()).load(urlPath).into(holder.good_img);

        String goodName = (String) list.get(position).get("goods_show_name");
        holder.good_name.setText(goodName);

        String goodAttr = (String) list.get(position).get("attr");
        holder.good_attr.setText(goodAttr);

        // amount must contain a decimal point, and only its first two dot-separated parts are
        // shown, e.g. "25.80" splits into "25" and "80" and is shown as "25.80".
        String amount = (String) list.get(position).get("amount");
        String[] arr_price = amount.split("\\.");
        String price = arr_price[0]+"."+arr_price[1];
        holder.price.setText(price);
        return convertView;
    }
    class ViewHolder{
        ImageView good_img;
        TextView good_name;
        TextView good_attr;
        TextView price;
    }
}
