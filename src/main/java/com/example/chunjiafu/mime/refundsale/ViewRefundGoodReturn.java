/*
 * Shows the return address for an after-sale order and lets the user send the goods back by
 * entering a courier company and tracking number; the number can also be filled by scanning a
 * code. onCreate reads the user token and the as_order_id extra, then initView binds the views and
 * calls getReceiveAddress. That method fetches the address on a worker thread and posts it as
 * message 1 to the main-looper handler. Submitting sends a shipping remark on another worker
 * thread, and its reply reaches the same handler as message 4. Scanning first checks camera
 * permission and writes the scan result into the tracking number field.
 */
package com.example.chunjiafu.mime.refundsale;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.example.chunjiafu.common.InfoVerify;
import com.example.chunjiafu.scancode.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewRefundGoodReturn extends AppCompatActivity implements View.OnClickListener {
    private String TAG="qwe------";
    private Toolbar toolbar;
    private LinearLayout nonet,edit_txt;
    private ImageView backoff, scancode;
    private TextView back_text, consignee_name, consignee_mobile, consignee_addr, retry;
    private View top_nav;
    private EditText company, courier_num;
    private Button btnSubmit;

    /**
     * addr is set once the address reply arrives, as name, mobile and address joined by single
     * spaces, and stays null until then; the copy button puts it on the clipboard.
     */
    private String addr,userToken;
    /**
     * aoId comes from the as_order_id extra, defaults to 0 when the extra is absent, and is sent
     * with both the address request and the submit request.
     */
    private int aoId;
    private ClipboardManager clipboardManager;
    private ImageView copy_img;
    private ClipData clipData;
    private static final int REQ_PERM_CAMERA = 11003;
    /**
     * REQ_QR_CODE tags the scanner launch so onActivityResult can pick out its result;
     * mRequestCode tags the permission request matched in onRequestPermissionsResult.
     */
    private static final int REQ_QR_CODE = 11002;
    private final int mRequestCode = 100;
    /**
     * Only the camera permission is involved; mPermissionList collects, on each scan tap, the
     * entries of this array that are not yet granted.
     */
    String[] permissions = new String[]{Manifest.permission.CAMERA};
    List<String> mPermissionList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        setContentView(R.layout.view_refund_good_return);
        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");
        aoId = getIntent().getIntExtra("as_order_id", 0);
        initView();
    }

    private void initView() {
        nonet = findViewById(R.id.nonet);
        retry = findViewById(R.id.click_retry);
        edit_txt = findViewById(R.id.edit_txt);
        consignee_name = findViewById(R.id.name);
        consignee_mobile = findViewById(R.id.mobile);
        consignee_addr = findViewById(R.id.address);
        copy_img = findViewById(R.id.copy);
        company = findViewById(R.id.company);
        courier_num = findViewById(R.id.courier_num);
        scancode = findViewById(R.id.scancode);
        btnSubmit = findViewById(R.id.btn_submit);
        copy_img.setOnClickListener(this);
        scancode.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        initToolBar();
        // The address request starts as soon as the views are bound, because the handler writes
        // straight into these views when the reply arrives.
        getReceiveAddress();
    }

    private void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("商品回寄");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy:
                clipboardManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The whole addr line is copied, so name, mobile and address are pasted together
                // as one string.
                clipData = ClipData.newPlainText("Label", addr);
                clipboardManager.setPrimaryClip(clipData);
                InfoVerify.midToast(getApplicationContext(), "复制成功");
                break;
            case R.id.scancode:
                // Scanning and submitting run only when InfoVerify.isFastClick() returns true;
                // otherwise the tap is ignored.
                if (InfoVerify.isFastClick()) {
                    // Below API 23 (M) a tap on the scan icon does nothing, since runtime
                    // permission requests only exist from M onward.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startQrCode();
                    }
                }
                break;
            case R.id.btn_submit:
                if (InfoVerify.isFastClick()) {
                    try {
                        handleSubmit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * 收货人信息
     */
    public void getReceiveAddress() {
        try {
            // When offline, the form is hidden behind the no-network panel, and the retry text
            // calls this method again, so each retry re-checks the connection.
            if (!InfoVerify.isConnectedNet(getApplicationContext())) {
                nonet.setVisibility(View.VISIBLE);
                edit_txt.setVisibility(View.GONE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getReceiveAddress();
                    }
                });
            } else {
                // The request runs off the main thread, and its JSON result goes to the handler as
                // message 1; the handler treats a null result as nothing to show.
                new Thread(new Runnable() {
                    public void run() {
                        Message message = new Message();
                        Map<String, Object> map = new HashMap<>();
                        map.put("user_token", userToken);
                        map.put("as_order_id", aoId);
                        JSONObject object = Helper.httpRequest("get_receive_address", map);
                        message.what = 1;
                        message.obj = object;
                        handler.sendMessage(message);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built on the main looper so replies from the worker threads can touch views: message 1
     * carries the address reply and message 4 the submit reply. As a field initialiser it exists
     * before onCreate starts any thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        if (object == null) {
                            return false;
                        }
                        int code = object.getInt("code");
                        // Only code 1000 changes the screen; any other code leaves the panels as
                        // they were and shows no message.
                        if (code == 1000) {
                            nonet.setVisibility(View.GONE);
                            edit_txt.setVisibility(View.VISIBLE);
                            Log.i(TAG, "handleMessage: "+object);
                            JSONObject information = (JSONObject) object.get("data");
                            String name = information.getString("receive_name");
                            String mobile = information.getString("receive_mobile");
                            String address = information.getString("receive_address");
                            // With name A, mobile 123 and address X, addr becomes "A 123 X"; it is
                            // built before the test below, so it can contain the text null.
                            addr = name + " " + mobile + " " + address;
                            // org.json's getString turns a JSON null into the text "null", so this
                            // test catches a missing name or mobile. In that case the name, mobile
                            // and copy icon are hidden, and a fixed note tells the user to use the
                            // sender address on the courier slip.
                            if (!"null".equals(name) && !"null".equals(mobile)) {
                                consignee_name.setVisibility(View.VISIBLE);
                                consignee_mobile.setVisibility(View.VISIBLE);
                                copy_img.setVisibility(View.VISIBLE);
                                consignee_name.setText("姓名：" + name);
                                consignee_mobile.setText("电话：" + mobile);
                                consignee_addr.setText("地址：" + address);
                            } else {
                                consignee_name.setVisibility(View.GONE);
                                consignee_mobile.setVisibility(View.GONE);
                                copy_img.setVisibility(View.GONE);
                                consignee_addr.setText("地址：按快递单的寄件地址寄回");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    JSONObject obj = (JSONObject) msg.obj;
                    // A null response (the request failed) leaves the form as it was.
                    if (obj == null) {
                        return false;
                    }
                    try {
                        int code = obj.getInt("code");
                        String msgs = obj.getString("msg");
                        // On code 1000 the screen returns RESULT_OK with an empty intent,
                        // finishes, and sets the static refresh flags on InfoVerify and
                        // ViewRefundSaleList; the server's msg is shown as a toast for every code,
                        // success or not.
                        if (code == 1000) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                            InfoVerify.isGlobalRefresh = true;
                            ViewRefundSaleList.isRefresh = true;
                        }
                        InfoVerify.midToast(getApplicationContext(), msgs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return false;
        }
    });


    public void handleSubmit() throws JSONException {
        // The field values are copied into a map, so the worker thread reads the strings captured
        // at tap time and not the EditTexts.
        HashMap<String, String> map = new HashMap<>();
        String com = company.getText().toString().trim();
        String num = courier_num.getText().toString();
        map.put("com", com);
        map.put("num", num);
        // Only the company is trimmed; the tracking number is checked and sent exactly as typed,
        // and an empty value in either field stops here with a toast.
        if (com.isEmpty() || num.isEmpty()) {
            InfoVerify.midToast(getApplicationContext(), "物流公司或单号不能为空");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A looper is prepared for this thread, and quitSafely is requested before
                    // loop starts, so loop returns once its queue is empty and the thread ends.
                    Looper.prepare();
                    Message message = handler.obtainMessage();
                    Map<String, Object> params = new HashMap<>();
                    params.put("user_token", userToken);
                    params.put("as_order_id", aoId);
                    // With company ABC and number 12345, the remark is "ABC  12345", with the two
                    // parts joined by two spaces.
                    params.put("shipping_remark", map.get("com") + "  " + map.get("num"));
                    // Unlike the address request, this one passes its parameters as a JSONObject
                    // to Helper.httpRequestJson.
                    JSONObject object = Helper.httpRequestJson("send_as_order_goods", new JSONObject(params));
                    message.obj = object;
                    message.what = 4;
                    handler.sendMessage(message);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }).start();
        }
    }


    /**
     * 获取权限和请求扫描二维码
     */
    private void startQrCode() {
        // The list only decides whether to ask for permission; the request itself always asks for
        // the full permissions array.
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
            startActivityForResult(intent, REQ_QR_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the scanner launched with REQ_QR_CODE fills the field, and
        // its qr_scan_result text replaces whatever the tracking number field held.
        if (requestCode == REQ_QR_CODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_scan_result");
            courier_num.setText(scanResult);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        if (mRequestCode == requestCode) {
            // If grantResults is empty, the flag stays false and the scanner is opened.
            for (int i = 0; i < grantResults.length; i++) {
                // A single denial means the scanner is not opened, and no message is shown.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            if (!hasPermissionDismiss) {
                Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
                startActivityForResult(intent, REQ_QR_CODE);
            }
        }
    }
}
