/*
 * Runs the goods search screen, with one content area that shows either saved history, live name
 * suggestions, paged results or the empty view, chosen through showOnly. Typing calls onInput,
 * which fetches suggestions on a background thread. A search button press, a history row or a
 * suggestion goes through search, which records history, resets paging and starts getGoodsList.
 * Worker threads post their replies to the main-thread handler, which checks each reply against
 * the current box text or search number, so late replies to earlier queries are discarded.
 * Reaching the bottom of the list calls loadingMore, which asks for the next page only when no
 * request is pending and pages remain.
 */
package com.example.chunjiafu.good_search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.good_detail.GoodDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Goods search: history kept in SharedPreferences "SearchHistory", name suggestions while typing,
 * and paged results. Both lists come from getGoodsList with a "keyword" parameter. Messages: 1 a
 * result page (arg1 = search number), 2 suggestions (obj = {keyword, reply}).
 */
public class GoodSearch extends AppCompatActivity {
    /** The generic prompt that callers pass when there is no promoted keyword. */
    private static final String DEFAULT_HINT = "搜索你喜欢的商品";
    /**
     * Cap on stored history entries; addHistory trims from the end past this count, so an eleventh
     * distinct search drops the oldest entry.
     */
    private static final int MAX_HISTORY = 10;

    private EditText search_et;
    private LinearLayout history_layout, noData;
    private TextView history_finish;
    private RecyclerView goodSearchInter_rv, goodSearch_rv;
    private GoodSearchHistoryAdapter historyAdapter;
    private GoodSearchInterAdapter interAdapter;
    private GoodSearchAdpter searchAdapter;
    private LoadMoreAdapter loadMoreAdapter;
    private AlertDialog loading_dialog;

    /**
     * Shown as the box hint, and searched when the box is empty unless it equals DEFAULT_HINT.
     */
    private String promoKeyWord;
    /**
     * Term of the current result set; getGoodsList reads it for every page, so later pages keep
     * the last searched term even after the box text changes.
     */
    private String keyword = "";
    /**
     * Most recent first, at most MAX_HISTORY entries, written to preferences as a JSON array by
     * saveHistory.
     */
    private List<String> historyList;
    /**
     * Deduplicated suggestion names; replaced by a new list, not cleared, each time input changes
     * or a reply arrives.
     */
    private List<String> interList = new ArrayList<>();
    /**
     * Holds all pages of the current search; search swaps in a new list so rows from the previous
     * query never mix in.
     */
    private List<Map<String, Object>> goodsList = new ArrayList<>();
    /**
     * One-based index of the page last requested; the failure path steps it back so the same page
     * can be asked for again.
     */
    private int pageIndex = 1;
    private int limit = 20;
    /**
     * Stays 0 until the first page arrives, which keeps loadingMore from asking for more pages
     * before then.
     */
    private int maxPage = 0;
    /**
     * Incremented by every search; each page request carries the value it started with in arg1,
     * and the handler ignores replies whose number no longer matches.
     */
    private int searchNo = 0;
    /**
     * True while a page request is pending; only a reply with the current search number clears it.
     */
    private boolean isLoading = false;
    /** Set while the box is filled by a search, so the watcher asks for no suggestions. */
    private boolean isFilling = false;

