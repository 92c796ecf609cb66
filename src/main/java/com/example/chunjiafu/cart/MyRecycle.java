/*
 * Binds a list of cart rows, each a string-keyed map, to a list view whose row shows an image, a
 * shortened name, attributes, a split price, a count and a checkbox. Tapping plus or minus edits
 * the goods_count string in that same row map, and checkbox taps record state in a static map
 * keyed by sku_id. After each change the adapter calls whichever optional callback was set,
 * passing only the row position. It then calls notifyDataSetChanged, so getView rebinds the
 * visible rows from the maps.
 */
package com.example.chunjiafu.cart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MyRecycle extends BaseAdapter {
    private List<Map<String, Object>> list;
    private FragmentActivity activity;
    private MyRecycle.OnAddClickListener addClickListener;
    private MyRecycle.OnSubClickListener subClickListener;
    private MyRecycle.OnItemJumpClick onItemJumpClick;
    private MyRecycle.OnCheckboxClickListener checkboxClickListener;
    /**
     * Static, so every instance and any outside caller share one map. Keys are sku_id values, so
     * rows with the same sku_id share one flag.
     */
    private static HashMap<Integer, Boolean> isSelected = null;

    /**
     * The list is stored by reference, so count edits made here appear in the caller's maps. Each
     * call replaces the shared map and marks every sku_id unselected, and each sku_id must be an
     * Integer for the cast.
     */
    public MyRecycle(FragmentActivity activity, List<Map<String, Object>> list) {
        this.list = list;
        this.activity = activity;
        this.isSelected = new HashMap<Integer, Boolean>();
        for(int i = 0; i < list.size(); i++){
            this.getIsSelected().put((Integer) list.get(i).get("sku_id"), false);
        }
    }

    /**
     * Returns the live map rather than a copy, so writes through it change what rows show on the
     * next rebind.
     */
    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    /**
     * After a swap, every sku_id that is later bound still needs an entry, or the unboxing in
     * getView fails.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        MyRecycle.isSelected = isSelected;
    }

    @Override
    public int getCount() {
        return this.list != null ? this.list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Each row keeps its own holder, so a row's listeners act on that row's views.
        MyRecycle.ViewHolder holder;
        // A null view means no recycled row is available, so the layout is inflated and its child
        // views are looked up once and cached in the tag.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.view_cart_item, null);
            holder = new MyRecycle.ViewHolder();

            holder.item = view.findViewById(R.id.item);
            holder.checked = view.findViewById(R.id.checked);
            holder.checkBox = view.findViewById(R.id.checkbox);

            holder.good_img = view.findViewById(R.id.good_img);
            holder.show_name = view.findViewById(R.id.good_name);
            holder.attr = view.findViewById(R.id.attr);
            holder.price1 = view.findViewById(R.id.price1);
            holder.price2 = view.findViewById(R.id.price2);

            holder.btnSub = view.findViewById(R.id.subtract);
            holder.count = view.findViewById(R.id.count);
            holder.btnAdd = view.findViewById(R.id.added);

            view.setTag(holder);
        } else {
            holder = (MyRecycle.ViewHolder) view.getTag();
        }

        // The URL goes through Helper.fixImgUrl before Glide loads it into this row's image, which
        // replaces whatever a recycled row showed.
        Glide.with(activity)
                .load(Helper.fixImgUrl((String) this.list.get(position).get("good_image")))
                .into(holder.good_img);

        String good_name = (String) this.list.get(position).get("show_name");
        // Names over 20 characters are cut to 20 plus an ellipsis, so a 25-character name shows
        // its first 20 characters followed by "...". The name must be non-null.
        if (good_name.length() > 20) {
            holder.show_name.setText(good_name.substring(0, 20) + "...");
        } else {
            holder.show_name.setText(good_name);
        }

        String attr01 = (String) this.list.get(position).get("attr01");
        String attr02 = (String) this.list.get(position).get("attr02");
        // The two attribute strings are joined with no separator.
        holder.attr.setText(attr01 + attr02);

        // For example, "12.50" shows as "￥12" and ".50", and a value with no dot, "12", as ".00".
        String[] temp_price = ((String) this.list.get(position).get("goods_price")).split("\\.");
        holder.price1.setText("￥" + temp_price[0]);
        holder.price2.setText("." + (temp_price.length > 1 ? temp_price[1] : "00"));
        holder.count.setText((String) this.list.get(position).get("goods_count"));

        // Every row's sku_id needs an entry in isSelected, because the Boolean from this lookup is
        // unboxed. The constructor seeds one entry per row. The listener bound for the row's
        // previous position is dropped first, so setChecked does not report to it.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (this.getIsSelected().get(this.list.get(position).get("sku_id"))){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }

        // the item container is bound from the layout
        if (holder.item != null) {
            // The position is captured at bind time and the listener is replaced on each rebind,
            // so a recycled row reports its current position.
            holder.item.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if(onItemJumpClick != null)
                        onItemJumpClick.OnItemJump(position);
                }
            });
        }

        holder.btnSub.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The count is kept as a decimal string, so it is parsed here and written back as
                // a string.
                Integer goods_count = Integer.valueOf((String) list.get(position).get("goods_count"));
                if(goods_count>1){
                    // Post-decrement prints the old count, and then the lower value is stored. For
                    // example, "3" becomes "2" before the callback runs, so the callback sees the
                    // new count.
                    System.out.println(goods_count--);
                    list.get(position).put("goods_count", ""+goods_count);
                    if(subClickListener != null){
                        try {
                            subClickListener.OnSubClick(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else{
                    // At a count of 1 nothing is stored and the minus button is disabled instead,
                    // so this button never takes the count below 1.
                    holder.btnSub.setEnabled(false);
                }
                notifyDataSetChanged();
            }
        });

        holder.btnAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Integer goods_count = Integer.valueOf((String) list.get(position).get("goods_count"));

                // Post-increment prints the old value, and then the higher one is stored, so "2"
                // becomes "3" before the add callback runs.
                System.out.println(goods_count++);
                list.get(position).put("goods_count", ""+goods_count);

                if(addClickListener != null){
                    try {
                        addClickListener.OnAddClick(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The count is already incremented here, so going from 1 to 2 makes this check
                // hold and re-enables a minus button that was disabled at 1.
                if(goods_count + 1 > 1){
                    holder.btnSub.setEnabled(true);
                }

                notifyDataSetChanged();
            }
        });

        // Attached only after the setChecked calls above, so restoring state does not fire it. A
        // user toggle writes the flag for this row's sku_id, then notifies the callback with the
        // position.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isSelected.put((Integer) list.get(position).get("sku_id"), b);
                if(checkboxClickListener != null){
                    try {
                        checkboxClickListener.OnCheckboxClick(position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Each setter replaces the previous callback, and passing null turns it off, since every call
     * site checks for null.
     */
    public void setAddClickListener(MyRecycle.OnAddClickListener addClickListener){
        this.addClickListener = addClickListener;
    }

    public void setSubClickListener(MyRecycle.OnSubClickListener subClickListener){
        this.subClickListener = subClickListener;
    }

    public void setCheckboxClickListener(MyRecycle.OnCheckboxClickListener checkboxListener){
        this.checkboxClickListener =  checkboxListener;
    }

    public void setOnItemJumpClick(MyRecycle.OnItemJumpClick onItemJumpClick){
        this.onItemJumpClick =  onItemJumpClick;
    }

    /**
     * The adapter catches and prints the JSONException declared by this and the next two
     * callbacks, so it stops inside the click handler.
     */
    public interface OnAddClickListener{
        void OnAddClick(int position) throws JSONException;
    }

    public interface OnSubClickListener{
        void OnSubClick(int position) throws JSONException;
    }

    public interface OnCheckboxClickListener{
        void OnCheckboxClick(int position) throws JSONException;
    }

    public interface OnItemJumpClick{
        void OnItemJump(int position);
    }

    /**
     * Holds one row's child views in the row's tag, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        LinearLayout item;
        LinearLayout checked;
        CheckBox checkBox;
        ImageView good_img;
        TextView show_name;
        TextView attr;
        TextView price1;
        TextView price2;
        Button btnSub;
        TextView count;
        Button btnAdd;

    }
}
