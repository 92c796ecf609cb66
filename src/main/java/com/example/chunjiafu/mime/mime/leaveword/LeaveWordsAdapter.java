/*
 * Binds each row of the LeaveWords list to a recycled row view. getView inflates a row only when
 * no view is recycled and keeps its child views in a ViewHolder stored as the view's tag. It then
 * fills in the title, time, body and reply from the row map. The list is held as given to setData,
 * so changes the activity makes show up after notifyDataSetChanged.
 */
package com.example.chunjiafu.mime.mime.leaveword;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.chunjiafu.R;
import com.zzhoujay.richtext.RichText;

import java.util.List;
import java.util.Map;

public class LeaveWordsAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    /**
     * Reused by every getView call; it points at the holder of the row currently being bound.
     */
    ViewHolder holder = null;
    private Context applicationContext;
    private OnLongItem onLongItem;
    String htmlRegex = "<[^>]+>";

    public LeaveWordsAdapter(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public List<Map<String, Object>> getData() {
        return list;
    }

    /**
     * Stores the caller's list itself rather than a copy, so removals made in LeaveWords are seen
     * by getCount and getView.
     */
    public void setData(List<Map<String, Object>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list, before the first setData call, gives 0 rows.
        if (this.list != null) {
            return this.list.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available. Otherwise the holder is read back
        // from the tag set when the row was inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(applicationContext.getApplicationContext()).inflate(R.layout.view_leave_word_list, null);
            holder = new ViewHolder();
            holder.guestbook = convertView.findViewById(R.id.leave_words_card);
            holder.title = convertView.findViewById(R.id.title);
            holder.create_time = convertView.findViewById(R.id.create_time);
            holder.content = convertView.findViewById(R.id.content);
            holder.noreply = convertView.findViewById(R.id.noreply);
            holder.reply = convertView.findViewById(R.id.reply);
            holder.feedback = convertView.findViewById(R.id.feedback);
            holder.feedback_time = convertView.findViewById(R.id.feedback_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        /**
         * 数据绑定
         */
        holder.title.setText((String) list.get(position).get("title"));
        holder.create_time.setText((String) list.get(position).get("submit_time"));
        holder.content.setText((String) list.get(position).get("content"));
        // The feedback text is rendered into its TextView through RichText instead of being set as
        // plain text.
        RichText.from((String) list.get(position).get("feedback")).bind(applicationContext.getApplicationContext()).into(holder.feedback);
        holder.feedback_time.setText((String) list.get(position).get("feedback_time"));
        // org.json's getString turns a JSON null into the string "null". A message with no
        // feedback and no feedback time therefore shows the no-reply label and hides the reply
        // views, while a value in either field shows the reply views.
        if (((String) list.get(position).get("feedback")).equals("null") && ((String) list.get(position).get("feedback_time")).equals("null")) {
            holder.noreply.setVisibility(View.VISIBLE);
            holder.reply.setVisibility(View.GONE);
            holder.feedback.setVisibility(View.GONE);
            holder.feedback_time.setVisibility(View.GONE);
        } else {
            holder.noreply.setVisibility(View.GONE);
            holder.reply.setVisibility(View.VISIBLE);
            holder.feedback.setVisibility(View.VISIBLE);
            holder.feedback_time.setVisibility(View.VISIBLE);
        }
        // Long-pressing the card calls onLongItem with the row position when a listener is set.
        // Returning false leaves the event unconsumed.
        holder.guestbook.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(onLongItem != null) {
                    onLongItem.OnClick(position);
                }
                return false;
            }
        });
        return convertView;
    }

    public void setOnLongItemClick(OnLongItem onLongItem) {
        this.onLongItem = onLongItem;
    }

    public interface OnLongItem{
        void OnClick(int index);
    }
    /**
     * 所有控件
     */
    static class ViewHolder {
        LinearLayout guestbook;
        TextView title, create_time, content, noreply, feedback, feedback_time, reply;
    }
}
