/*
 * Shows the detail screen for one product SKU: an image banner, prices, the name, the first page
 * of reviews with star grades, and rich-text details. A bottom sheet lets the user pick two
 * attributes and a quantity before adding to the cart or ordering. Each server call runs on a
 * plain worker thread and posts its JSON to the shared handler, which uses message codes 1 to 6 to
 * update the UI for goods, reviews, SKU reload, cart count, add to cart and member order.
 * Attribute state lives in the attrCate and attrLists JSON arrays, which the tap handlers edit in
 * place; picking both attributes changes sku_id and reloads the goods. The isFirstClick flag is
 * shared by several popups and dialogs to block repeat taps until they close.
 */
package com.example.chunjiafu.good_detail;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.MainActivity;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.ImagePreview.ImagePreviewLoader;
import com.example.chunjiafu.custom.ImagePreview.ImageViewInfo;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.MyLayoutManager;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.custom.WeChatShareUtils;
import com.example.chunjiafu.good_eval.GoodEvaluation;
import com.example.chunjiafu.good_order.GoodOrder;
import com.example.chunjiafu.good_search.GoodSearch;
import com.example.chunjiafu.login.LoginIndex;
import com.example.chunjiafu.mime.mime.leaveword.AddMsg;
import com.example.chunjiafu.mime.vip_payment.VipPayment;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.zzhoujay.richtext.RichText;
import com.zzhoujay.richtext.callback.OnImageClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click and long-click listener for its own views, so every button, including
 * those inside the three popups, goes through the single onClick switch by view id.
 */
