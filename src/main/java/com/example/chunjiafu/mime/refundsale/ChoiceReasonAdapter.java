/*
 * Lists refund reasons taken from a map keyed by row position, ticks the checkbox only on the
 * reason stored through setRas, and passes row taps to an OnChoiceItem listener. A tap does not
 * change the selection here. The checks move only after a caller sets a new reason with setRas and
 * the list is drawn again, because getView reads selectedReason on each bind.
 */
package com.example.chunjiafu.mime.refundsale;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.chunjiafu.R;

import java.util.Map;

public class ChoiceReasonAdapter extends BaseAdapter {
    /**
     * Rows are looked up with the row position as the map key, so the keys are meant to run from 0
     * to size-1. A position with no matching key gives a null reason, which shows empty text and
     * an unchecked box.
     */
    private Map<Integer,String> reasons;
    private ViewHolder holder = null;
    private Context applicationContext;
    /**
     * Compared by equals against each row's text, so two rows with the same text would both be
     * checked.
     */
    private String selectedReason;
    private ChoiceReasonAdapter.OnChoiceItem onChoiceItem;
    public ChoiceReasonAdapter(Context applicationContext,Map<Integer,String> reasons){
        this.applicationContext = applicationContext;
        this.reasons = reasons;
    }
    public String getRas(){
        return selectedReason;
    }
    public  void setRas(String selectedReason){
        this.selectedReason = selectedReason;
    }
    @Override
    public int getCount() {
        return reasons.size();
    }

    @Override
    public Object getItem(int position) {
        return reasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        boolean checked=false;
        if(convertView==null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_choise_reason_item,null,false);
            holder = new ViewHolder();
            holder.linearLayout = convertView.findViewById(R.id.items);
            holder.item = convertView.findViewById(R.id.reasonItem);
            holder.checked = convertView.findViewById(R.id.checked);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        for (int i=0;i<reasons.size();i++) {
            holder.item.setText(reasons.get(position));
        }

        String reason =reasons.get(position);
        // Only the reason chosen last (setRas) is checked, so a recycled row drops its old check.
        checked = reason != null && reason.equals(selectedReason);
        Log.e("TAG", "getView: " + checked);
        holder.checked.setChecked(checked);
        holder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onChoiceItem !=null){
                    // The listener gets both the position and that row's reason text, and is
                    // called only when one has been set.
                    onChoiceItem.onClick(position,reasons.get(position));
                }
            }
        });
        return convertView;
    }
    class ViewHolder{
        LinearLayout linearLayout;
        TextView item;
        CheckBox checked;
    }
    public interface OnChoiceItem{
        public void onClick(int position,String reason);
    }

    public void setOnChoiceItemListener(OnChoiceItem itemClick){
        this.onChoiceItem = itemClick;
    }
}
