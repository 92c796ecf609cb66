/*
 * Runs the Android screen for a refund request, either for a whole order or for one item in an
 * order, chosen by the static flag InfoVerify.isHaveOrderGoodId. Each request runs on its own
 * background thread through Helper. The thread posts the JSONObject result to a main-looper
 * handler, keyed by message.what, and the handler updates the views. The reason popup fetches its
 * list from the server. Picked photos are compressed with Luban and uploaded one by one, and each
 * uploaded URL joins imageList, which goes out with the submission. In single-item mode the
 * item-info response must arrive before the quantity buttons work, because it supplies maxCount.
 */
package com.example.chunjiafu.mime.refundsale;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.ImagePreview.ImagePreviewLoader;
import com.example.chunjiafu.custom.ImagePreview.ImageViewInfo;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Implements View.OnClickListener so that one onClick serves the quantity buttons, the three
 * reason views and the submit button.
 */
public class ViewRefundOption extends AppCompatActivity implements View.OnClickListener {
    private String userToken;
    /**
     * Matches handler case 1, which fills the reason popup's list.
     */
    private int MSG_REASONS = 1;

    /**
     * Matches handler case 2, which fills the item views from the after-sale init response.
     */
    private int MSG_REFUND_INFO = 2;
    private int VIEW_REFUND_OPTION2 = 3;

    private static final int REQUEST_CODE_FROM_ALBUM = 1;
    /**
     * Request code passed to ImageSelector and checked again in onActivityResult to pick out the
     * image selection result.
     */
    private static final int REQUEST_CODE = 17;

    /**
     * Assigned in the instance initializer near the end of the class, so it exists before onCreate
     * runs and before any worker thread posts to it.
     */
    private Handler handler;

    //返回
    private View top_nav;
    private ImageView backoff;
    private TextView back_text;

    //出现网络问题
    private LinearLayout line_nonet;
    private TextView txt_retry;

    private LinearLayout refundContent;
    private LinearLayout afterSaleFinish;

    //商品相关
    private ImageView goodImage;
    private TextView goodName;
    private TextView goodAttr;
    private TextView goodPrice;
    private RecyclerView recyclerview;

    private Button addButton;
    private Button subButton;

    //选择原因
    private TextView reason;
    private TextView reasons_txt;
    private ImageView reasons_arrow;
    private LinearLayout chooseReason;

    //弹出选择原因对话框
    private PopupWindow popupWindow;
    private View popupWindow_view;
    private ListView reasonList;
    private ImageView dismiss;

    //退款金额
    private TextView amount;

    //数量
    private TextView count;

    /**
     * Filled only by handler case 3, with the URL after Helper.fixImgUrl.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private ArrayList<String> prephoto = new ArrayList<>();

    //选择原因时的数据
    Map<Integer, String> reason_map;

    //修改tips
    private EditText tips;

    //修改电话
    private TextView mobile;

    //提交按钮
    private Button btn_submit;

    Map<String, Object> items = new HashMap<>();

    //选择上传
    private MyApplication app;
    private ViewChoiceUploadAdapter choiceUploadAdapter;

    /**
     * Each entry is a map with one "url" key holding a Helper.fixImgUrl result. The grid displays
     * it, the image picker caps it at five, and both submit methods send it under "images".
     */
    private List<Map<String, Object>> imageList = null;
    /**
     * Rebuilt on every preview tap from imageList's "url" values.
     */
    private List<ImageViewInfo> mImgList = null;

    private ChoiceReasonAdapter choiceReasonAdapter;
    /**
     * Recreated on each reasons response and holds only the single reason_map.
     */
    private List<Map<Integer, String>> reasons;

    /**
     * Receives objects with the raw uploaded path under "url", in handler case 3.
     */
    private JSONArray images = new JSONArray();

    /**
     * Price times count, recomputed on each quantity change and shown in amount with two decimals.
     */
    private float refundAmount;
    private float endX;
    private float startX;
    private float moveX = 80.0F;

    // 图片预览
    private ViewFlipper previewFlipper;
    private PopupWindow previewImage;
    private View preview;