public class GoodDetail extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "优品汇";
    private AlertDialog loading_dialog;
    /**
     * The 'goods' object of the last goods response. The popup, sharing, evaluation and price code
     * read it, and handler cases 1 and 3 replace it, so it always describes the SKU loaded last.
     */
    private JSONObject goodsList;

    private RecyclerView good_detail_eval;
    private GoodDetailEvalAdapter goodDetailEvalAdapter;
    /**
     * Each getCommentList call replaces this with an empty list, and handler case 2 fills it with
     * one map per review holding user_name, head_img, eval_content and evalImageList.
     */
    private List<Map<String, Object>> evalList = null;
    private List<Map<String, Object>> eval = null;
    //评价评分
    private TextView total_count, star_describe, star_logistics, star_attitude;

    private RecyclerView specs1_rv, specs2_rv;
    private GoodSpecs1Adapter goodSpecs1Adapter;
    private GoodSpecs2Adapter goodSpecs2Adapter;
    /**
     * Flat copies of the attr_1_list and attr_2_list entries, rebuilt by popupView_specsList. The
     * click listeners read ids from them by adapter position, so they must match what the adapters
     * currently show.
     */
    private List<Map<String, Object>> specs1List = null;
    private List<Map<String, Object>> specs2List = null;
    private int currentPosition = 0;
    /**
     * Used only as the starting value of the two tap guards below.
     */
    private Boolean isOne = true;
    /**
     * The chosen quantity, kept across popup openings. addNum and subNum keep it between 1 and
     * stock_num, and fun_handleRadio resets it to 1 when a new SKU is picked.
     */
    private int num = 1;

    //支付和分享相关变量
    private Bitmap bitmap = null;
    private WeChatShareUtils weChatShareUtils;
    private Button goCart_btn, goBuy_btn, cartBuy_cart_btn, cartBuy_buy_btn, confirm_cart_btn, confirm_buy_btn;

    private ImageView backBtn, gd_img, closePopupWindow, shareBtn, otherBtn, specs_moreImage;
    private RelativeLayout banner;
    private ViewPager2 banner_vp;
    private NestedScrollView nv_content;
    private LinearLayout go_top_btn, topTab_container, comment_content, detail_content, cart_buy_btn, cartBuy_isOnSaleBtn, cartBuy_isNoOnSaleBtn, cartBuy_stock, concart;
    private LinearLayout other_goHome, other_goSearch, other_goCart, other_goWord, goHome, goCart;
    private TextView cart_count, tab_baby, tab_comment, tab_details, detail_title;
    private TextView stroke_price, choose_num, vip_price;
    private TextView choose_specs, gs_price, show_name;
    private TextView gd_price, gd_stock, gd_stroke_price, gd_vip_price;
    private TextView current_index, count, specs1_name, specs2_name, add_num_btn, sub_num_btn, vipBtn;
    private EditText good_num_et;
    private PopupWindow popupWindow, sharePopupWindow, otherPopupWindow;
    private View popupView, sharePopupView, otherPopupView;
    /**
     * Stock of the current SKU, read from the 'stock' field; zero disables adding and buying in
     * initPopupViewData.
     */
    private int stock_num;
    private GoodBannerAdapter goodBannerAdapter;
    /**
     * Banner image URLs. getGoods and getGoodsDe replace this with an empty list before
     * requesting, and handler cases 1 and 3 append to it, so each load shows only its own images.
     */
    private ArrayList<String> imgLists;
    private List<ImageViewInfo> mimgLists;

    private String current, allCount;

    /**
     * sku_id starts from the launching intent and becomes 0 when either attribute is deselected;
     * the cart and order actions refuse to run while it is 0. The two selected ids hold attribute
     * ids, not list positions, and are 0 when nothing is chosen.
     */
    private int sku_id, goods_id, attr_1_selected_id, attr_2_selected_id;
    /**
     * Application object that holds the cached cart count as a string, plus the from-detail flag,
     * the cart refresh flag and the result code set by this screen.
     */
    private MyApplication app;
    /**
     * Scroll offsets of the banner, review and details sections. onWindowFocusChanged captures
     * them, and both the tab clicks and the scroll listener thresholds use them.
     */
    private int tabTop1, tabTop2, tabTop3;

    private String selected_attr_1, selected_attr_2;
    /**
     * attrLists holds one row per SKU with attr_1_id, attr_2_id, their labels, sku_id and an
     * 'attributes_list' key. attrCate holds the two attribute categories at index 0 and 1; their
     * option entries carry 'disabled' and 'isChecked' flags that the tap handlers edit in place.
     */
    private JSONArray attrLists, attrCate;
    private ClipData mClipData;
    private ClipboardManager mClipboardManager;
    private Message msg;
    private String userToken;
    /**
     * Shared tap guard for the spec popup, share popup, other popup, login dialog and offline
     * refresh button. It is set false when one of them opens and set back to true by its dismiss
     * or button callback, so a second tap in between is ignored.
     */
    private Boolean isFirstClick = isOne;
    /**
     * Separate guard for the two member order buttons. It is reset after the order request returns
     * or when the login dialog is answered.
     */
    private Boolean isVipFirstClick = isOne;
    /**
     * Equals 1 when the loaded goods is on sale; any other value is handled as not on sale.
     */
    private int is_on_sale;
    private LinearLayout network_container, container;
    private Button refreshBtn;
    private TextView eval_border, goods_details;
    private Window window;
    //分享弹窗
    private LinearLayout bottom_share_wechat, bottom_share_wxcircle, bottom_share_qq, bottom_share_qzone, bottom_share_sina;
    private TextView share_cancel;
    private ImageView other_closeBtn;
    private TextView vipPayBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and later a second status bar color is set below, and that one wins.
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_good_detail);
        Intent intent = getIntent();
        // Both ids default to 0 when the launching intent omits them. sku_id selects the goods to
        // load and goods_id selects the reviews.
        sku_id = intent.getIntExtra("sku_id", 0);
        goods_id = intent.getIntExtra("goods_id", 0);
        // The preview library needs its image loader registered before fun_imagePreview can open a
        // gallery.
        ZoomMediaLoader.getInstance().init(new ImagePreviewLoader());

        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        app = (MyApplication) this.getApplication();
        weChatShareUtils = WeChatShareUtils.getInstance(this);
        //沉浸式状态栏
        window = this.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
        }

        // initView binds cart_count, so the badge logic must come after it. The cached count '-1'
        // means it has not been loaded yet and triggers a request; '0' hides the badge; any other
        // value is shown as is. Without a login token the badge is always hidden.
        initView();
        if(!userToken.isEmpty()){
            if(app.getCartGoodsNums().equals("-1")){
                getShoppingCartGoodsNums();
            }else if(app.getCartGoodsNums().equals("0")){
                cart_count.setVisibility(View.GONE);
            }else{
                cart_count.setVisibility(View.VISIBLE);
                cart_count.setText(app.getCartGoodsNums());
            }
        }else{
            cart_count.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //防止内存泄漏，当activity销毁的时候，清除图片缓存文件，防止内存泄漏
        RichText.clear(this);
    }

    /**
     * Binds the page views and wires them to onClick. It then sets up the banner, the review list
     * and the scroll listener before starting the goods and review requests, so the adapters exist
     * by the time handler cases 1 and 2 deliver data. The two requests run at the same time on
     * separate threads.
     */
    private void initView() {
        tab_baby = findViewById(R.id.tab_baby);
        tab_comment = findViewById(R.id.tab_comment);
        tab_details = findViewById(R.id.tab_details);

        tab_baby.setOnClickListener(this);
        tab_comment.setOnClickListener(this);
        tab_details.setOnClickListener(this);

        topTab_container = findViewById(R.id.topTab_container);
        tab_layout = findViewById(R.id.tab_layout);
        backBtn = findViewById(R.id.backBtn);
        shareBtn = findViewById(R.id.shareBtn);
        otherBtn = findViewById(R.id.otherBtn);
        backBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        otherBtn.setOnClickListener(this);

        banner = findViewById(R.id.banner);
        banner_vp = findViewById(R.id.banner_vp);
        current_index = findViewById(R.id.current_index);
        count = findViewById(R.id.count);

        nv_content = findViewById(R.id.nv_content);
        comment_content = findViewById(R.id.comment_content);
        detail_content = findViewById(R.id.detail_content);
        detail_title = findViewById(R.id.detail_title);

        gs_price = findViewById(R.id.gs_price);

        vip_price = findViewById(R.id.vip_price);
        show_name = findViewById(R.id.show_name);
        // A long press on the name copies it through onLongClick.
        show_name.setOnLongClickListener(this);
        choose_specs = findViewById(R.id.choose_spec);
        choose_num = findViewById(R.id.choose_num);
        vipPrice = findViewById(R.id.vipPrice);
        stroke_price = findViewById(R.id.stroke_price);
        vipPayBtn = findViewById(R.id.vipPayBtn);
        vipPayBtn.setOnClickListener(this);

        cart_count = findViewById(R.id.cart_count);

        good_detail_eval = findViewById(R.id.good_detail_eval);
        grade_line = findViewById(R.id.grade_line);
        eval_content = findViewById(R.id.eval_content);

        comment_title = findViewById(R.id.comment_title);
        comment_title.setOnClickListener(this);
        grade_line = findViewById(R.id.grade_line);
        total_count = findViewById(R.id.total_count);
        star_describe = findViewById(R.id.star_describe);
        star_logistics = findViewById(R.id.star_logistics);
        star_attitude = findViewById(R.id.star_attitude);
        eval_border = findViewById(R.id.eval_border);

        detail_title = findViewById(R.id.detail_title);
        goods_details = findViewById(R.id.goods_details);
        specs_moreImage = findViewById(R.id.specs_moreImage);
        specs_moreImage.setOnClickListener(this);
        goHome = findViewById(R.id.goHome);
        concart = findViewById(R.id.concart);
        goCart = findViewById(R.id.goCart);
        goCart_btn = findViewById(R.id.goCart_btn);
        goBuy_btn = findViewById(R.id.goBuy_btn);
        goHome.setOnClickListener(this);
        concart.setOnClickListener(this);
        goCart.setOnClickListener(this);
        goCart_btn.setOnClickListener(this);
        goBuy_btn.setOnClickListener(this);
        cartBuy_isOnSaleBtn = findViewById(R.id.cartBuy_isOnSaleBtn);
        cartBuy_isNoOnSaleBtn = findViewById(R.id.cartBuy_isNoOnSaleBtn);

        go_top_btn = findViewById(R.id.go_top_btn);
        go_top_btn.setOnClickListener(this);

        container = findViewById(R.id.container);
        network_container = findViewById(R.id.network_container);
        refreshBtn = findViewById(R.id.refreshBtn);

        createBannerAdapter();
        createEvalAdapter();
        topTabListener();
        getGoods(sku_id);
        getCommentList(goods_id);
    }

    /**
     * Shows the member price row whenever member_price is not the text '0.00'. It shows the
     * struck-through original price only when there is no member price and strikethrough_price is
     * not '0.00'. The checks compare strings, so only the exact text '0.00' counts as zero.
     * Example: member '0.00' with strikethrough '59.00' hides the member row and shows '￥59.00'
     * crossed out; member '49.00' shows '￥49.00' and hides the original price.
     */
    @SuppressLint("SetTextI18n")
    private void showVipPrice(String member_price, String strikethrough_price) {
        if (!member_price.equals("0.00")) {
            vipPrice.setVisibility(View.VISIBLE);
            vip_price.setText("￥" + member_price);
        } else {
            vipPrice.setVisibility(View.GONE);
        }
        //设置原售价
        if (member_price.equals("0.00") && !strikethrough_price.equals("0.00")) {
            stroke_price.setVisibility(View.VISIBLE);
            stroke_price.setText("￥" + strikethrough_price);
            // setFlags replaces all existing paint flags, so anti-aliasing is set again together
            // with the strikethrough.
            stroke_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            stroke_price.setVisibility(View.GONE);
        }
    }

    /**
     * Initial goods load. When offline, it swaps the page for the network error panel and arms the
     * refresh button, which retries both the goods and review requests once per press through
     * isFirstClick. When online, it shows a loading dialog, empties imgLists and sends the
     * response to handler case 1, which fills the whole page and builds the attribute state.
     */
    private void getGoods(int sku_id) {
        //获取商品详情
        try {
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                // Lets the first refresh press through. The press clears the flag, and the worker
                // thread below sets it again after the request.
                isFirstClick = true;
                container.setVisibility(View.GONE);
                network_container.setVisibility(View.VISIBLE);
                refreshBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isFirstClick) {
                            isFirstClick = false;
                            getGoods(sku_id);
                            getCommentList(goods_id);
                        }
                    }
                });
            } else {
                //显示加载中dialog
                loading_dialog = AlertDialogUtils.showLoadingDialog(this);
                imgLists = new ArrayList<>();
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        Map<String, Object> map = new HashMap<>();
                        map.put("sku_id", sku_id);

                        JSONObject jsonObject = Helper.httpRequest("getGoods", map);

                        // Re-arms the shared tap guard once the request has returned, whatever the
                        // result.
                        isFirstClick = true;
                        //关闭加载中dialog
                        loading_dialog.dismiss();
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = jsonObject;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads goods for a newly picked SKU. Unlike getGoods it does no network check, and it posts
     * to handler case 3, which refreshes prices, images and popup buttons but keeps the attribute
     * state the tap handlers have already edited.
     */
    private void getGoodsDe(int sku_id) {
        //获取商品详情
        //显示加载中dialog
        loading_dialog = AlertDialogUtils.showLoadingDialog(GoodDetail.this);
        imgLists = new ArrayList<>();
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> map = new HashMap<>();
                    map.put("sku_id", sku_id);
                    JSONObject jsonObject = Helper.httpRequest("getGoods", map);
                    Message msg = handler.obtainMessage();
                    msg.what = 3;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                    //关闭加载中dialog
                    loading_dialog.dismiss();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks which options in each category are available for the preselected pair. An attr_1
     * option stays enabled when some SKU row pairs it with attr_2_id, and an attr_2 option when
     * some row pairs it with attr_1_id; all others get disabled set to true. The category array is
     * changed in place and returned. Example: rows (1,10), (2,10) and (1,11) with selection (1,10)
     * leave attr_1 ids 1 and 2 and attr_2 ids 10 and 11 enabled.
     */
    private JSONArray fun_getCate(int attr_1_id, int attr_2_id, JSONArray attributes_list, JSONArray attributes_cate) {
        //筛选attributes_list 中 满足attr_2_id的选项
        List<Map<String, Object>> mAttr_1 = new ArrayList<>();
        List<Map<String, Object>> mAttr_2 = new ArrayList<>();

        try {
            // Ids are parsed from their string form, so they work whether they arrive as numbers
            // or as numeric strings.
            for (int i = 0; i < attributes_list.length(); i++) {

                if (Integer.parseInt(attributes_list.getJSONObject(i).get("attr_2_id").toString()) == attr_2_id) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("attr_1_id", Integer.parseInt(attributes_list.getJSONObject(i).get("attr_1_id").toString()));
                    map.put("attr_1", attributes_list.getJSONObject(i).get("attr_1").toString());
                    mAttr_1.add(map);
                }
            }

            for (int i = 0; i < attributes_list.length(); i++) {

                if (Integer.parseInt(attributes_list.getJSONObject(i).get("attr_1_id").toString()) == attr_1_id) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("attr_2_id", Integer.parseInt(attributes_list.getJSONObject(i).get("attr_2_id").toString()));
                    map.put("attr_2", attributes_list.getJSONObject(i).get("attr_2").toString());
                    mAttr_2.add(map);
                }
            }

            // Expects the first category entry to hold attr_1_list and the second to hold
            // attr_2_list.
            JSONArray attr_1_list = attributes_cate.getJSONObject(0).getJSONArray("attr_1_list");
            JSONArray attr_2_list = attributes_cate.getJSONObject(1).getJSONArray("attr_2_list");
            for (int i = 0; i < attr_1_list.length(); i++) {
                // Each option starts disabled and any match re-enables it, so duplicate rows give
                // the same result as a single row.
                attr_1_list.getJSONObject(i).put("disabled", true);
                for (int j = 0; j < mAttr_1.size(); j++) {
                    if (Integer.parseInt(attr_1_list.getJSONObject(i).get("attr_1_id").toString()) == Integer.parseInt(mAttr_1.get(j).get("attr_1_id").toString())) {
                        attr_1_list.getJSONObject(i).put("disabled", false);
                    }
                }
            }

            for (int i = 0; i < attr_2_list.length(); i++) {
                attr_2_list.getJSONObject(i).put("disabled", true);
                for (int j = 0; j < mAttr_2.size(); j++) {
                    if (Integer.parseInt(attr_2_list.getJSONObject(i).get("attr_2_id").toString()) == Integer.parseInt(mAttr_2.get(j).get("attr_2_id").toString())) {
                        attr_2_list.getJSONObject(i).put("disabled", false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attributes_cate;

    }


    /**
     * Requests the first page of reviews for the goods with limit 2 and hands the response to
     * handler case 2. evalList is emptied first, so the handler's entries replace the earlier
     * ones.
     */
    private void getCommentList(int goods_id) {
        evalList = new ArrayList<>();

        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> map = new HashMap<>();
                    map.put("goods_id", goods_id);
                    map.put("limit", 2);
                    map.put("page", 1);
                    JSONObject jsonObject = Helper.httpRequest("getCommentList", map);

                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the banner counter in step with the pager: onPageSelected writes the 1-based index, so
     * page 0 shows '1'. Tapping a banner image opens the full-screen preview at that image, but
     * only once imgLists has entries.
     */
    private void createBannerAdapter() {
        goodBannerAdapter = new GoodBannerAdapter(this);
        banner_vp.setAdapter(goodBannerAdapter);
        //ViewPager的监听器
        banner_vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                current = (banner_vp.getCurrentItem() + 1) + "";
                current_index.setText(current);
            }
        });

        //设置recyclerView中的方法
        goodBannerAdapter.setOnRecyclerItemClickListener(new GoodBannerAdapter.OnRecyclerItemClickListener() {
            @Override
            public void OnRecyclerItemClick(int position) {
                if (imgLists.size() != 0) {
                    fun_imagePreview(imgLists, position);
                    banner_vp.setCurrentItem(position);
                }
            }
        });
    }

    /**
     * Wraps each URL in an ImageViewInfo and opens the preview gallery at the given index, with a
     * numeric indicator, single-fling paging and dragging off. Both the banner and the images in
     * the rich-text details use it; when offline it only shows a toast.
     */
    private void fun_imagePreview(List<String> imgLists, int position) {
        mimgLists = new ArrayList<>();

        for (int i = 0; i < imgLists.size(); i++) {
            mimgLists.add(new ImageViewInfo(imgLists.get(i)));
        }
        if (!InfoVerify.isConnectedNet(getApplicationContext())) {
            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
        } else {
            GPreviewBuilder.from(GoodDetail.this)
                    .setData(mimgLists)
                    .setCurrentIndex(position)
                    .setSingleFling(true)
                    .setDrag(false)
                    .setType(GPreviewBuilder.IndicatorType.Number)
                    .start();

        }
    }


    /**
     * Records the section offsets once the window has focus and layout positions are known. The
     * review and details offsets are taken 130 pixels above each section's top, and both the tab
     * scrolls and the scroll thresholds use these shifted values. The offsets are captured again
     * on every focus gain.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            tabTop1 = banner.getTop();
            tabTop2 = comment_content.getTop() - 130;
            tabTop3 = detail_content.getTop() - 130;
        }
    }

    private Button cartBuy_noStock;
    private LinearLayout tab_layout;

    /**
     * Updates the top bar from the scroll position. At 0 the tabs are hidden and the bar is
     * transparent. At or past tabTop2 the bar is opaque and tab_comment is enlarged, or
     * tab_details from tabTop3 on. In between, tab_baby is enlarged and the bar alpha steps up
     * with the scroll. Example with tabTop2 at 900: scrollY 200 gives alpha 50 with inactive icons
     * and the dark status bar, 400 gives 135 and 600 gives 220. The go-top button shows from 75
     * pixels.
     */
    @SuppressLint({"ResourceAsColor", "UseCompatLoadingForDrawables"})
    private void topTabListener() {
        //获取滚动

        nv_content.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                int top2 = tabTop2;
                int top3 = tabTop3;
                if (scrollY == 0) {
                    tab_layout.setVisibility(View.INVISIBLE);
                    topTab_container.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else if (scrollY >= top2) {
                    if (scrollY < top3) {
                        topTab_container.getBackground().setAlpha(255);
                        clearTextColor();
                        tab_comment.setTextSize(18);
                    } else {
                        topTab_container.getBackground().setAlpha(255);
                        clearTextColor();
                        tab_details.setTextSize(18);
                    }
                } else {
                    tab_layout.setVisibility(View.VISIBLE);
                    topTab_container.setBackgroundColor(getResources().getColor(R.color.theme_color));
                    backBtn.setActivated(true);
                    shareBtn.setActivated(true);
                    otherBtn.setActivated(true);
                    clearTextColor();
                    tab_baby.setTextSize(18);

                    //沉浸式状态栏
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        window.setStatusBarColor(getResources().getColor(R.color.theme_color));
                    }

                    //变色渐变
                    int top1 = top2 / 3;
                    if (scrollY < top1) {
                        topTab_container.getBackground().setAlpha(50);
                        // Only the first band uses inactive icons and the dark status bar, which
                        // undoes the theme color set just above.
                        backBtn.setActivated(false);
                        shareBtn.setActivated(false);
                        otherBtn.setActivated(false);
                        //沉浸式状态栏
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));
                        }
                    } else if (scrollY >= top1 && scrollY < top2 / 2) {
                        topTab_container.getBackground().setAlpha(135);
                    } else if (scrollY >= top2 / 2 && scrollY < top2) {
                        topTab_container.getBackground().setAlpha(220);
                    } else {
                        topTab_container.getBackground().setAlpha(235);
                    }
                }

                if (scrollY >= 75) {
                    go_top_btn.setVisibility(View.VISIBLE);
                } else {
                    go_top_btn.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Resets all three tabs to 14sp white so the caller can enlarge just the active one to 18.
     */
    private void clearTextColor() {
        tab_baby.setTextSize(14);
        tab_comment.setTextSize(14);
        tab_details.setTextSize(14);
        tab_baby.setTextColor(getResources().getColor(R.color.white));
        tab_comment.setTextColor(getResources().getColor(R.color.white));
        tab_details.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Shows the review rows in a vertical list. Tapping any row opens the full evaluation page,
     * the same target as the review title.
     */
    private void createEvalAdapter() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        good_detail_eval.setLayoutManager(linearLayoutManager);

        goodDetailEvalAdapter = new GoodDetailEvalAdapter(this);
        good_detail_eval.setAdapter(goodDetailEvalAdapter);

        goodDetailEvalAdapter.setOnRecyclerItemClickListener(new GoodDetailEvalAdapter.OnRecyclerItemClickListener() {
            @Override
            public void OnRecyclerItemClick(int position) {
                goGoodEvaluation();
            }
        });
    }

    private LinearLayout grade_line, eval_content, comment_title;

    /**
     * Opens the attribute and quantity sheet at three quarters of the window height, for example
     * 1500 pixels on a 2000-pixel window. The content view is inflated once and reused, but each
     * call makes a new PopupWindow. initPopupView must run before initComfirmBtn because it binds
     * the confirm buttons that initComfirmBtn shows or hides. Dismissing the sheet re-arms
     * isFirstClick and undims the background.
     */
    private void createGoodPopupWindow(View v) {
        if (popupView == null) {
            popupView = getLayoutInflater().inflate(R.layout.gooddetail_selecte_detail, null);
        }

        int window_height = ToolUtils.getWindowHeight(this);

        int popup_height = window_height * 3 / 4;
        popupWindow = new PopupWindow(popupView,
                LinearLayout.LayoutParams.MATCH_PARENT, popup_height, true);


        //设置背景，没有背景按返回键无法取消
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        //设置弹出动画
        popupWindow.setAnimationStyle(R.style.share_animation);
        //显示在v下方
        popupWindow.showAsDropDown(v, v.getWidth(), v.getHeight());
        //设置背景变暗
        ToolUtils.setAlpha(GoodDetail.this, 0.3f);
        //popupWindow 消失事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isFirstClick = true;
                //设置背景变亮
                ToolUtils.setAlpha(GoodDetail.this, 1f);
            }
        });


        initPopupView();
        initComfirmBtn(v);
    }

    private LinearLayout vipPrice, gd_vipPrice;

    /**
     * Rebinds every popup view and listener each time the sheet opens and sets the minus button
     * from the kept quantity. It then recreates both spec adapters, fills prices, stock and button
     * states, and fills the spec lists last, because popupView_specsList relies on the adapters
     * created just before it.
     */
    private void initPopupView() {
        //组件在popupView中查找
        closePopupWindow = popupView.findViewById(R.id.close_popupWindow);
        closePopupWindow.setOnClickListener(this);
        gd_img = popupView.findViewById(R.id.gd_img);
        gd_price = popupView.findViewById(R.id.gd_price);
        gd_stock = popupView.findViewById(R.id.gd_stock);
        gd_vipPrice = popupView.findViewById(R.id.gd_vipPrice);
        gd_stroke_price = popupView.findViewById(R.id.gd_stroke_price);
        gd_vip_price = popupView.findViewById(R.id.gd_vip_price);
        vipBtn = popupView.findViewById(R.id.vipBtn);
        vipBtn.setOnClickListener(this);

        specs1_rv = popupView.findViewById(R.id.specs1_rv);
        specs2_rv = popupView.findViewById(R.id.specs2_rv);
        specs1_name = popupView.findViewById(R.id.specs1_name);
        specs2_name = popupView.findViewById(R.id.specs2_name);
        confirm_cart_btn = popupView.findViewById(R.id.confirm_cart_btn);
        confirm_buy_btn = popupView.findViewById(R.id.confirm_buy_btn);
        cart_buy_btn = popupView.findViewById(R.id.cart_buy_btn);
        cartBuy_stock = popupView.findViewById(R.id.cartBuy_stock);
        cartBuy_noStock = popupView.findViewById(R.id.cartBuy_noStock);
        cartBuy_cart_btn = popupView.findViewById(R.id.cartBuy_cart_btn);
        cartBuy_buy_btn = popupView.findViewById(R.id.cartBuy_buy_btn);

        confirm_cart_btn.setOnClickListener(this);
        confirm_buy_btn.setOnClickListener(this);
        cartBuy_cart_btn.setOnClickListener(this);
        cartBuy_buy_btn.setOnClickListener(this);

        add_num_btn = popupView.findViewById(R.id.add_num_btn);
        sub_num_btn = popupView.findViewById(R.id.sub_num_btn);
        good_num_et = popupView.findViewById(R.id.good_num_et);
        // The quantity field cannot take focus, so the count changes only through the plus and
        // minus buttons.
        good_num_et.setFocusable(false);
        add_num_btn.setOnClickListener(this);
        sub_num_btn.setOnClickListener(this);
        if (num > 1) {
            sub_num_btn.setEnabled(true);
        } else {
            sub_num_btn.setEnabled(false);
        }

        setGoodSpecs1Adapter();
        setGoodSpecs2Adapter();
        initPopupViewData();
        popupView_specsList();

    }

    /**
     * Picks the footer from the view that opened the sheet. The cart button shows only the
     * add-to-cart action, the buy button only the buy action, and the spec row shows the combined
     * pair. Any other view leaves the footer as it was.
     */
    private void initComfirmBtn(View v) {
        switch (v.getId()) {
            case R.id.goCart_btn:
                confirm_cart_btn.setVisibility(View.VISIBLE);
                confirm_buy_btn.setVisibility(View.GONE);
                cart_buy_btn.setVisibility(View.GONE);
                break;
            case R.id.goBuy_btn:
                confirm_cart_btn.setVisibility(View.GONE);
                confirm_buy_btn.setVisibility(View.VISIBLE);
                cart_buy_btn.setVisibility(View.GONE);
                break;
            case R.id.specs_moreImage:
                confirm_cart_btn.setVisibility(View.GONE);
                confirm_buy_btn.setVisibility(View.GONE);
                cart_buy_btn.setVisibility(View.VISIBLE);
                break;
            default:
        }

    }

    /**
     * Sets the popup footer from the sale and stock state. When on sale with stock, both actions
     * are enabled and plus is disabled only when num equals stock_num. With zero stock, or when
     * not on sale, plus, both actions and the quantity field are disabled and the combined footer
     * shows a notice instead. Handler case 3 calls this again after a SKU reload, so the popup
     * views must already be bound.
     */
    private void initPopupViewData() {
        popupView_goodList();
        //判断
        if (is_on_sale == 1) {
            if (stock_num == 0) {
                add_num_btn.setEnabled(false);

                confirm_cart_btn.setEnabled(false);
                confirm_cart_btn.setText("暂时无货");

                confirm_buy_btn.setEnabled(false);
                confirm_buy_btn.setText("暂时无货");

                cartBuy_noStock.setVisibility(View.VISIBLE);
                cartBuy_noStock.setText("暂时无货");
                cartBuy_stock.setVisibility(View.GONE);
                good_num_et.setEnabled(false);
            } else {
                if (num == stock_num) {
                    add_num_btn.setEnabled(false);
                } else {
                    add_num_btn.setEnabled(true);
                }

                confirm_cart_btn.setEnabled(true);
                confirm_cart_btn.setText("加入购物车");

                confirm_buy_btn.setEnabled(true);
                confirm_buy_btn.setText("立即购买");

                cartBuy_noStock.setVisibility(View.GONE);
                cartBuy_stock.setVisibility(View.VISIBLE);
                good_num_et.setEnabled(true);
            }
        } else {
            add_num_btn.setEnabled(false);

            confirm_cart_btn.setEnabled(false);
            confirm_cart_btn.setText("该商品已下架");

            confirm_buy_btn.setEnabled(false);
            confirm_buy_btn.setText("该商品已下架");

            cartBuy_noStock.setVisibility(View.VISIBLE);
            cartBuy_noStock.setText("该商品已下架");
            cartBuy_stock.setVisibility(View.GONE);
            good_num_et.setEnabled(false);
        }


    }

    /**
     * Fills the popup header from goodsList. A missing key stops at the JSONException and leaves
     * the later fields unchanged.
     */
    private void popupView_goodList() {
        try {
            gd_price.setText(goodsList.getString("goods_price"));
            showPopViewPrice(goodsList.getString("member_price"), goodsList.getString("strikethrough_price"));
            String url = Helper.fixImgUrl(goodsList.getString("image"));

            Glide.with(this).load(url).into(gd_img);
            gd_stock.setText("库存" + goodsList.getString("stock"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both spec lists from attrCate, copying each option's id, label and disabled flag,
     * and hands them to the adapters. The adapters' current position receives the selected
     * attribute id, not a list index, and 0 when nothing is chosen. Expects attrCate to hold the
     * two categories in order.
     */
    private void popupView_specsList() {
        specs1List = new ArrayList<>();
        specs2List = new ArrayList<>();
        try {
            specs1_name.setText(attrCate.getJSONObject(0).getString("attr_cate_name"));
            specs2_name.setText(attrCate.getJSONObject(1).getString("attr_cate_name"));
            JSONArray attr_1_list = attrCate.getJSONObject(0).getJSONArray("attr_1_list");
            JSONArray attr_2_list = attrCate.getJSONObject(1).getJSONArray("attr_2_list");

            for (int i = 0; i < attr_1_list.length(); i++) {
                JSONObject jsonObject = attr_1_list.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                map.put("attr_1_id", jsonObject.get("attr_1_id"));
                map.put("attr_1", jsonObject.get("attr_1"));
                map.put("disabled", jsonObject.get("disabled"));
                specs1List.add(map);
            }

            for (int i = 0; i < attr_2_list.length(); i++) {
                JSONObject jsonObject = attr_2_list.getJSONObject(i);
                Map<String, Object> map = new HashMap<>();
                map.put("attr_2_id", jsonObject.get("attr_2_id"));
                map.put("attr_2", jsonObject.get("attr_2"));
                map.put("disabled", jsonObject.get("disabled"));
                specs2List.add(map);
            }
            goodSpecs1Adapter.setData(specs1List);
            goodSpecs1Adapter.setCurrentPosition(attr_1_selected_id);
            goodSpecs2Adapter.setData(specs2List);
            goodSpecs2Adapter.setCurrentPosition(attr_2_selected_id);
            Log.i(TAG, "popupView_specsList:wwww " + attr_1_list);
            Log.i(TAG, "popupView_specsList: " + specs2List);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same '0.00' rules as showVipPrice to the popup's member and original price
     * views.
     */
    private void showPopViewPrice(String member_price, String strikethrough_price) {
        //设置会员价格
        if (!member_price.equals("0.00")) {
            gd_vipPrice.setVisibility(View.VISIBLE);
            gd_vip_price.setText("￥" + member_price);
        } else {
            gd_vipPrice.setVisibility(View.GONE);
        }
        //设置原售价
        if (member_price.equals("0.00") && !strikethrough_price.equals("0.00")) {
            gd_stroke_price.setVisibility(View.VISIBLE);
            gd_stroke_price.setText("￥" + strikethrough_price);
            gd_stroke_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            gd_stroke_price.setVisibility(View.GONE);
        }

    }

    /**
     * Toggles the attr_1 option at position and narrows attr_2 to match it. The click listener has
     * already stored this option's id in attr_1_selected_id, which the narrowing relies on.
     * Tapping a checked option clears the choice, sets sku_id to 0 and enables every attr_2
     * option. Tapping an unchecked one disables the attr_2 options no SKU pairs with it and keeps
     * an attr_2 check that is still valid. Example: with rows (1,10), (1,11) and (2,10) and attr_2
     * options 10, 11 and 12, a tap on id 1 disables only 12.
     */
    private void checkTap1(int position) {
        try {
            JSONArray attr_1_list = attrCate.getJSONObject(0).getJSONArray("attr_1_list");
            JSONArray attr_2_list = attrCate.getJSONObject(1).getJSONArray("attr_2_list");

            // Read before the loop below clears every check, so the toggle uses the old state.
            Boolean isChecked_1 = attr_1_list.getJSONObject(position).getBoolean("isChecked");

            for (int i = 0; i < attr_1_list.length(); i++) {
                attr_1_list.getJSONObject(i).put("isChecked", false);
            }

            // For a disabled option, only the clearing above has run and the lists are not
            // rebuilt.
            if (attr_1_list.getJSONObject(position).getBoolean("disabled")) {

            } else {
                attr_1_list.getJSONObject(position).put("isChecked", !isChecked_1);

                if (isChecked_1) {
                    //重置attr_1_selected_id ==0
                    attr_1_selected_id = 0;
                    sku_id = 0;
                    for (int i = 0; i < attr_2_list.length(); i++) {
                        attr_2_list.getJSONObject(i).put("disabled", false);
                    }
                } else {
                    List<Map<String, Object>> attr2_options = new ArrayList<>();
                    //获取符合attr_1_id的attr_2_list
                    for (int i = 0; i < attrLists.length(); i++) {
                        if (attrLists.getJSONObject(i).getInt("attr_1_id") == attr_1_selected_id) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("attr_2_id", attrLists.getJSONObject(i).getInt("attr_2_id"));
                            map.put("attr_2", attrLists.getJSONObject(i).getString("attr_2"));
                            attr2_options.add(map);
                        }
                    }


                    for (int i = 0; i < attr_2_list.length(); i++) {
                        // Remembers which attr_2 option was checked so it can be checked again if
                        // it is still offered.
                        int attr_2_checkedId = 0;
                        Boolean isChecked_2 = attr_2_list.getJSONObject(i).getBoolean("isChecked");
                        if (isChecked_2) {
                            attr_2_checkedId = attr_2_list.getJSONObject(i).getInt("attr_2_id");
                        }

                        attr_2_list.getJSONObject(i).put("disabled", true);
                        attr_2_list.getJSONObject(i).put("isChecked", false);

                        for (int j = 0; j < attr2_options.size(); j++) {
                            if (attr_2_list.getJSONObject(i).getInt("attr_2_id") == (int) attr2_options.get(j).get("attr_2_id")) {
                                attr_2_list.getJSONObject(i).put("disabled", false);
                                if (attr_2_list.getJSONObject(i).getInt("attr_2_id") == attr_2_checkedId) {
                                    attr_2_list.getJSONObject(i).put("isChecked", true);
                                }
                            }
                        }
                    }
                }
                //处理选中了两个radio的情况
                if (attr_2_selected_id != 0) {
                    fun_handleRadio();
                }
                //重新选中后更新specsList
                popupView_specsList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of checkTap1 for the second category. On select it disables the attr_1 options no SKU
     * pairs with the tapped attr_2. On deselect it sets attr_2_selected_id and sku_id to 0 and
     * enables every attr_1 option. Unlike checkTap1, it leaves the isChecked flags of the first
     * category untouched while narrowing.
     */
    private void checkTap2(int position) {
        try {
            JSONArray attr_1_list = attrCate.getJSONObject(0).getJSONArray("attr_1_list");
            JSONArray attr_2_list = attrCate.getJSONObject(1).getJSONArray("attr_2_list");

            Boolean isChecked_2 = attr_2_list.getJSONObject(position).getBoolean("isChecked");

            for (int i = 0; i < attr_2_list.length(); i++) {
                attr_2_list.getJSONObject(i).put("isChecked", false);
            }

            if (attr_2_list.getJSONObject(position).getBoolean("disabled")) {

            } else {
                attr_2_list.getJSONObject(position).put("isChecked", !isChecked_2);

                if (isChecked_2) {
                    //重置attr_2_selected_id ==0
                    attr_2_selected_id = 0;
                    sku_id = 0;
                    for (int i = 0; i < attr_1_list.length(); i++) {
                        attr_1_list.getJSONObject(i).put("disabled", false);
                    }
                } else {
                    List<Map<String, Object>> attr1_options = new ArrayList<>();
                    //获取符合attr_2_id的attr_1_list
                    for (int i = 0; i < attrLists.length(); i++) {
                        if (attrLists.getJSONObject(i).getInt("attr_2_id") == attr_2_selected_id) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("attr_1_id", attrLists.getJSONObject(i).getInt("attr_1_id"));
                            map.put("attr_1", attrLists.getJSONObject(i).getString("attr_1"));
                            attr1_options.add(map);
                        }
                    }

                    for (int i = 0; i < attr_1_list.length(); i++) {
                        attr_1_list.getJSONObject(i).put("disabled", true);
                        for (int j = 0; j < attr1_options.size(); j++) {
                            if (attr_1_list.getJSONObject(i).getInt("attr_1_id") == (int) attr1_options.get(j).get("attr_1_id")) {
                                attr_1_list.getJSONObject(i).put("disabled", false);
                            }
                        }
                    }
                }

                //处理选中了两个radio的情况
                if (attr_1_selected_id != 0) {
                    fun_handleRadio();
                }

                //重新选中后更新specsList
                popupView_specsList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs once both attributes are chosen. It resets the quantity to 1 and jumps the banner to
     * its first image. It then builds the key attr_1_selected_id + '#' + attr_2_selected_id, for
     * example '3#7', and compares it with each SKU row's 'attributes_list' text. A matching row
     * sets sku_id and triggers getGoodsDe for that SKU; with no match, sku_id stays as it was.
     */
    private void fun_handleRadio() {
        try {
            if (attr_1_selected_id != 0 && attr_2_selected_id != 0) {
                //将num 重置为1
                num = 1;
                sub_num_btn.setEnabled(false);
                good_num_et.setText(String.valueOf(num));
                choose_num.setText(num + "件");

                banner_vp.setCurrentItem(0, false);
                String attr = attr_1_selected_id + "#" + attr_2_selected_id;

                //遍历attributes_list ,获取sku_id
                for (int i = 0; i < attrLists.length(); i++) {
                    JSONObject jsonObject = attrLists.getJSONObject(i);
                    int inSku_id = jsonObject.getInt("sku_id");
                    if (jsonObject.getString("attributes_list").equals(attr)) {
                        getGoodsDe(inSku_id);
                        sku_id = inSku_id;
                    }
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the first category's options with MyLayoutManager. On a tap it stores the tapped id
     * before calling checkTap1, which reads it. checkTap1 may rebuild specs1List, so the list is
     * handed to the adapter again before the refresh.
     */
    private void setGoodSpecs1Adapter() {
        MyLayoutManager layoutManager = new MyLayoutManager();
        layoutManager.setAutoMeasureEnabled(true);
        specs1_rv.setLayoutManager(layoutManager);
        goodSpecs1Adapter = new GoodSpecs1Adapter(this);
        specs1_rv.setAdapter(goodSpecs1Adapter);

        goodSpecs1Adapter.setOnRecyclerItemClickListener(new GoodSpecs1Adapter.OnRecyclerItemClickListener() {
            @Override
            public void onRecyclerItemClick(int position) {
                attr_1_selected_id = Integer.parseInt(specs1List.get(position).get("attr_1_id").toString());
                goodSpecs1Adapter.setCurrentPosition(attr_1_selected_id);

                checkTap1(position);
                goodSpecs1Adapter.setData(specs1List);
                goodSpecs1Adapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Same flow for the second category. checkTap2 hands the rebuilt lists to the adapters itself
     * through popupView_specsList, so only a refresh follows it.
     */
    private void setGoodSpecs2Adapter() {
        MyLayoutManager layoutManager = new MyLayoutManager();
        layoutManager.setAutoMeasureEnabled(true);
        specs2_rv.setLayoutManager(layoutManager);
        goodSpecs2Adapter = new GoodSpecs2Adapter(this);
        specs2_rv.setAdapter(goodSpecs2Adapter);

        goodSpecs2Adapter.setOnRecyclerItemClickListener(new GoodSpecs1Adapter.OnRecyclerItemClickListener() {
            @Override
            public void onRecyclerItemClick(int position) {
                attr_2_selected_id = Integer.parseInt(specs2List.get(position).get("attr_2_id").toString());
                goodSpecs2Adapter.setCurrentPosition(attr_2_selected_id);

                checkTap2(position);
                goodSpecs2Adapter.notifyDataSetChanged();
            }
        });
    }


    private void setNumBtnListener() {
        good_num_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(good_num_et.getText()) && stock_num != 0) {
                    num = Integer.parseInt(good_num_et.getText().toString());

                    if (num <= 1) {
                        sub_num_btn.setEnabled(false);
                        if (num <= 0) {
                            good_num_et.setText("1");
                            good_num_et.setSelection(good_num_et.getText().length());
                        }
                    } else {
                        sub_num_btn.setEnabled(true);
                    }

                    if (num >= stock_num) {
                        add_num_btn.setEnabled(false);
                        if (num > stock_num) {
                            good_num_et.setText(String.valueOf(stock_num));
                            good_num_et.setSelection(good_num_et.getText().length());
                        }
                    } else {
                        add_num_btn.setEnabled(true);
                    }
                }
            }
        });

        good_num_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (TextUtils.isEmpty(good_num_et.getText().toString())) {
                        num = 1;
                        good_num_et.setText("1");
                        good_num_et.setSelection(good_num_et.getText().length());
                    }
                }
                return false;
            }
        });
    }

    /**
     * Single dispatcher, by view id, for the buttons on the page, in the spec popup, in the share
     * popup and in the other popup.
     */
    @SuppressLint({"NonConstantResourceId", "SetTextI18n"})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.comment_title:
                //跳转到评价页
                goGoodEvaluation();
                break;
            case R.id.add_num_btn:
                addNum();
                break;
            case R.id.sub_num_btn:
                subNum();
                break;
            case R.id.vipBtn:
            // Both member buttons share one guard. It is cleared here and set again by orderVip's
            // callbacks.
            case R.id.vipPayBtn:
                if (isVipFirstClick) {
                    isVipFirstClick = false;
                    orderVip();
                }
                break;
            case R.id.goHome: {
                Intent startIntent = new Intent(this, MainActivity.class);
                startIntent.putExtra("index_flag", 1);
                startActivity(startIntent);
                break;
            }
            case R.id.confirm_cart_btn:
            case R.id.cartBuy_cart_btn:
                // sku_id is 0 while the attribute choice is incomplete, so the item cannot be
                // added yet.
                if (sku_id != 0) {
                    addGoods(sku_id, num);
                } else {
                    ToolUtils.midToast(getApplicationContext(), "请选择商品属性", 1000);
                }
                break;
            case R.id.confirm_buy_btn:
            case R.id.cartBuy_buy_btn:
                goGoodOrder();
                break;
            case R.id.goCart_btn:
            case R.id.goBuy_btn:
            // All three entry points open the same sheet once the user is logged in, and
            // initComfirmBtn picks the footer by which one was tapped. Without a login token the
            // login dialog opens, and its buttons re-arm the guard.
            case R.id.specs_moreImage:

                if (isFirstClick) {
                    isFirstClick = false;
                    if (!TextUtils.isEmpty(userToken)) {
                        createGoodPopupWindow(view);
                    } else {
                        dialogUtils = AlertDialogUtils.getInstance();
                        AlertDialogUtils.showLoginDialog(GoodDetail.this);
                        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(AlertDialog alertDialog) {
                                isFirstClick = true;
                                alertDialog.dismiss();
                                startActivity(new Intent(GoodDetail.this, LoginIndex.class));
                            }

                            @Override
                            public void onNegativeButtonClick(AlertDialog alertDialog) {
                                isFirstClick = true;
                                alertDialog.dismiss();
                            }
                        });
                    }
                }
                break;

            case R.id.goCart:
                if (!TextUtils.isEmpty(userToken)) {
                    // The flag is stored on the application object before the cart tab opens.
                    // Request code 123 pairs with onActivityResult, which refreshes the badge.
                    app.setFromGoodDetail(true);
                    Intent intent;
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("index_flag", 2);
                    startActivityForResult(intent, 123);
                } else {
                    if (isFirstClick) {
                        isFirstClick = false;
                        dialogUtils = AlertDialogUtils.getInstance();
                        AlertDialogUtils.showLoginDialog(GoodDetail.this);
                        dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
                            @Override
                            public void onPositiveButtonClick(AlertDialog alertDialog) {
                                isFirstClick = true;
                                alertDialog.dismiss();
                                startActivity(new Intent(GoodDetail.this, LoginIndex.class));
                            }

                            @Override
                            public void onNegativeButtonClick(AlertDialog alertDialog) {
                                isFirstClick = true;
                                alertDialog.dismiss();
                            }
                        });
                    }

                }

                break;
            case R.id.backBtn:
                finish();
                break;
            case R.id.shareBtn:
                // The share popup opens at once while the product image loads in the background. A
                // share made before the image arrives uses the bundled logo.
                if (isFirstClick) {
                    isFirstClick = false;
                    //弹出分享窗口
                    createSharePopup();
                    //获取bitmap图片
                    String urlStr = null;
                    try {
                        urlStr = Helper.fixImgUrl(goodsList.getString("image"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getNetOrBitmap(urlStr);
                }

                break;
            case R.id.otherBtn:
                if (isFirstClick) {
                    isFirstClick = false;
                    createOtherPopup();
                }
                break;
            case R.id.tab_baby:
                banner.setFocusable(true);
                // Scrolls to the offsets captured in onWindowFocusChanged; they are 0 until the
                // window has gained focus.
                nv_content.scrollTo(0, tabTop1);
                break;
            case R.id.tab_comment:
                comment_content.setFocusable(true);
                nv_content.scrollTo(0, tabTop2);
                break;
            case R.id.tab_details:
                detail_content.setFocusable(true);
                nv_content.scrollTo(0, tabTop3);
                break;
            case R.id.go_top_btn:
                nv_content.fullScroll(ScrollView.FOCUS_UP);
                break;
            case R.id.close_popupWindow:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.bottom_share_wechat:
                sharePopupWindow.dismiss();
                //分享到聊天界面
                fun_handleShare(0);
                break;
            case R.id.bottom_share_wxcircle:
                Toast.makeText(getApplicationContext(), "抱歉亲，暂时不支持转发至朋友圈", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bottom_share_qq:
                Toast.makeText(getApplicationContext(), "抱歉亲，暂时不支持转发给QQ好友", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bottom_share_qzone:
                Toast.makeText(getApplicationContext(), "抱歉亲，暂时不支持转发至QQ空间", Toast.LENGTH_SHORT).show();
                break;
            case R.id.bottom_share_sina:
                Toast.makeText(getApplicationContext(), "抱歉亲，暂时不支持转发至微博", Toast.LENGTH_SHORT).show();
                break;
            case R.id.share_cancel:
                sharePopupWindow.dismiss();
                break;
            case R.id.other_closeBtn:
                otherPopupWindow.dismiss();
                break;
            case R.id.other_goHome: {
                otherPopupWindow.dismiss();
                Intent startIntent = new Intent(this, MainActivity.class);
                startIntent.putExtra("index_flag", 1);
                startActivity(startIntent);
                break;
            }
            case R.id.other_goSearch: {
                otherPopupWindow.dismiss();
                Intent startIntent = new Intent(this, GoodSearch.class);
                startIntent.putExtra("promoKeyWord", "搜索你喜欢的商品");
                startActivity(startIntent);
                break;
            }
            case R.id.other_goCart:
                // Without a token, this goes straight to the login page instead of the login
                // dialog used elsewhere.
                if (!userToken.isEmpty()) {
                    otherPopupWindow.dismiss();
                    app.setFromGoodDetail(true);
                    Intent startIntent = new Intent(this, MainActivity.class);
                    startIntent.putExtra("index_flag", 2);
                    startActivityForResult(startIntent, 123);
                } else {
                    otherPopupWindow.dismiss();
                    startActivity(new Intent(getApplicationContext(), LoginIndex.class));
                }
                break;
            case R.id.other_goWord:
                if (!userToken.isEmpty()) {
                    otherPopupWindow.dismiss();
                    startActivity(new Intent(this, AddMsg.class));
                } else {
                    otherPopupWindow.dismiss();
                    startActivity(new Intent(getApplicationContext(), LoginIndex.class));
                }
                break;
        }
    }

    /**
     * Shares the goods as a mini program card after checking that WeChat is installed and supports
     * sharing. The invite id comes from the 'INVITE' preferences with 0 as the default, and the
     * path carries it along with the sku and goods ids. Example: invite 0, sku 12 and goods 5 give
     * '...?invitation_id=0&id=12&goods_id=5'. flag is passed through to the share utility.
     */
    private void fun_handleShare(int flag) {

        boolean installedWX = weChatShareUtils.isInstalledWX();
        if (installedWX) {
            boolean supportWX = weChatShareUtils.isSupportWX();
            if (supportWX) {
                try {
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("INVITE", Context.MODE_PRIVATE);
                    int invite = sp.getInt("invite", 0);

                    String goodsName = goodsList.getString("goods_show_name");
                    String path = "/pages/goods-details/goods-details?invitation_id=" + invite + "&id=" + sku_id + "&goods_id=" + goods_id;
                    // Uses the bundled logo when getNetOrBitmap has not produced a bitmap yet.
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_good);
                    }

                    weChatShareUtils.shareMiniProgram(path, goodsName, bitmap, "我在优品汇发现了一个不错的商品，赶快来看看吧。", flag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToolUtils.midToast(getApplicationContext(), "手机上微信版本不支持分享功能", 1000);
            }
        } else {
            ToolUtils.midToast(getApplicationContext(), "未安装微信，请安装后再试！", 1000);
        }

    }

    @SuppressLint({"NonConstantResourceId", "ResourceAsColor"})
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.show_name:
                ToolUtils.copyText(getApplicationContext(), mClipData, mClipboardManager, show_name.getText().toString());
                break;
        }
        return false;
    }

    /**
     * Reads the field, adds one while the count is below stock_num, and copies the count to the
     * summary row. The plus button is disabled once the count equals stock. Example: stock 3 and
     * field '2' give 3 with plus disabled. An empty field does nothing.
     */
    private void addNum() {
        if (!TextUtils.isEmpty(good_num_et.getText().toString())) {
            num = Integer.parseInt(good_num_et.getText().toString());
            if (num < stock_num) {
                num += 1;
                good_num_et.setText(String.valueOf(num));
                choose_num.setText(num + "件");
                sub_num_btn.setEnabled(true);
            }

            if (num == stock_num) {
                add_num_btn.setEnabled(false);
            }
        }

    }


    /**
     * Counterpart of addNum with a floor of 1. For example, field '2' becomes 1 and disables
     * minus; any decrease re-enables plus.
     */
    private void subNum() {
        if (!TextUtils.isEmpty(good_num_et.getText().toString())) {
            num = Integer.parseInt(good_num_et.getText().toString());
            if (num > 1) {
                num -= 1;
                good_num_et.setText(String.valueOf(num));
                choose_num.setText(num + "件");
                add_num_btn.setEnabled(true);
            }
            if (num == 1) {
                sub_num_btn.setEnabled(false);
            }
        }
    }

    //检查库存
    private void checkNum(int sku_id, int num) {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Sends the chosen SKU and quantity to the order page as a one-row list of maps, wrapped in an
     * outer ArrayList under 'list', with cart_flag 'isFromDetail'. With sku_id 0 it only shows a
     * toast, and the popup stays open.
     */
    private void goGoodOrder() {
        if (sku_id != 0) {
            // Only the popup's buy buttons reach this method, so popupWindow has already been
            // created.
            popupWindow.dismiss();
            List<Map<String, Object>> goodsRows = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = new HashMap<>();
            map.put("sku_id", sku_id);
            map.put("goods_nums", num);

            goodsRows.add(map);
            //跳转到订单页，传入goodsRows
            Intent startIntent = new Intent(this, GoodOrder.class);
            Bundle bundle = new Bundle();
            ArrayList recordList = new ArrayList<>();
            recordList.add(goodsRows);
            bundle.putParcelableArrayList("list", recordList);
            bundle.putString("cart_flag", "isFromDetail");
            startIntent.putExtras(bundle);
            startActivity(startIntent);
        } else {
            ToolUtils.midToast(getApplicationContext(), "请选择商品属性", 400);
        }

    }

    /**
     * Opens the evaluation page with one map describing the goods as last loaded. It uses
     * goodsList's own sku_id and the attribute labels from the last goods response, wrapped like
     * goGoodOrder's payload but under 'goods_list'.
     */
    private void goGoodEvaluation() {
        try {
            List<Map<String, Object>> goodsRows = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = new HashMap<>();
            map.put("goods_id", goodsList.getInt("goods_id"));
            map.put("sku_id", goodsList.getInt("sku_id"));
            map.put("show_name", goodsList.getString("goods_show_name"));
            map.put("goods_price", goodsList.getString("goods_price"));
            map.put("member_price", goodsList.getString("member_price"));
            map.put("strikethrough_price", goodsList.getString("strikethrough_price"));
            map.put("image", Helper.fixImgUrl(goodsList.getString("image")));
            map.put("selected_attr_1", selected_attr_1);
            map.put("selected_attr_2", selected_attr_2);


            goodsRows.add(map);
            Intent intent = new Intent(getApplicationContext(), GoodEvaluation.class);
            Bundle bundle = new Bundle();
            ArrayList recordList = new ArrayList<>();
            recordList.add(goodsRows);
            bundle.putParcelableArrayList("goods_list", recordList);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the login token again, since the user may have logged in after this page opened. A
     * logged-in user who is not yet a member gets an 'orderVip' request, whose result goes to
     * handler case 6; members get no request. Without a token the login dialog opens, and both of
     * its buttons re-arm isVipFirstClick.
     */
    private void orderVip() {
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        if (!userToken.isEmpty()) {
            if (!Helper.getIsVip(getApplicationContext(), "isVip")) {
                AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(this);
                try {
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Map<String, Object> map = new HashMap<>();
                            map.put("source", "android");
                            map.put("user_token", userToken);

                            JSONObject jsonObject = Helper.httpRequest("orderVip", map);
                            isVipFirstClick = true;
                            loading_dialog.dismiss();
                            Message msg = handler.obtainMessage();
                            msg.obj = jsonObject;
                            msg.what = 6;
                            handler.sendMessage(msg);
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            dialogUtils = AlertDialogUtils.getInstance();
            AlertDialogUtils.showLoginDialog(GoodDetail.this);
            dialogUtils.setMonDialogButtonClickListener(new AlertDialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onPositiveButtonClick(AlertDialog alertDialog) {
                    isVipFirstClick = true;
                    alertDialog.dismiss();
                    startActivity(new Intent(GoodDetail.this, LoginIndex.class));
                }

                @Override
                public void onNegativeButtonClick(AlertDialog alertDialog) {
                    isVipFirstClick = true;
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * Bound to the looper of the thread that creates the activity, so the worker threads' results
     * are applied on the main thread. Message codes: 1 initial goods, 2 reviews, 3 SKU reload, 4
     * cart count, 5 add to cart, 6 member order. A null response shows a network toast, and code
     * 1000 is the branch that reads 'data'; other codes mostly show the server's msg.
     */
    public Handler handler = new Handler() {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            JSONObject jsonObject;
            switch (what) {
                case 1:
                    try {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            // Restores the content panel in case an earlier offline attempt
                            // swapped in the network panel.
                            if (jsonObject.getInt("code") == 1000) {
                                container.setVisibility(View.VISIBLE);
                                network_container.setVisibility(View.GONE);

                                JSONObject data = jsonObject.getJSONObject("data");

                                JSONArray imgLists = data.getJSONArray("imgLists");

                                goodsList = data.getJSONObject("goods");
                                JSONArray cateArray = data.getJSONArray("attrCate");
                                attrLists = data.getJSONArray("attrLists");

                                // Each category's selected_attr_id is the option the server
                                // preselected for this SKU, and selected_attr is its label.
                                int attr_1_id = cateArray.getJSONObject(0).getInt("selected_attr_id");
                                int attr_2_id = cateArray.getJSONObject(1).getInt("selected_attr_id");
                                selected_attr_1 = cateArray.getJSONObject(0).getString("selected_attr");
                                selected_attr_2 = cateArray.getJSONObject(1).getString("selected_attr");
                                // fun_getCate marks the unavailable options for the preselected
                                // pair. Its result becomes the attrCate field that the tap
                                // handlers edit later.
                                attrCate = fun_getCate(attr_1_id, attr_2_id, attrLists, cateArray);

                                is_on_sale = goodsList.getInt("is_on_sale");
                                // For goods not on sale, the selection ids start at 0 instead of
                                // the preselected pair.
                                if (is_on_sale == 1) {
                                    attr_1_selected_id = attr_1_id;
                                    attr_2_selected_id = attr_2_id;
                                } else {
                                    attr_1_selected_id = 0;
                                    attr_2_selected_id = 0;
                                }

                                JSONArray attr_1_list = attrCate.getJSONObject(0).getJSONArray("attr_1_list");
                                JSONArray attr_2_list = attrCate.getJSONObject(1).getJSONArray("attr_2_list");

                                // When on sale, the preselected option is checked. When not on
                                // sale, it is unchecked and, in the first category, also disabled;
                                // in the second category it is only unchecked and stays enabled.
                                for (int i = 0; i < attr_1_list.length(); i++) {
                                    attr_1_list.getJSONObject(i).put("isChecked", false);
                                    if (attr_1_list.getJSONObject(i).getInt("attr_1_id") == attrCate.getJSONObject(0).getInt("selected_attr_id")) {
                                        if (goodsList.getInt("is_on_sale") == 1) {
                                            attr_1_list.getJSONObject(i).put("isChecked", true);
                                        } else {
                                            attr_1_list.getJSONObject(i).put("isChecked", false);
                                            attr_1_list.getJSONObject(i).put("disabled", true);
                                        }
                                    } else {
                                        attr_1_list.getJSONObject(i).put("isChecked", false);
                                    }
                                }

                                for (int i = 0; i < attr_2_list.length(); i++) {
                                    attr_2_list.getJSONObject(i).put("isChecked", false);
                                    if (attr_2_list.getJSONObject(i).getInt("attr_2_id") == attrCate.getJSONObject(1).getInt("selected_attr_id")) {
                                        if (goodsList.getInt("is_on_sale") == 1) {
                                            attr_2_list.getJSONObject(i).put("isChecked", true);
                                        } else {
                                            attr_2_list.getJSONObject(i).put("isChecked", false);
                                            attr_2_list.getJSONObject(i).put("disabled", false);
                                        }
                                    } else {
                                        attr_2_list.getJSONObject(i).put("isChecked", false);
                                    }
                                }

                                // An empty image list falls back to one default picture, so the
                                // banner and counter always have at least one item.
                                if (imgLists.length() != 0) {
                                    for (int i = 0; i < imgLists.length(); i++) {
                                        GoodDetail.this.imgLists.add(Helper.fixImgUrl(imgLists.getJSONObject(i).getString("img_url")));
                                    }
                                } else {
                                    GoodDetail.this.imgLists.add("https://www.shop.example/media/images/default-picture.jpg");
                                }
                                gs_price.setText(goodsList.getString("goods_price"));
                                String member_price = goodsList.getString("member_price");
                                String strikethrough_price = goodsList.getString("strikethrough_price");
                                showVipPrice(member_price, strikethrough_price);
                                show_name.setText(goodsList.getString("goods_show_name"));
                                // Example: labels 'Red' and 'L' show 'Red , L , '.
                                choose_specs.setText(selected_attr_1 + " , " + selected_attr_2 + " , ");
                                choose_num.setText(num + "件");
                                stock_num = goodsList.getInt("stock");
                                String goodsDetail = goodsList.getString("goods_details");
                                RichText.initCacheDir(GoodDetail.this);
                                // Renders the goods_details markup into the goods_details view.
                                // Image taps open the same preview gallery as the banner, and the
                                // cache directory is set just before.
                                RichText.from(goodsDetail)
                                        .bind(GoodDetail.this)
                                        .showBorder(false)
                                        .size(Integer.MAX_VALUE, Integer.MIN_VALUE) // 图片的大小
                                        //设置图片点击事件
                                        .imageClick(new OnImageClickListener() {
                                            @Override
                                            public void imageClicked(List<String> imageUrls, int position) {
                                                fun_imagePreview(imageUrls, position);
                                            }
                                        })
                                        //允许超链接
                                        .clickable(true)
                                        .into(goods_details);

                                goodBannerAdapter.setData(GoodDetail.this.imgLists);
                                // The counter shows the adapter's item count and the 1-based
                                // current page.
                                allCount = goodBannerAdapter.getItemCount() + "";
                                count.setText(allCount);
                                current = (banner_vp.getCurrentItem() + 1) + "";
                                current_index.setText(current);

                                // Swaps the bottom bar between its on-sale and not-on-sale
                                // layouts.
                                if (is_on_sale == 1) {
                                    cartBuy_isOnSaleBtn.setVisibility(View.VISIBLE);
                                    cartBuy_isNoOnSaleBtn.setVisibility(View.GONE);
                                } else {
                                    cartBuy_isOnSaleBtn.setVisibility(View.GONE);
                                    cartBuy_isNoOnSaleBtn.setVisibility(View.VISIBLE);
                                }

                            } else {
                                ToolUtils.midToast(GoodDetail.this, jsonObject.getString("msg"), 1000);
                            }
                        } else {
                            ToolUtils.midToast(GoodDetail.this, "网络异常", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Builds one map per review, with a placeholder text when the content is empty.
                // The review block is hidden when the page has no reviews, while the grades and
                // the total are always filled.
                case 2:
                    try {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONArray lists = data.getJSONArray("lists");
                                JSONObject gradeObj = data.getJSONObject("grade");
                                int totalCount = data.getInt("total_count");

                                if (lists.length() != 0) {
                                    for (int i = 0; i < lists.length(); i++) {
                                        JSONObject comment = lists.getJSONObject(i);

                                        Map<String, Object> map = new HashMap<>();
                                        String headImg = Helper.fixImgUrl(comment.getString("head_img"));
                                        String content = comment.getString("content");
                                        if (TextUtils.equals(content, "")) {
                                            content = "该用户没有填写评价内容！";
                                        } else {
                                            content = comment.getString("content");
                                        }
                                        List<Map<String, Object>> list = new ArrayList<>();
                                        // 'images' is first read as text. An empty string gives a
                                        // null image list; otherwise the same key is read as an
                                        // array of objects that each have a 'url'.
                                        if (!TextUtils.isEmpty(comment.getString("images"))) {
                                            JSONArray images = comment.getJSONArray("images");
                                            for (int j = 0; j < images.length(); j++) {
                                                JSONObject image = images.getJSONObject(j);
                                                Map<String, Object> imageMap = new HashMap<>();
                                                String url = Helper.fixImgUrl(image.getString("url"));
                                                imageMap.put("url", url);
                                                list.add(imageMap);
                                            }
                                        } else {
                                            list = null;
                                        }

                                        map.put("user_name", comment.getString("user_name"));
                                        map.put("head_img", headImg);
                                        map.put("eval_content", content);
                                        map.put("evalImageList", list);
                                        evalList.add(map);
                                    }
                                }
                                if (lists.length() != 0) {
                                    eval_content.setVisibility(View.VISIBLE);
                                } else {
                                    eval_content.setVisibility(View.GONE);
                                }

                                String starDescribe = gradeObj.getString("star_describe");
                                String starLogistics = gradeObj.getString("star_logistics");
                                String starAttitude = gradeObj.getString("star_attitude");

                                star_describe.setText(starDescribe);
                                star_logistics.setText(starLogistics);
                                star_attitude.setText(starAttitude);
                                total_count.setText("(" + totalCount + ")");
                                goodDetailEvalAdapter.setData(evalList);
                            } else {
                                ToolUtils.midToast(GoodDetail.this, jsonObject.getString("msg"), 1000);
                            }
                        } else {
                            ToolUtils.midToast(GoodDetail.this, "网络异常,请检查下网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // The local attrCate shadows the field, so only the selected labels are read here,
                // and the field's in-place attribute flags survive the reload. getGoodsDe emptied
                // imgLists, so the banner shows only the new SKU's images. initPopupViewData then
                // updates the popup footer for the new stock and sale state.
                case 3:
                    try {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                goodsList = data.getJSONObject("goods");
                                JSONArray imgLists = data.getJSONArray("imgLists");
                                JSONArray attrCate = data.getJSONArray("attrCate");
                                selected_attr_1 = attrCate.getJSONObject(0).getString("selected_attr");
                                selected_attr_2 = attrCate.getJSONObject(1).getString("selected_attr");
                                is_on_sale = goodsList.getInt("is_on_sale");

                                if (imgLists.length() != 0) {
                                    for (int i = 0; i < imgLists.length(); i++) {
                                        GoodDetail.this.imgLists.add(Helper.fixImgUrl(imgLists.getJSONObject(i).getString("img_url")));
                                    }
                                } else {
                                    GoodDetail.this.imgLists.add("https://www.shop.example/media/images/default-picture.jpg");
                                }
                                gs_price.setText(goodsList.getString("goods_price"));
                                String member_price = goodsList.getString("member_price");
                                String strikethrough_price = goodsList.getString("strikethrough_price");
                                showVipPrice(member_price, strikethrough_price);
                                show_name.setText(goodsList.getString("goods_show_name"));
                                choose_specs.setText(selected_attr_1 + " , " + selected_attr_2 + " , ");
                                stock_num = goodsList.getInt("stock");
                                String goodsDetail = goodsList.getString("goods_details");
                                RichText.initCacheDir(GoodDetail.this);
                                RichText.from(goodsDetail)
                                        .bind(GoodDetail.this)
                                        .showBorder(false)
                                        .size(Integer.MAX_VALUE, Integer.MIN_VALUE) // 图片的大小
                                        .imageClick(new OnImageClickListener() {
                                            @Override
                                            public void imageClicked(List<String> imageUrls, int position) {
                                                fun_imagePreview(imageUrls, position);
                                            }
                                        })
                                        //允许超链接
                                        .clickable(true)
                                        .into(goods_details);

                                goodBannerAdapter.setData(GoodDetail.this.imgLists);
                                allCount = goodBannerAdapter.getItemCount() + "";
                                count.setText(allCount);
                                current = (banner_vp.getCurrentItem() + 1) + "";
                                current_index.setText(current);

                                if (is_on_sale == 1) {
                                    cartBuy_isOnSaleBtn.setVisibility(View.VISIBLE);
                                    cartBuy_isNoOnSaleBtn.setVisibility(View.GONE);
                                } else {
                                    cartBuy_isOnSaleBtn.setVisibility(View.GONE);
                                    cartBuy_isNoOnSaleBtn.setVisibility(View.VISIBLE);
                                }

                                initPopupViewData();
                            } else {
                                Toast.makeText(GoodDetail.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            ToolUtils.midToast(GoodDetail.this, "网络异常，请检查网络", 1000);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Shows the cart count as a badge, hidden at '0', and caches it on the application
                // object that onCreate reads. Code -1009 just hides the badge.
                case 4:
                    try {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                JSONObject cartGoodsNums = data.getJSONObject("cartGoodsNums");
                                String cartGoodsNumsString = cartGoodsNums.getString("count");
                                if (cartGoodsNumsString.equals("0")) {
                                    cart_count.setVisibility(View.GONE);
                                } else {
                                    cart_count.setVisibility(View.VISIBLE);
                                    cart_count.setText(cartGoodsNumsString);
                                }
                                app.setCartGoodsNums(cartGoodsNumsString);
                            } else if (jsonObject.getInt("code") == -1009) {
                                cart_count.setVisibility(View.GONE);
                            }
                        } else {
                            ToolUtils.midToast(GoodDetail.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // After a successful add, the badge count is fetched again, the sheet closes, and
                // the application is flagged to refresh the cart.
                case 5:
                    try {
                        jsonObject = (JSONObject) msg.obj;

                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                getShoppingCartGoodsNums();

                                popupWindow.dismiss();
                                ToolUtils.midToast(getApplicationContext(), "亲亲，已在购物车等您了~", 400);
                                app.setCartRefresh(true);
                            } else {
                                ToolUtils.midToast(getApplicationContext(), jsonObject.getString("msg"), 1000);
                            }
                        } else {
                            ToolUtils.midToast(GoodDetail.this, "网络异常，请检查网络", 1000);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Passes order_id, order_sn and amount from the member order to the payment page.
                // Other codes are ignored.
                case 6:
                    try {
                        jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                Intent startIntent = new Intent(GoodDetail.this, VipPayment.class);
                                startIntent.putExtra("order_id", data.getString("order_id"));
                                startIntent.putExtra("order_sn", data.getString("order_sn"));
                                startIntent.putExtra("amount", data.getString("amount"));
                                startActivity(startIntent);
                            }
                        } else {
                            ToolUtils.midToast(GoodDetail.this, "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    //获取购物车商品数量
    private void getShoppingCartGoodsNums() {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_token", userToken);
                    // The response goes to handler case 4, which updates the badge and the cached
                    // count.
                    JSONObject jsonObject = Helper.httpRequest("getShoppingCartGoodsNums", map);
                    Message msg = handler.obtainMessage();
                    msg.obj = jsonObject;
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the item as a JSON body with the quantity under 'goods_num' and routes the reply to
     * handler case 5.
     */
    private void addGoods(int sku_id, int goods_num) {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Map<String, Object> map = new HashMap();
                    map.put("sku_id", sku_id);
                    map.put("goods_num", goods_num);
                    map.put("user_token", userToken);

                    JSONObject jsonObject = Helper.httpRequestJson("addGoods", new JSONObject(map));
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    msg.obj = jsonObject;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the share sheet at the bottom of layout_parent, 550 pixels high, reusing the inflated
     * view across openings; dismissing it re-arms isFirstClick. initSharePopupView then wires each
     * platform button to onClick, where only the chat option shares and the others show a notice.
     */
    private void createSharePopup() {
        if (sharePopupView == null) {
            sharePopupView = LayoutInflater.from(this).inflate(R.layout.popup_share, null);
        }
        //各个参数
        sharePopupWindow = new PopupWindow(sharePopupView, ViewGroup.LayoutParams.MATCH_PARENT, 550, true);

        //设置弹出动画
        sharePopupWindow.setAnimationStyle(R.style.share_animation);
        //显示位置
        sharePopupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.BOTTOM, 0, 0);

        //设置背景变暗
        ToolUtils.setAlpha(GoodDetail.this, 0.4f);
        //popupWindow 消失事件
        sharePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isFirstClick = true;
                //设置背景变亮
                ToolUtils.setAlpha(GoodDetail.this, 1f);
            }
        });
        //各分享方式事件
        initSharePopupView();
    }

    private void initSharePopupView() {
        //分享平台
        bottom_share_wechat = sharePopupView.findViewById(R.id.bottom_share_wechat);
        bottom_share_wxcircle = sharePopupView.findViewById(R.id.bottom_share_wxcircle);
        bottom_share_qq = sharePopupView.findViewById(R.id.bottom_share_qq);
        bottom_share_qzone = sharePopupView.findViewById(R.id.bottom_share_qzone);
        bottom_share_sina = sharePopupView.findViewById(R.id.bottom_share_sina);
        share_cancel = sharePopupView.findViewById(R.id.share_cancel);

        bottom_share_wechat.setOnClickListener(this);
        bottom_share_wxcircle.setOnClickListener(this);
        bottom_share_qq.setOnClickListener(this);
        bottom_share_qzone.setOnClickListener(this);
        bottom_share_sina.setOnClickListener(this);
        share_cancel.setOnClickListener(this);
    }

    /**
     * Instance from AlertDialogUtils.getInstance(), used to attach button callbacks to the login
     * dialog shown by showLoginDialog.
     */
    private AlertDialogUtils dialogUtils;

    /**
     * Downloads the share image into the bitmap field on a worker thread without waiting. Nothing
     * is posted to the handler, so fun_handleShare uses whatever bitmap is present when the user
     * taps.
     */
    private void getNetOrBitmap(String urlStr) {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    bitmap = weChatShareUtils.netToLoacalBitmap(urlStr);
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //弹出PopupWindow
    private void createOtherPopup() {
        // Shows the shortcuts sheet at the top of layout_parent, 530 pixels high, with its view
        // inflated once and reused; dismissing it undims the background and re-arms isFirstClick.
        // Its buttons go home, to search, to the cart or to the message page, and the last two
        // need a login.
        if (otherPopupView == null) {
            otherPopupView = LayoutInflater.from(this).inflate(R.layout.popup_other, null);
        }
        otherPopupWindow = new PopupWindow(otherPopupView,
                ViewGroup.LayoutParams.MATCH_PARENT, 530, true);

        //设置弹出动画
        otherPopupWindow.setAnimationStyle(R.style.OtherPopup);
        //显示位置
        otherPopupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.TOP, 0, 0);

        //设置背景变暗
        ToolUtils.setAlpha(this, 0.4f);
        //popupWindow 消失事件
        otherPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isFirstClick = true;
                //设置背景变亮
                ToolUtils.setAlpha(GoodDetail.this, 1f);
            }
        });
        //各按钮事件
        initOtherPopupView();
    }

    private void initOtherPopupView() {
        other_closeBtn = otherPopupView.findViewById(R.id.other_closeBtn);


        other_goHome = otherPopupView.findViewById(R.id.other_goHome);
        other_goSearch = otherPopupView.findViewById(R.id.other_goSearch);
        other_goCart = otherPopupView.findViewById(R.id.other_goCart);
        other_goWord = otherPopupView.findViewById(R.id.other_goWord);

        other_closeBtn.setOnClickListener(this);
        other_goHome.setOnClickListener(this);
        other_goSearch.setOnClickListener(this);
        other_goCart.setOnClickListener(this);
        other_goWord.setOnClickListener(this);
    }


    /**
     * Handles the return from the cart tab opened with request code 123. Result 123 fetches the
     * cart count again and resets the application's stored result code to -1; other results change
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + resultCode);
        if (requestCode == 123) {
            switch (resultCode) {
                case 123:
                    //刷新购物车
                    getShoppingCartGoodsNums();
                    app.setResultCode(-1);
                    break;
            }
        }
    }
}
