/*
 * Lets the user review one ordered item: star scores for description, logistics and attitude, free
 * text, and uploaded photos, sent to the server as a first review or a follow-up review. onCreate
 * reads the item and mode flags from the intent, then initView wires the views, and setData hides
 * the score panel in follow-up mode. Photos go from the popup's camera or album button through
 * permission checks to ImageSelector, then onActivityResult, Luban compression and a background
 * upload. The main-thread handler appends each upload to imageList and the adapter. Submission is
 * validated, sent on a background thread, and its reply handled by the same handler, which writes
 * refresh state into MyApplication and may finish the activity.
 */
package com.example.chunjiafu.mime.order.my_order_evaluation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.ImagePreview.ImagePreviewLoader;
import com.example.chunjiafu.custom.ImagePreview.ImageViewInfo;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.custom.ToolUtils;
import com.example.chunjiafu.mime.order.my_evaluation.MyEvalImageAdapter;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * The activity is the click listener for the commit button and the three popup buttons, and
 * onClick tells them apart by view id.
 */
public class MyOrderEvaluation extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "DemoShop";

    private Toolbar toolbar;
    private String title;
    private SimpleRatingBar describe_score;
    private SimpleRatingBar logistics_score;
    private SimpleRatingBar attitude_score;
    /**
     * Each score stays an empty string until its rating bar reports a change; fun_handleCommitBtn
     * treats empty as "not rated", and submitComment sends the strings as they are, for example
     * "4.0".
     */
    private String score1 = "";
    private String score2 = "";
    private String score3 = "";
    private TextView describe_tip;
    private TextView logistics_tip;
    private TextView attitude_tip;
    private String scoreState1;
    private String scoreState2;
    private String scoreState3;
    private EditText eval_content;
    /**
     * Mirrors the text field through afterTextChanged; validation and submission read this field,
     * not the EditText.
     */
    private String evalContent = "";
    private Button eval_commit_btn;
    private Message msg;
    private int order_id;
    private String sku;
    private String image;
    private String show_name;
    private String specs;
    private ImageView gs_iv;
    private TextView gs_name;
    private TextView gs_specs;
    private LinearLayout eval_score;
    /**
     * Zero selects first-review mode; any other value, including the default 3 when the extra is
     * missing, selects follow-up mode.
     */
    private int is_commented;
    private MyEvalImageAdapter myEvalImageAdapter;
    private RecyclerView eval_image_rv;
    /**
     * Each entry is a map with a single "url" key; the list order matches the adapter positions
     * used for preview and removal, and the whole list is sent as the "images" parameter.
     */
    private List<Map<String, Object>> imageList = null;
    AlertDialog alertDialog;
    /**
     * After a successful submit, 1 and 2 pick different MyApplication updates and finish the
     * activity; any other value, including the default 3, leaves the activity open.
     */
    private int is_flag;
    private MyApplication app;
    private String is_from_where = "";
    /**
     * Read with no default, so a missing extra gives 0; the handler compares it with 98 and 99 to
     * choose the order codes stored after submission.
     */
    private int order_code;
    private List<ImageViewInfo> mImgList = null;
    private String userToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_my_order_evaluation);
        Bundle extras=getIntent().getExtras();
        // The first element of the "order_goods" extra is itself a list of maps, and only its
        // first map supplies the fields below. A missing key makes toString throw on null and ends
        // onCreate.
        List<Map<String, Object>> order = (List<Map<String, Object>>) extras.getParcelableArrayList("order_goods").get(0);
        order_id = Integer.parseInt(order.get(0).get("order_id").toString());
        sku = order.get(0).get("sku").toString();
        image = order.get(0).get("image").toString();
        show_name = order.get(0).get("goods_show_name").toString();
        specs = order.get(0).get("attributes_list_name").toString();
        // Defaults of 3 fall outside the values the code checks for (0 for is_commented, 1 and 2
        // for is_flag).
        is_commented = extras.getInt("is_commented", 3);
        is_flag = extras.getInt("is_flag", 3);
        is_from_where = extras.getString("is_from_where");
        order_code = extras.getInt("order_code");

        imageList = new ArrayList<>();
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        // The preview library needs a loader before GPreviewBuilder opens in itemClick, so it is
        // set up here, before any image can be tapped.
        ZoomMediaLoader.getInstance().init(new ImagePreviewLoader());
        app = (MyApplication) getApplication();
        initView();
    }

    // 生命周期方法
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground and only shows a toast; no request is blocked by
        // it.
        if(!InfoVerify.isConnectedNet(getApplicationContext())) {
            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
        }
    }

    // 视图主入口
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        gs_iv = findViewById(R.id.gs_iv);
        gs_name = findViewById(R.id.gs_name);
        gs_specs = findViewById(R.id.gs_specs);
        eval_score = findViewById(R.id.eval_score);
        describe_score = findViewById(R.id.describe_score);
        logistics_score = findViewById(R.id.logistics_score);
        attitude_score = findViewById(R.id.attitude_score);
        describe_tip = findViewById(R.id.describe_tip);
        logistics_tip = findViewById(R.id.logistics_tip);
        attitude_tip = findViewById(R.id.attitude_tip);
        eval_content = findViewById(R.id.eval_content);
        LinearLayout layout_parent = findViewById(R.id.layout_parent);

        eval_image_rv = findViewById(R.id.eval_image_rv);

        eval_commit_btn = findViewById(R.id.eval_commit_btn);

        eval_commit_btn.setOnClickListener(this);

        // setData must run before initToolBar, because initToolBar sets the toolbar title from the
        // title field that setData fills in.
        setData();
        initToolBar();
        ratingBarListener();
        editTextListener();

        createAdapter();
    }

    private void setData() {
        // Any nonzero is_commented hides the score panel, so scores can't be entered in follow-up
        // mode and stay empty strings.
        if(is_commented != 0) {
            eval_score.setVisibility(View.GONE);
            eval_content.setHint("亲，有什么需要追加评论的么");
            title = "追加评价";
            toolbar.setTitle("追加评价");
        } else {
            eval_score.setVisibility(View.VISIBLE);
            eval_content.setHint("亲，您对这个商品还满意吗？您的评价会帮助我们选择更好的商品噢~~");
            title = "写评价";
        }
        // Loaded with the application context, so the request is not tied to this activity's
        // lifecycle.
        Glide.with(getApplicationContext()).load(image).into(gs_iv);
        gs_name.setText(show_name);
        gs_specs.setText(specs);
    }

    // 初始化ToolBar
    private void initToolBar() {
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void ratingBarListener() {
        describe_score.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                // A zero rating is pushed back to one star, so once a bar has been touched its
                // score is never "0.0".
                if(rating == 0) {
                    describe_score.setRating(1f);
                    rating = 1f;
                }
                // String.valueOf on a float gives a decimal form; for example, three stars become
                // "3.0", which fun_getScoreState maps to "一般".
                score1 = String.valueOf(rating);
                scoreState1 = fun_getScoreState(score1);
                describe_tip.setText(scoreState1);
            }
        });

        logistics_score.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                if(rating == 0) {
                    logistics_score.setRating(1f);
                    rating = 1f;
                }
                score2 = String.valueOf(rating);
                scoreState2 = fun_getScoreState(score2);
                logistics_tip.setText(scoreState2);
            }
        });

        attitude_score.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                if(rating == 0) {
                    attitude_score.setRating(1f);
                    rating = 1f;
                }
                score3 = String.valueOf(rating);
                scoreState3 = fun_getScoreState(score3);
                attitude_tip.setText(scoreState3);
            }
        });
    }

    // 获取评分星级
    private String fun_getScoreState(String scoreNum) {
        // Matches only the whole-star strings "1.0" through "5.0"; any other string, such as
        // "2.5", returns an empty label, so the tip text is blank while the score string is still
        // kept.
        String scoreState = "";
        switch (scoreNum) {
            case "1.0":
                scoreState = "差";
                break;
            case "2.0":
                scoreState = "较差";
                break;
            case "3.0":
                scoreState = "一般";
                break;
            case "4.0":
                scoreState = "好";
                break;
            case "5.0":
                scoreState = "极好";
                break;
        }
        return scoreState;
    }

    // 输入框事件
    private void editTextListener() {
        eval_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit, so evalContent always holds the current text; clearing the
                // field makes it empty again.
                evalContent = s.toString();
                Log.e(TAG, "afterTextChanged: " + evalContent);
            }
        });

        eval_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch down and move, the parent is told not to intercept, so the gesture
                // scrolls the text field itself; on release, interception is allowed again.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the EditText, so cursor placement and its
                // own scrolling still work.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eval_commit_btn:
                fun_handleCommitBtn();
                break;
            case R.id.camera_btn:
                // Dismissing first triggers the popup's dismiss listener, which restores the
                // window alpha and re-arms isFirstClick before the picker opens.
                popupWindow.dismiss();
                // The camera and album branches act only on API 23 and later; on older versions
                // these buttons just close the popup.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                }
                break;
            case R.id.pic_btn:
                popupWindow.dismiss();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 读取内存卡权限
                    checkPicturePermission();
                }
                break;
            case R.id.cancel_btn:
                popupWindow.dismiss();
                break;
        }
    }

    // 处理提交按钮
    private void fun_handleCommitBtn() {

        // 判断是否为追加评论
        if(is_commented == 0) {
            // In first-review mode all three scores are required and the text is optional; if none
            // is set, one general message is shown, otherwise the first missing score is named in
            // the order describe, logistics, attitude.
            if(TextUtils.isEmpty(score1) && TextUtils.isEmpty(score2) && TextUtils.isEmpty(score3)) {
                ToolUtils.midToast(getApplicationContext(), "您还没有选择星级评分", 1000);
                return;
            }
            if(TextUtils.isEmpty(score1)) {
                ToolUtils.midToast(getApplicationContext(), "描述还没有评分噢！", 1000);
                return;
            }
            if(TextUtils.isEmpty(score2)) {
                ToolUtils.midToast(getApplicationContext(), "物流还没有评分噢！", 1000);
                return;
            }
            if(TextUtils.isEmpty(score3)) {
                ToolUtils.midToast(getApplicationContext(), "服务还没有评分噢！", 1000);
                return;
            }
        }

        // 追加评论时判断文本框是否为空
        if(is_commented != 0 && TextUtils.isEmpty(evalContent)) {
            ToolUtils.midToast(getApplicationContext(), "亲，您还没有追加评论呢", 1000);
            return;
        }

        // In follow-up mode, reaching this call means text was entered; the score strings are
        // still empty and are sent that way.
        submitComment();

    }

    /**
     * 图片上传权限处理
     */
    // 申请权限数组
    private final int TAKE_PHOTO_PERMISSION_REQUEST_CODE = 0x00;
    /**
     * The album path uses this code for its storage-only request; the camera path uses code 0 with
     * the permissions array.
     */
    private final int WRITE_SDCARD_PERMISSION_REQUEST_CODE = 0x01;
    /**
     * The camera path needs both camera and external-storage write access before ImageSelector may
     * take a photo.
     */
    String permissions[] = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private void checkCameraPermission() {
        // Collects only the permissions not yet granted, to decide whether a request is needed at
        // all.
        List<String> mPermissionList = new ArrayList();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        // With nothing missing, the camera opens at once; otherwise the whole array is requested
        // and onRequestPermissionsResult opens the camera if every result is granted.
        if (mPermissionList.size() <= 0) {
            ImageSelector.builder()
                    .onlyTakePhoto(true) // 仅拍照，不打开相册
                    .start(this, REQUEST_CODE);
        } else {
            //进行权限请求
            ActivityCompat.requestPermissions(this, permissions, TAKE_PHOTO_PERMISSION_REQUEST_CODE);
        }
    }
    private void checkPicturePermission() {
        // The album path checks only storage write access; it is the only path that caps the
        // number of images selected.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_SDCARD_PERMISSION_REQUEST_CODE);
        } else {
            // The cap is five minus the images already uploaded; for example, with two in
            // imageList the album allows three more.
            ImageSelector.builder()
                    .useCamera(true) // 设置是否使用拍照
                    .setSingle(false)  //设置是否单选
                    .canPreview(false)  //是否可以预览图片
                    .setMaxSelectCount(5 - imageList.size())
                    .start(this, REQUEST_CODE); // 打开相册
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case TAKE_PHOTO_PERMISSION_REQUEST_CODE:
                // Set when any result is denied, so granting one permission and refusing the other
                // still shows the settings dialog.
                boolean hasPermissionDismiss = false;
                for (int i = 0; i < grantResults.length; i++) {
                    // A single denied entry is enough to show the dialog.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        hasPermissionDismiss = true;
                    }
                }
                if (hasPermissionDismiss) {
                    //如果有没有被允许的权限
                    permissionDialog();
                } else {
                    // 仅拍照，不打开相册
                    ImageSelector.builder().onlyTakePhoto(true).start(this, REQUEST_CODE);
                }
                break;
            case WRITE_SDCARD_PERMISSION_REQUEST_CODE:
                // A denied or empty storage result shows a toast; a grant opens nothing here, so
                // the album opens on the next tap of the button.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToolUtils.midToast(this, "读内存卡内容权限被拒绝", 1000);
                }
                break;
        }
    }
    private void permissionDialog() {
        // The dialog is built once and reused, so repeated denials show the same instance again.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).setTitle("提示信息")
                    .setMessage("当前应用缺少必要权限，该拍摄功能暂时无法使用。如若需要，请单击【设置】按钮前往设置中心进行权限授权。")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            // A "package:" URI with this app's name makes the settings screen open
                            // on this app's detail page.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    }).create();
        }
        alertDialog.show();
    }
    private void cancelPermissionDialog() {
        // Only called from the dialog's own buttons, so alertDialog has been built by then.
        alertDialog.cancel();
    }

    // 回调方法
    private static final int REQUEST_CODE = 17;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and album results both arrive under REQUEST_CODE; a null data intent, returned
        // when the picker is left without a result, is ignored.
        if (requestCode == REQUEST_CODE && null != data) {
            ArrayList<String> images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);
            Boolean isCameraImage = data.getBooleanExtra(ImageSelector.IS_CAMERA_IMAGE, false);
            // 对这张图片进行压缩
            getFile(images);
        }
    }

    private void getFile(List<String> images) {
        // Luban compresses each selected path and calls onSuccess once per compressed file, so
        // each picked image starts its own upload.
        Luban.with(this)
                .load(images)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        //成功压缩后的图片[路径] file.getPath()
                        upLoadImg(file.getPath());
                    }

                    // A compression failure is only logged; that image is not uploaded and
                    // imageList is unchanged.
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                }).launch();    //启动压缩

    }

    private final int REQUEST_CODE_FROM_PHOTO = 0x02;
    private final int REQUEST_CODE_FROM_CAMERA = 0x01;
    private String imgString = "";
    private String mFilePath = "";


    /***
     * 在这里实现PopupWindow
     */
    private PopupWindow popupWindow;
    private View popupView;
    /**
     * The popup layout is inflated once and kept, but a new PopupWindow is built on each open
     * around that same view.
     */
    private void createPopupWindow() {
        //加载需要显示的布局
        if(popupView == null) {
            popupView = getLayoutInflater().inflate(R.layout.popup_unload_image, null);
        }
        // Focusable popup, so a touch outside it or the back key dismisses it and runs the dismiss
        // listener.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.share_animation);//设置加载动画
        popupWindow.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.BOTTOM, 0, 0);
        //设置白色背景
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.white));
        // Dims the activity window while the sheet is shown; the dismiss listener restores full
        // opacity.
        ToolUtils.setAlpha(MyOrderEvaluation.this, 0.4f);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Re-arms the upload tile so the next tap can open the sheet again, since
                // itemClick blocks it while the popup is showing.
                isFirstClick = true;
                ToolUtils.setAlpha(MyOrderEvaluation.this, 1f);
            }
        });

        initPopupView();
    }

    private void initPopupView() {
        // The buttons belong to the reused popup view; setting the listeners again on each open
        // replaces them with the same activity listener.
        Button cameraBtn = popupView.findViewById(R.id.camera_btn);
        Button picBtn = popupView.findViewById(R.id.pic_btn);
        Button cancelBtn = popupView.findViewById(R.id.cancel_btn);

        cameraBtn.setOnClickListener(this);
        picBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    /**
     * 上传图片
     */
    private void upLoadImg(String imgString) {
        // The loading dialog is created on the UI thread before the worker starts; the worker
        // closes it after posting its result.
        androidx.appcompat.app.AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        try {
            // The catch covers only creating and starting the thread; the upload itself runs later
            // inside run.
            new Thread() {
                public void run() {
                    super.run();
                    JSONObject jsonData = Helper.imgUpload(imgString, userToken);
                    // Each upload and submit thread takes its own message.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = jsonData;
                    handler.sendMessage(msg);
                    loading_dialog.dismiss();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 主线程
    Handler handler = new Handler() {
        // Created as a field while the activity is built on the main thread, so messages run on
        // the main looper; both worker threads post here, keeping imageList and view updates on
        // the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // 图片上传
                    try {
                        // Message 1 carries the upload reply; a null reply is reported as a
                        // network problem.
                        JSONObject uploadDatas = (JSONObject)msg.obj;
                        if(uploadDatas != null) {
                            int resCode = uploadDatas.getInt("status");
                            // The upload reply uses a "status" key, and only 1000 takes the path
                            // that adds the image; any other value shows the server's "msg".
                            if(resCode == 1000) {
                                String imageUrl = uploadDatas.getString("data");
                                imageUrl = Helper.fixImgUrl(imageUrl);
                                Map<String, Object> uploadImage = new HashMap<>();
                                uploadImage.put("url", imageUrl);
                                // The new image goes at the end, and the full list is passed to
                                // the adapter so its positions keep matching imageList.
                                imageList.add(uploadImage);
                                myEvalImageAdapter.setData(imageList);
                            } else {
                                // 失败
                                String errMsg = uploadDatas.getString("msg");
                                ToolUtils.midToast(getApplicationContext(), errMsg, 1000);
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2: // 提交评论
                    try {
                        // Message 2 carries the submit reply, which is read from a "code" key,
                        // unlike the "status" key of the upload reply.
                        JSONObject datas = (JSONObject)msg.obj;
                        if(datas != null) {
                            int resCode = datas.getInt("code");
                            if(resCode == 1000) {
                                // 成功
                                List<Integer> order_codes = null;
                                // The codes depend on where the screen was opened from. From my
                                // order, 98 gives [99] and 99 gives [98]. From order search,
                                // always [98, 99]. From order detail, 98 gives [98, 99] and 99
                                // gives [99, 98]. Any other case leaves the list null.
                                if(is_from_where.equals("isFromMyOrder")) {
                                    if(order_code == 98) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(99);
                                    } else if(order_code == 99) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(98);
                                    }
                                } else if(is_from_where.equals("isFromOrderSearch")) {
                                    order_codes = new ArrayList<>();
                                    order_codes.add(98);
                                    order_codes.add(99);
                                } else if(is_from_where.equals("isFromOrderDetail")) {
                                    if(order_code == 98) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(98);
                                        order_codes.add(99);
                                    } else if(order_code == 99) {
                                        order_codes = new ArrayList<>();
                                        order_codes.add(99);
                                        order_codes.add(98);
                                    }
                                }

                                // Stored even when null, so a successful submit always replaces
                                // the previous value in MyApplication.
                                app.setEval_order_codes(order_codes);
                                // Only is_flag 1 or 2 finishes the activity; with any other value
                                // the screen stays open after a successful submit.
                                if(is_flag == 1) {
                                    // 在评价列表的评价
                                    int isCommentedFlag;
                                    // is_commented=0 初次评论
                                    if(is_commented == 0) {
                                        // Maps the mode to the state after this submit: a first
                                        // review becomes 1 and a follow-up becomes 2.
                                        isCommentedFlag = 1;
                                    } else {
                                        isCommentedFlag = 2;
                                    }
                                    // The cached map in MyApplication is updated only if one
                                    // exists; setIs_commented is called either way.
                                    if(app.getCommented_list() != null) {
                                        Map<String, Object> commented_list = app.getCommented_list();
                                        commented_list.put("is_commented", isCommentedFlag);
                                        app.setCommented_list(commented_list);
                                    }
                                    app.setIs_commented(isCommentedFlag);
                                    finish();
                                } else if(is_flag == 2) {
                                    app.setOrderEval(true);
                                    finish();
                                }
                                // Uses the application context, so the toast still shows after
                                // finish has been called above.
                                ToolUtils.midToast(getApplicationContext(), "评价成功", 1000);
                            } else {
                                // 失败
                                String errMsg = datas.getString("msg");
                                ToolUtils.midToast(getApplicationContext(), errMsg, 1000);
                            }
                        } else {
                            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void createAdapter() {
        // Shows uploaded images in a three-column grid.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        eval_image_rv.setLayoutManager(layoutManager);

        // The adapter gets no list here; its data comes only from setData calls after uploads and
        // removals.
        myEvalImageAdapter = new MyEvalImageAdapter(getApplicationContext());
        eval_image_rv.setAdapter(myEvalImageAdapter);
        itemClick();
    }

    // 条目点击事件
    private Boolean isFirstClick = true;
    /**
     * One listener serves the whole grid, and the id of the tapped view picks the action: the
     * upload tile, a remove button, or the image itself.
     */
    private void itemClick() {
        myEvalImageAdapter.setMonRecyclerItemClickListener(new MyEvalImageAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, MyEvalImageAdapter.ViewName viewName, int position) {
                int viewId = view.getId();
                if (viewId == R.id.uploadImg) {
                    // The flag stops a second popup from opening while one is showing; the popup's
                    // dismiss listener sets it back to true.
                    if(isFirstClick) {
                        isFirstClick = false;
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
                        createPopupWindow();
                    }

                } else if (viewId == R.id.clearBtn) {
                    // The adapter gets imageList and the position to remove, then the list is set
                    // again and the grid redrawn.
                    myEvalImageAdapter.removeItem(imageList, position);
                    myEvalImageAdapter.setData(imageList);
                    myEvalImageAdapter.notifyDataSetChanged();

                } else {
                    // 第三方图片预览
                    mImgList = new ArrayList<>();
                    // Preview entries are rebuilt from imageList each time, in the same order, so
                    // the tapped position is also the preview's start index.
                    for(int n=0;n<imageList.size();n++) {
                        String url = imageList.get(n).get("url").toString();

                        ImageViewInfo imageViewInfo = new ImageViewInfo(url);
                        mImgList.add(imageViewInfo);
                    }
                    // Opens the preview at the tapped image with a numeric indicator; single-tap
                    // dismissal is on and drag is off, as set on the builder.
                    GPreviewBuilder.from(MyOrderEvaluation.this)
                            .setData(mImgList)
                            .setCurrentIndex(position)
                            .setSingleFling(true)
                            .setDrag(false)
                            .setType(GPreviewBuilder.IndicatorType.Number)
                            .start();
                }
            }
        });
    }

    private void submitComment() {
        // Shown on the UI thread and closed by the worker after it posts message 2 to the handler.
        androidx.appcompat.app.AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        try {
            new Thread() {
                public void run() {
                    super.run();
                    // Built on the worker thread, so it reads the fields as they are when the
                    // thread runs, after validation on the UI thread.
                    Map<String, Object> params = new HashMap<>();
                    params.put("order_id", order_id);
                    params.put("sku", sku);
                    params.put("star_describe", score1);
                    params.put("star_logistics", score2);
                    params.put("star_attitude", score3);
                    params.put("content", evalContent);
                    // The list of {"url": ...} maps is sent as the images value, so the server
                    // receives image URLs in upload order.
                    params.put("images", imageList);
                    params.put("user_token", userToken);
                    // The endpoint name is passed as written; a null reply reaches the handler and
                    // is shown as a network problem.
                    JSONObject jsonData = Helper.httpRequestJson("submitCommnet", new JSONObject(params));
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = jsonData;
                    handler.sendMessage(msg);
                    loading_dialog.dismiss();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