    /**
     * Bound to the main looper so replies from worker threads can touch views; returning false
     * passes the message on to the Handler's own handleMessage, which does nothing here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A page from an earlier search: skipped without touching the dialog, footer
                    // or isLoading, which now belong to the newer search.
                    if (msg.arg1 != searchNo) {
                        break;
                    }
                    isLoading = false;
                    // The dialog is opened only for the first page of a search; nulling it means
                    // later pages do not dismiss it again.
                    if (loading_dialog != null) {
                        loading_dialog.dismiss();
                        loading_dialog = null;
                    }
                    try {
                        JSONObject obj = (JSONObject) msg.obj;
                        // A null reply is shown as a network error; any code other than 1000 shows
                        // the server's msg as the toast.
                        if (obj == null || obj.getInt("code") != 1000) {
                            ToolUtils.midToast(GoodSearch.this, obj == null ? "网络异常，请检查网络" : obj.getString("msg"), 1000);
                            // a failed page can be asked for again
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            loadMoreAdapter.setLoadState(5);
                            break;
                        }
                        JSONObject data = obj.getJSONObject("data");
                        JSONArray goods = data.getJSONArray("goods");
                        // Read on every page so the bound in loadingMore follows the server; for
                        // example with max_page 3, pages 1 and 2 allow more and page 3 ends
                        // paging.
                        maxPage = data.getJSONObject("page").getInt("max_page");
                        for (int i = 0; i < goods.length(); i++) {
                            JSONObject good = goods.getJSONObject(i);
                            Map<String, Object> map = new HashMap<>();
                            // These keys are the ones the result adapter and the click handler
                            // read; sku_id and goods_id are stored as boxed ints and parsed back
                            // from toString on click.
                            map.put("image", Helper.fixImgUrl(good.getString("image")));
                            map.put("sku_id", good.getInt("sku_id"));
                            map.put("goods_id", good.getInt("goods_id"));
                            map.put("show_name", good.getString("show_name"));
                            map.put("attributes_list_name", good.getString("attributes_list_name"));
                            map.put("goods_price", good.getString("goods_price"));
                            map.put("member_price", good.getString("member_price"));
                            map.put("strikethrough_price", good.getString("strikethrough_price"));
                            goodsList.add(map);
                        }
                        searchAdapter.setData(goodsList);
                        // footer: "no more" only on the last page, hidden otherwise
                        loadMoreAdapter.setLoadState(pageIndex >= maxPage ? loadMoreAdapter.LOADING_END : 5);
                        // An empty first page shows noData instead of the list; a later empty page
                        // keeps the list, because goodsList already holds rows.
                        showOnly(goodsList.isEmpty() ? noData : goodSearch_rv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        // The pair built in onInput: the text that was queried and its reply,
                        // which may be null.
                        Object[] res = (Object[]) msg.obj;
                        JSONObject obj = (JSONObject) res[1];
                        // drop replies for text that is no longer in the box
                        if (obj == null || !res[0].equals(search_et.getText().toString().trim())
                                || goodSearchInter_rv.getVisibility() != View.VISIBLE || obj.getInt("code") != 1000) {
                            break;
                        }
                        // Only show_name is kept, first occurrence wins, so several goods with the
                        // same name give a single row.
                        JSONArray goods = obj.getJSONObject("data").getJSONArray("goods");
                        interList = new ArrayList<>();
                        for (int i = 0; i < goods.length(); i++) {
                            String name = goods.getJSONObject(i).getString("show_name");
                            if (!interList.contains(name)) {
                                interList.add(name);
                            }
                        }
                        interAdapter.setData(interList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_good_search);
        // Classify may pass a CharSequence, GoodDetail a String
        CharSequence promo = getIntent().getCharSequenceExtra("promoKeyWord");
        // Falls back to DEFAULT_HINT so promoKeyWord is never null; search compares against it to
        // decide whether an empty box may be searched.
        promoKeyWord = promo == null ? DEFAULT_HINT : promo.toString();
        // Loaded before initView, which hands the list to the history adapter and picks the first
        // visible area from it.
        historyList = loadHistory();
        initView();
    }

    private void initView() {
        search_et = findViewById(R.id.search_et);
        history_layout = findViewById(R.id.history_layout);
        history_finish = findViewById(R.id.history_finish);
        noData = findViewById(R.id.noData);
        goodSearchInter_rv = findViewById(R.id.goodSearchInter_rv);
        goodSearch_rv = findViewById(R.id.goodSearch_rv);
        search_et.setHint(promoKeyWord);
        findViewById(R.id.search_back).setOnClickListener(v -> finish());
        // Both the button and the keyboard search action pass the raw box text; search trims it
        // and handles the empty case.
        findViewById(R.id.search_btn).setOnClickListener(v -> search(search_et.getText().toString()));
        search_et.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(search_et.getText().toString());
                return true;
            }
            return false;
        });
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without this check, the setText call in search would fire a suggestion request
                // and replace the results with the suggestion list.
                if (!isFilling) {
                    onInput(s.toString().trim());
                }
            }
        });
        createHistoryAdapter();
        createInterAdapter();
        createSearchAdapter();
        // Runs last, after all views are found, so the first screen shows history only when some
        // was loaded.
        showHistory();
    }

    private void createHistoryAdapter() {
        RecyclerView searchHistory_rv = findViewById(R.id.searchHistory_rv);
        searchHistory_rv.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new GoodSearchHistoryAdapter(this);
        searchHistory_rv.setAdapter(historyAdapter);
        historyAdapter.setData(historyList);
        historyAdapter.setOnItemClickListener(new GoodSearchHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, GoodSearchHistoryAdapter.ViewName viewName, int position) {
                // Guards against a position that no longer exists, for example a click arriving
                // after the row was removed.
                if (position < 0 || position >= historyList.size()) {
                    return;
                }
                // The per-row delete icon removes just that entry and saves at once; removing the
                // last one leaves delete mode and hides the empty history area.
                if (view.getId() == R.id.del_singhistory) {
                    historyAdapter.removeItem(position);
                    saveHistory();
                    if (historyList.isEmpty()) {
                        setDelMode(false);
                        showHistory();
                    }
                } else if (!historyAdapter.getShowDelIcon()) {
                    // also reached after a long press, which leaves delete mode on
                    search(historyList.get(position));
                }
            }

            @Override
            public void onLongItemClick(View view, GoodSearchHistoryAdapter.ViewName viewName, int position) {
                setDelMode(true);
            }
        });
        history_finish.setOnClickListener(v -> setDelMode(false));
        // Clears the list, saves the empty array and hides the history area, which showHistory
        // does by passing null to showOnly.
        findViewById(R.id.history_clear).setOnClickListener(v -> {
            historyAdapter.removeAll(historyList);
            saveHistory();
            setDelMode(false);
            showHistory();
        });
    }

    private void createInterAdapter() {
        goodSearchInter_rv.setLayoutManager(new LinearLayoutManager(this));
        interAdapter = new GoodSearchInterAdapter(this);
        goodSearchInter_rv.setAdapter(interAdapter);
        interAdapter.setOnItemClickListener(position -> {
            // A reply may have replaced interList since the list was drawn, so the position is
            // bounds-checked before use.
            if (position >= 0 && position < interList.size()) {
                search(interList.get(position));
            }
        });
    }

    private void createSearchAdapter() {
        goodSearch_rv.setLayoutManager(new LinearLayoutManager(this));
        searchAdapter = new GoodSearchAdpter(this);
        loadMoreAdapter = new LoadMoreAdapter(searchAdapter);
        goodSearch_rv.setAdapter(loadMoreAdapter);
        searchAdapter.setOnRecyclerItemClickListener((view, viewName, position) -> {
            if (position < 0 || position >= goodsList.size()) {
                return;
            }
            Intent intent = new Intent(this, GoodDetail.class);
            // GoodDetail receives sku_id and goods_id as ints, parsed from the boxed values stored
            // when the page was read.
            intent.putExtra("sku_id", Integer.parseInt(goodsList.get(position).get("sku_id").toString()));
            intent.putExtra("goods_id", Integer.parseInt(goodsList.get(position).get("goods_id").toString()));
            startActivity(intent);
        });
        goodSearch_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean isSlidingUpward = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads more only when scrolling has stopped with the last item fully visible and
                // the last scroll delta was positive, so settling at the bottom after scrolling up
                // does not trigger it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1
                        && isSlidingUpward) {
                    loadingMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isSlidingUpward = dy > 0;
            }
        });
    }

    private void onInput(String text) {
        // Empty text returns to history instead of asking for suggestions.
        if (text.isEmpty()) {
            showHistory();
            return;
        }
        // Old suggestions are cleared and the suggestion list is shown at once, before the reply
        // arrives.
        interList = new ArrayList<>();
        interAdapter.setData(interList);
        showOnly(goodSearchInter_rv);
        new Thread(() -> {
            Map<String, Object> param = new HashMap<>();
            param.put("keyword", text);
            param.put("page", 1);
            param.put("limit", 10);
            JSONObject jsonObject = Helper.httpRequest("getGoodsList", param);
            // The text travels with the reply so the handler can drop answers for text no longer
            // in the box; several requests may be pending while the user types.
            Message msg = handler.obtainMessage(2, new Object[]{text, jsonObject});
            handler.sendMessage(msg);
        }).start();
    }

    /**
     * An empty box searches the promoted keyword the caller passed, unless that is only the
     * generic prompt.
     */
    private void search(String text) {
        String kw = text.trim();
        if (kw.isEmpty()) {
            if (promoKeyWord.equals(DEFAULT_HINT)) {
                ToolUtils.midToast(this, "请输入搜索内容", 1000);
                return;
            }
            kw = promoKeyWord;
        }
        // Checked before any state changes, so without a network the box, history and current
        // results stay as they were.
        if (!InfoVerify.isConnectedNet(this)) {
            ToolUtils.midToast(this, "网络异常，请检查网络", 1000);
            return;
        }
        // setText calls the TextWatcher synchronously; the flag is set only around this call so
        // that one call is ignored.
        isFilling = true;
        search_et.setText(kw);
        search_et.setSelection(kw.length());
        isFilling = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(search_et.getWindowToken(), 0);
        }
        // Records the term actually searched, so an empty box that searched the promoted keyword
        // stores that keyword.
        addHistory(kw);
        keyword = kw;
        // Raising the number first makes every reply to the previous search's requests stale from
        // here on.
        searchNo++;
        // Paging restarts at page 1, and maxPage 0 blocks loadingMore until the first page reports
        // max_page.
        pageIndex = 1;
        maxPage = 0;
        goodsList = new ArrayList<>();
        searchAdapter.setData(goodsList);
        loadMoreAdapter.setLoadState(5);
        showOnly(goodSearch_rv);
        // Dismissed by the handler when the first page with the current search number arrives.
        loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        getGoodsList();
    }

    private void loadingMore() {
        // With maxPage 3 and pageIndex 2 this asks for page 3; at pageIndex 3, or while a request
        // is pending, it does nothing.
        if (!isLoading && pageIndex < maxPage) {
            pageIndex++;
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
            getGoodsList();
        }
    }

    private void getGoodsList() {
        isLoading = true;
        // Search number, keyword and page are copied on the main thread before the worker starts,
        // so the request and its tag agree even if a new search changes the fields meanwhile.
        final int no = searchNo;
        final String kw = keyword;
        final int page = pageIndex;
        new Thread(() -> {
            Map<String, Object> param = new HashMap<>();
            param.put("keyword", kw);
            param.put("page", page);
            param.put("limit", limit);
            JSONObject jsonObject = Helper.httpRequest("getGoodsList", param);
            // arg1 carries the search number the handler checks; a null reply is passed on and
            // treated there as a network failure.
            Message msg = handler.obtainMessage(1, no, 0, jsonObject);
            handler.sendMessage(msg);
        }).start();
    }

    private void showOnly(View view) {
        // Exactly one of the four areas is visible afterwards, and passing null hides all four.
        history_layout.setVisibility(view == history_layout ? View.VISIBLE : View.GONE);
        goodSearchInter_rv.setVisibility(view == goodSearchInter_rv ? View.VISIBLE : View.GONE);
        goodSearch_rv.setVisibility(view == goodSearch_rv ? View.VISIBLE : View.GONE);
        noData.setVisibility(view == noData ? View.VISIBLE : View.GONE);
    }

    private void showHistory() {
        showOnly(historyList.isEmpty() ? null : history_layout);
    }

    private void setDelMode(boolean on) {
        // Turns the per-row delete icons and the finish button on or off together; item clicks
        // delete or search depending on this mode.
        historyAdapter.setShowDelIcon(on);
        history_finish.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void addHistory(String kw) {
        // Removing first moves a repeated term to the front instead of duplicating it; for example
        // [a, b, c] plus b gives [b, a, c].
        historyList.remove(kw);
        historyList.add(0, kw);
        while (historyList.size() > MAX_HISTORY) {
            historyList.remove(historyList.size() - 1);
        }
        historyAdapter.notifyDataSetChanged();
        saveHistory();
    }

    private List<String> loadHistory() {
        List<String> list = new ArrayList<>();
        try {
            // A missing preference reads as an empty array; a stored value that is not a JSON
            // array is logged and gives an empty history.
            JSONArray arr = new JSONArray(getSharedPreferences("SearchHistory", MODE_PRIVATE).getString("history", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void saveHistory() {
        SharedPreferences.Editor editor = getSharedPreferences("SearchHistory", MODE_PRIVATE).edit();
        // The whole list is stored as one JSON array string; apply writes in the background while
        // the in-memory list stays current.
        editor.putString("history", new JSONArray(historyList).toString());
        editor.apply();
    }
}
