/*
 * Draws one shipment's tracking timeline, one row per tracking entry, from maps carrying the
 * station text, two time parts, an action code and, for code 2, an actionList. The first row is
 * drawn in selected state for its icon, label and station text, and only the last row shows the
 * third image. getAction then chooses for each row between a plain dot and a labelled status icon:
 * picked up, in transit, out for delivery, signed, or problem shipment. Because holders are
 * recycled, each of these steps sets visibility and selection in both directions rather than only
 * for the visible case.
 */
package com.example.chunjiafu.mime.order.ship_detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShipDetailAdapter extends RecyclerView.Adapter<ShipDetailAdapter.MyViewHolder> {
    private List<Map<String,Object>> list = new ArrayList<>();
    private Context context;

    public ShipDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object, so the caller must call notifyDataSetChanged for the new
     * rows to appear.
     */
    public void setData(List<Map<String, Object>> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.shipping_detail_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // Each map must hold acceptStation, timeM, timeH and action, since calling toString on a
        // missing key throws.
        holder.AcceptStation.setText(list.get(position).get("acceptStation").toString());
        holder.timeM.setText(list.get(position).get("timeM").toString());
        holder.timeH.setText(list.get(position).get("timeH").toString());

        String action = list.get(position).get("action").toString();
        getAction(holder,action,position);

        // Row 0 is the only row in selected state. With four entries, row 0 is selected and rows 1
        // to 3 are not.
        if(position==0){
            holder.ship_image2.setSelected(true);
            holder.accept_state.setSelected(true);
            holder.AcceptStation.setSelected(true);
        }else{
            holder.ship_image2.setSelected(false);
            holder.accept_state.setSelected(false);
            holder.AcceptStation.setSelected(false);
        }

        // With four entries, only position 3 shows ship_image3. An empty list binds no rows, so
        // this comparison is never made against -1.
        if(position==getItemCount()-1){
            holder.ship_image3.setVisibility(View.VISIBLE);
        }else{
            holder.ship_image3.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return list==null?0:list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView AcceptTime;
        private TextView AcceptStation;
        private TextView accept_state;
        private TextView timeM;
        private TextView timeH;
        private ImageView ship_image1;
        private ImageView ship_image2;
        private ImageView ship_image3;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            AcceptStation=itemView.findViewById(R.id.AcceptStation);
            accept_state=itemView.findViewById(R.id.accept_state);
            timeM=itemView.findViewById(R.id.timeM);
            timeH=itemView.findViewById(R.id.timeH);
            ship_image1=itemView.findViewById(R.id.ship_img1);
            ship_image2=itemView.findViewById(R.id.ship_img2);
            ship_image3=itemView.findViewById(R.id.ship_img3);
        }
    }

    private void getAction(MyViewHolder holder,String action,int position){
        // Maps the action code to a label and icon. An empty or unknown code falls to the default:
        // a plain dot with the label hidden. A labelled code shows the label again, since the
        // holder may have been bound to an unlabelled row before.
        switch (action){
            case "": default:
                holder.ship_image1.setVisibility(View.VISIBLE);
                holder.ship_image2.setVisibility(View.GONE);
                holder.accept_state.setVisibility(View.GONE);
                holder.accept_state.setText(" ");
                holder.ship_image1.setImageResource(R.drawable.radius);
                break;

            case "1"://已揽件
                holder.ship_image1.setVisibility(View.GONE);
                holder.ship_image2.setVisibility(View.VISIBLE);
                holder.accept_state.setVisibility(View.VISIBLE);
                holder.accept_state.setText("已揽件");
                // Labelled states set ship_image2's background, while the dot sets ship_image1's
                // image, so each icon belongs to a different view.
                holder.ship_image2.setBackgroundResource(R.drawable.ylj);
                break;
            case "2":
                // The first element of actionList must be an Integer row index. Only the row whose
                // position equals it gets the in-transit label, so a run of code-2 rows shows the
                // label once. For example, with index 2, row 2 is labelled and code-2 rows 3 and 4
                // show dots.
                int id = (Integer)( (List)list.get(position).get("actionList")).get(0);
                if(position==id){
                    holder.ship_image1.setVisibility(View.GONE);
                    holder.ship_image2.setVisibility(View.VISIBLE);
                    holder.accept_state.setVisibility(View.VISIBLE);
                    holder.accept_state.setText("运输中");
                    holder.ship_image2.setBackgroundResource(R.drawable.ysz);
                }else{
                    holder.accept_state.setVisibility(View.GONE);
                    holder.accept_state.setText(" ");
                    holder.ship_image1.setVisibility(View.VISIBLE);
                    holder.ship_image2.setVisibility(View.GONE);
                    holder.ship_image1.setImageResource(R.drawable.radius);
                }
                break;
            case "202":
                holder.ship_image1.setVisibility(View.GONE);
                holder.ship_image2.setVisibility(View.VISIBLE);
                holder.accept_state.setVisibility(View.VISIBLE);
                holder.accept_state.setText("派件中");
                holder.ship_image2.setBackgroundResource(R.drawable.pjz);
                break;
            // These five signed codes share one label and icon.
            case "301":case "302":case "303":case "304":case "311":
                holder.ship_image1.setVisibility(View.GONE);
                holder.ship_image2.setVisibility(View.VISIBLE);
                holder.accept_state.setVisibility(View.VISIBLE);
                holder.accept_state.setText("已签收");
                holder.ship_image2.setBackgroundResource(R.drawable.yqs);
                break;
            // These nine codes all show the problem-shipment label and icon.
            case "4":case "401":case "402":case "404":case "405":case "406":case "407":case "412":case "43":
                holder.ship_image1.setVisibility(View.GONE);
                holder.ship_image2.setVisibility(View.VISIBLE);
                holder.accept_state.setVisibility(View.VISIBLE);
                holder.accept_state.setText("问题件");
                holder.ship_image2.setBackgroundResource(R.drawable.pro);
                break;

        }

    }

}
