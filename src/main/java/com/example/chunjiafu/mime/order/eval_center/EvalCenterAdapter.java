/*
 * Binds the goods maps built by EvalCenter to eval_center_item rows and forwards button and row
 * clicks to one registered listener. The order_code given with setData picks the row style: 4
 * shows the review button and hides the score, while any other value shows the follow-up button
 * and the grade. setData only swaps the list reference and the code, so the caller must notify the
 * RecyclerView, here through the LoadMoreAdapter wrapper.
 */
package com.example.chunjiafu.mime.order.eval_center;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EvalCenterAdapter extends RecyclerView.Adapter<EvalCenterAdapter.MyViewHolder> {
    /**
     * Starts empty, so the count is 0 before setData; after setData it is the caller's own list.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    private Context context;
    private int order_code;

    public EvalCenterAdapter(Context context) {
        this.context = context;
    }


    /**
     * Does not notify; the list and code apply to every row bound after the caller notifies.
     */
    public void setData(List<Map<String,Object>> list,int order_code){
        this.list = list;
        this.order_code = order_code;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.eval_center_item,parent,false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder( MyViewHolder holder, int position) {
        // Every map must hold image, show_name, specs and content; grade is read only when
        // order_code is not 4.
        Glide.with(context).load(list.get(position).get( "image" ).toString()).into(holder.gs_image);
        holder.gs_name.setText(list.get( position ).get( "show_name" ).toString());
        holder.gs_specs.setText( list.get(position).get( "specs" ).toString() );
        holder.eval_content.setText(list.get(position).get( "content" ).toString());
        // Both branches set every view they toggle, so a recycled row never keeps the other
        // style's visibility.
        if(order_code == 4){
            holder.eval_btn1.setVisibility( View.VISIBLE );
            holder.eval_btn2.setVisibility( View.GONE );
            holder.score_row.setVisibility( View.GONE );
            holder.eval_tip.setText( "赶快去评价一个吧" );
        }else{
            holder.eval_btn1.setVisibility( View.GONE );
            holder.eval_btn2.setVisibility( View.VISIBLE );
            holder.score_row.setVisibility( View.VISIBLE );
            holder.eval_tip.setText( "您还可以进行追评" );
            holder.eval_score.setText( list.get(position).get("grade").toString() );
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView gs_image;
        private TextView gs_name;
        private TextView gs_specs;
        private TextView eval_content , eval_score , eval_tip ,no_content;
        private Button eval_btn1 , eval_btn2;
        private LinearLayout score_row;

        public MyViewHolder(View itemView) {
            super( itemView );
            gs_image = itemView.findViewById( R.id.gs_iv );
            gs_name = itemView.findViewById( R.id.gs_name );
            gs_specs = itemView.findViewById( R.id.gs_specs );
            eval_content = itemView.findViewById( R.id.eval_content );
            eval_score = itemView.findViewById( R.id.eval_score );
            score_row = itemView.findViewById( R.id.score_row );
            eval_tip = itemView.findViewById( R.id.eval_tip );
            eval_btn1 = itemView.findViewById( R.id.eval_btn1 );
            eval_btn2 = itemView.findViewById( R.id.eval_btn2 );
            // Both buttons and the whole row report through onClick; the receiver tells them apart
            // by view id.
            eval_btn1.setOnClickListener( this );
            eval_btn2.setOnClickListener( this );
            itemView.setOnClickListener( this );
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while no listener is registered. Only a view whose id is
            // evalCenter_rv is reported as PRACTISE; any other view is reported as ITEM, together
            // with getAdapterPosition.
            if(monRecyclerItemClickListener != null){
                if(v.getId() != R.id.evalCenter_rv){
                    monRecyclerItemClickListener.OnItemClick(v,ViewName.ITEM,getAdapterPosition());
                }else {
                    monRecyclerItemClickListener.OnItemClick(v,ViewName.PRACTISE,getAdapterPosition());
                }
            }
        }
    }

    private OnRecyclerItemClickListener monRecyclerItemClickListener;

    public enum ViewName{
        ITEM,
        PRACTISE
    }

    public interface OnRecyclerItemClickListener{
        void OnItemClick(View v,ViewName viewName,int position);
    }

    public void setOnRecyclerItemClickListener(OnRecyclerItemClickListener listener){
        this.monRecyclerItemClickListener = listener;
    }
}
