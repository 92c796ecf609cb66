/*
 * Hosts three fragment pages in a ViewPager2 with swiping turned off, switched by three tab
 * layouts whose selected state follows the pager's page-change callback. On create it asks for a
 * fixed set of runtime permissions, then reads the index_flag and fragment_flag extras to pick the
 * opening page, with fragment_flag 1 winning over index_flag. The back key is handled per page:
 * page 1 either finishes with a result code held in MyApplication or returns to page 0, page 2
 * returns to page 0, and page 0 uses a two-press exit whose first press is forgotten after three
 * seconds by a main-looper Handler.
 */
package com.example.chunjiafu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.cart.Cart;
import com.example.chunjiafu.classify.Classify;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.mime.Menber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "春之惠";
    private ViewPager2 viewPager;
    private LinearLayout tab2,tab3,tab4;
    /**
     * Read from the launching intent; 1 forces page 2 after index_flag has been applied.
     */
    private int fragment_flag;
    /**
     * Values 1, 2 and 3 select pages 0, 1 and 2; 0 or any other value keeps the pager's current
     * page.
     */
    private int index_flag;
    private MyApplication app;
    private String[] permissions;
    private static final int REQUEST_CODE_PERMISSIONS = 0;
    /**
     * Reused by initPermissions to gather the permissions to request; it is cleared at the start
     * of each call.
     */
    private List<String> list = new ArrayList<>();

    public static List<Activity> activityList = new LinkedList<>();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //修改状态栏颜色
        getWindow().setStatusBarColor(Color.parseColor("#e00840"));
        setContentView(R.layout.activity_main);
        permissions  = new String[]{Manifest.permission.CAMERA,                 //照相机使用权限
                Manifest.permission.RECORD_AUDIO,               //录音权限
                Manifest.permission.READ_PHONE_STATE,           //读取手机信息权限
                Manifest.permission.ACCESS_FINE_LOCATION,       //获取当前精确位置
                Manifest.permission.ACCESS_COARSE_LOCATION,     //获取当前大概位置
                Manifest.permission.WRITE_EXTERNAL_STORAGE};    //写入SD卡权限
        // The system dialog answers later through onRequestPermissionsResult, so the setup below
        // runs without waiting for it.
        initPermissions(permissions);
        index_flag = getIntent().getIntExtra("index_flag",0);
        fragment_flag = getIntent().getIntExtra("fragment_flag",0);
        // The cast requires the manifest's application class to be MyApplication; onKeyDown and
        // exit read and reset its flag and result code.
        app = (MyApplication) getApplication();
        // initView builds and fills the pager, so it must run before initTab moves it.
        initView();
        initTab();
    }

    private void initView() {
        viewPager = findViewById(R.id.vp_container);
        tab2 = findViewById(R.id.tab2);
        tab3 = findViewById(R.id.tab3);
        tab4 = findViewById(R.id.tab4);
        tab2.performClick();
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);
        initPager();
    }

    private void initTab() {
        // Example: index_flag 1 with fragment_flag 1 first selects page 0, then the check below
        // moves to page 2, because the fragment_flag test runs last. Case 2 alone uses the default
        // smooth-scroll call.
        switch (index_flag){
            case 1:
                viewPager.setCurrentItem(0,false);
                break;
            case 2:
                viewPager.setCurrentItem(1);
                break;
            case 3:
                viewPager.setCurrentItem(2,false);
                break;
            default:break;
        }

        if(fragment_flag==1){
            viewPager.setCurrentItem(2,false);
        }
    }

    private void initPager() {
        // List order fixes the page indexes: 0 Classify, 1 Cart, 2 Menber, matching tab2, tab3 and
        // tab4 in pageChage and onClick.
        List<Fragment> list = new ArrayList<>();
        list.add(new Classify());
        list.add(new Cart());
        list.add(new Menber());
        MyFragmentAdapter adapter = new MyFragmentAdapter(getSupportFragmentManager(), getLifecycle(), list);
        viewPager.setAdapter(adapter);
        // With swiping off, pages change only through setCurrentItem calls from the tabs, initTab
        // and the back key.
        viewPager.setUserInputEnabled(false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Every page change, including the programmatic ones, goes through pageChage so
                // the tab highlight follows the visible page.
                pageChage(position);
            }
        });
    }


    private void pageChage(int position){
        // Each case clears all three tabs first so that exactly one stays selected; a position
        // outside 0 to 2 leaves the selection as it was.
        switch (position){
            case 0:
                setSelected();
                tab2.setSelected(true);
                break;
            case 1:
                setSelected();
                tab3.setSelected(true);
                break;
            case 2:
                setSelected();
                tab4.setSelected(true);
                break;
            default:break;
        }

    }

    @Override
    public void onClick(View v) {
        pageChage(v.getId());
        switch (v.getId()){
            case R.id.tab2:
                viewPager.setCurrentItem(0,false);
                break;
            case R.id.tab3:
                viewPager.setCurrentItem(1,false);
                break;
            case R.id.tab4:
                viewPager.setCurrentItem(2,false);
                // Opening page 2 also broadcasts an intent with action "refresh", so receivers
                // registered for it can reload.
                Intent intent = new Intent();
                intent.setAction("refresh");
                sendBroadcast(intent);
                break;
            default:break;
        }
    }


    public void setSelected() {
        tab2.setSelected(false);
        tab3.setSelected(false);
        tab4.setSelected(false);
    }



    //动态请求权限
    public void initPermissions(String...permissions){
        // Below API 23 permissions are granted at install time, so nothing is checked or
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0才可以使用动态权限
            list.clear();

            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {                                                                   // 尚未授予该权限
                    list.add(permissions[i]);
                } else {

                    // A granted permission is queued as well when the rationale check returns
                    // true.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i])) {// 拒绝过了
                        list.add(permissions[i]);
                    }
                }
            }

            // When nothing was queued, only a toast is shown and no request is made.
            if (list.isEmpty()) {
                Toast.makeText(this,"已经授权",Toast.LENGTH_LONG).show();

            } else {
                //请求权限方法
                String[] requested = list.toArray(new String[list.size()]);
                //这个触发下面onRequestPermissionsResult这个回调
                ActivityCompat.requestPermissions(MainActivity.this,requested, REQUEST_CODE_PERMISSIONS);
            }
        }

    }




    //响应请求权限的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // grantResults runs in step with permissions; a toast appears only for a denied
                // permission whose rationale check is true, so a denial the system will not ask
                // about again passes silently.
                for (int i = 0; i < grantResults.length; i++) {
                    // 判断是否拒绝  拒绝后要做的事情
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permissions[i])) {
                            Toast.makeText(this,"权限已申请",Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pages 0, 1 and 2 return false without calling the superclass, so its back handling is
        // skipped; any other key falls through to it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int current = viewPager.getCurrentItem();
            if(current==1){
                // With the application flag set, the activity finishes with the result code stored
                // in MyApplication and clears the flag, so a later back press on page 1 goes to
                // page 0 instead.
                if(app.getFromGoodDetail()){
                    setResult(app.getResultCode(),new Intent());
                    finish();
                    app.setFromGoodDetail(false);
                }else{
                    viewPager.setCurrentItem(0,false);
                }
                return false;
            }else if(current==2){
                viewPager.setCurrentItem(0,false);
                return false;
            }else if(current==0){
                exit();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private long lastClickTime = 0;

    /**
     * The first call sets isExit, shows a toast and posts a message that clears isExit after 3000
     * ms; a second call inside that window resets the application flag and starts the home screen
     * without calling finish.
     */
    public void exit(){
        if(!isExit){
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次返回键退出春之惠", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 3000);
        }else{
            app.setFromGoodDetail(false);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    private Boolean isExit = false;
    /**
     * Bound to the main looper, so the isExit reset runs on the UI thread, the same thread as
     * exit.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
}
