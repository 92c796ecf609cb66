/*
 * Lists the users related to the signed-in user for one category, loading them page by page from
 * the server. The category comes from the "type" argument and is sent as "status". Each request
 * runs on a worker thread that appends rows to a shared list and then posts message 1 to a
 * main-looper handler. The handler toggles the empty-state view and hands the list to the adapter.
 * When a scroll comes to rest on the last row, the next page is requested, until a reply shorter
 * than pageSize clears isLoading.
 */
package com.example.chunjiafu.mime.mime.promo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPersonPromotion extends Fragment implements AbsListView.OnScrollListener {

    private View view;

    private static final String TAG = "promo------+";

    private String userToken;

    /**
     * One-based page number sent as "page"; each further page increments it before the request.
     */
    private int pageIndex = 1;

    /**
     * Sent as "limit"; a reply with fewer rows than this is taken as the last page.
     */
    private int pageSize = 15;

    private ListView listView;

    private ListPromoAdapter viewAdapter;

    /**
     * Rows from all loaded pages, in order. The worker thread appends to it and the handler reads
     * it on the main thread.
     */
    private List<Map<String, Object>> list = new ArrayList<>();

    private int type;

    /**
     * Stays true while more pages may exist. For example, pages of 15 and 15 leave it set, but a
     * reply of 9 rows clears it and ends further requests.
     */
    private boolean isLoading = true;

    private LinearLayout nodata;

    private AlertDialog loading;

    /**
     * The handler is bound to the main looper, so the view changes below run on the UI thread even
     * though the message is posted from the worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {


        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                // An empty list shows the no-data view in place of the list, for example when the
                // first page returns no rows or a non-success status.
                if (list.isEmpty()) {
                    nodata.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    nodata.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
                viewAdapter.setData(list);
                viewAdapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    public FragmentPersonPromotion() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.view_personal_promotion_fragment, null);
        userToken = Helper.getUserInfo(getContext(), "user_token");
        listView = view.findViewById(R.id.promotion_list);
        listView.setOnScrollListener(this);
        nodata = view.findViewById(R.id.nodata);

        Bundle arguments = getArguments();

        if (arguments != null) {
            type = arguments.getInt("type");
            // The reply arrives through the handler only after onCreateView returns, by which
            // point the adapter created below is already set on the list.
            initList();
        }

        viewAdapter = new ListPromoAdapter(getActivity());

        listView.setAdapter(viewAdapter);

        // 去掉滚动条
        listView.setVerticalScrollBarEnabled(false);

        return view;
    }


    /**
     * Scratch map that is replaced for each row built in the response loop.
     */
    Map<String, Object> map;

    public void initList() {
        try {
            // Without a connection the fragment shows the empty state and a toast, and sends no
            // request.
            if (!InfoVerify.isConnectedNet(getActivity())) {

                nodata.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                InfoVerify.midToast(getActivity(), "未连接网络");

                return;
            }

            // Shown before the thread starts; it is dismissed on the worker thread once the server
            // replies.
            final AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(getActivity());

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // 开始执行网络操作
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);  // 用户token
                        map.put("page", pageIndex);
                        map.put("limit", pageSize);
                        map.put("status", type);

                        // Blocking call, which is why it runs off the main thread.
                        JSONObject res = Helper.httpRequest("get_relation_lists", map, "POST");

                        loading_dialog.dismiss();

                        // Only status 1000 adds rows. Other statuses still fall through to the
                        // message below, so the empty state is refreshed.
                        if (res.getInt("status") == 1000) {
                            JSONArray lists = res.getJSONArray("data");
                            if (lists.length() < pageSize) {
                                // 如果少于预期条数则停止往下拉数据，防止请求无用数据
                                isLoading = false;
                            }
                            if (lists.length() > 0) {
                                for (int i = 0; i < lists.length(); i++) {
                                    FragmentPersonPromotion.this.map = new HashMap<>();
                                    FragmentPersonPromotion.this.map.put("head_img", lists.getJSONObject(i).getString("head_img"));
                                    FragmentPersonPromotion.this.map.put("nickname", lists.getJSONObject(i).getString("nickname"));
                                    FragmentPersonPromotion.this.map.put("mobile", lists.getJSONObject(i).getString("mobile"));
                                    FragmentPersonPromotion.this.map.put("promoNums", lists.getJSONObject(i).getString("promoNums"));
                                    FragmentPersonPromotion.this.map.put("reg_time", lists.getJSONObject(i).getString("reg_time"));
                                    list.add(FragmentPersonPromotion.this.map);
                                }
                            }
                        }

                        // The message is sent after every reply that parsed without an exception.
                        // If an exception occurs, the catch prints it and the view is not
                        // refreshed.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // This is true when the bottom row is on screen; with 15 rows, the last visible
            // position is 14.
            if (listView.getLastVisiblePosition() == (listView.getCount()-1)) {
                // isLoading blocks requests once a short page has marked the end of the data.
                if (isLoading) {
                    pageIndex++;
                    initList();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
