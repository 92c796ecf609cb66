/*
 * Shows one ordered product and lets the user rate it and write a first review, or add a follow-up
 * review, with up to five photos. The order id, SKU, product display data and the mode value
 * intFlag come from the launching Intent. Listeners copy star ratings and typed text into fields
 * as the user works. Photos are picked with ImageSelector, compressed with Luban and uploaded on
 * worker threads, and the handler on the main thread collects the returned URLs in imageList.
 * Submitting checks the inputs for the current mode, posts everything from a worker thread, and on
 * success marks the application and closes the screen.
 */
package com.example.chunjiafu.mime.order.my_evaluation;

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
 * Acts as the click listener for both the commit button and the three popup buttons, so onClick
 * tells them apart by view id.
 */
public class MyEvaluation extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private ImageView gs_iv;
    private TextView gs_name, gs_specs;
    private LinearLayout eval_score;
    private SimpleRatingBar describe_score, logistics_score, attitude_score;
    private TextView describe_tip, logistics_tip, attitude_tip;
    private EditText eval_content;
    private RecyclerView eval_image_rv;
    private Button eval_commit_btn;

    private Intent intent;

   /*
    * intFlag:评价评分标识：
    *       1：写评价，必须选择三项评分星级，选填评价内容，选填上传图片
    *       2：追加评价，无评分星级，必填评价内容，选填上传图片
    * */
    private int intFlag;
    private String title;// 顶部标题
    private String sku, image, show_name, specs;// 用来存储产品sku，图像地址, 商品名称， 商品规格
    private int order_id; // 用来存储订单id
    private String userToken;

    /**
     * Copy of the review text, updated after every edit, so the submit thread reads a String
     * instead of the EditText.
     */
    private String evalContent = "";
    /**
     * An empty string means the bar has not been touched yet; the mode 1 check in
     * fun_handleCommitBtn relies on that, and mode 2 submits them still empty.
     */
    private String score1 = "", score2 = "", score3 = "";// 星级评分
    private String scoreState1, scoreState2, scoreState3;// 星级评分对应的评分状态
    private MyEvalImageAdapter myEvalImageAdapter;
    /**
     * One map per uploaded image, each holding only a "url" entry. The handler adds to it, the
     * adapter shows it, the clear button removes from it, the album picker uses its size to cap
     * new picks, and submitComment sends it.
     */
    private List<Map<String, Object>> imageList = null;
    /**
     * Rebuilt from imageList each time a preview opens, so it always matches the current uploads.
     */
    private List<ImageViewInfo> mImgList = null;

    private static final String TAG = "ShopApp";


    private MyApplication app;

    private Message msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.activity_my_evaluation);
        intent = this.getIntent();
        // A missing extra leaves order_id at 0 and intFlag at 0.
        order_id = intent.getIntExtra("order_id", 0);
        sku = intent.getStringExtra("sku");
        image = intent.getStringExtra("image");
        show_name = intent.getStringExtra("show_name");
        specs = intent.getStringExtra("specs");
        // Only 1 (first review) and 2 (follow-up) have their own handling; with any other value
        // setData sets no title and fun_handleCommitBtn runs no checks.
        intFlag = intent.getIntExtra("intFlag", 0);

        // Created before initView because createAdapter, the picker limit and the handler all read
        // this list.
        imageList = new ArrayList<>();

        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        // The loader has to be registered before GPreviewBuilder opens a preview from itemClick.
        ZoomMediaLoader.getInstance().init(new ImagePreviewLoader()); // 初始化预览图片

        initView();

        Log.i(TAG, "onCreate: aaappp");

    }

    /**
     * 当前界面生命周期
     **/
    @Override
    protected void onResume() {
        super.onResume();
        // 判断有么有网络
        if (!InfoVerify.isConnectedNet(getApplicationContext())) {
            ToolUtils.midToast(getApplicationContext(), "网络异常，请检查网络", 1000);
        }
    }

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

        // 对页面内的控件设置数据
        setData();
        // 初始化toolbar
        initToolBar();
        // 评分标志
        ratingBarListener();
        // 监听评论文本框
        editTextListener();
        // 展示评论图片
        createAdapter();
    }

    // 给控件设置数据
    private void setData() {
        switch (intFlag) {
            case 1:
                eval_score.setVisibility(View.VISIBLE);
                eval_content.setHint("亲，您对这个商品还满意吗？您的评价会帮助我们选择更好的商品噢~~");
                title = "写评价";
                break;
            case 2:
                eval_score.setVisibility(View.GONE);
                eval_content.setHint("亲，有什么需要追加评论的么");
                title = "追加评价";
                // The title is also set directly here; initToolBar applies the same text again
                // from the title field.
                toolbar.setTitle("追加评价");
                break;
        }

        // 加载网络图片
        Glide.with(getApplicationContext()).load(image).into(gs_iv);
        gs_name.setText(show_name);
        gs_specs.setText(specs);
    }

    // 初始化toolbar，设置标题文本  和添加 返回按钮功能
    private void initToolBar() {
        // 初始化toolbar
        toolbar.setTitle(title);
        // title is filled by setData, which initView calls first; with an unknown intFlag it is
        // still null at this point.
        setSupportActionBar(toolbar);
        // 监听返回事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the back arrow drops the scores, text and uploaded URLs, because
                // nothing is saved before finish.
                finish();
            }
        });
    }

    // 星级评分的点击事件
    private void ratingBarListener() {
        // The three listeners do the same thing for their own bar: fix a zero rating, store the
        // score text, and show its label.
        describe_score.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                // A zero rating is raised back to one, so once a bar has been touched its score
                // can never return to empty. For example, clearing the bar gives 0, it is set back
                // to 1, and "1.0" is stored.
                if (rating == 0) {
                    rating = 1;
                    describe_score.setRating(rating);
                }
                // String.valueOf on a float gives text such as "4.0", which is the form
                // fun_getScoreState matches.
                score1 = String.valueOf(rating);
                scoreState1 = fun_getScoreState(score1);
                describe_tip.setText(scoreState1);
            }
        });
        logistics_score.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                if (rating == 0) {
                    rating = 1;
                    logistics_score.setRating(rating);
                }
                score2 = String.valueOf(rating);
                scoreState2 = fun_getScoreState(score2);
                logistics_tip.setText(scoreState2);
            }
        });
        attitude_score.setOnRatingBarChangeListener(new SimpleRatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
                if (rating == 0) {
                    rating = 1;
                    attitude_score.setRating(rating);
                }
                score3 = String.valueOf(rating);
                scoreState3 = fun_getScoreState(score3);
                attitude_tip.setText(scoreState3);
            }
        });
    }

    // 取出星级评分参数对应的状态
    private String fun_getScoreState(String score) {
        // Stays empty for any text other than the five whole values.
        String state = "";
        // Matches the exact float text, so "3.0" gives "一般", while a fractional value such as
        // "3.5" gives an empty label.
        switch (score) {
            case "1.0":
                state = "差";
                break;
            case "2.0":
                state = "较差";
                break;
            case "3.0":
                state = "一般";
                break;
            case "4.0":
                state = "好";
                break;
            case "5.0":
                state = "极好";
                break;
        }
        return state;
    }

    // 监听评论文本框
    private void editTextListener() {
        // Only afterTextChanged does any work; it keeps evalContent equal to the full current
        // text, including an empty string once the box is cleared.
        eval_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                evalContent = s.toString();
            }
        });

        // While a finger is down or moving on the text box, the parent is told not to intercept
        // touches, so dragging scrolls the box's own text instead of the outer layout. On lift the
        // parent may intercept again.
        eval_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the EditText still handle the event itself, so the cursor
                // and keyboard keep working.
                return false;
            }
        });
    }

    /**
     * 控件点击事件
     **/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 提交评价
            case R.id.eval_commit_btn:
                fun_handleCommitBtn();
                break;
            case R.id.camera_btn:
                // These three ids exist only in the popup layout, so popupWindow has already been
                // created by createPopupWindow when they arrive here.
                popupWindow.dismiss();
                // On devices below Android 6.0 this branch is skipped, so the tap only closes the
                // popup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                }
                break;
            case R.id.pic_btn:
                popupWindow.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPicturePermission();
                }
                break;
            case R.id.cancel_btn:
                popupWindow.dismiss();
                break;

        }
    }

    // 处理提交按钮的逻辑
    private void fun_handleCommitBtn(){
        // Starts true and is cleared by the first failed check; only the first problem found is
        // shown.
        boolean flag = true;

        if (intFlag == 1) {
            // The all-empty case is tested first so that an untouched form gets one general
            // message. For example, with only the logistics bar rated, score1 is empty and
            // "描述还没有评分噢！" is shown.
            if (TextUtils.isEmpty(score1) && TextUtils.isEmpty(score2) && TextUtils.isEmpty(score3)) {
                ToolUtils.midToast(getApplicationContext(), "您还没有选择星级评分", 1000);
                flag = false;
            } else if (TextUtils.isEmpty(score1)) {
                ToolUtils.midToast(getApplicationContext(), "描述还没有评分噢！", 1000);
                flag = false;
            } else if (TextUtils.isEmpty(score2)) {
                ToolUtils.midToast(getApplicationContext(), "物流还没有评分噢！", 1000);
                flag = false;
            } else if (TextUtils.isEmpty(score3)) {
                ToolUtils.midToast(getApplicationContext(), "服务还没有评分噢！", 1000);
                flag = false;
            }
        }

        // Follow-up reviews have no stars, so only the text is required; an empty evalContent
        // blocks the submit.
        if (intFlag == 2) {
            if (TextUtils.isEmpty(evalContent)) {
                ToolUtils.midToast(getApplicationContext(), "亲，您还没有追加评论呢", 1000);
                flag = false;
            }
        }

        // With an intFlag other than 1 or 2, flag is still true here and the form is sent without
        // checks.
        if(flag){
            submitComment(); // 提交评论
        }
    }
    /**
     * Taking a photo needs both the camera and write-storage permissions, and the camera path
     * requests them together.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Comes back as requestCode in onRequestPermissionsResult to choose the camera branch.
     */
    private final int TAKE_PHOTO_PERMISSION_REQUEST_CODE = 0;// 检测拍照功能权限的返回码
    private final int WRITE_SDCARD_PERMISSION_REQUEST_CODE = 1;// 用来检测手机写存储卡权限申请的请求码
    private final int REQUEST_CODE_FROM_PHOTO = 2;
    private final int REQUEST_CODE_FROM_CAMERA = 1;
    private final int permissionCode = 100;

    // 检测权限
    private void checkCameraPermission() {
        // Collects the permissions not yet granted; only whether the list is empty is used.
        List<String> permissionsLack = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                permissionsLack.add(permissions[i]);
            }
        }
        if (permissionsLack.size() > 0) {
            // The whole array is requested again, even if only one entry was missing; the answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, TAKE_PHOTO_PERMISSION_REQUEST_CODE);
        } else {
            // Both pickers start with REQUEST_CODE, so onActivityResult handles camera shots and
            // album picks the same way.
            ImageSelector.builder().onlyTakePhoto(true).start(this, REQUEST_CODE);
        }
    }

    // 检测权限
    private void checkPicturePermission() {
        int hasWriteSDPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteSDPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_SDCARD_PERMISSION_REQUEST_CODE);
        } else {
            ImageSelector.builder()
                    .useCamera(true) // 设置是否使用拍照
                    .setSingle(false)  //设置是否单选
                    .canPreview(false) //是否可以预览图片
                    .setMaxSelectCount(5- imageList.size()) // 图片的最大选择数量
                    .start(this, REQUEST_CODE); // 打开相册
        }
    }

    // 权限申请回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Switches on the code each check method passed to requestPermissions.
        switch (requestCode) {
            case TAKE_PHOTO_PERMISSION_REQUEST_CODE: {
                boolean flag = false;
                for (int i = 0; i < grantResults.length; i++) {
                    // Any single denial sends the user to the settings dialog instead of the
                    // camera.
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        flag = true;
                    } // 有权限被拒绝时，提示打开设置页面
                }
                if (flag) {
                    permissionDialog(); // 提示打开设置权限页面
                } else {
                    // All permissions were granted, so the camera opens at once without another
                    // tap.
                    ImageSelector.builder().onlyTakePhoto(true).start(this, REQUEST_CODE);// 单独拍照功能
                }
                break;
            }
            case WRITE_SDCARD_PERMISSION_REQUEST_CODE: {
                // Only a denial gives feedback here; after a grant the album is not opened, so it
                // opens on the next tap of the album button.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToolUtils.midToast(this, "读内存卡内容权限被拒绝", 1000);
                }
                break;
            }
        }

    }

    // 权限提示框
    AlertDialog alertDialog;

    /**
     * Built once and then shown again on later denials, so the listeners are created only once.
     */
    private void permissionDialog() {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).setTitle("提示信息").setMessage("当前应用缺少必要权限，该拍摄功能暂时无法使用。如若需要，请单击【设置】按钮前往设置中心进行权限授权。").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelPermissionDialog();
                    // Opens the system app-details page for this package, where the user can grant
                    // the permissions by hand.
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

    // 关闭权限提示窗口
    private void cancelPermissionDialog() {
        // Only called from the dialog's own buttons, so alertDialog is already set by then.
        alertDialog.cancel();
    }

    /**
     * Shared by both the camera-only and album pickers.
     */
    private static final int REQUEST_CODE = 0x00000011;  // 上传图片的请求码
    private String imgString = "";
    private String mFilePath = "";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results without data are ignored.
        if (requestCode == REQUEST_CODE && data != null) {
            // Paths of the files the user picked or shot. Each one goes through compression and
            // then its own upload.
            ArrayList<String> images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);
            Boolean isCameraImage = data.getBooleanExtra(ImageSelector.IS_CAMERA_IMAGE, false);
            getFile(images);// 压缩图片
        }
    }

    /**
     * 压缩图片
     */
    private void getFile(List<String> images) {
        // Compression runs inside Luban; onSuccess receives each compressed file and starts one
        // upload per image, while a failure is only printed.
        Luban.with(this)
                .load(images)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        String path = file.getPath();
                        upLoadImg(path);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                }).launch();
    }

    /**
     * Created as a field of the activity on the main thread, so handleMessage runs there and can
     * touch views and imageList. what 1 carries an upload reply and what 2 carries a submit reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject obj;
            switch (msg.what) {
                // 图片上传
                case 1:
                    try {
                        obj = (JSONObject) msg.obj;
                        // A null reply from the request helper is treated as a network failure.
                        if (obj != null) {
                            // Upload replies report success under "status"; a reply without that
                            // key throws JSONException, which is only printed.
                            int res_status = obj.getInt("status");
                            if (res_status == 1000) {
                                // The "data" string is passed through Helper.fixImgUrl before it
                                // is stored.
                                String img_url = Helper.fixImgUrl(obj.getString("data"));
                                // 给图片添加地址
                                Map<String, Object> map = new HashMap<>();
                                map.put("url", img_url);
                                // The URL is added only after the upload succeeds, so imageList
                                // holds only images the server accepted.
                                imageList.add(map);
                                // 刷新适配器
                                myEvalImageAdapter.setData(imageList);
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
                // 提交评论
                case 2:
                    try {
                        obj = (JSONObject) msg.obj;
                        if (obj != null) {
                            // Submit replies report success under "code", unlike upload replies,
                            // which use "status".
                            int res_status = obj.getInt("code");
                            if (res_status == 1000) {
                                app = (MyApplication) getApplication();
                                // Sets a flag on the shared application object before closing; it
                                // is only written here.
                                app.setEvalCenter(true);
                                ToolUtils.midToast(getApplicationContext(), "评价成功", 1000);
                                // Closes the screen only on success; on failure the user keeps the
                                // form and can try again.
                                finish();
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
        }
    };

    private PopupWindow popupWindow;
    private View popupView;

    /**
     * 上传图片 弹框
     **/
    private void createPopupWindow() {
        // The popup layout is inflated once and reused, while a new PopupWindow wraps it on each
        // opening.
        if (popupView == null) {
            popupView = getLayoutInflater().inflate(R.layout.popup_unload_image,
                    null);
        }
        // The focusable flag set to true makes the popup take focus, so touching outside or
        // pressing back dismisses it.
        popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setAnimationStyle(R.style.share_animation);
        popupWindow.showAtLocation((View) findViewById(R.id.layout_parent),
                Gravity.BOTTOM, 0, 0);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.color.white));
        // Dims the activity while the popup is open; the dismiss listener sets it back to full.
        ToolUtils.setAlpha(MyEvaluation.this, 0.4f);// 设置窗口透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the guard so the upload tile can open the popup again after any kind of
                // dismiss.
                isFirstClick = true;
                ToolUtils.setAlpha(MyEvaluation.this, 1f);
            }
        });
        // Listeners are bound again on each opening; because the same popupView is reused, they
        // replace the earlier ones.
        initPopupView();
    }

    /**
     * 初始化弹窗控件
     **/
    private void initPopupView() {
        // Each button routes back to this activity's onClick.
        Button camera_btn = popupView.findViewById(R.id.camera_btn); // 拍照按钮
        Button pic_btn = popupView.findViewById(R.id.pic_btn); // 选择图片按钮
        Button cancel_btn = popupView.findViewById(R.id.cancel_btn); // 取消 按钮
        camera_btn.setOnClickListener(this);
        pic_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
    }

    // 上传图片
    private void upLoadImg(final String imgString) {
        // 开启加载中
        final androidx.appcompat.app.AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        try {
            // The upload runs off the main thread because Helper.imgUpload makes a network
            // request; its reply reaches the UI only through the handler.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // May return null, which the handler reports as a network error.
                    JSONObject json = Helper.imgUpload(imgString, userToken);
                    // Each upload and submit thread takes its own message.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = json;
                    handler.sendMessage(msg);
                    // 停止加载...
                    loading_dialog.dismiss();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set to false while the photo popup is open, so repeated taps on the upload tile do not stack
     * popups.
     */
    private Boolean isFirstClick = true;

    /**
     * 展示评论图片
     **/
    private void createAdapter() {
        // Three thumbnails per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        eval_image_rv.setLayoutManager(gridLayoutManager);
        myEvalImageAdapter = new MyEvalImageAdapter(getApplicationContext());
        eval_image_rv.setAdapter(myEvalImageAdapter);
        itemClick();
    }

    /**
     * adapter点击事件
     **/
    private void itemClick() {
        // Click ids tell the delete button and the upload tile apart; every other click opens the
        // preview.
        myEvalImageAdapter.setMonRecyclerItemClickListener(new MyEvalImageAdapter.OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, MyEvalImageAdapter.ViewName viewName, int position) {

                switch (view.getId()) {
                    case R.id.clearBtn: //删除按钮
                        // The adapter removes the entry from the shared imageList, so the list
                        // sent on submit shrinks as well.
                        myEvalImageAdapter.removeItem(imageList, position);
                        myEvalImageAdapter.setData(imageList);
                        myEvalImageAdapter.notifyDataSetChanged();
                        break;
                    case R.id.uploadImg: // 上传图片
                        // Clicks while the guard is false are ignored until the popup is
                        // dismissed.
                        if (isFirstClick) {
                            isFirstClick = false;
                            // 隐藏键盘
                            InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null) {
                                // The keyboard is hidden first so the popup shown at the bottom is
                                // not covered by it.
                                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            createPopupWindow();

                        }

                        break;
                    default:// 预览图片
                        // 构造参数--组装数据
                        mImgList = new ArrayList<>();
                        for (int i = 0; i < imageList.size(); i++) {
                            String img_url = imageList.get(i).get("url").toString();

                            ImageViewInfo imageViewInfo = new ImageViewInfo(img_url);
                            mImgList.add(imageViewInfo);
                        }
                        // Shows a number indicator and allows single-fling paging with dragging
                        // turned off.
                        GPreviewBuilder.from(MyEvaluation.this)
                                .setData(mImgList)
                                .setCurrentIndex(position) // 从单击的图片开始预览
                                .setSingleFling(true)
                                .setDrag(false)
                                .setType(GPreviewBuilder.IndicatorType.Number)
                                .start();
                        break;
                }
            }
        });
    }

    /**
     * 提交评价
     **/
    private void submitComment() {
        // 开启加载中
        final androidx.appcompat.app.AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(this);

        try {
            // The request runs on a worker thread; the reply reaches the UI through the handler as
            // message 2.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Fields are read when the thread runs, so they hold whatever the user had
                    // entered at the moment of submit.
                    Map<String, Object> map = new HashMap<>();
                    map.put("order_id", order_id); // 订单id
                    map.put("sku", sku); //  商品sku
                    // In mode 2 the three scores are still empty strings and are sent as they are.
                    map.put("star_describe", score1); // 商品描述评分
                    map.put("star_logistics", score2); // 物流评分
                    map.put("star_attitude", score3); // 服务态度评分
                    map.put("content", evalContent); // 评论内容
                    // Sent as the list of maps, so each image appears as an entry holding its
                    // "url".
                    map.put("images", imageList); // 评论图片
                    map.put("user_token", userToken); // 用户登录令牌

                    JSONObject json = new JSONObject(map);
                    // Uses the endpoint name exactly as the server helper expects it; a null
                    // result is reported by the handler as a network error.
                    json = Helper.httpRequestJson("submitCommnet", json);
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = json;
                    handler.sendMessage(msg);
                    // 停止加载...
                    loading_dialog.dismiss();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
