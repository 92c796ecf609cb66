/*
 * Shows the signed-in user's messages in a paged list, loads more pages as the user scrolls to the
 * end, and deletes a message after a long press. initView builds the views and calls initList,
 * which fetches one page on a worker thread and hands the rows to the main-thread handler as what
 * 1. The handler appends the rows, switches between the list and the empty-state panel, and
 * refreshes the adapter. A long press opens a popup whose delete button calls deleteItem, and
 * deleteItem posts the server reply back as what 2 together with the row index. pageIndex,
 * isLoading, msgId and the map field are shared by these paths, and coming back from AddMsg with
 * isFresh set restarts paging at page 1.
 */
package com.example.chunjiafu.mime.mime.leaveword;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveWords extends Activity implements AbsListView.OnScrollListener {
    private TextView back_text;
    private View top_nav;
    private ImageView backoff;
    private Button addMsg;
    private LinearLayout nodata;
    private ImageView img_tip;
    private TextView txt_tip;
    private TextView retry;
    private ListView listView;
    /**
     * The single data source, shared with the adapter through setData. Rows are appended in page
     * order, so a row's index here is also its ListView position.
     */
    private List<Map<String, Object>> leaveWordsList;
    /**
     * Scratch map that the worker threads in initList and deleteItem reuse to build each row or
     * the delete payload.
     */
    Map<String, Object> map;
    private LeaveWordsAdapter leaveWordsAdapter;
    /**
     * pageIndex is the 1-based page to request next. pageSize is sent as the limit, and any page
     * shorter than it ends paging.
     */
    private int pageIndex, pageSize = 14;
    /**
     * Cleared when a page returns fewer than pageSize rows; while it is false, scrolling to the
     * end requests nothing more.
     */
    private boolean isLoading = true;
    /**
     * msgId holds the id of the row that was last long-pressed, and deleteItem sends it.
     */
    private String msgId, userToken;
    private PopupWindow popWindow;
    /**
     * AddMsg sets this after a successful submit; onActivityResult reads it and then clears it.
     */
    public static boolean isFresh;
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1://留言列表
                    // The worker thread's rows arrive in message.obj and are appended here, on
                    // the main thread. An empty list shows the empty-state picture with retry
                    // hidden.
                    leaveWordsList.addAll((List<Map<String, Object>>) message.obj);
                    if (leaveWordsList.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        img_tip.setVisibility(View.VISIBLE);
                        img_tip.setImageResource(R.drawable.word_empty);
                        txt_tip.setVisibility(View.VISIBLE);
                        retry.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    } else {
                        nodata.setVisibility(View.GONE);
                        img_tip.setVisibility(View.GONE);
                        txt_tip.setVisibility(View.GONE);
                        retry.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    // setData runs for every page, so the adapter keeps following leaveWordsList
                    // even after onActivityResult replaces it with a new list.
                    leaveWordsAdapter.setData(leaveWordsList);
                    leaveWordsAdapter.notifyDataSetChanged();//提示listview数据发生变化
                    // Registers the long-press listener again after each page. The listener looks
                    // up leaveWordsList at the moment of the press.
                    LongPressDelete();
                    break;
                case 2://删除留言
                    // The payload comes from deleteItem. index is the row position captured at the
                    // long press, and obj is the server reply; when the reply is null nothing
                    // changes.
                    Map<String, Object> map = (Map<String, Object>) message.obj;
                    int index = (int) map.get("index");
                    JSONObject jsonObject = (JSONObject) map.get("obj");
                    if (jsonObject == null) break;
                    try {
                        if (jsonObject.getInt("status") == 1000) {
                            // Removing by index keeps the list and the adapter in step. Deleting
                            // the last row brings up the empty-state panel.
                            leaveWordsList.remove(index);
                            leaveWordsAdapter.notifyDataSetChanged();
                            InfoVerify.midToast(getApplicationContext(), jsonObject.getString("msg"));
                            if (leaveWordsList.isEmpty()) {
                                nodata.setVisibility(View.VISIBLE);
                                img_tip.setVisibility(View.VISIBLE);
                                img_tip.setImageResource(R.drawable.word_empty);
                                txt_tip.setVisibility(View.VISIBLE);
                                retry.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                            } else {
                                nodata.setVisibility(View.GONE);
                                img_tip.setVisibility(View.GONE);
                                txt_tip.setVisibility(View.GONE);
                                retry.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            InfoVerify.midToast(getApplicationContext(), jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_leave_words);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("我的留言");
        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        nodata = findViewById(R.id.nodata);
        img_tip = findViewById(R.id.img_tip);
        txt_tip = findViewById(R.id.txt_tip);
        retry = findViewById(R.id.click_retry);
        addMsg = findViewById(R.id.add_msg);
        addMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (InfoVerify.isFastClick()) {
                    Intent intent = new Intent(getApplicationContext(), AddMsg.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        listView = findViewById(R.id.leave_words_list);
        listView.setSelection(listView.getBottom());
        listView.setOnScrollListener(this);
        leaveWordsList = new ArrayList<>();//实例化数据源
        // Paging starts at page 1, and initList reads pageIndex on its worker thread.
        pageIndex = 1;
        initList();
        // The adapter is attached after initList has started. Its list stays null, which gives a
        // count of 0, until the first page arrives through setData.
        leaveWordsAdapter = new LeaveWordsAdapter(getApplicationContext());//适配器实例化并传入参数
        listView.setAdapter(leaveWordsAdapter);//初始化ListView对象
        listView.setVerticalScrollBarEnabled(false);//去掉滚动条
    }

    public void initList() {
        try {
            // Without a connection, the no-network picture and the retry link replace the list and
            // the add button is hidden. Retry calls initList again with the same pageIndex.
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                nodata.setVisibility(View.VISIBLE);
                img_tip.setVisibility(View.VISIBLE);
                retry.setVisibility(View.VISIBLE);
                img_tip.setImageResource(R.drawable.no_net);
                addMsg.setVisibility(View.GONE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initList();
                    }
                });
                listView.setVisibility(View.GONE);
            } else {
                nodata.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                addMsg.setVisibility(View.VISIBLE);
                AlertDialog dialog = AlertDialogUtils.showLoadingDialog(LeaveWords.this);
                new Thread(() -> {
                    Message message = handler.obtainMessage();
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_token", userToken);
                    map.put("page", pageIndex);
                    map.put("limit", pageSize);
                    // Sends the token with page and limit. The loading dialog is dismissed as soon
                    // as any reply has come back.
                    JSONObject jsonObject = Helper.httpRequest("getUserMsgList", map, "POST");
                    List<Map<String, Object>> rows = new ArrayList<>();
                    dialog.dismiss();
                    // A null reply ends the thread without sending a message, so the handler does
                    // not run and the list stays as it was.
                    if (jsonObject == null) return;
                    try {
                        if (jsonObject.getInt("status") == 1000) {
                            JSONArray array = jsonObject.getJSONArray("data");
                            // Example: a reply of 9 rows with pageSize 14 sets isLoading to false,
                            // so the next scroll to the end fetches nothing. A reply of exactly 14
                            // rows leaves it true, so one more page may be requested.
                            if (array.length() < pageSize) {
                                isLoading = false;
                            }
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    // Each row copies six string fields from the JSON item, under
                                    // the same keys the adapter reads.
                                    this.map = new HashMap<>();
                                    this.map.put("msg_id", array.getJSONObject(i).getString("msg_id"));
                                    this.map.put("title", array.getJSONObject(i).getString("title"));
                                    this.map.put("submit_time", array.getJSONObject(i).getString("submit_time"));
                                    this.map.put("content", array.getJSONObject(i).getString("content"));
                                    this.map.put("feedback", array.getJSONObject(i).getString("feedback"));
                                    this.map.put("feedback_time", array.getJSONObject(i).getString("feedback_time"));
                                    rows.add(this.map);
                                }
                            }
                            // An empty page is still sent, so the handler can switch to the
                            // empty-state panel when the list has no rows.
                            message.obj = rows;
                            message.what = 1;
                            handler.sendMessage(message);
                        } else {
                            InfoVerify.midToast(getApplicationContext(), jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void LongPressDelete() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // msgId is taken from the pressed row here, before the popup appears, and
                // deleteItem sends it.
                msgId = (String) leaveWordsList.get(position).get("msg_id");
                initPopWindow(view, position);
                return true;
            }
        });
    }

    private void initPopWindow(View v, int position) {
        // Builds a focusable popup from item_del and anchors it to the pressed row. Its delete
        // button removes the row at position and then closes the popup.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_del, null, false);
        Button btnDel = view.findViewById(R.id.btn_delete);
        popWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // 设置动画效果
        popWindow.setAnimationStyle(R.anim.anim_pop);
        popWindow.setTouchable(true);
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // 获取屏幕的 width和height
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float width = dm.widthPixels;// 屏幕宽度
        int height = dm.heightPixels;// 屏幕高度
        // Example: on a screen 1080 pixels wide, x is 540, so the popup sits 440 px right of the
        // row's left edge and 130 px above the row's bottom edge.
        float x = width / 2;
        // 设置显示在控件的什么位置
        popWindow.showAsDropDown(v, Math.round(x - 100.0f), -130);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem(position);
                popWindow.dismiss();
            }
        });
    }

    public void deleteItem(int position) {
        try {
            // The request runs on a worker thread. The row position travels with the reply, so the
            // handler removes that same index.
            new Thread(() -> {
                // Looper.prepare gives this worker thread a Looper. Calling quitSafely before loop
                // makes loop return instead of blocking, so the thread can end.
                Looper.prepare();
                Message message = handler.obtainMessage();
                Map<String, Object> map = new HashMap<>();
                map.put("user_token", userToken);
                map.put("msg_id", msgId);
                JSONObject jsonObject = Helper.httpRequest("delMsg", map);
                message.what = 2;
                this.map = new HashMap<>();
                this.map.put("index", position);
                this.map.put("obj", jsonObject);
                message.obj = this.map;
                handler.sendMessage(message);
                Looper.myLooper().quitSafely();
                Looper.loop();
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        //判断是否滑动到listview最后一条数据，scrollState取值:
        // SCROLL_STATE_FLING = 2 以很快的速度滚动
        // SCROLL_STATE_IDLE = 0 完成滚动
        // SCROLL_STATE_TOUCH_SCROLL = 1 正在滚动
        //如果当前状态 = 完成滚动并且　最后可见条目item的索引等于listview的数据源的长度-1   选中最后一行item

        if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == listView.getCount() - 1) {
            if (isLoading) {
                pageIndex++;
                this.initList();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**
         * 接收新增留言返回值
         */
        if (requestCode == 1 && isFresh) {
            leaveWordsList.clear();
            leaveWordsAdapter.notifyDataSetChanged();
            leaveWordsList = new ArrayList<>();//实例化数据源
            pageIndex = 1;
            isLoading = true;
            initList();
            listView.setSelection(0);
            isFresh = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen here, and then the default handling also runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
