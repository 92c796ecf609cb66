/*
 * Binds cart rows into a RecyclerView from a list of maps, keeps a checked state per sku_id in
 * isSelected and forwards add, subtract, checkbox and row taps to listener interfaces the host
 * sets. Each bind works out the row's controls from sale, stock and goods_count, picks the goods
 * or member price, and lets the repurchase entry override the checked state. Click handlers first
 * check the network; add and subtract then call their listener and redraw every row, while the
 * checkbox writes its state into both isSelected and the row map before notifying its listener.
 * cart_id and s_txt let the host put a custom message on one sku_id's row while its isValid is
 * false, and notDisabled enables the checkboxes of rows that cannot be sold.
 */
package com.example.chunjiafu.cart;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Binds one cart row per map. Keys read: sku_id (Integer), sale (numeric String), stock (Integer),
 * goods_count (String), goods_price and member_price (Strings), repurchase and isValid
 * (Boolean), and good_image, show_name, attr01 and attr02.
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {

    private OnItemSelected onItemSelected;

    private  OnAddClickListener addClickListener;
    private  OnSubClickListener subClickListener;
    private  OnCheckboxClickListener checkboxClickListener;
    private  OnItemJumpClick onItemJumpClick;
    private View view;
    private FragmentActivity activity;
    private List<Map<String, Object>> list;
    private List<Integer> sku_ids = null;
    /**
     * Checked state per sku_id; the constructor seeds each sku_id present at construction with
     * false, and binding and checkbox clicks update it.
     */
    private Map<Integer, Boolean> isSelected;
    //inner interface
    public interface OnItemSelected{
        public void OnItem(int pos, View v);
    }

    public interface OnItemJumpClick {
        public  void OnItemJump(int pos);
    }



    public interface OnAddClickListener {
        /**
         * Listeners may throw JSONException; the click handlers catch and print it, so add and
         * subtract still end with a full redraw.
         */
        public void OnAddClick(int pos) throws JSONException;
    }

    public interface OnSubClickListener {
        public void OnSubClick(int pos) throws JSONException;
    }


    public interface  OnCheckboxClickListener{
        public void OnCheckboxClick(int pos) throws JSONException;
    }

    /**
     * Returns the live map, so changes a caller makes show on the next bind.
     */
    public Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(Map<Integer, Boolean> isSelected) {
        this.isSelected = isSelected;
    }

    public CartAdapter(FragmentActivity activity,  List<Map<String, Object>> list) {
        this.activity = activity;
        this.list = list;


        isSelected = new HashMap<Integer, Boolean>();

        notDisabled = false;


        ids =  new ArrayList<Integer>();



        //遍历map集合
        //状态改变值改变
        if(list.size()>0){
            for (int i = 0; i < list.size(); i++) {
                // Rows that share a sku_id share one entry here.
                isSelected.put((Integer) list.get(i).get("sku_id"), false);
            }
        }
    }

    /**
     * When true, binding enables the checkbox of off-sale rows and of on-sale rows with no stock;
     * when false, rows whose isValid is false are shown unchecked.
     */
    private boolean notDisabled;

    public void setNotDisabled(boolean notDisabled) {
        this.notDisabled = notDisabled;
    }
    public boolean getNotDisabled(){
        return notDisabled;
    }
    private boolean isBtnDisabled = false;
    public void setBtnDisabled(boolean disabled) {
        isBtnDisabled = disabled;
    }
    public boolean getBtnDisabled(){
        return isBtnDisabled;
    }
    private List<Integer> ids;

    /**
     * Replaces the backing list without reseeding isSelected or notifying, so the caller has to
     * trigger the redraw.
     */
    public void setData(List<Map<String,Object>> list)
    {
        this.list = list;
    }

    /**
     * Together with cart_id: the row whose sku_id equals cart_id shows this text in place of its
     * quantity controls while its isValid is false.
     */
    private String s_txt;
    private int cart_id;

    public int getCartId(){
        return cart_id;
    }

    public void setCartId(int id){
        cart_id = id;
    }

    public String getTxt(){
        return s_txt;
    }

    public void setTxt(String txt){
        s_txt = txt;
    }

    private int i_num;

    public int getNum(){
        return i_num;
    }

    public void setNum(int num){
        i_num = num;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the parent's layout parameters are not applied to the
        // row root.
        view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.view_cart_item, null);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder,  final int position) {
        String url="";
        url = (String) list.get(position).get("good_image");
        // The URL passes through Helper.fixImgUrl first; Glide.with(activity) ties the load to the
        // activity's lifecycle.
        Glide.with(activity).load(Helper.fixImgUrl(url)).into(holder.good_img);

        //数量为0为无货
        final Map item = list.get(position);

        // sale is stored as a String and parsed, so a non-numeric value throws
        // NumberFormatException.
        Integer sale = Integer.parseInt((String) list.get(position).get("sale"));

        final Integer stock = (Integer) list.get(position).get("stock");

        // sale 1 means on sale: stock 0 shows the out-of-stock text and disables the checkbox,
        // stock 1 disables both quantity buttons, and more stock enables them; any other sale
        // value shows the off-shelf text and disables the checkbox.
        if(sale.equals(1)){
            holder.btn_sale.setVisibility(View.VISIBLE);
            holder.nosale.setVisibility(View.GONE);
            holder.checkBox.setEnabled(true);
            if(stock ==  0){
                holder.btn_sale.setVisibility(View.GONE);
                holder.nosale.setVisibility(View.VISIBLE);
                holder.nosale.setText("无货");
                holder.checkBox.setEnabled(false);
            }else if(stock == 1){
                holder.btnSub.setEnabled(false);
                holder.btnAdd.setEnabled(false);
            }else{
                holder.btnSub.setEnabled(true);
                holder.btnAdd.setEnabled(true);
                holder.checkBox.setEnabled(true);
            }
        }else{
            holder.btn_sale.setVisibility(View.GONE);
            holder.nosale.setVisibility(View.VISIBLE);
            holder.nosale.setText("已下架");
            holder.checkBox.setEnabled(false);
        }


        String show_Name="";
        show_Name = (String) list.get(position).get("show_name");
        holder.show_name.setText(show_Name);
        String attr0 = (String) list.get(position).get("attr01");
        String attr1 = (String) list.get(position).get("attr02");
        // The two attributes are joined with a full-width comma after a space.
        holder.attr.setText(attr0+" ，"+attr1);


        String goods_price = (String) list.get(position).get("goods_price");
        String member_price = (String) list.get(position).get("member_price");

        //判断是否为会员
        boolean meb_flag = Helper.getIsVip(activity.getApplicationContext(), "isVip");

        // The member price is used only for members and only when it is not "0.00". For example,
        // "12.50" splits into "￥12" and ".50", and a price with no dot, "12", shows ".00".
        if(member_price.equals("0.00") || meb_flag==false){
            holder.txt_isMeb.setVisibility(View.GONE);
            String[] price = goods_price.split("\\.");//".",转义
            holder.price1.setText("￥" + price[0]);
            holder.price2.setText("." + (price.length > 1 ? price[1] : "00"));

        }else{
            holder.txt_isMeb.setVisibility(View.VISIBLE);
            String[] price = member_price.split("\\.");//".",转义
            holder.price1.setText("￥" + price[0]);
            holder.price2.setText("." + (price.length > 1 ? price[1] : "00"));
        }

        String goods_count = (String) list.get(position).get("goods_count");

        Integer count = Integer.valueOf(goods_count);

        holder.count.setText(goods_count);
        // This runs after the stock checks, so with stock 1 and count 2 subtract ends enabled
        // while add stays disabled; count 1 always disables subtract.
        if(count ==  1){
            holder.btnSub.setEnabled(false);
        }else if(count > 1){
            holder.btnSub.setEnabled(true);
        }

        if(isSelected.get((Integer) list.get(position).get("sku_id"))){
            holder.checkBox.setChecked(true);
        }else{
            holder.checkBox.setChecked(false);
        }

        // repurchase overrides the checked state just set from isSelected; true also writes true
        // into isSelected, while false leaves the map's old value in place.
        Boolean check_flag = (Boolean) item.get("repurchase");

        holder.checkBox.setChecked(check_flag);
        if(check_flag){
            isSelected.put((Integer) item.get("sku_id"), holder.checkBox.isChecked());
        }

        Boolean isValid = (Boolean) list.get(position).get("isValid");
        // An invalid row is unchecked only on screen here; isSelected and repurchase keep their
        // values.
        if(getNotDisabled()){
            if(sale == 0){
                holder.checkBox.setEnabled(true);
                if(stock ==  0){
                    holder.checkBox.setEnabled(true);
                }
            }else if(sale == 1){
                if(stock == 0){
                    holder.checkBox.setEnabled(true);
                }
            }
        }else{
            if(!isValid){
                holder.checkBox.setChecked(false);
            }

        }



        //设置监听
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the index at bind time and is what the jump listener receives.
                if (onItemJumpClick != null) {
                    onItemJumpClick.OnItemJump(position);
                }
            }
        });


        //价格提示变化


        if(getCartId() == (Integer)list.get(position).get("sku_id") && !(Boolean) list.get(position).get("isValid")){
            list.get(position).put("isValid", false);

            holder.btn_sale.setVisibility(View.GONE);
            holder.nosale.setVisibility(View.VISIBLE);
            holder.nosale.setText(getTxt());
        }



        //设置监听

        holder.btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline, only a toast is shown; no listener runs and nothing is redrawn.
                if (!InfoVerify.isConnectedNet(activity.getApplicationContext())) {
                    InfoVerify.midToast(activity.getApplicationContext(), "未连接网络");
                } else {
                    if (subClickListener != null)
                    {
                        try {
                            subClickListener.OnSubClick(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Full redraw so values the listener wrote into the row maps appear.
                    notifyDataSetChanged();
                }
            }
        });

        //设置监听
        holder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!InfoVerify.isConnectedNet(activity.getApplicationContext())) {
                    InfoVerify.midToast(activity.getApplicationContext(), "未连接网络");
                } else {
                    if (addClickListener != null)
                    {
                        try {
                            addClickListener.OnAddClick(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // isValid is read after the listener runs, so the listener's update decides
                    // whether add is disabled; the redraw that follows rebinds the row's buttons
                    // from stock and count.
                    Boolean valid = (Boolean) list.get(position).get("isValid");

                    if (valid) {
                        holder.btnAdd.setEnabled(false);
                    }
                    notifyDataSetChanged();
                }
            }
        });

        //设置监听
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!InfoVerify.isConnectedNet(activity.getApplicationContext())) {
                    InfoVerify.midToast(activity.getApplicationContext(), "未连接网络");
                    // The click has already toggled the box, so toggling it again restores the
                    // state shown before the tap.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                } else {
                    boolean check_flag = holder.checkBox.isChecked();
                    // Writing both isSelected and repurchase keeps the choice through the next
                    // bind, which applies repurchase last; this path does not redraw.
                    isSelected.put((Integer) item.get("sku_id"), check_flag);
                    item.put("repurchase", check_flag);
                    if (checkboxClickListener != null)
                    {
                        try {
                            checkboxClickListener.OnCheckboxClick(position);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });

    }



    //返回RecyclerView的item条目个数
    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of an exception.
        return list != null ? list.size() : 0;
    }

    public void setAddClickListener(OnAddClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }

    public void setSubClickListener(OnSubClickListener onSubClickListener){
        this.subClickListener = onSubClickListener;
    }

    public void setCheckboxClickListener(OnCheckboxClickListener checkboxListener){
        this.checkboxClickListener = checkboxListener;
    }

    public void setOnItemJumpClick(OnItemJumpClick onItemJumpClick) {
        this.onItemJumpClick = onItemJumpClick;
    }

    public void setOnItemSelected(OnItemSelected onItemSelected){
        this.onItemSelected = onItemSelected;
    }



    //自定义ViewHolder，得到每个列表项的引用
    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout item,checked,selected_price,bringToFront,btn_sale;
        CheckBox checkBox;
        ImageView good_img;
        TextView show_name,attr,price1,price2,count,onSale,txt_isMeb,nosale;
        Button btnSub,btnAdd;

        /**
         * Field names differ from some view ids: show_name reads good_name, btnSub reads subtract
         * and btnAdd reads added.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            item = itemView.findViewById(R.id.item);
            checked = itemView.findViewById(R.id.checked);
            checkBox= itemView.findViewById(R.id.checkbox);
            good_img = itemView.findViewById(R.id.good_img);
            show_name = itemView.findViewById(R.id.good_name);
            attr = itemView.findViewById(R.id.attr);
            selected_price = itemView.findViewById(R.id.selected_price);
            price1 = itemView.findViewById(R.id.price1);
            price2 = itemView.findViewById(R.id.price2);
            btnSub = itemView.findViewById(R.id.subtract);
            count = itemView.findViewById(R.id.count);
            btnAdd = itemView.findViewById(R.id.added);
            txt_isMeb = itemView.findViewById(R.id.isMeb);


            btn_sale = itemView.findViewById(R.id.btn_sale);
            nosale = itemView.findViewById(R.id.nosale);

        }

    }



}
