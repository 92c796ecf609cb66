/*
 * Shows the signed-in user's profile and lets them change it. On creation, a worker thread fetches
 * the profile with the stored user token and saves it in fields. The main-thread handler then
 * copies those fields into the views. Tapping a row does one of four things: opens a bottom popup
 * for birth date or sex, starts the nickname editor, opens a camera/album picker for a new avatar
 * once permissions are granted, or places a VIP order. Each edit sends its request on a worker
 * thread and reports back through the handler with a message code (1, 2, 3 or 6). That handler
 * reads the shared fields the workers wrote. Leaving by the back row or the back key stores the
 * current avatar URL in SharedPreferences and returns RESULT_OK with the launching intent.
 */
package com.example.chunjiafu.mime.mime.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.custom.AlertDialogUtils;
import com.example.chunjiafu.custom.ImageRound;
import com.example.chunjiafu.custom.PickView;
import com.example.chunjiafu.mime.vip_payment.VipPayment;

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
 * The activity is the click listener for its own rows, and onClick tells them apart by view id.
 * Popups, dialogs and network results all come back to the same instance fields.
 */
public class ViewPersonInfo extends AppCompatActivity implements View.OnClickListener {

    //------view界面参数------//
    private ImageView backoff;
    private TextView back_text;
    private View top_nav;
    /**
     * Each row is clickable and wired in onCreate. changeVip is shown only when the profile
     * reports a VIP user.
     */
    private LinearLayout replace_portrait,change_nickname,change_male,select_date,changeVip;
    private ImageRound imageRound;
    private TextView txt_nickname,txt_date,txt_male,txt_date_due;
    private Context context;
    private static final String TAG = "info------";


    //------日期选择弹框参数------//
    private PopupWindow datePopup,sexPopup;
    /**
     * Filled when a date is confirmed. month is stored 1-based, after adding one to the picker's
     * 0-based value.
     */
    private int year, month, day;
    private TextView txt_cancel, txt_sure;

    //------Http请求参数------//
    private String userToken;
    //更换头像的imagepath
    private String imagePath = null;

    //------更换头像相机参数------//
    private static final int REQUEST_CODE_FROM_CAMERA = 1;         //请求相机码
    /**
     * Request codes that onActivityResult switches on. The nickname editor uses its own code, 122.
     */
    private static final int REQUEST_CODE_FROM_ALBUM = 2;          //请求相册码
    private static final int REQUEST_CODE_PERMISSIONS = 3;         //请求权限码
    /**
     * Kept as a field so onActivityResult can dismiss the picker dialog after the camera or album
     * returns.
     */
    private Dialog dialog;                                         //头像上传弹窗
    private View selector;

    //------动态权限执行方法------//
    private String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Reused on every avatar tap and cleared first, so it holds only the permissions still missing
     * at that moment.
     */
    private List<String> list = new ArrayList<>();

    //------个人信息----//
    private String s_head_img;
    /**
     * The profile fields below are written by the initView worker thread and read on the main
     * thread by handler case 1.
     */
    private String s_name;
    private String s_vip_date;
    private String s_sex;
    private String s_birth;
    private int i_isvip;
    //存放选择的性别
    private String s_currentSex;
    //最终存放的性别
    private int finalGender;

