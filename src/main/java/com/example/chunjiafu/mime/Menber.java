/*
 * Runs the account page as a fragment. With a stored user token it shows the profile, team counts,
 * wallet amounts and order badges; without one it shows a locked default state. onResume starts
 * two background requests, one for the profile and one for order and after-sale counts, and each
 * posts its JSON to a shared main-thread Handler that tells them apart by message code 2 or 1.
 * Most entries get their click listener only after a successful profile load, while login,
 * register and share are wired in initView. The invite poster flow fetches a mini-program code
 * image, caches it in an in-memory LRU cache, shows it in a dialog and can save the dialog layout
 * as a PNG after a storage permission check.
 */
package com.example.chunjiafu.mime;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.HttpUtil;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.ImageRound;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.custom.WeChatShareUtils;
import com.example.chunjiafu.login.LoginIndex;
import com.example.chunjiafu.login.LoginRegister;
import com.example.chunjiafu.mime.mime.activity.ViewPersonInfo;
import com.example.chunjiafu.mime.mime.activity.ViewSetting;
import com.example.chunjiafu.mime.mime.address.ViewAddressList;
import com.example.chunjiafu.mime.mime.imcome.ViewPersonIncome;
import com.example.chunjiafu.mime.mime.leaveword.LeaveWords;
import com.example.chunjiafu.mime.mime.promo.ViewPersonPromotion;
import com.example.chunjiafu.mime.order.eval_center.EvalCenter;
import com.example.chunjiafu.mime.order.my_order.MyOrder;
import com.example.chunjiafu.mime.refundsale.ViewRefundSaleList;
import com.example.chunjiafu.mime.vip_payment.VipPayment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for each tappable view it wires, and dispatches on view id in
 * onClick.
 */