    private int REQ_PERM_CAMERA = 1000;

    /**
     * Permissions checked before opening the picker; any not yet granted are collected into
     * mPermissionList.
     */
    String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Request code used for the storage permission request.
     */
    private final int mRequestCode = 100;

    //原产品数量
    private Integer ogCount;

    private String maxPrice;

    //other
    private String maxCount;
    private String uprice;
    private String umobile;
    private String ogImg;
    private String ogName;
    private String ogAttr;
    private String ogPrice;
    private String priceText;
    /**
     * Order item id, read from the "ogid" extra in single-item mode. It is sent as order_goods_id
     * by initData and getIndirectRefund.
     */
    private int ogid;
    private int order_id;
    /**
     * Read from the "type" extra. It is sent as "type" when fetching reasons and as
     * "services_type" when applying for after-sale.
     */
    private int type;

    /**
     * Wires the views, then reads the intent extras for the current mode and decides whether to
     * load item data. In whole-order mode the phone and amount come straight from the extras, and
     * no init request is made while online.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));

        setContentView(R.layout.view_refund_option);
        // The stored user token goes into every request this screen makes, uploads included.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        // Kept so that a successful submission can set the application's refresh flags for other
        // screens.
        app = (MyApplication) getApplication();

        //返回
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("申请退款");
        backoff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refundContent = findViewById(R.id.refund_content);
        afterSaleFinish = findViewById(R.id.after_sale_finish);
        //商品
        goodImage = findViewById(R.id.good_img);
        goodName = findViewById(R.id.good_name);
        goodAttr = findViewById(R.id.good_attr);
        goodPrice = findViewById(R.id.price);
        addButton = findViewById(R.id.added);
        addButton.setOnClickListener(this);
        count = findViewById(R.id.count);
        subButton = findViewById(R.id.subtract);
        subButton.setOnClickListener(this);

        //选择原因
        chooseReason = findViewById(R.id.choose_reason);
        chooseReason.setOnClickListener(this);
        reason = findViewById(R.id.reasons);
        reason.setOnClickListener(this);
        reasons_txt = findViewById(R.id.reasons_txt);
        reasons_txt.setOnClickListener(this);
        reasons_arrow = findViewById(R.id.reasons_arrow);
        reasons_arrow.setOnClickListener(this);
        //退款金额
        amount = findViewById(R.id.amount);

        //说明
        tips = findViewById(R.id.good_tips);

        //上传图片
        recyclerview = findViewById(R.id.recyclerview);

        //电话
        mobile = findViewById(R.id.mobile);

        //提交按钮
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);

        //加载数据
        if (!InfoVerify.isHaveOrderGoodId) {
            //整单退款
            afterSaleFinish.setVisibility(View.GONE);
            // Whole-order extras: the order id is read under the key "oderId", along with "type",
            // "phone" and "amount". Phone and amount are shown as given.
            Bundle bundle = this.getIntent().getExtras();
            order_id = bundle.getInt("oderId");
            type = bundle.getInt("type");
            umobile = bundle.getString("phone");
            uprice = bundle.getString("amount");
            mobile.setText(umobile);
            amount.setText(uprice);
        } else {
            //单个商品退款
            afterSaleFinish.setVisibility(View.VISIBLE);
            Bundle bundle = this.getIntent().getExtras();
            // Single-item extras use the key "oid" for the order id plus "ogid". Name, price,
            // count, amount and phone are filled later by handler case 2.
            order_id = bundle.getInt("oid");
            type = bundle.getInt("type");
            ogid = bundle.getInt("ogid");
        }

        //出现网络问题时
        line_nonet = findViewById(R.id.nonet);
        txt_retry = findViewById(R.id.click_retry);

        // Offline, the form is hidden and the retry text calls initData, which checks the network
        // again. The retry calls initData in both modes. Online, initData runs only in single-item
        // mode.
        if (!InfoVerify.isConnectedNet(getApplicationContext())) {
            line_nonet.setVisibility(View.VISIBLE);
            refundContent.setVisibility(View.GONE);
            txt_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    initData();
                }
            });

        } else {
            line_nonet.setVisibility(View.GONE);
            refundContent.setVisibility(View.VISIBLE);

            if (InfoVerify.isHaveOrderGoodId) {
                initData();
            }
        }

        // The preview library needs its loader registered before GPreviewBuilder opens a preview
        // in itemClick.
        ZoomMediaLoader.getInstance().init(new ImagePreviewLoader());
        // imageList must exist before createAdapter wires itemClick, whose handlers read and
        // change it.
        imageList = new ArrayList<>();
        createAdapter();


    }

    /**
     * Dispatches by view id. The three reason views share one case. Subtract and add both read the
     * count and price from the view texts, so both texts must parse as numbers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Tapping the reason text, its label or its arrow opens the same popup.
            case R.id.reasons_txt:
            case R.id.reasons:
            case R.id.reasons_arrow:
                Log.d("click reasons", "onClick: click reasons");
                getReasonDialog();
                break;

            case R.id.subtract:
                Log.e("a---", "onClick: 11");
                // Count and unit price are read back from the TextViews, so the displayed values
                // are the only state. Example: price 12.50 and count 3 become count 2 and amount
                // 25.00.
                String subCountText = count.getText().toString();
                priceText = goodPrice.getText().toString();
                float subPrice = Float.parseFloat(priceText);
                int subCount = Integer.parseInt(subCountText);
                if (subCount > 1) {
                    subCount = subCount - 1;
                    refundAmount = subPrice * subCount;
                    count.setText(String.valueOf(subCount));
                    amount.setText(String.format("%.2f", refundAmount));
                } else if (subCount == 1) {
                    InfoVerify.midToast(getApplicationContext(), "可退数量至少为1");
                    subButton.setEnabled(false);
                }
                break;

            case R.id.added:
                // Example: with maxCount "3" and price 10, count 2 rises to 3 and amount shows
                // 30.00. A further tap only shows the maximum-reached toast.
                String addCountText = count.getText().toString();
                priceText = goodPrice.getText().toString();
                float addPrice = Float.parseFloat(priceText);
                int addCount = Integer.parseInt(addCountText);
                // Upper bound is maxCount (max_refund_goods_count). Equality with it stops the
                // increase.
                if (addCount == Integer.parseInt(maxCount)) {  //最大数量
                    Log.e("b---", "onClick: 55");
                    InfoVerify.midToast(getApplicationContext(), "已经是最大数量了");
                    subButton.setEnabled(true);
                } else {
                    Log.e("b---", "onClick: 66");
                    addCount = addCount + 1;
                    refundAmount = addPrice * addCount;
                    count.setText(String.valueOf(addCount));
                    amount.setText(String.format("%.2f", refundAmount));
                    subButton.setEnabled(true);
                }

                // Only reached with a count of 1 when the count could not rise, i.e. when maxCount
                // is 1.
                if (addCount == 1) {
                    addButton.setEnabled(false);
                }
                break;

            case R.id.btn_submit:
                // Submission goes ahead only when InfoVerify.isFastClick() returns true. The same
                // mode flag as in onCreate then picks the whole-order or single-item request.
                if (InfoVerify.isFastClick()) {
                    if (!InfoVerify.isHaveOrderGoodId) {
                        getDirectRefund();
                    } else if (InfoVerify.isHaveOrderGoodId) {
                        getIndirectRefund();
                    }
                }
                break;
        }
    }


    //初始化数据
    public void initData() {
        // Checks the network again before each load, so the retry button either swaps the
        // no-network view back in or shows the form and starts the request.
        try {
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                line_nonet.setVisibility(View.VISIBLE);
                refundContent.setVisibility(View.GONE);
            } else {
                line_nonet.setVisibility(View.GONE);
                refundContent.setVisibility(View.VISIBLE);

                // The network call runs on a worker thread. The result, which may be null, is
                // posted with MSG_REFUND_INFO, and handler case 2 fills the item views and sets
                // maxCount and maxPrice.
                new Thread(() -> {
                    Message message = new Message();
                    Map<String, Object> map = new HashMap<>();
                    map.put("user_token", userToken);
                    map.put("order_id", order_id);
                    map.put("order_goods_id", ogid);

                    JSONObject jsonObject = Helper.httpRequest("init_after_sale_order", map);
                    message.what = MSG_REFUND_INFO;
                    message.obj = jsonObject;

                    handler.sendMessage(message);
                }).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //原因选择对话框
    public void getReasonDialog() {
        // Hides the soft keyboard first, because the tips EditText may hold focus when the popup
        // opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
        }

        // A new view and popup are created on each open, so popupWindow and popupWindow_view
        // always point at the latest dialog. The true argument makes the popup focusable.
        popupWindow_view = getLayoutInflater().inflate(R.layout.view_choise_reason_dialog, null, false);
        popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        //设置动画
        popupWindow.setAnimationStyle(R.style.share_animation);
        // Anchored to the bottom of the window that contains the reason view.
        popupWindow.showAtLocation(reason, Gravity.BOTTOM, 0, 0);
        // Any way of closing the popup restores full window opacity, undoing the 0.7 dim set
        // below.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        backgroundAlpha(0.7f);
        // The list stays empty until the reasons response reaches handler case 1.
        setReasonListContent();
    }

    //设置原因列表内容
    public void setReasonListContent() {
        // Handler case 1 sets the adapter on this field, so it must point at the list inside the
        // popup that was just created.
        reasonList = popupWindow_view.findViewById(R.id.reason);

        try {
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                InfoVerify.midToast(getApplicationContext(), "未连接网络");
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //子线程请求后通过handler发送结果
                        Message message = new Message();

                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);
                        map.put("type", type);

                        // Reasons depend on the service type from the intent extras.
                        JSONObject jsonObject = Helper.httpRequest("as_refund_reason", map);
                        message.what = MSG_REASONS;
                        message.obj = jsonObject;

                        handler.sendMessage(message);
                    }
                }).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //整单申请退款
    public void getDirectRefund() {
        try {
            // View texts are captured on the main thread before the worker starts. The worker then
            // uses these fixed values.
            String reasonText = reason.getText().toString();
            String tipsText = tips.getText().toString();
            String phone = mobile.getText().toString();

            // The reason text is filled only by picking an item in the reason popup, so an empty
            // text means nothing was chosen.
            if (TextUtils.isEmpty(reasonText)) {
                InfoVerify.midToast(getApplicationContext(), "原因未选择");
            } else if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                InfoVerify.midToast(getApplicationContext(), "未连接网络");
            } else {
                new Thread(() -> {
                    Message message = new Message();
                    Map<String, Object> map = new HashMap<>();
                    map.put("refund_reason", reasonText);
                    map.put("user_token", userToken);
                    map.put("order_id", order_id);
                    map.put("mobile", phone);
                    map.put("describe", tipsText);
                    map.put("images", imageList);

                    // The map is wrapped in a JSONObject and sent as a JSON body. Handler case 4
                    // handles the result.
                    JSONObject jsonObject = Helper.httpRequestJson("cancel_pay_order", new JSONObject(map));
                    message.what = 4;
                    message.obj = jsonObject;
                    handler.sendMessage(message);
                }).start();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //商品申请退款
    public void getIndirectRefund() {
        try {
            String reasonText = reason.getText().toString();
            final String countText = count.getText().toString();
            final String amountText = amount.getText().toString();
            String tipsText = tips.getText().toString();
            final String phone = mobile.getText().toString();

            if (TextUtils.isEmpty(reasonText)) {
                InfoVerify.midToast(getApplicationContext(), "原因未选择");
            } else if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                InfoVerify.midToast(getApplicationContext(), "未连接网络");
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        Map<String, Object> map = new HashMap<>();
                        map.put("refund_reason", reasonText);
                        map.put("user_token", userToken);
                        map.put("order_id", order_id);
                        map.put("services_type", type);
                        map.put("order_goods_id", ogid);
                        map.put("goods_count", countText);
                        map.put("refund_amount", amountText);
                        map.put("mobile", phone);
                        map.put("describe", tipsText);
                        map.put("images", imageList);
                        // Handler case 5 handles the result.
                        JSONObject jsonObject = Helper.httpRequestJson("apply_after_sale", new JSONObject(map));
                        message.what = 5;
                        message.obj = jsonObject;
                        handler.sendMessage(message);
                    }
                }).start();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取选择原因时候所选择的项
    public void setSelectedItem() {
        // Called each time a new ChoiceReasonAdapter is made, because the listener belongs to that
        // adapter. The chosen text is written to the reason view, and the submit methods check
        // that view.
        choiceReasonAdapter.setOnChoiceItemListener(new ChoiceReasonAdapter.OnChoiceItem() {
            @Override
            public void onClick(int position, String reasonText) {
                reason.setText(reasonText);

                // position indexes reason_map directly, since keys match the order of the server's
                // array.
                choiceReasonAdapter.setRas(reason_map.get(position));
                // Dismissing also fires the dismiss listener, which already resets the alpha, so
                // the next line sets 1f a second time.
                popupWindow.dismiss();
                backgroundAlpha(1f);

            }
        });
    }

    //关闭选择原因对话框
    public void handleCloseDialog() {
        // Binds the close icon of the current popup, so it is rerun for each new popup along with
        // the adapter.
        dismiss = popupWindow_view.findViewById(R.id.dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    //适配器
    public void createAdapter() {
        // Three-column grid for the uploaded-photo tiles.
        recyclerview.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        choiceUploadAdapter = new ViewChoiceUploadAdapter(getApplicationContext());
        recyclerview.setAdapter(choiceUploadAdapter);
        itemClick();
    }

    //点击item事件
    public void itemClick() {
        // A click on the upload tile opens the picker, a click on the clear button removes the
        // image at pos, and a click anywhere else previews the images.
        choiceUploadAdapter.setMonRecyclerItemClickListener(new ViewChoiceUploadAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, ViewChoiceUploadAdapter.ViewName view_name, int pos) {
                switch (view.getId()) {
                    case R.id.uploadImg:
                        // 收起键盘
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        getGridPhoto();
                        break;
                    case R.id.clearBtn:
                        // Removes the entry at pos from imageList, then pushes the list back to
                        // the adapter and redraws.
                        choiceUploadAdapter.removeItem(imageList, pos);
                        choiceUploadAdapter.setData(imageList);
                        choiceUploadAdapter.notifyDataSetChanged();
                        break;
                    default:
                        // Preview URLs come from imageList, which already holds fixImgUrl results,
                        // and the preview opens at the tapped position.
                        mImgList = new ArrayList<>();
                        for (int i = 0; i < imageList.size(); i++) {
                            // 获取原始图片地址
                            String originUrl = imageList.get(i).get("url").toString();
                            mImgList.add(new ImageViewInfo(originUrl));
                        }
                        GPreviewBuilder.from(ViewRefundOption.this).setData(mImgList).setCurrentIndex(pos).setSingleFling(true).setDrag(false).setType(GPreviewBuilder.IndicatorType.Number).start();
                        break;
                }
            }
        });
    }

    //获取图片
    public void getGridPhoto() {
        // Cleared on each call, so it lists only the permissions still missing at this moment.
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        if (mPermissionList.size() > 0) {
            // Asks for the whole permissions array with mRequestCode. Granting does not open the
            // picker; the user has to tap upload again.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            // Remaining slots out of five. For example, with two images uploaded the picker allows
            // up to three more.
            int select_count = 5 - imageList.size();

            // Camera off, multiple selection, no in-picker preview. The result comes back through
            // onActivityResult with REQUEST_CODE.
            ImageSelector.builder().useCamera(false).setSingle(false).canPreview(false).setMaxSelectCount(select_count).start(this, REQUEST_CODE);
        }
    }

    /**
     * Only forwards to super. The request code and grant results are not acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Picked paths go straight into compression. A cancelled picker with null data is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 图片选择结果回调
        if (requestCode == REQUEST_CODE && data != null) {
            // The picker returns the chosen file paths under "select_result".
            List<String> selectImages = data.getStringArrayListExtra("select_result");
            // 是否是拍照
            boolean isCameraImage = data.getBooleanExtra("is_camera_image", false);
            // 压缩图片并上传
            getFile(selectImages);
        }
    }

    //上传图片
    private void getFile(List<String> images) {
        // Luban compresses each path in turn. onSuccess fires once per file, so every compressed
        // file gets its own upload. A failed compression is only printed, so that image never
        // reaches imageList.
        Luban.with(this)
                .load(images)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                        // 压缩开始前调用
                    }

                    @Override
                    public void onSuccess(File file) {
                        // 压缩成功后上传压缩后的图片文件
                        upLoadImg(file.getPath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // 压缩过程出现问题时调用
                        e.printStackTrace();
                    }
                }).launch();
    }

    /**
     * Uploads one compressed file on a worker thread and posts the result, which may be null, as
     * message 7.
     */
    private void upLoadImg(String imgString) {
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    JSONObject uploadImg = Helper.imgUpload(imgString, userToken);
                    Log.e("hf-----", "run: " + uploadImg);
                    Message message = handler.obtainMessage();

                    message.what = 7;
                    message.obj = uploadImg;
                    handler.sendMessage(message);
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back key finishes the activity before the event is passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置屏幕透明度
     *
     * @param bgAlpha
     */
    private void backgroundAlpha(float bgAlpha) {
        // Changing the window's alpha attribute dims the whole activity window. Callers use 0.7
        // while the reason popup is open and 1 afterwards.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    {
        // Created in an instance initializer, which runs during construction, before onCreate.
        // Bound to the main looper so worker threads can post to it and every case can touch
        // views. Each case casts msg.obj to a JSONObject.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    case 1:
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        // A null response (a failed request) gets the network toast, as uploads do.
                        if (jsonObject == null) {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                            break;
                        }
                        try {
                            JSONArray jsonArray;
                            int code = jsonObject.getInt("code");
                            // Code 1000 counts as success. Any other code shows the server's "msg"
                            // text.
                            reasons = new ArrayList<>();

                            if (code == 1000) {
                                reason_map = new HashMap<>();
                                jsonArray = jsonObject.optJSONArray("data");
                                // Reason i of the "data" array is stored under key i, and
                                // setSelectedItem relies on this.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    reason_map.put(i, jsonArray.getJSONObject(i).getString("reason"));
                                }

                                reasons.add(reason_map);

                                // The adapter is built before the selection and close listeners
                                // are bound, because setSelectedItem registers on this adapter and
                                // both use the current popup.
                                choiceReasonAdapter = new ChoiceReasonAdapter(getApplicationContext(), reason_map);
                                reasonList.setVerticalScrollBarEnabled(false);
                                reasonList.setAdapter(choiceReasonAdapter);
                                setSelectedItem();
                                handleCloseDialog();

                            } else {
                                InfoVerify.midToast(getApplicationContext(), jsonObject.getString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        JSONObject initObject = (JSONObject) msg.obj;
                        // A null response (a failed request) gets the network toast, as uploads do.
                        if (initObject == null) {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                            break;
                        }
                        try {
                            int status = initObject.getInt("code");
                            if (status == 1000) {
                                // Pulls the image, name, attributes, paid price, count, phone and
                                // the server's refund limits from "data".
                                JSONObject data = initObject.getJSONObject("data");
                                System.out.println(data);
                                ogImg = data.getString("image");
                                ogName = data.getString("goods_show_name");
                                ogAttr = data.getString("attributes_list_name");
                                ogPrice = data.getString("goods_pay_price");
                                ogCount = data.getInt("goods_count");
                                umobile = data.getString("mobile");

                                maxCount = data.getString("max_refund_goods_count");
                                maxPrice = data.getString("max_refund_amount");

                                Glide.with(getApplicationContext()).load(Helper.fixImgUrl(ogImg)).into(goodImage);

                                // Long names are cut to 18 characters plus "...". A 20-character
                                // name shows its first 18 characters followed by the dots.
                                // Attributes are cut the same way at 12.
                                if (ogName.length() > 18) {
                                    goodName.setText(ogName.substring(0, 18) + "...");
                                } else {
                                    goodName.setText(ogName);
                                }
                                if (ogAttr.length() > 12) {
                                    goodAttr.setText(ogAttr.substring(0, 12) + "...");
                                } else {
                                    goodAttr.setText(ogAttr);
                                }
                                // When only one unit can be refunded, both quantity buttons are
                                // disabled, so the count cannot change.
                                if (Integer.parseInt(maxCount) == 1) {
                                    addButton.setEnabled(false);
                                    subButton.setEnabled(false);
                                } else {
                                    addButton.setEnabled(true);
                                    subButton.setEnabled(true);
                                }
                                goodPrice.setText(ogPrice);
                                // The form starts at the maximum refundable count and the server's
                                // maximum amount, not at price times count. The first button tap
                                // recomputes the amount from the price.
                                count.setText(maxCount);
                                amount.setText(maxPrice);
                                mobile.setText(umobile);
                            } else {
                                InfoVerify.midToast(getApplicationContext(), initObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        JSONObject uploadObject = (JSONObject) msg.obj;
                        try {
                            int status = uploadObject.getInt("status");
                            // Uses the "status" key. On success it keeps the fixed URL in photos
                            // and the raw path in images, and makes the grid visible.
                            if (status == 1000) {
                                JSONObject object = new JSONObject();
                                String preImgUrl = Helper.fixImgUrl(uploadObject.getString("data"));
                                photos.add(preImgUrl);
                                object.put("url", uploadObject.getString("data"));
                                images.put(object);

                                if (photos.size() != 0) {
                                    recyclerview.setVisibility(View.VISIBLE);
                                }


                            } else {
                                InfoVerify.midToast(getApplicationContext(), uploadObject.getString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        JSONObject cancelObject = (JSONObject) msg.obj;
                        // A null response (a failed request) gets the network toast, as uploads do.
                        if (cancelObject == null) {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                            break;
                        }
                        try {
                            int code = cancelObject.getInt("code");
                            // On success, the activity sets RESULT_OK and finishes. finish() does
                            // not return early, so the application refresh flags and the server's
                            // toast still follow.
                            if (code == 1000) {

                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                                app.setOrderDetailRefresh(true);
                                app.setMyOrderRefresh(true);
                                app.setSaleFromOrderSearch(true);

                                InfoVerify.midToast(getApplicationContext(), cancelObject.getString("msg"));

                            } else {
                                InfoVerify.midToast(getApplicationContext(), cancelObject.getString("msg"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        JSONObject subObject = (JSONObject) msg.obj;
                        // A null response (a failed request) gets the network toast, as uploads do.
                        if (subObject == null) {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                            break;
                        }
                        try {
                            int code = subObject.getInt("code");
                            if (code == 1000) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();

                                // Also sets the static refresh flag on ViewRefundMidMultiple
                                // besides the application flags.
                                ViewRefundMidMultiple.isRefresh = true;
                                app.setOrderDetailRefresh(true);
                                app.setMyOrderRefresh(true);
                                app.setSaleFromOrderSearch(true);

                                InfoVerify.midToast(getApplicationContext(), subObject.getString("msg"));
                            } else {
                                InfoVerify.midToast(getApplicationContext(), subObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 7:
                        try {
                            JSONObject obj = (JSONObject) msg.obj;
                            if (obj != null) {
                                // A successful upload adds its fixed URL as a new "url" entry and
                                // hands the whole list to the adapter again. An error shows the
                                // server's "msg" text.
                                if (obj.getInt("status") == 1000) {    //上传成功
                                    String imageUrl = Helper.fixImgUrl(obj.getString("data"));
                                    Map<String, Object> imageItem = new HashMap<>();
                                    imageItem.put("url", imageUrl);
                                    imageList.add(imageItem);
                                    choiceUploadAdapter.setData(imageList);
                                } else {
                                    ToolUtils.midToast(getApplicationContext(), obj.getString("msg"), 1000);
                                }
                            } else {
                                ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Returning false reports the message as not handled by this callback.
                return false;
            }
        });
    }
}
