/*
 * Shows a paged list of wallet income records and the wallet total for the "type" given in the
 * fragment arguments, and lets a non-VIP user start a VIP order. onCreateView reads the token and
 * VIP flag, sets which panels are visible and calls initList. initList fetches one page on a
 * worker thread and posts the rows to handler, which appends them to DataList on the main thread
 * and gives the list to the adapter. Each time the list comes to rest at its last row, pageIndex
 * advances and the next page is fetched, until a page returns fewer than pageSize rows. orderVip
 * posts an order on another thread and opens the payment screen with the order fields it gets
 * back.
 */
package com.example.chunjiafu.mime.mime.imcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.mime.mime.privacy.IncomIntro;
import com.example.chunjiafu.mime.vip_payment.VipPayment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPersonIncome extends Fragment implements AbsListView.OnScrollListener {
    private View view;
    /**
     * pageIndex starts at 1 and is sent as "page". pageSize is sent as "limit" and also tells when
     * the last page has arrived.
     */
    private int pageIndex = 1,pageSize = 15;
    private ListIncomeAdapter viewAdapter;
    /**
     * Holds every page loaded so far. The adapter is given this same list.
     */
    private List<Map<String, Object>> DataList = new ArrayList<>();
    /**
     * Each row gets a new map, so the rows already added stay separate even though this field is
     * reused.
     */
    Map<String, Object> map;
    /**
     * amount is written on the worker thread and read by handler when it shows the total.
     */
    private String userToken, amount;
    private ListView listView;
    public int last_index, total_index;
    private LinearLayout nodata,tips,vip_upgrade;
    /**
     * isLoading stays true while more pages may exist. It becomes false once a page returns fewer
     * than pageSize rows, and onScrollStateChanged then stops asking for more.
     */
    private boolean isLoading = true,isVip;
    /**
     * Stops repeated taps on the pay button from sending more orders. It is cleared when a request
     * starts and set again when the request returns or when the network check fails.
     */
    private Boolean isFirstClick = true;
    private TextView can_use_amount_text;
    private Button btn_payment;
    private String type;
    private AlertDialog loading;  // 加载框

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.view_personal_income_fragment, null);
        userToken= Helper.getUserInfo(getContext(),"user_token");
        isVip = Helper.getIsVip(getActivity(),"isVip");

        Log.e("hihj","pppp------: "+isVip);
        can_use_amount_text = view.findViewById(R.id.can_use_amount);
        vip_upgrade=view.findViewById(R.id.vip_upgrade);
        btn_payment=view.findViewById(R.id.btn_pay);
        tips=view.findViewById(R.id.layout_tip);
        listView = view.findViewById(R.id.income_list);
        listView.setOnScrollListener(this);
        nodata = view.findViewById(R.id.nodata);

        Bundle args = getArguments();

        // Without arguments, neither the list fetch nor the adapter is set up.
        if (args != null) {
            type = args.getString("type");
            // Type "balance" hides the tip and any other type shows it. For a non-VIP user the
            // next block overrides this: the upgrade panel is shown and the tip is hidden whatever
            // the type.
            if(type.equals("balance")) {
                tips.setVisibility(View.GONE);
            }else{
                tips.setVisibility(View.VISIBLE);
            }
            if(isVip){
                vip_upgrade.setVisibility(View.GONE);
            }else{
                vip_upgrade.setVisibility(View.VISIBLE);
                tips.setVisibility(View.GONE);
            }
            // initList runs before viewAdapter is assigned. This works because its result is
            // delivered through handler on the main thread, which can only run after onCreateView
            // returns.
            initList();
            viewAdapter = new ListIncomeAdapter(getActivity());
//获取listView对象，并给其设置注配器，这里我用的是自己写的适配器配适
            listView.setAdapter(viewAdapter);
            listView.setVerticalScrollBarEnabled(false);
        }

        btn_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFirstClick) {
                    isFirstClick = false;
                    orderVip();
                }
            }
        });

        TextView tvIntro=view.findViewById(R.id.tvIntro);

        tvIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(FragmentPersonIncome.this.view.getContext(), IncomIntro.class);
                startActivity(intent);
            }
        });

        return view;
    }
    private void orderVip() {
        try{
            if (InfoVerify.isConnectedNet(getActivity())) {
                final AlertDialog  loading_dialog=AlertDialogUtils.showLoadingDialog(getContext());
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Map<String, Object> map = new HashMap();
                            map.put("source", "android");
                            map.put("user_token", userToken);
                            // This reply reports success under "code", not under "status" as in
                            // initList.
                            JSONObject jsonObject = Helper.httpRequest("orderVip", map);

                            // The guard is reset before the reply is checked, so the button works
                            // again even if the reply is null or not a success.
                            isFirstClick = true;
                            loading_dialog.dismiss();
                            // A screen left meanwhile has no activity to start the payment from.
                            if (jsonObject != null && getActivity() != null) {
                                // Only code 1000 opens the payment screen. Any other code does
                                // nothing visible.
                                if (jsonObject.getInt("code") == 1000) {
                                    JSONObject orderDetail = jsonObject.getJSONObject("data");
                                    Intent intent = new Intent(getActivity(), VipPayment.class);
                                    intent.putExtra("order_id", orderDetail.getString("order_id"));
                                    intent.putExtra("order_sn", orderDetail.getString("order_sn"));
                                    intent.putExtra("amount", orderDetail.getString("amount"));
                                    startActivity(intent);
                                }
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else {
                isFirstClick = true;
                InfoVerify.midToast(getActivity(), "未连接网络");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Always returns null. Rows travel in a what=1 message, whose handler appends them to DataList
     * on the main thread and refreshes the view.
     */
    public List<Map<String, Object>> initList() {
        try {
            if (InfoVerify.isConnectedNet(getActivity())) {
                final AlertDialog loading_dialog=AlertDialogUtils.showLoadingDialog(getActivity());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        List<Map<String, Object>> rows = new ArrayList<>();
                        //利用Map与List封装数据
                        Map<String, Object> params = new HashMap();
                        params.put("user_token", userToken);
                        // Sends the current page number and the page size; type is sent as
                        // "status" to choose balance or frozen records.
                        params.put("page", pageIndex);
                        params.put("limit", pageSize);
                        params.put("status",type);

                        JSONObject result = Helper.httpRequest("get_bonus_lists_wallet", params, "POST");
                        loading_dialog.dismiss();
                        try {
                            // Success is status 1000. Any other status still reads "total" from
                            // "data", so the amount is shown. A null result or a JSON error is
                            // caught here.
                            if (result.getInt("status") == 1000) {
                                JSONObject jsonObject =result.getJSONObject("data");
                                amount=jsonObject.getString("total");
                                JSONArray data = jsonObject.getJSONArray("lists");
                                // With pageSize 15, a page of 9 rows sets isLoading false and ends
                                // paging. A full page of 15 leaves it true, so one more request
                                // follows, which may return no rows.
                                if(data.length()<pageSize){ //如果数目小于要显示的返回即加载完成
                                    isLoading = false;
                                }
                                if (data.length() > 0) {
                                        for (int i = 0; i < data.length(); i++) {
                                            map = new HashMap<String, Object>();
                                            map.put("head_img", data.getJSONObject(i).getString("head_img"));
                                            map.put("nickname", data.getJSONObject(i).getString("nickname"));
                                            // The server's "income_mobile" is stored under
                                            // "mobile" for the adapter.
                                            map.put("mobile", data.getJSONObject(i).getString("income_mobile"));
                                            map.put("format_bonus", data.getJSONObject(i).getString("format_bonus"));
                                            map.put("format_date", data.getJSONObject(i).getString("format_date"));
                                            map.put("remark", data.getJSONObject(i).getString("remark"));
                                            rows.add(map);
                                        }
                                 }
                            }else{
                                JSONObject jsonObject =result.getJSONObject("data");
                                amount=jsonObject.getString("total");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The message is sent on success and on failure alike, with whatever rows
                        // were collected (possibly none), so the empty view is still updated.
                        msg.what = 1;
                        msg.obj = rows;
                        handler.sendMessage(msg);
                    }
                }).start();
            } else {
                if (loading != null) {
                    loading.dismiss();
                }
                InfoVerify.midToast(getActivity(), "未连接网络");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //只显示一个视图，判断显示不同的数据
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        // Runs on the main looper, so view changes are allowed here. DataList is handed over by
        // reference, so the adapter shares the list that later pages append to here.
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                    DataList.addAll((List<Map<String, Object>>) msg.obj);
                    // The empty check covers the whole accumulated list, so an empty later page
                    // does not hide rows already shown.
                    if (DataList.isEmpty()) {
                        nodata.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        nodata.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    can_use_amount_text.setText("￥"+amount);
                    viewAdapter.setData(DataList);
                    viewAdapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires only when scrolling stops with the last row visible and isLoading still true.
        if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == listView.getCount() - 1 &&
                isLoading) {
            pageIndex += 1;
            initList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stores the index just past the last visible row and the total count. For example, first
        // 10 plus 6 visible gives 16.
        last_index = firstVisibleItem + visibleItemCount;
        total_index = totalItemCount;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