public class Menber extends Fragment implements  View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult; any other code there is ignored.
     */
    private static final int REQUEST_STATE_CODE = 1010;
    private static final String TAG = "member";

    private String mParam1;
    private String mParam2;

    /**
     * Kept across onCreateView calls, so the layout is inflated once per fragment instance, while
     * initView still re-finds every child on each call.
     */
    private View viewRoot; /* 缓存的根view */
    private TextView u_name,u_mobile,vip_img;
    private TextView v_login,v_reg;
    private LinearLayout notLogin;
    private RelativeLayout u_user;
    private String user_token,name,phone;
    private Context context;
    private LinearLayout income,promotion,person_info,qrcode,leave_words,address,
            normal,member,total,after_sale,
            estimate,ready,collected,upgrade;
    private String unsettled,settled,all,putong,vip;
    private LinearLayout allOrders, orderToPay, orderToDelivery, orderToReceived, orderToEvaluate;
    private TextView txt_01, txt_02;
    /**
     * Badges over the five order entries (to pay, to ship, to receive, to review and after-sale),
     * filled from message 1 and hidden when logged out or when counts are missing.
     */
    private TextView dzf_cart_count,dfh_cart_count,dsh_cart_count,pj_cart_count,tk_cart_count;
    ImageRound circleImage;
    TextView nickname,mobile;
    ImageView setting,icon_share_mini;
    /**
     * Last profile payload and its members and wallet sub-objects, replaced on each successful
     * profile load.
     */
    JSONObject resData = null;
    JSONObject members = null;
    JSONObject bonus = null;
    private TextView normal_txt,member_txt,total_txt,ready_txt,collected_txt;
    /**
     * Current avatar URL, set from the profile load or from the avatar stored by the info screen,
     * and passed to the settings screen.
     */
    private String headImg;
    /**
     * Holds the share thumbnail, which is decoded from resources on each tap of the share icon.
     */
    private Bitmap bitmap = null;
    /**
     * Guards the upgrade entry against a second order request; it is cleared on click and set back
     * once orderVip gets any reply or finds no network.
     */
    private Boolean isFirstClick = true;
    private boolean isCanClick;
    private AlertDialog loading,loading2;
    /**
     * Only the key code is stored here, so the invite picture is requested once and reused while
     * the cache keeps it.
     */
    private LruCache<String,Bitmap> mMemoryCache;//二维码图片缓存
    private boolean isVIP;
    private WeChatShareUtils weChatShareUtils;//微信小程序分享封装类
    private Dialog dialog;//弹出海报框
    private View share_code;  /* 弹出分享码框 */
    private LinearLayout layout_poster;
    private ImageView qr_code;
    private Button btn_save,btn_cancel;
    private boolean isFastClick = true;
    /**
     * Poster snapshot kept between savePoster and the permission callback, which saves it after a
     * grant.
     */
    private Bitmap mBitmap;
    /**
     * Application object whose cart count and refresh flag are reset when the server reports the
     * session as ended.
     */
    private MyApplication app;

    /* 监听网络状态的广播 */
    private NetworkChangeReceiver networkChangeReceiver;
    private IntentFilter intentFilter;


    public Menber() {

    }


    /**
     * Puts both strings in the arguments bundle, so they survive recreation and are read back in
     * onCreate.
     */
    public static Menber newInstance(String param1, String param2) {
        Menber fragment = new Menber();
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

        // Share helper fetched once per fragment and used by the share icon branch of onClick.
        weChatShareUtils = WeChatShareUtils.getInstance(getActivity());

        /* 注册网络变化广播 */
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The refresh action is part of the filter, but onReceive acts only on connectivity
        // changes, so refresh broadcasts reach it without effect.
        intentFilter.addAction("refresh");
        networkChangeReceiver = new NetworkChangeReceiver();
        // Registered against the host activity here and unregistered in onDestroy; the two calls
        // must stay paired.
        getActivity().registerReceiver(networkChangeReceiver, intentFilter);

        //获取系统分配给每个app的内存并缓存至1/8
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        // Sizes are in kilobytes on both sides. A 256 MB heap gives 262144 KB and a 32768 KB
        // budget, and a 580 by 580 ARGB_8888 bitmap of 1345600 bytes counts as 1314 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                //重写此方法，决定图片的大小
                return bitmap.getByteCount() / 1024;
            }
        };

        // The cast requires the host application to be a MyApplication, or it throws
        // ClassCastException.
        app = (MyApplication) getActivity().getApplication();
    }

    /**
     * Inner class, so it can reach getActivity of the enclosing fragment when a broadcast arrives.
     */
    class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // getActivity is read at delivery time, and a missing active network is the only case
            // that shows a toast.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ConnectivityManager manager = (ConnectivityManager) getActivity()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                /* 判断网络是否可用 */
                NetworkInfo info = manager.getActiveNetworkInfo();

                if (info == null) {

                    InfoVerify.midToast(getActivity() ,"当前网络不可用");
                }
            }
        }
    }


    /* 已登录时刷新个人信息和订单数量，未登录时显示默认状态 */
    @Override
    public void onResume() {
        super.onResume();
        // The token is re-read on every resume, so a login or logout done on another screen shows
        // when the user comes back.
        user_token = Helper.getUserInfo(getContext(),"user_token");
        if (!user_token.isEmpty()) {
            // With a token, the profile and the order counts are fetched on separate threads, and
            // their replies reach the handler in either order as messages 2 and 1.
            try {
                initData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            getOrderCount();
        } else {
            /* 未登录 */
            setDefEnabled();
            // Badges are hidden here because setDefEnabled leaves them alone.
            dzf_cart_count.setVisibility(View.GONE);
            dfh_cart_count.setVisibility(View.GONE);
            dsh_cart_count.setVisibility(View.GONE);
            pj_cart_count.setVisibility(View.GONE);
            tk_cart_count.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onViewCreated(viewRoot, savedInstanceState);

        // Read before initView, which uses its length to decide whether the income block shows.
        user_token = Helper.getUserInfo(getContext(),"user_token");
        if (viewRoot == null) {

            viewRoot = inflater.inflate(R.layout.fragment_menber, container, false);

        }
        try {
            initView();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return viewRoot;
    }

    /**
     * Binds every view field from viewRoot and wires only the login, register and share clicks.
     * The remaining entries get this fragment as listener in setCanClick after a successful
     * profile load, so before that they ignore taps. It must run before onResume touches any view
     * field.
     */
    public void initView() throws JSONException {
        icon_share_mini = viewRoot.findViewById(R.id.icon_share);
        icon_share_mini.setOnClickListener(this);
        // upgrade is bound here, but its listener comes from setCanClick.
        upgrade = viewRoot.findViewById(R.id.upgrade);

        notLogin = viewRoot.findViewById(R.id.not_login);
        v_login = viewRoot.findViewById(R.id.v_login);
        v_login.setOnClickListener(this);
        v_reg = viewRoot.findViewById(R.id.v_reg);
        v_reg.setOnClickListener(this);

        u_user = viewRoot.findViewById(R.id.u_user);
        u_name = viewRoot.findViewById(R.id.u_name);
        u_mobile = viewRoot.findViewById(R.id.u_mobile);
        vip_img = viewRoot.findViewById(R.id.vip_img);
        setting = viewRoot.findViewById(R.id.setting);
        person_info = viewRoot.findViewById(R.id.person_info);
        normal = viewRoot.findViewById(R.id.normal);
        member = viewRoot.findViewById(R.id.member);
        total = viewRoot.findViewById(R.id.total);
        estimate = viewRoot.findViewById(R.id.estimate);
        ready = viewRoot.findViewById(R.id.ready);
        collected = viewRoot.findViewById(R.id.collected);
        qrcode = viewRoot.findViewById(R.id.show_code);
        leave_words = viewRoot.findViewById(R.id.leave_words);
        income = viewRoot.findViewById(R.id.profit);
        allOrders = viewRoot.findViewById(R.id.all_order);
        orderToPay = viewRoot.findViewById(R.id.order_to_pay);
        orderToDelivery = viewRoot.findViewById(R.id.order_to_delivered);
        orderToReceived = viewRoot.findViewById(R.id.order_to_received);
        orderToEvaluate = viewRoot.findViewById(R.id.order_to_evaluated);
        after_sale = viewRoot.findViewById(R.id.after_sale);

        dzf_cart_count = viewRoot.findViewById(R.id.dzf_cart_count);
        dfh_cart_count = viewRoot.findViewById(R.id.dfh_cart_count);
        dsh_cart_count = viewRoot.findViewById(R.id.dsh_cart_count);
        pj_cart_count = viewRoot.findViewById(R.id.pj_cart_count);
        tk_cart_count = viewRoot.findViewById(R.id.tk_cart_count);

        circleImage = viewRoot.findViewById(R.id.head_img);
        nickname = viewRoot.findViewById(R.id.nickname);
        mobile = viewRoot.findViewById(R.id.mobile);
        normal_txt = viewRoot.findViewById(R.id.normal_txt);
        member_txt = viewRoot.findViewById(R.id.member_txt);
        total_txt = viewRoot.findViewById(R.id.total_txt);
        ready_txt = viewRoot.findViewById(R.id.ready_txt);
        collected_txt = viewRoot.findViewById(R.id.collected_txt);
        address = viewRoot.findViewById(R.id.address);

        // Logged out hides income and leaves the share icon as the layout sets it; logged in shows
        // both. setDefEnabled or setCanClick adjust them again later.
        if(user_token.length()==0) {
            income.setVisibility(View.GONE);
        } else {
            income.setVisibility(View.VISIBLE);
            icon_share_mini.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts the profile request on a new thread and always returns null; the result comes back
     * through the handler as message 2. Without a network it only shows a toast and sends no
     * message, so the page keeps its previous state.
     */
    public JSONObject initData() throws JSONException {

        if (!(InfoVerify.isConnectedNet(getActivity()))) {
            InfoVerify.midToast(getActivity(), "未连接网络");
        } else {
            loading2 = AlertDialogUtils.showLoadingDialog(getContext());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = handler.obtainMessage(); // 创建消息

                    Map<String, Object> offsetParams = new HashMap<String, Object>();
                    offsetParams.put("user_token", user_token);
                    // Blocks this worker until the reply or a failure. A null result is still sent
                    // and is dropped by the handler.
                    JSONObject data = Helper.httpRequest("personCenter", offsetParams, "POST");
                    // The loading dialog is dismissed from the worker as soon as the request
                    // returns, before the message is posted.
                    loading2.dismiss();
                    msg.what = 2;
                    msg.obj = data;
                    handler.sendMessage(msg); // 发送消息
                }
            }).start();
        }

        return null;
    }

    /**
     * Built with the callback constructor, so it binds to the Looper of the thread that creates
     * the fragment and runs every callback there. Message 1 carries order counts from
     * getOrderCount and message 2 carries the profile from initData.
     */
    private Handler handler = new Handler(new Handler.Callback(){
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                JSONObject data;
                JSONArray dataArray;
                try {
                    data = (JSONObject) msg.obj;
                    // getOrderCount adds both keys only when both of its requests succeed. Any
                    // other outcome sends an empty object, which falls to the else branch that
                    // hides all five badges.
                    if(data.has("aso_count_obj") && data.has("order_count_list")) {

                        JSONObject aso_count_obj = data.getJSONObject("aso_count_obj");
                        JSONArray order_count_list = data.getJSONArray("order_count_list");
                        // Each entry's order_code selects a badge: 1 to pay, 2 to ship, 3 to
                        // receive, 4 to review and 6 after-sale, and codes not listed are skipped.
                        // For example, {order_code:2, count:3} shows 3 on the ship badge, and
                        // count 0 hides it.
                        for (int i = 0; i < order_count_list.length(); i++) {
                            JSONObject itemObj = order_count_list.getJSONObject(i);
                            int order_code = itemObj.getInt("order_code");
                            switch (order_code) {
                                case 1:
                                    if (itemObj.getInt("count")!=0) {

                                        dzf_cart_count.setVisibility(View.VISIBLE);
                                        dzf_cart_count.setText(String.valueOf(itemObj.getInt("count")));
                                    } else {
                                        dzf_cart_count.setVisibility(View.GONE);
                                    }
                                    break;
                                case 2:
                                    if (itemObj.getInt("count")!=0) {

                                        dfh_cart_count.setVisibility(View.VISIBLE);
                                        dfh_cart_count.setText(String.valueOf(itemObj.getInt("count")));
                                    } else {
                                        dfh_cart_count.setVisibility(View.GONE);
                                    }
                                    break;
                                case 3:
                                    if (itemObj.getInt("count")!=0) {

                                        dsh_cart_count.setVisibility(View.VISIBLE);
                                        dsh_cart_count.setText(String.valueOf(itemObj.getInt("count")));
                                    } else {
                                        dsh_cart_count.setVisibility(View.GONE);
                                    }
                                    break;
                                // For code 4 the badge's visibility follows count, while its text
                                // is taken from no_comment_count.
                                case 4:
                                    if (itemObj.getInt("count")!=0) {
                                        pj_cart_count.setVisibility(View.VISIBLE);
                                        pj_cart_count.setText(String.valueOf(itemObj.getInt("no_comment_count")));
                                    } else {
                                        pj_cart_count.setVisibility(View.GONE);
                                    }
                                    break;
                                // Code 6 ignores the list entry's own fields and reads aso_count
                                // from the after-sale object, so that badge updates only when the
                                // list holds an entry with code 6.
                                case 6:
                                    if (aso_count_obj.getInt("aso_count")!=0) {
                                        tk_cart_count.setVisibility(View.VISIBLE);
                                        tk_cart_count.setText(String.valueOf(aso_count_obj.getInt("aso_count")));
                                    } else {
                                        tk_cart_count.setVisibility(View.GONE);
                                    }
                                    break;
                            }
                        }
                    } else {
                        dzf_cart_count.setVisibility(View.GONE);
                        dfh_cart_count.setVisibility(View.GONE);
                        dsh_cart_count.setVisibility(View.GONE);
                        pj_cart_count.setVisibility(View.GONE);
                        tk_cart_count.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(msg.what == 2) {
                JSONObject data = (JSONObject) msg.obj;
                // A failed request sends null. The screen then keeps whatever state it already
                // showed, as it does when the fragment has left its activity meanwhile.
                if(data == null || getActivity() == null) {
                    return false;
                }
                try {
                    // Success is signalled here by status 1000, while the ended-session case below
                    // is read from code. A reply with neither leaves the page unchanged.
                    if (data.has("status") && data.getInt("status") == 1000) {
                        isCanClick = true;
                        // Runs before the VIP flag is read because it makes vip_img visible; the
                        // isVIP branch below then hides it for 0, and values other than 0 and 1
                        // leave it visible.
                        setCanClick();

                        resData = data.getJSONObject("data");
                        name = resData.getString("nickname");
                        u_name.setText(name);
                        // The nickname is also written to the NAME preferences with commit, which
                        // writes synchronously on this main thread.
                        getActivity().getSharedPreferences("NAME", Context.MODE_PRIVATE).edit().putString("name", name).commit();
                        // The server's password field is stored as an int under type. getInt
                        // throws if the field is absent, which skips the rest of this block
                        // through the catch below.
                        int type =  resData.getInt("password");
                        getActivity().getSharedPreferences("TYPE", Context.MODE_PRIVATE).edit().putInt("type",type).commit();

                        phone = resData.getString("mobile");
                        u_mobile.setText(phone);
                        int isVip = resData.getInt("isVIP");

                        // Helper.setIsVip receives true only for 1.
                        Helper.setIsVip(getContext(),isVip == 1);
                        if(isVip ==1){
                            vip_img.setVisibility(View.VISIBLE);
                        }else if(isVip ==0){
                            vip_img.setVisibility(View.GONE);
                        }
                        // The URL passes through Helper.fixImgUrl and is kept in headImg for the
                        // settings screen and for onActivityResult.
                        headImg = Helper.fixImgUrl(resData.getString("head_img"));
                        Glide.with(getActivity()).load(headImg).into(circleImage);
                        members = resData.getJSONObject("members");
                        // Team counts are shown as returned with the suffix 人, and the wallet
                        // shows balance and frozen after a yuan sign, so a balance of 12.50 shows
                        // ￥12.50.
                        normal_txt.setText(members.getString("normal")+"人");
                        member_txt.setText(members.getString("vip")+"人");
                        total_txt.setText(members.getString("all")+"人");

                        bonus =  resData.getJSONObject("wallet");
                        ready_txt.setText("￥"+bonus.getString("balance"));
                        collected_txt.setText("￥"+bonus.getString("frozen"));
                    } else if(data.has("code") && data.getInt("code") == -1009) {
                        // Code -1009 is treated as an ended session. The page returns to its
                        // logged-out look, the app's cart count is set to -1 with a refresh flag,
                        // the global login flag is cleared and five preference files are wiped.
                        setDefEnabled();
                        app.setCartGoodsNums("-1");
                        app.setCartRefresh(true);
                        //更改登录状态
                        InfoVerify.isHasLogins = false;
                        getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear().commit();
                        getActivity().getSharedPreferences("INFO", Context.MODE_PRIVATE).edit().clear().commit();
                        getActivity().getSharedPreferences("IMG", Context.MODE_PRIVATE).edit().clear().commit();
                        getActivity().getSharedPreferences("TYPE", Context.MODE_PRIVATE).edit().clear().commit();
                        getActivity().getSharedPreferences("INVITE", Context.MODE_PRIVATE).edit().clear().commit();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
    });

    /**
     * Dispatches on view id. Most branches open a screen only when InfoVerify.isFastClick returns
     * true; upgrade and show_code use the fragment's own flags, which stay cleared until their
     * request finishes.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.v_login:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent(getActivity(), LoginIndex.class);
                    intent.putExtra("isFromWhere", "");
                    startActivity(intent);
                }
                break;
            case R.id.v_reg:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent(getActivity(), LoginRegister.class);
                    intent.putExtra("isFromWhere", "");
                    startActivity(intent);
                }
                break;
            case R.id.icon_share:

                // Sharing needs the fast-click check and a network. The mini-program path carries
                // the invite id from the INVITE preferences, or 0 when none is stored, so invite
                // 57 gives /login_page/register/reg?invitation_id=57.
                if(InfoVerify.isFastClick() && InfoVerify.isConnectedNet(getActivity())) {
                    /* 小程序分享 */
                    if (weChatShareUtils.isInstalledWX()) {
                        if (weChatShareUtils.isSupportWX()) {
                            String path ="/login_page/register/reg?invitation_id="+getActivity().getSharedPreferences("INVITE",Context.MODE_PRIVATE).getInt("invite",0);
                            // The thumbnail is decoded anew from resources on each share and kept
                            // in the bitmap field.
                            bitmap = BitmapFactory.decodeResource (this.getResources (),R.drawable.share_img);
                            weChatShareUtils.shareMiniProgram(path,"我在春之惠享受会员专属福利,快来和我一起享受这福利吧",bitmap,"",0);
                        } else {
                            ToolUtils.midToast(getContext(),"手机上微信版本不支持分享功能",1000);
                        }
                    } else {
                        ToolUtils.midToast(getContext(),"未安装微信，请安装后再试！",1000);
                    }
                }

                break;
            case R.id.upgrade:
                // Cleared before orderVip, so a second tap during the request does nothing;
                // orderVip sets it back.
                if (isFirstClick) {
                    isFirstClick = false;
                    orderVip();
                }
                break;
            // The three team entries open the same promotion screen and differ only in promFlag: 1
            // for normal, 2 for member and 3 for total.
            case R.id.normal:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent();
                    intent.setClass(getActivity(), ViewPersonPromotion.class);
                    intent.putExtra("promFlag", 1);
                    startActivity(intent);
                }
                break;
            case R.id.member:
                if(InfoVerify.isFastClick()){
                    intent = new Intent();
                    intent.setClass(getActivity(), ViewPersonPromotion.class);
                    intent.putExtra("promFlag", 2);
                    startActivity(intent);
                }
                break;
            case R.id.total:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent();
                    intent.setClass(getActivity(), ViewPersonPromotion.class);
                    intent.putExtra("promFlag", 3);
                    startActivity(intent);
                }
                break;

            // estimate and ready both open the income screen with profitFlag 1, while collected
            // uses 2.
            case R.id.estimate:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent();
                    intent.setClass(getActivity(), ViewPersonIncome.class);
                    intent.putExtra("profitFlag", 1);
                    startActivity(intent);
                }
                break;
            case R.id.collected:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent();
                    intent.setClass(getActivity(), ViewPersonIncome.class);
                    intent.putExtra("profitFlag", 2);
                    startActivity(intent);
                }
                break;
            case R.id.ready:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent();
                    intent.setClass(getActivity(), ViewPersonIncome.class);
                    intent.putExtra("profitFlag", 1);
                    startActivity(intent);
                }
                break;
            // Request code 2 is the one onActivityResult handles; it re-reads the name and avatar
            // the info screen may have stored.
            case R.id.person_info:
                if(InfoVerify.isFastClick()) {
                    intent = new Intent(getActivity(), ViewPersonInfo.class);
                    startActivityForResult(intent,2);
                }
                break;
            case R.id.setting:
                if(InfoVerify.isFastClick()) {
                    // The settings screen gets the current avatar, nickname and mobile, which are
                    // null until the profile has loaded. Its request code 1 has no case in
                    // onActivityResult.
                    intent = new Intent(getActivity(), ViewSetting.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("icon", headImg);
                    bundle.putString("nickname", name);
                    bundle.putString("mobile", phone);
                    Log.d(TAG, String.valueOf(bundle));
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.show_code:
                // isFastClick acts as a lock for the poster flow. It is set back to true by the
                // poster's save and cancel buttons, by a failed fetch, or at once when there is no
                // network.
                if(!isFastClick) {
                    return ;
                }

                if (InfoVerify.isConnectedNet(getActivity())) {
                    // The lock is taken before either path, so a second tap while the code is
                    // fetched or shown returns early.
                    isFastClick = false;

                    // code is the only cache key in use. A hit reuses the picture with no request,
                    // while a miss fetches it, and the fetch opens the dialog itself.
                    Bitmap bitmap = getBitmapFromMemCache("code");
                    if(bitmap == null) {
                        getShareCode();
                    } else {
                        posterClick(bitmap);
                    }

                } else {
                    isFastClick = true;
                }

                break;
            case R.id.leave_words:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), LeaveWords.class);
                    startActivity(intent);
                }
                break;
            case R.id.address:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), ViewAddressList.class);
                    startActivity(intent);
                }
                break;
            // Order entries pass an order_code and a title. 99 asks for all orders, and codes 1 to
            // 3 match the badge codes in the handler; reviews use a separate screen with code 4.
            case R.id.all_order:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), MyOrder.class);
                    intent.putExtra("order_code", 99);
                    intent.putExtra("txt", "全部");
                    startActivity(intent);
                }
                break;
            case R.id.order_to_pay:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), MyOrder.class);
                    intent.putExtra("order_code", 1);
                    intent.putExtra("txt", "待付款");
                    startActivity(intent);
                }
                break;
            case R.id.order_to_delivered:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), MyOrder.class);
                    intent.putExtra("order_code", 2);
                    intent.putExtra("txt", "待发货");
                    startActivity(intent);
                }
                break;
            case R.id.order_to_received:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), MyOrder.class);
                    intent.putExtra("order_code", 3);
                    intent.putExtra("txt", "待收货");
                    startActivity(intent);
                }
                break;
            case R.id.order_to_evaluated:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), EvalCenter.class);
                    intent.putExtra("order_code", 4);
                    intent.putExtra("txt", "待评价");
                    startActivity(intent);
                }
                break;
            case R.id.after_sale:
                if(InfoVerify.isFastClick()){
                    intent = new Intent(getContext(), ViewRefundSaleList.class);
                    startActivity(intent);
                }
                break;
            default: break;
        }
    }

    /**
     * 获取分享码
     */
    public void getShareCode() {
        try {
            loading = InfoVerify.showLoadingDialog(getActivity());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives this worker a message queue, which Android needs before code on the
                    // thread creates a Dialog or Toast. The Looper.loop call at the end then keeps
                    // the thread running that queue.
                    Looper.prepare();
                    // getActivity is read on the worker thread. For invite id 57 the scene string
                    // becomes invitation_id=57.
                    int inviteId = getActivity().getSharedPreferences("INVITE",Context.MODE_PRIVATE).getInt("invite",0);
                    String scene = "invitation_id="+inviteId;
                    String page ="login_page/register/reg";
                    try {
                        JSONObject offsetParams = new JSONObject();
                        offsetParams.put("user_token",user_token);
                        offsetParams.put("width",580);
                        offsetParams.put("page" ,page);
                        offsetParams.put("scene", scene);
                        offsetParams.put("auto_color", false);
                        offsetParams.put("is_hyaline", true);
                        JSONObject lineColor = new JSONObject();
                        lineColor.put("r", 0);
                        lineColor.put("g", 0);
                        lineColor.put("b", 0);
                        offsetParams.put("line_color", lineColor);

                        String base64Str= HttpUtil.getBuffer("getWXACodeUnlimited",offsetParams,"POST");

                        // A null response closes the loading dialog and frees the poster entry.
                        if(base64Str == null ) {
                            isFastClick = true;
                            loading.dismiss();
                            return;
                        }
                        // The MIME decoder accepts line breaks inside the Base64 text, so wrapped
                        // replies decode too.
                        byte[] bytes =  Base64.getMimeDecoder().decode(base64Str);
                        Bitmap mBitmap;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        loading.dismiss();
                        // An answer that is no picture frees the poster entry as a null one does.
                        if(mBitmap == null) {
                            isFastClick = true;
                            return;
                        }
                        // Caching before showing lets later taps on show_code skip the request for
                        // as long as the LRU keeps the entry.
                        addBitmapToMemoryCache("code",mBitmap);
                        posterClick(mBitmap);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Looper.loop();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //向内存缓存中存入bitmap
    public boolean addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            /* 缓存中还未存在此bitmap */
            mMemoryCache.put(key, bitmap);
        }
        return false;
    }

    //从内存缓存中获取bitmap
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    /**
     * 分享码生成完成，弹框，保存绑定
     * @param bitmap
     */
    private void posterClick(Bitmap bitmap) {
        if(bitmap != null) {
            //使用自定义的view的展示dialog的内容
            share_code = LayoutInflater.from(getContext()).inflate(R.layout.view_poster, null);
            //初始化dialog
            dialog = new Dialog(getContext(), R.style.custom_dialog2);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.CENTER_VERTICAL);
            window.setContentView(share_code);
            DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = (int)(mDisplayMetrics.widthPixels*0.8);//设置dialog宽为屏幕宽度的80%
            layoutParams.height =  ViewGroup.LayoutParams.WRAP_CONTENT;//设置dialog高为自适应内容
            window.setAttributes(layoutParams);
            dialog.show();

        }
        layout_poster = share_code.findViewById(R.id.layout_poster);
        qr_code = share_code.findViewById(R.id.qr_code);
        qr_code.setImageBitmap(bitmap);
        txt_01 = share_code.findViewById(R.id.txt_01);
        txt_01.setText("春加福，让你更加幸福！");
        txt_02 = share_code.findViewById(R.id.txt_02);
        txt_02.setText("春之惠，为你装满恩惠！");
        btn_save = share_code.findViewById(R.id.save_btn);
        btn_cancel = share_code.findViewById(R.id.cancel_btn);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFastClick = true;
                savePoster();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFastClick = true;
                dialog.dismiss();
            }
        });
    }

    /**
     * layout转bitmap
     */
    public void savePoster() {
        layout_poster.setDrawingCacheEnabled(true);
        layout_poster.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mBitmap = layout_poster.getDrawingCache();
        if(mBitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions();
            } else {
                saveToLocal(mBitmap);
            }
        }
    }

    /**
     * Shares its name with the fragment's two-argument requestPermissions, which it calls when
     * storage write is not yet granted; the outcome arrives in onRequestPermissionsResult. When
     * the grant is already in place it saves at once.
     */
    public void requestPermissions() {
        //判断是否有这个权限
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            //2.申请权限: 参数二：权限的数组；参数三：请求码
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STATE_CODE);

        } else {
            saveToLocal(mBitmap);

        }
    }

    /**
     * Saves the kept snapshot only for request code 1010 with the first result granted. A denial
     * or an empty result array saves nothing and leaves the dialog open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STATE_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveToLocal(mBitmap);
            }
        }
    }


    /**
     * Writes the bitmap as a PNG under Pictures/Poster in external storage, named cjf_ plus the
     * current epoch milliseconds, so each save makes a new file. On success it closes the dialog,
     * asks the media scanner to index the file so galleries list it, and shows a toast. An I/O
     * failure shows the failure toast; if compress returns false, no toast appears and the dialog
     * stays.
     */
    private void saveToLocal(Bitmap bitmap) {
        try {
            /* 将Bitmap写入手机 */
            File appDir = new File(Environment.getExternalStorageDirectory(),"Pictures/Poster");
            if (!appDir.exists()) {//目录不存在
                appDir.mkdir();//创建目录
            }
            //根据system的时间生成图片的名
            String fileName = "cjf_"+ (new Date()).getTime() + ".png";
            File file = new File(appDir, fileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // PNG is lossless, so Android ignores the quality value 90 here.
                if(  bitmap.compress( Bitmap.CompressFormat.PNG, 90, outputStream )){
                    outputStream.flush();
                    outputStream.close();
                    dialog.cancel();
                    //通知系统更新图库
                    Uri uri = Uri.fromFile(file);
                    Intent updateIntent =  new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    getActivity().sendBroadcast(updateIntent);
                    Toast.makeText(getActivity(),"保存成功",Toast.LENGTH_SHORT).show();
                }

            } catch (IOException e) {
                Toast.makeText(getActivity(),"保存失败",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 升级vip
     */
    private void orderVip() {
        try {
            if(!InfoVerify.isConnectedNet(getContext())) {
                isFirstClick = true;
                ToolUtils.midToast(getContext(), "网络异常，请检查网络", 1000);
            } else {
                final AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(getContext());
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Map<String, Object> offsetParams = new HashMap<>();
                            offsetParams.put("source", "android");
                            offsetParams.put("user_token", user_token);
                            JSONObject data = Helper.httpRequest("orderVip", offsetParams);
                            isFirstClick = true;
                            loading_dialog.dismiss();
                            // A fragment that has left its activity meanwhile opens nothing.
                            if (data != null && getActivity() != null) {
                                // A reply without code throws here and is only logged, so nothing
                                // opens.
                                if (data.getInt("code") == 1000) {
                                    //获取Data数据项
                                    JSONObject result = data.getJSONObject("data");
                                    Intent intent = new Intent(getActivity(), VipPayment.class);
                                    intent.putExtra("order_id", result.getString("order_id"));
                                    intent.putExtra("order_sn", result.getString("order_sn"));
                                    intent.putExtra("amount", result.getString("amount"));
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取各订单状态数量
     */
    private void getOrderCount() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Map<String, Object> offsetParams = new HashMap<String, Object>();
                        offsetParams.put("user_token", user_token);
                        JSONObject data = Helper.httpRequest("getOrderCount", offsetParams);
                        Log.i(TAG, "run: ddddddddddddddd" + data);
                        JSONArray resultArray = null;
                        JSONObject asoCount;
                        // Starts empty, so a failed call still reaches the handler as message 1
                        // and hides the badges.
                        JSONObject result = new JSONObject();
                        if (data != null) {
                            if (data.getInt("code") == 1000) {
                                resultArray = data.getJSONArray("data");
                                Map<String, Object> offsetParams2 = new HashMap<String, Object>();
                                offsetParams2.put("user_token", user_token);
                                offsetParams2.put("token", "YOUR_API_TOKEN");
                                JSONObject dataAso = Helper.httpRequest("get_aso_count", offsetParams2);
                                if (dataAso != null) {
                                    if (dataAso.getInt("code") == 1000) {
                                        //获取售后数量Data数据项
                                        asoCount = dataAso.getJSONObject("data");
                                        result.put("order_count_list", resultArray);
                                        result.put("aso_count_obj", asoCount);
                                    }
                                }

                            }
                        }
                        //通过Message返回UI线程，更新UI
                        Message msg = handler.obtainMessage(); // 创建消息

                        msg.what = 1;
                        msg.obj = result; // 将获取的服务器数据放入消息中
                        handler.sendMessage(msg); // 发送消息
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 未登录 */
    public void setDefEnabled() {
        normal_txt.setText("***人");
        member_txt.setText("***人");
        total_txt.setText("***人");
        ready_txt.setText("***");
        collected_txt.setText("***");
        person_info.setEnabled(false);
        normal.setEnabled(false);
        member.setEnabled(false);
        total.setEnabled(false);
        estimate.setEnabled(false);
        ready.setEnabled(false);
        collected.setEnabled(false);
        setting.setEnabled(false);
        upgrade.setEnabled(false);
        leave_words.setEnabled(false);
        address.setEnabled(false);
        allOrders.setEnabled(false);
        qrcode.setEnabled(false);
        orderToPay.setEnabled(false);
        orderToDelivery.setEnabled(false);
        orderToReceived.setEnabled(false);
        orderToEvaluate.setEnabled(false);
        after_sale.setEnabled(false);

        notLogin.setVisibility(View.VISIBLE);
        u_user.setVisibility(View.GONE);
        income.setVisibility(View.GONE);
        circleImage.setImageResource(R.drawable.default_head_img);
        icon_share_mini.setVisibility(View.GONE);
        setting.setVisibility(View.GONE);
        vip_img.setVisibility(View.GONE);

    }

    /* 已登录响应点击事件 */
    public void setCanClick() {
        for (View v : new View[]{person_info, normal, member, total, estimate, ready, collected, setting, upgrade, leave_words,
                address, allOrders, qrcode, orderToPay, orderToDelivery, orderToReceived, orderToEvaluate, after_sale}) {
            v.setEnabled(true);
        }
        person_info.setOnClickListener(this);
        normal.setOnClickListener(this);
        member.setOnClickListener(this);
        total.setOnClickListener(this);
        estimate.setOnClickListener(this);
        ready.setOnClickListener(this);
        collected.setOnClickListener(this);
        setting.setOnClickListener(this);
        qrcode.setOnClickListener(this);
        upgrade.setOnClickListener(this);
        leave_words.setOnClickListener(this);
        address.setOnClickListener(this);
        allOrders.setOnClickListener(this);
        orderToPay.setOnClickListener(this);
        orderToDelivery.setOnClickListener(this);
        orderToReceived.setOnClickListener(this);
        orderToEvaluate.setOnClickListener(this);
        after_sale.setOnClickListener(this);


        notLogin.setVisibility(View.GONE);
        u_user.setVisibility(View.VISIBLE);
        income.setVisibility(View.VISIBLE);
        icon_share_mini.setVisibility(View.VISIBLE);
        setting.setVisibility(View.VISIBLE);
        vip_img.setVisibility(View.VISIBLE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 2:
                String nameStr =  getActivity().getSharedPreferences("INFO", Context.MODE_PRIVATE).getString("name","");
                String photoStr = getActivity().getSharedPreferences("IMG", Context.MODE_PRIVATE).getString("IMG", "");
                if(nameStr.isEmpty()) {
                    u_name.setText(name);
                } else {
                    name = nameStr;
                    u_name.setText(nameStr);
                }

                if(photoStr.isEmpty()) {
                    Glide.with(getActivity()).load(headImg).into(circleImage);
                } else {
                    headImg = photoStr;
                    Glide.with(getActivity()).load(photoStr).into(circleImage);
                }
                break;

            default:
                break;

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(networkChangeReceiver);
    }
}