    //------存放获取到的当前日期------//
    private String s_currentDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_person_info);
        // Read once here. Every request in this activity sends this token as user_token.
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);
        back_text.setText("个人信息");

        backoff = findViewById(R.id.backspace);
        backoff.setOnClickListener(this);
        replace_portrait = findViewById(R.id.replace_portrait);
        replace_portrait.setOnClickListener(this);
        imageRound = findViewById(R.id.upload_img);
        changeVip = findViewById(R.id.vipdate);
        changeVip.setOnClickListener(this);
        txt_date_due = findViewById(R.id.date_due);
        change_nickname = findViewById(R.id.change_nickname);
        change_nickname.setOnClickListener(this);
        txt_nickname = findViewById(R.id.nickname);

        change_male = findViewById(R.id.change_male);
        change_male.setOnClickListener(this);
        txt_male = findViewById(R.id.male);

        select_date = findViewById(R.id.select_date);
        select_date.setOnClickListener(this);
        txt_date = findViewById(R.id.date);

        // The profile is requested only if the network is up at creation. Otherwise the views keep
        // their layout text, and onStart does not retry.
        if (!InfoVerify.isConnectedNet(getApplicationContext())) {
            InfoVerify.midToast(getApplicationContext(),"无网络连接");
        } else {
            initView();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Starts a worker thread that posts "personMsg" with the token. On success it fills the
     * profile fields and posts message 1 so the views are updated on the main thread.
     */
    public void initView() {
        try {
            new Thread(() -> {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("user_token",userToken);
                    JSONObject jsonObject = Helper.httpRequest("personMsg",params);
                    // Only status 1000 fills the profile fields and sends message 1; any other
                    // status shows the server's message and leaves the screen as it is.
                    if (jsonObject.getInt("status") == 1000) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        s_head_img = Helper.fixImgUrl(data.getString("head_img"));
                        s_name = data.getString("nickname");
                        i_isvip = data.getInt("isVIP");
                        s_vip_date = data.getString("vip_expiration_date_format");
                        s_sex = data.getString("sex");
                        s_birth = data.getString("borth");
                    } else {
                        InfoVerify.midToast(getApplicationContext(), jsonObject.getString("msg"));
                        return;
                    }
                    // Message 1 carries no payload; handler case 1 reads the fields set just
                    // above.
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes each tap by the id of the clicked row. Rows without a case are ignored.
        switch (v.getId()) {
            case R.id.replace_portrait:
                // Missing permissions are collected first. If none are missing, the picker opens
                // now. Otherwise only the system request is made, and the picker waits for a later
                // tap after both are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    list.clear();
                    for (int i = 0; i < permissions.length; i++) {            //校验是否已具备权限
                        if (ContextCompat
                                .checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                            list.add(permissions[i]);                         //添加还未授予的权限
                        }
                    }
                    if (list.isEmpty()) {
                        showImagePickDialog();
                    } else {
                        // The answer arrives in onRequestPermissionsResult, which does not open
                        // the picker itself.
                        ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]),
                                REQUEST_CODE_PERMISSIONS);                    //请求权限方法
                    }
                }
                break;
            case R.id.vipdate:
                if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                    InfoVerify.midToast(getApplicationContext(),"无网络连接");
                } else {
                    // isFastClick gates the order so rapid repeated taps do not start several
                    // requests.
                    if (InfoVerify.isFastClick()) {
                        orderVip();
                    }
                }
                break;
            case R.id.change_nickname:
                if (InfoVerify.isFastClick()) {
                    // Sends the current nickname as "name". The result comes back under code 122,
                    // and onActivityResult reads the new name from the "INFO" preferences, not
                    // from the result intent.
                    Intent change = new Intent(getApplicationContext(),EditNickname.class);
                    Bundle info = new Bundle();
                    info.putString("name",s_name);
                    change.putExtras(info);
                    startActivityForResult(change, 122);
                }
                break;
            case R.id.select_date:
                datePopUp();
                break;
            case R.id.change_male:
                sexPopup();
                break;
            case R.id.backspace:
                // Same steps as the hardware back key. The avatar URL is stored before the result
                // is set and the activity finishes.
                Intent intent = getIntent();
                getHeadImageStogered();
                setResult(RESULT_OK, intent);
                ViewPersonInfo.this.finish();
                break;
        }
    }

    /**
     * Places a VIP order on a worker thread, with source "android" and the token. A reply whose
     * "code" (not "status", as elsewhere) is 1000 opens VipPayment with order_id, order_sn and
     * amount as string extras.
     */
    private void orderVip() {
        // The loading dialog is dismissed as soon as the request returns, whatever its answer.
        final AlertDialog loading_dialog = AlertDialogUtils.showLoadingDialog(this);
        try {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Map<String, Object> params = new HashMap<>();
                        params.put("source","android");
                        params.put("user_token",userToken);
                        JSONObject jsonObject = Helper.httpRequest("orderVip",params);
                        loading_dialog.dismiss();
                        // A null reply, or any other code, ends here with nothing shown to the
                        // user.
                        if(jsonObject != null) {
                            if (jsonObject.getInt("code") == 1000) {
                                JSONObject jobj = jsonObject.getJSONObject("data");
                                Intent intent = new Intent(getApplicationContext(), VipPayment.class);
                                intent.putExtra("order_id",jobj.getString("order_id"));
                                intent.putExtra("order_sn",jobj.getString("order_sn"));
                                intent.putExtra("amount",jobj.getString("amount"));
                                startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the answer to the request made from the avatar row. It inspects denied entries only
     * and leaves opening the picker to a new tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //------时间选择器------//
    @SuppressLint("ClickableViewAccessibility")
    public void datePopUp() {
        // Hides the soft keyboard before the popup covers the lower part of the screen.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏键盘操作
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_date, null, false);
        // The popup is focusable, so touching outside it or pressing back dismisses it and the
        // dismiss listener runs.
        datePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        datePopup.setAnimationStyle(R.style.share_animation);
        datePopup.showAtLocation(select_date, Gravity.BOTTOM, 0, 0); //设置layout在PopupWindow中显示的位置

        // Every way of closing the popup ends here, so the dimmed window is always restored to
        // full opacity.
        datePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //弹框出现时背景颜色状况
                backgroundAlpha(1f);
            }
        });

        // Dims the activity window while the popup is open, and the dismiss listener undoes it.
        backgroundAlpha(0.7f);// 0.0-1.0
        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        // Blocking descendant focus stops the picker's fields from taking keyboard input, so
        // values change only by scrolling.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);//不显示选择框
        datePicker.setCalendarViewShown(false);//设置不显示
        txt_cancel = view.findViewById(R.id.cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePopup.dismiss();
                backgroundAlpha(1f);
            }
        });
        txt_sure = view.findViewById(R.id.sure);
        //日期监听，得到得到年和月日
        txt_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year = datePicker.getYear();
                // DatePicker months run 0 to 11, so one is added to get 1 to 12.
                month = datePicker.getMonth() + 1;
                day = datePicker.getDayOfMonth();
                //为月，日转换两位数字
                String currentmonth = "";
                String currentDay = "";
                // Month and day are zero-padded to two digits. For example, year 2020, picker
                // month 2 and day 7 become month 3 and give "2020-03-07".
                if (month < 10) {
                    currentmonth = "0" + month;
                } else {
                    currentmonth = String.valueOf(month);
                }
                if (day < 10) {
                    currentDay = "0" + day;
                } else {
                    currentDay = String.valueOf(day);
                }
                // Kept in a field because handler case 6 shows this text only after the server
                // accepts it.
                s_currentDate = (year + "-" + currentmonth + "-" + currentDay);
                //网络请求
                if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                    InfoVerify.midToast(getApplicationContext(),"无网络连接");
                } else {
                    // The date row is not changed here; its text is updated only by handler case 6
                    // on success.
                    selectDate();
                }
                datePopup.dismiss();
                backgroundAlpha(1f);
            }
        });
    }

    /**
     * Posts the chosen date as "borth" to "brothEdit" on a worker thread and passes the reply to
     * handler case 6.
     */
    public void selectDate() {
        new Thread(() -> {
            try {
                Looper.prepare();
                Map<String, Object> params = new HashMap<>();
                params.put("user_token",userToken);
                params.put("borth",s_currentDate);
                JSONObject jsonObject = Helper.httpRequest("brothEdit",params);
                // obj holds the reply, which may be null. Case 6 skips a null reply without
                // changing the screen.
                Message message = handler.obtainMessage();
                message.obj = jsonObject;
                message.what = 6;
                handler.sendMessage(message);
                Looper.myLooper().quitSafely();
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    //------性别选择器------//
    @SuppressLint("ResourceAsColor")
    public void sexPopup() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);//隐藏键盘操作
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // Builds the sex picker popup. It is shown, dimmed and closed the same way as the date
        // popup.
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.sexpick_layout, null);
        sexPopup = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        sexPopup.setAnimationStyle(R.style.share_animation);
        sexPopup.showAtLocation(change_male,Gravity.BOTTOM,0,0);
        sexPopup.setOnDismissListener(() -> backgroundAlpha(1f));
        backgroundAlpha(0.7f);
        PickView pvPickView = view.findViewById(R.id.pvPickView);
        txt_cancel = view.findViewById(R.id.cancel);
        txt_sure = view.findViewById(R.id.sure);
        String s_sex = txt_male.getText().toString().trim();
        ArrayList<String> sex_data = new ArrayList<String>();
        // The picker offers "女" then "男". s_currentSex is set only by the select listener, so it
        // stays null until the user picks an entry.
        sex_data.add("女");
        sex_data.add("男");
        pvPickView.setData(sex_data);
        pvPickView.setOnSelectListener(new PickView.onSelectListener() {
            @Override
            public void onSelect(String text) {
                // Kept for selectMale and handler case 2, which both read it after the confirm
                // tap.
                s_currentSex = text;
            }
        });
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexPopup.dismiss();
                backgroundAlpha(1f);
            }
        });
        txt_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                    InfoVerify.midToast(getApplicationContext(),"无网络连接");
                } else {
                    Log.e(TAG, "onClick: "+s_currentSex );
                    selectMale();
                }
                sexPopup.dismiss();
                backgroundAlpha(1f);
            }
        });
    }

    public void selectMale() {
        try {
	    // Maps the choice to the value sent. "女" gives 2; null or any other text gives 1. So
	    // picking "男" sends 1, and confirming without a pick also sends 1.
	    int gender = 1;
	    if(s_currentSex == null){
		gender = 1;
	    }else if("女".equals(s_currentSex)){
		gender = 2;
	    }
            // The choice is copied into a field because the lambda below cannot capture `gender`, which
            // is reassigned. The handler's case 2 resets the field to 0 after a successful update.
            finalGender = gender;
            new Thread(() -> {
                // prepare() gives this worker thread its own Looper. Once the result has been
                // handed to the main-thread handler, loop() drains that queue and returns.
                Looper.prepare();
                Map<String, Object> params = new HashMap<>();
                params.put("user_token",userToken);
                params.put("sex", finalGender);
                // Sends the numeric choice to "usexEdit". The reply, possibly null, goes to
                // handler case 2.
                JSONObject jsonObject = Helper.httpRequest("usexEdit",params);
                Message message = handler.obtainMessage();
                message.what = 2;
                message.obj = jsonObject;
                handler.sendMessage(message);
                Looper.myLooper().quitSafely();
                Looper.loop();
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //------相机功能------//
    private void showImagePickDialog() {
        // Shows a centred dialog with camera and album buttons. Each button starts its own
        // activity for a result and closes the dialog.
        selector = LayoutInflater.from(this).inflate(R.layout.view_dialog_hendimg, null);
        dialog = new Dialog(this);                //实例化一个dialog
        // 将弹框置于屏幕中央
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(selector);
        //可以使用以下代码，在不改变布局的情况下直接修改弹框大小
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        dialog.show();
        selector.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //相机
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                startActivityForResult(intent, REQUEST_CODE_FROM_CAMERA);
                dialog.dismiss();
                dialog.cancel();
            }
        });
        selector.findViewById(R.id.album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //相册
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                //设置选择类型为图片类型
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent, REQUEST_CODE_FROM_ALBUM);
                dialog.dismiss();
                dialog.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The thumbnail is saved to MediaStore, which returns a content URI string.
                    // uri2File resolves that URI to a file path so Luban can load it.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    String uri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                    Uri path = Uri.parse(uri);
                    String filePath = uri2File(path);
                    // Luban compresses the file. On success the compressed file is uploaded
                    // through changeHeadImg, which checks the network and starts its own upload
                    // thread.
                    Luban.with(this)
                            .load(filePath)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                    // 压缩开始前调用，可以在方法内启动 loading UI
                                }

                                @Override
                                public void onSuccess(File file) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeHeadImg(file.getPath());
                                        }
                                    }).start();
                                }
                                @Override
                                public void onError(Throwable e) {
                                    // 当压缩发生异常时调用
                                    e.printStackTrace();
                                }
                            }).launch();
                    // Closes the picker dialog once the camera result has been handled.
                    dialog.dismiss();
                }
                break;
            case REQUEST_CODE_FROM_ALBUM:
                if (resultCode == RESULT_OK) {
                    Uri s_data = data.getData();
                    // The gallery URI is resolved to a file path the same way as the camera
                    // result, then compressed and uploaded identically.
                    String filePath = uri2File(s_data);
                    Luban.with(this)
                            .load(filePath)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                    // 压缩开始前调用，可以在方法内启动 loading UI
                                }

                                @Override
                                public void onSuccess(File file) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            changeHeadImg(file.getPath());
                                        }
                                    }).start();
                                }
                                @Override
                                public void onError(Throwable e) {
                                    // 当压缩发生异常时调用
                                    e.printStackTrace();
                                }
                            }).launch();

                    dialog.dismiss();
                }
                // 相册返回后同样刷新昵称
	case 122:
	    // Reads "name" from the "INFO" preferences. An empty result, which is also the default
	    // when nothing is stored, keeps showing s_name. Otherwise the stored name replaces s_name,
	    // so the next edit starts from it.
	    SharedPreferences nickname = getApplicationContext().getSharedPreferences("INFO",MODE_PRIVATE);
	    String s_nickname = nickname.getString("name","");
	    if(s_nickname.isEmpty()){
		txt_nickname.setText(s_name);
	    }else {
		s_name = s_nickname;
		txt_nickname.setText(s_nickname);
	    }
	break;
        }
    }

    //------更换头像------//
    public String changeHeadImg(final String path) {
        // Uploads the image at path on a worker thread. A reply with status 1004 stores its "data"
        // URL in s_head_img and posts message 3 to reload the avatar. Any other status shows the
        // server's message. It returns null, and no caller here uses the value.
        try {
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                InfoVerify.midToast(getApplicationContext(),"未连接网络");
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The Looper lets the midToast call in the failure branch run from this
                        // worker thread. loop() drains its queue and returns, ending the thread.
                        Looper.prepare();
                        // headImgUpload runs on this worker thread, off the main thread.
                        JSONObject object = Helper.headImgUpload(path,userToken);
                        try {
                            int status = object.getInt("status");
                            Message message = new Message();
                            if (status == 1004) {
                                String data = object.getString("data");
                                // Storing the new URL also makes it the value saved by
                                // getHeadImageStogered when the screen is left.
                                s_head_img = Helper.fixImgUrl(data);
                                message.what = 3;
                                handler.sendMessage(message);
                            }else {
                                InfoVerify.midToast(getApplicationContext(),object.getString("msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Looper.myLooper().quitSafely();
                        Looper.loop();//进入循环
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The upload result reaches the UI only through the handler, never through this return
        // value.
        return null;
    }

    //------uri转化为文件------//
    public String uri2File(Uri fileUri) {
        // Queries the MediaStore DATA column for the URI and returns the path in the first row.
        // The camera and album results both pass through here before compression.
        String img_path;
        String path = fileUri.getPath();
        File file = new File(path);
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.getContentResolver().query(fileUri, filePathColumn, null, null, null);
        // Moves to the first row; the path is read from that row only.
        cursor.moveToFirst();
        img_path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
        cursor.close();
        return img_path;
    }

    //------Handler------//
    public Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        // Runs on the main looper, so every case may touch views. Codes: 1 = profile loaded, 2 =
        // sex reply, 3 = new avatar URL, 6 = birth date reply.
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Loads the avatar with Glide and fills the text rows from the fields initView
                // set.
                case 1:
                    Glide.with(getApplicationContext()).load(s_head_img).into(imageRound);
                    if (i_isvip == 1) {
                        changeVip.setVisibility(View.VISIBLE);
                        // Keeps the text before the first space, so a date followed by a time
                        // shows only the date after "有效期至". An empty value clears the label.
                        if (s_vip_date.length() != 0) {
                            String[] dateParts = s_vip_date.split(" ");
                            txt_date_due.setText("有效期至" + dateParts[0]);
                        } else {
                            txt_date_due.setText("");
                        }
                    } else {
                        changeVip.setVisibility(View.GONE);
                    }
                    int date_length = s_vip_date.length();
                    txt_nickname.setText(s_name);
                    txt_male.setText(s_sex);
                    txt_date.setText(s_birth);
                    break;
                // Only status 1004 updates the sex row, using the label the user picked, or "男"
                // when none was picked, matching the value 1 that was sent.
                case 2:
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    if (jsonObject == null) break;
                    try {
                        if (jsonObject.getInt("status") == 1004) {
                            if (s_currentSex == null) {
                                txt_male.setText("男");
                            } else {
                                txt_male.setText(s_currentSex);
                            }
			    // Cleared after success so the next popup starts without a carried-over pick.
			    s_currentSex = null;
                            finalGender = 0;
                        } else {
                            InfoVerify.midToast(getApplicationContext(),jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Reloads the avatar from the URL the upload thread stored before posting this
                // message.
                case 3:
                    Glide.with(getApplicationContext()).load(s_head_img).into(imageRound);
                    break;
                // Shows the date the user confirmed only when the server answers 1004; otherwise
                // the server's message is shown.
                case 6:
                    JSONObject birthReply = (JSONObject)msg.obj;
                    if (birthReply == null) break;
                    try {
                        if (birthReply.getInt("status") == 1004) {
                            Log.e(TAG, "handleMessage: " + "" + s_currentDate);
                                txt_date.setText(s_currentDate);
                        } else {
                            InfoVerify.midToast(getApplicationContext(),birthReply.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    //------背景透明度------//
    public void backgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window. 0.7f dims it behind a popup and 1f
        // restores it.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0 透明，1.0 不透明
        getWindow().setAttributes(lp);
    }

    //------返回键------//
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back performs the same save-and-finish steps as the back row, then passes the key on to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = getIntent();
            getHeadImageStogered();
            setResult(RESULT_OK, intent);
            ViewPersonInfo.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    //------存放头像sp------//
    public void getHeadImageStogered(){
        // commit writes synchronously, so the URL is stored before finish runs. If s_head_img is
        // still null, putString with null removes the "IMG" key.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("IMG",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("IMG",s_head_img);
        editor.commit();
    }
}
