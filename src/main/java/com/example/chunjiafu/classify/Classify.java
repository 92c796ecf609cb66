/*
 * A fragment that lists categories on the left, shows the selected category's goods in a
 * two-column grid on the right, and rotates suggested search words in a banner at the top. Three
 * worker threads call Helper.httpRequest to fetch the category list, a page of goods and the
 * banner words. Each posts the JSON, or null, to the shared handler as message 1, 2 or 3, and the
 * handler updates the lists and views. A successful category response fills both columns and
 * caches the categories through ToolUtils, while a null one falls back to that cache and shows a
 * retry button. Category clicks reset pageIndex and scrolling to the grid's end advances it; each
 * goods page is appended to right_list.
 */
package com.example.chunjiafu.classify;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.LoadMoreAdapter;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.good_detail.GoodDetail;
import com.example.chunjiafu.good_search.GoodSearch;
import com.superluo.textbannerlibrary.ITextBannerItemClickListener;
import com.superluo.textbannerlibrary.TextBannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Classify extends Fragment {

    /**
     * Log tag, used when a goods item is clicked.
     */
    private static final String TAG = "春之惠";

    private String userToken;
    /**
     * One map per category with keys "cate_name" and "cate_id". It is replaced in onCreateView and
     * by the cached copy when the category request fails. The left adapter keeps this same list
     * object through setData.
     */
    private List<Map<String, Object>> left_list = new ArrayList<>();
    /**
     * One map per goods item with the keys filled in messages 1 and 2. A category click swaps in a
     * new empty list, and the right adapter keeps showing the old one until the next setData.
     */
    private List<Map<String, Object>> right_list = new ArrayList<>();
    private ClassifyLeftAdapter leftAdapter = null;
    private ClassifyRightAdapter rightAdapter = null;
    private LoadMoreAdapter loadMoreAdapter = null;
    /**
     * Id of the selected category: the first category after message 1, or the clicked one
     * afterwards. It is sent as "cate_id" by getGoodsList and used by the left adapter to
     * highlight a row.
     */
    private int cate_id_default;
    /**
     * 1-based page of goods last asked for. A category click resets it to 1, and loadingMore
     * raises it only while it is below maxPage.
     */
    private int pageIndex = 1;
    /**
     * Page size sent with both the category and the goods requests; message 2 also compares
     * right_list with it to spot a short first page.
     */
    private int limit = 20;
    /**
     * Taken from the "page" object of the last category or goods response; together with count it
     * decides when loading more stops.
     */
    private int maxPage = 0;
    private int count = 0;
    private Button refreshBtn;
    private RecyclerView classify_right;
    private TextBannerView tv_banner;
    private TextView default_tv;
    private LinearLayout noData;
    /**
     * Banner keywords, in the order the server sent them, so a banner position indexes this list
     * directly.
     */
    private List<String> promoList = null;
    private Intent intent;
    private Message msg;
    /**
     * Shown by getGoodsList for page 1 and dismissed by that request's worker.
     */
    private AlertDialog loading_dialog;
    private LinearLayout network_container;
    private RecyclerView classify_left;
    /**
     * Lets only one goods or category request start from a click until the previous one returns.
     * The goods and category workers set it back to true, and so does the failed branch of
     * message 1.
     */
    private Boolean isFirstClick = true;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Inflated once and reused, so the same views come back each time onCreateView runs.
     */
    private View viewRoot;


    /**
     * Puts both strings into the arguments bundle, which onCreate reads back into mParam1 and
     * mParam2.
     */
    public static Classify newInstance(String param1, String param2) {
        Classify fragment = new Classify();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The banner animates only between onResume and onStop; tv_banner is looked up in
        // initView, which runs from onCreateView before onResume.
        tv_banner.startViewAnimator();
    }

    @Override
    public void onStop() {
        super.onStop();
        tv_banner.stopViewAnimator();
    }

    /**
     * msg.obj is the JSONObject from Helper.httpRequest, or null, and null is treated as a network
     * failure. A JSON error is printed and the rest of that message's handling is skipped.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //分类请求结果处理
                case 1:
                    JSONObject obj_cate = null;
                    try {
                        obj_cate = (JSONObject) msg.obj;
                        if (obj_cate != null) {
                            JSONObject data_cate = obj_cate.getJSONObject("data");
                            // Only code 1000 fills the lists; any other code leaves the views
                            // unchanged.
                            if (obj_cate.getInt("code") == 1000) {
                                classify_right.setVisibility(View.VISIBLE);
                                classify_left.setVisibility(View.VISIBLE);
                                network_container.setVisibility(View.GONE);
                                JSONArray datas = data_cate.getJSONArray("cate");
                                JSONArray goods = data_cate.getJSONObject("goods").getJSONArray("goods");
                                // The first category becomes the selected one. An empty "cate"
                                // array makes getJSONObject(0) throw, and the catch below then
                                // leaves both lists empty.
                                cate_id_default = datas.getJSONObject(0).getInt("cate_id");
                                JSONObject page = data_cate.getJSONObject("goods").getJSONObject("page");
                                maxPage = page.getInt("max_page");
                                count = page.getInt("count");
                                for (int i = 0; i < datas.length(); i++) {
                                    JSONObject obj = datas.getJSONObject(i);
                                    Map<String, Object> map = new HashMap<>();
                                    String cate_name = obj.getString("cate_name");
                                    int cate_id = obj.getInt("cate_id");
                                    map.put("cate_name", cate_name);
                                    map.put("cate_id", cate_id);
                                    left_list.add(map);
                                }
                                // The first category's goods come in the same response and are
                                // mapped to the same keys that message 2 uses, with the image URL
                                // passed through Helper.fixImgUrl.
                                for (int i = 0; i < goods.length(); i++) {
                                    JSONObject obj = goods.getJSONObject(i);
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("image", Helper.fixImgUrl(obj.getString("image")));
                                    map.put("sku_id", obj.getInt("sku_id"));
                                    map.put("goods_id", obj.getInt("goods_id"));
                                    map.put("show_name", obj.getString("show_name"));
                                    map.put("attributes_list_name", obj.getString("attributes_list_name"));
                                    map.put("goods_price", obj.getString("goods_price"));
                                    map.put("member_price", obj.getString("member_price"));
                                    map.put("strikethrough_price", obj.getString("strikethrough_price"));
                                    right_list.add(map);
                                }
                                // The left adapter receives the same list object plus the selected
                                // id for highlighting. loadMoreAdapter wraps rightAdapter, so
                                // notifying it redraws the grid.
                                leftAdapter.setData(left_list);
                                leftAdapter.setCateId(cate_id_default);
                                rightAdapter.setData(right_list);
                                loadMoreAdapter.notifyDataSetChanged();
                                // Cached under "leftList" and "cate_id_default" so a later failed
                                // category request can still show the left column.
                                ToolUtils.setLeftList(getContext(), "leftList", left_list);
                                ToolUtils.setCate_id_default(getContext(), "cate_id_default", cate_id_default);
                            }
                        } else {
                            // On a null response the left column is rebuilt from the cache if it
                            // holds any categories and hidden otherwise. The grid is replaced by
                            // the network container with its retry button.
                            if (ToolUtils.getLeftList(getContext(), "leftList").size() != 0) {
                                left_list = ToolUtils.getLeftList(getContext(), "leftList");
                                cate_id_default = ToolUtils.getCate_id_default(getContext(), "cate_id_default");
                                leftAdapter.setData(left_list);
                                leftAdapter.setCateId(cate_id_default);
                                classify_left.setVisibility(View.VISIBLE);
                            } else {
                                classify_left.setVisibility(View.GONE);
                            }

                            // Released here so the retry button can start a request.
                            isFirstClick = true;
                            classify_right.setVisibility(View.GONE);
                            network_container.setVisibility(View.VISIBLE);
                            refreshBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // If categories are cached, the left column is already filled,
                                    // so only the goods of cate_id_default are fetched and the
                                    // result arrives as message 2. Otherwise the whole category
                                    // request runs again.
                                    if (ToolUtils.getLeftList(getContext(), "leftList").size() != 0) {
                                        if (isFirstClick) {
                                            isFirstClick = false;
                                            getGoodsList();
                                        }
                                    } else {
                                        if (isFirstClick) {
                                            isFirstClick = false;
                                            getCateList();
                                        }
                                    }
                                }
                            });
                            ToolUtils.midToast(getContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
                //商品请求结果处理
                case 2:
                    JSONObject obj_goods;
                    try {
                        obj_goods = (JSONObject) msg.obj;
                        if (obj_goods != null) {
                            // Code 1000 appends the page; any other code shows the server's "msg"
                            // text as a toast.
                            switch (obj_goods.getInt("code")) {
                                case 1000:

                                    JSONObject data = obj_goods.getJSONObject("data");
                                    JSONArray goods = data.getJSONArray("goods");
                                    JSONObject page = data.getJSONObject("page");
                                    // Refreshed on every page, so loadingMore always compares
                                    // against the latest totals.
                                    maxPage = page.getInt("max_page");
                                    count = page.getInt("count");
                                    if (goods.length() != 0) {
                                        for (int i = 0; i < goods.length(); i++) {
                                            JSONObject obj = goods.getJSONObject(i);
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("image", Helper.fixImgUrl(obj.getString("image")));
                                            map.put("sku_id", obj.getInt("sku_id"));
                                            map.put("goods_id", obj.getInt("goods_id"));
                                            map.put("show_name", obj.getString("show_name"));
                                            map.put("attributes_list_name", obj.getString("attributes_list_name"));
                                            map.put("goods_price", obj.getString("goods_price"));
                                            map.put("member_price", obj.getString("member_price"));
                                            map.put("strikethrough_price", obj.getString("strikethrough_price"));
                                            right_list.add(map);
                                        }

                                    }
                                    // With limit 20, a first page of 12 items gives 12 < 20, so
                                    // the footer shows the end. With count 45, the page that
                                    // brings the total to 45 ends it too. A full page while more
                                    // remain leaves the load state unchanged.
                                    if (right_list.size() < limit || right_list.size() == count) {
                                        // 没有更多数据
                                        loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
                                    }
                                    // A category without goods shows noData instead of the grid.
                                    // The network container is hidden in both cases because a
                                    // response did arrive.
                                    if (right_list.size() != 0) {
                                        classify_right.setVisibility(View.VISIBLE);
                                        network_container.setVisibility(View.GONE);
                                        noData.setVisibility(View.GONE);
                                    } else {
                                        classify_right.setVisibility(View.GONE);
                                        network_container.setVisibility(View.GONE);
                                        noData.setVisibility(View.VISIBLE);
                                    }
                                    // setData is needed here because a category click replaced
                                    // right_list with a new list object that the adapter did not
                                    // yet hold.
                                    rightAdapter.setData(right_list);
                                    loadMoreAdapter.notifyDataSetChanged();
                                    break;
                                //返回码错误
                                default:
                                    ToolUtils.midToast(getContext(), obj_goods.getString("msg"), 1000);
                                    break;
                            }
                        } else {
                            ToolUtils.midToast(getContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                //搜索推荐词请求结果处理
                case 3:
                    try {
                        JSONObject obj_promo = (JSONObject) msg.obj;
                        if (obj_promo != null) {
                            // Keywords are appended in order, so banner position n maps to
                            // promoList.get(n) in the click listener. Here only JSONException is
                            // caught, unlike in the other two cases.
                            switch (obj_promo.getInt("code")) {
                                case 1000:
                                    JSONArray arr = obj_promo.getJSONArray("data");
                                    tv_banner.setVisibility(View.VISIBLE);
                                    default_tv.setVisibility(View.GONE);
                                    for (int i = 0; i < arr.length(); i++) {
                                        JSONObject obj = arr.getJSONObject(i);
                                        promoList.add(obj.getString("keyword"));
                                    }
                                    tv_banner.setDatas(promoList);
                                    break;
                                default:
                                    // Any other code, like a null response, hides the banner and
                                    // shows default_tv as the search entry.
                                    tv_banner.setVisibility(View.GONE);
                                    default_tv.setVisibility(View.VISIBLE);
                                    break;
                            }
                        } else {
                            tv_banner.setVisibility(View.GONE);
                            default_tv.setVisibility(View.VISIBLE);
                            ToolUtils.midToast(getContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every call after the first reuses viewRoot, but the lists are reset and initView runs
        // again, recreating the adapters and listeners and sending all three requests again.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_classify, container, false);
        }

        // Fresh lists mean the responses to the repeated requests do not add a second copy of
        // categories, goods or keywords.
        left_list = new ArrayList<>();
        right_list = new ArrayList<>();
        promoList = new ArrayList<>();
        initView();
        return viewRoot;
    }

    /**
     * Views are looked up before anything uses them. The three request methods only start threads,
     * and their results reach the adapters later through handler.
     */
    private void initView() {
        classify_left = viewRoot.findViewById(R.id.classify_left);
        classify_right = viewRoot.findViewById(R.id.classify_right);
        tv_banner = viewRoot.findViewById(R.id.tv_banner);
        default_tv = viewRoot.findViewById(R.id.default_tv);
        network_container = viewRoot.findViewById(R.id.network_container);
        refreshBtn = viewRoot.findViewById(R.id.refreshBtn);
        noData = viewRoot.findViewById(R.id.noData);
        createLeftAdapter();
        initHeadTitle();
        getCateList();
        setRecyclerOnScrollListener();
        createRightAdapter();
        getPromoSearchKeyword();
    }

    /**
     * Both search entries open GoodSearch with the extra "promoKeyWord". default_tv sends its own
     * text, and the banner sends promoList at the clicked position, but only once keywords exist.
     */
    private void initHeadTitle() {
        default_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(getContext(), GoodSearch.class);
                intent.putExtra("promoKeyWord", default_tv.getText());
                startActivity(intent);
            }
        });
        tv_banner.setItemOnClickListener(new ITextBannerItemClickListener() {
            @Override
            public void onItemClick(String data, int position) {
                if (promoList.size() != 0) {
                    intent = new Intent(getContext(), GoodSearch.class);
                    intent.putExtra("promoKeyWord", promoList.get(position));
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * 从服务器获取商品目录
     */
    private void getCateList() {
        // Shows a loading dialog and fetches the categories with the current pageIndex and limit
        // on a worker thread. The worker posts the result as message 1 and then dismisses the
        // dialog it captured.
        try {
            AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog2(getContext());
            // 启动线程
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> param = new HashMap<>();
                    param.put("limit", limit);
                    param.put("page", pageIndex);
                    JSONObject jsonObject = Helper.httpRequest("getCateList", param);
                    // The click guard is released before the result is handled, so a retry click
                    // is possible as soon as the response is in.
                    isFirstClick = true;
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                    loading_dialog.dismiss();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从服务器获取左侧点击之后的商品
     */
    private void getGoodsList() {
        // Only the first page gets a blocking dialog; later pages rely on the LOADING footer that
        // loadingMore sets.
        if (pageIndex == 1) {
            loading_dialog = AlertDialogUtils.showLoadingDialog2(getContext());
        }
        // The page this request is for; a category click may reset pageIndex while it runs.
        final int page = pageIndex;
        try {
            // 启动线程
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> param = new HashMap<>();
                    // cate_id is sent as a string, while page and limit go as ints.
                    param.put("cate_id", String.valueOf(cate_id_default));
                    param.put("page", page);
                    param.put("limit", limit);
                    JSONObject jsonObject = Helper.httpRequest("getGoodsList", param);
                    isFirstClick = true;
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                    // Dismisses only when this request was for page 1, matching the condition
                    // under which the dialog was shown. It tests the captured page because
                    // pageIndex may have changed in the meantime.
                    if (page == 1) {
                        loading_dialog.dismiss();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the banner keywords on a worker thread and posts them as message 3. There is no
     * loading dialog and no click guard.
     */
    private void getPromoSearchKeyword() {
        try {
            // 启动线程
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> param = new HashMap<>();
                    param.put("token", "YOUR_API_TOKEN");
                    JSONObject jsonObject = Helper.httpRequest("getPromoSearchKeyword", param);
                    Message msg = handler.obtainMessage();
                    msg.obj = jsonObject;
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A vertical list for the categories; the click listener is attached as soon as the adapter
     * exists.
     */
    private void createLeftAdapter() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        classify_left.setLayoutManager(manager);
        leftAdapter = new ClassifyLeftAdapter(getContext());
        classify_left.setAdapter(leftAdapter);
        leftItemClick();
    }

    private void leftItemClick() {
        leftAdapter.setOnRecyclerItemClickListener(new ClassifyLeftAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onRecyclerItemClick(int position) {
                // A click hides the grid, swaps in an empty right_list, resets to page 1, scrolls
                // to the top and highlights the tapped row. Tapping row 3, for example, takes
                // cate_id from left_list.get(3). Goods are requested only if the device is online
                // and no guarded request is still open.
                classify_right.setVisibility(View.INVISIBLE);
                right_list = new ArrayList<>();
                pageIndex = 1;
                classify_right.scrollToPosition(0);
                cate_id_default = Integer.parseInt(left_list.get(position).get("cate_id").toString());
                leftAdapter.setCateId(cate_id_default);
                leftAdapter.notifyDataSetChanged();
                // When offline, the retry button is set to fetch goods for the newly selected
                // category instead.
                if (InfoVerify.isConnectedNet(getContext())) {
                    if (isFirstClick) {
                        isFirstClick = false;
                        getGoodsList();
                    }
                } else {
                    classify_right.setVisibility(View.GONE);
                    network_container.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);
                    refreshBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isFirstClick) {
                                isFirstClick = false;
                                getGoodsList();
                            }
                        }
                    });
                }

            }
        });
    }

    private void createRightAdapter() {
        // A two-column grid. rightAdapter is wrapped in LoadMoreAdapter and the wrapper is what
        // the RecyclerView holds, so redraws and load states go through loadMoreAdapter.
        GridLayoutManager manager = new GridLayoutManager(getContext(), 2);
        classify_right.setLayoutManager(manager);
        rightAdapter = new ClassifyRightAdapter(getContext());
        loadMoreAdapter = new LoadMoreAdapter(rightAdapter);
        classify_right.setAdapter(loadMoreAdapter);
        rightItemClick();
    }

    /**
     * 商品列表点击具体商品事件
     */
    private void rightItemClick() {
        rightAdapter.setOnRecyclerItemClickListener(new ClassifyRightAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, ClassifyRightAdapter.ViewName viewName, int position) {
                // position indexes right_list. The item's sku_id and goods_id are parsed from
                // their stored values and passed to GoodDetail as int extras.
                Log.e(TAG, "onItemClick: " + right_list.get(position));
                if (right_list.size() != 0) {
                    int sku_id = Integer.parseInt(right_list.get(position).get("sku_id").toString());
                    int goods_id = Integer.parseInt(right_list.get(position).get("goods_id").toString());
                    Intent intent = new Intent(getContext(), GoodDetail.class);
                    intent.putExtra("sku_id", sku_id);
                    intent.putExtra("goods_id", goods_id);
                    startActivity(intent);
                }
            }
        });
    }


    private void setRecyclerOnScrollListener() {
        // The root view is kept when the fragment's view is recreated, so the listener added last
        // time is dropped first.
        classify_right.clearOnScrollListeners();
        classify_right.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // True when the last scroll had dy > 0, meaning the content moved toward its end.
            private boolean isSlidingUpward = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The cast holds because the grid's GridLayoutManager is a subclass of
                // LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 获取最后一个完全显示的itemPosition
                    int lastItemPosition = manager.findLastCompletelyVisibleItemPosition();
                    // More is loaded only when the scroll comes to rest with the last item fully
                    // visible and the last movement was toward the end.
                    int itemCount = manager.getItemCount();
                    // 判断是否滚动到底部并且是向上滑动
                    if (lastItemPosition == (itemCount - 1) && isSlidingUpward) {
                        //加载更多功能的代码
                        loadingMore();
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                isSlidingUpward = dy > 0;
            }
        });
    }

    /**
     * 滚动到底部执行事件
     */
    private void loadingMore() {
        // With maxPage 3 and pageIndex 2, page 3 is requested and the footer shows LOADING. At
        // pageIndex 3 no request is made. Independently, the footer shows the end once right_list
        // holds count items.
        if (pageIndex < maxPage) {
            pageIndex++;
            getGoodsList();
            // 加载中
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING);
        }
        if (right_list.size() == count) {
            // 没有更多数据
            loadMoreAdapter.setLoadState(loadMoreAdapter.LOADING_END);
        }

    }

}
