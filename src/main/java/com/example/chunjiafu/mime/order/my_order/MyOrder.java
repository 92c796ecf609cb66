/*
 * Hosts the order list screen: a ViewPager2 of five MyOrderFragment pages, each built with its own
 * order code (99, 1, 2, 3, 98), bound to tabs titled from tabTitle_list by position. onCreate
 * reads the "order_code" and "txt" extras before initView, because initTab uses txt to choose the
 * starting page once initPager has set the adapter. The search header opens OrderSearch with the
 * current page's code, looked up through getOrderCode. Leaving by the back button or the back key
 * clears four order code sets and the refresh flag on the shared MyApplication before finishing.
 */
package com.example.chunjiafu.mime.order.my_order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.R;
import com.example.chunjiafu.custom.MyApplication;
import com.example.chunjiafu.mime.order.order_search.OrderSearch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

public class MyOrder extends AppCompatActivity implements View.OnClickListener{
    private static final String TAG = "春之惠";
    private ViewPager2 myOrder_vp;
    private List<Fragment> list = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Titles are matched by index to the pages added in initPager, so both orders must stay in
     * step.
     */
    private String[] tabTitle_list = new String[]{"全部", "待付款", "待发货", "待收货", "已完成"};
    private ImageView head_backBtn;
    private LinearLayout head_search;
    private TextView default_tv;
    private void initView() {
        tabLayout = findViewById(R.id.tab_layout);
        myOrder_vp = findViewById(R.id.myOrder_vp);
        head_search = findViewById(R.id.head_search);
        default_tv = findViewById(R.id.default_tv);
        default_tv.setText("搜索订单");
        default_tv.setVisibility(View.VISIBLE);
        head_search.setOnClickListener(this);
        head_backBtn = findViewById(R.id.head_backBtn);
        head_backBtn.setVisibility(View.VISIBLE);
        head_backBtn.setOnClickListener(this);
        // Must run before initTab: ViewPager2 ignores setCurrentItem while it has no adapter or no
        // items.
        initPager();
        initTab();
    }
    private void initTab() {
        // Opens on the tab named by the "txt" extra. Titles without a case, or no extra at all, fall
        // back to the first tab, "全部".
        switch (txt == null ? "" : txt){
            case "待付款":
                // Passing false skips the scroll animation, so the screen opens already on the
                // chosen tab.
                myOrder_vp.setCurrentItem(1, false);
                break;
            case "待发货":
                myOrder_vp.setCurrentItem(2, false);
                break;
            case "待收货":
                myOrder_vp.setCurrentItem(3, false);
                break;
            case "已完成":
                myOrder_vp.setCurrentItem(4, false);
                break;
            case "全部":
                myOrder_vp.setCurrentItem(0, false);
                break;
            default:
                myOrder_vp.setCurrentItem(0, false);
                break;
        }
    }

    private void initPager() {
        // The first argument is the order code each page is built with; getOrderCode repeats the
        // same mapping by index, so a change here must be made there too.
        list.add(MyOrderFragment.newInstance(99, 1));
        list.add(MyOrderFragment.newInstance(1, 1));
        list.add(MyOrderFragment.newInstance(2, 1));
        list.add(MyOrderFragment.newInstance(3, 1));
        list.add(MyOrderFragment.newInstance(98, 1));

        MyOrderAdapter adapter = new MyOrderAdapter(getSupportFragmentManager(), getLifecycle(), list);
        myOrder_vp.setAdapter(adapter);
        // A limit of 5 covers every other page from any position, so once created all five
        // fragments stay alive while switching tabs.
        myOrder_vp.setOffscreenPageLimit(5);
        // Links tabs to pages; attach() creates the five tabs and keeps tab and page selection in
        // step in both directions.
        new TabLayoutMediator(tabLayout, myOrder_vp, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(tabTitle_list[position]);
            }
        }).attach();
    }

    private MyApplication app;
    private int order_code;
    private String txt;
    private int iOrder_code;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));
        //设置跳转xml文件
        setContentView(R.layout.activity_my_order);
        if (getIntent() != null){
            order_code = getIntent().getIntExtra("order_code", 0);
            txt = getIntent().getStringExtra("txt");
        }

        app = (MyApplication) getApplication();
        //调用初始化控件的方法
        initView();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.head_search){
            // Refreshes iOrder_code from the visible page first, so the search is scoped to that
            // tab's code; for example page 4 sends 98.
            getOrderCode(myOrder_vp.getCurrentItem());
            Intent intent = new Intent(getApplicationContext(), OrderSearch.class);
            intent.putExtra("order_code", iOrder_code);
            startActivity(intent);
        } else if (view.getId() == R.id.head_backBtn){
            // Same reset as in onKeyDown, so both ways out leave MyApplication's order code sets
            // null and its refresh flag false.
            app.setDel_order_codes(null);
            app.setCom_order_codes(null);
            app.setEval_order_codes(null);
            app.setSale_order_codes(null);
            app.setMyOrderRefresh(false);
            finish();
        }
    }
    /**
     * Maps a page index back to its order code, matching initPager; an index outside 0 to 4 keeps
     * the previous value, which starts at 0.
     */
    private void getOrderCode(int currentItem) {
        switch (currentItem){
            case 0:
                iOrder_code = 99;
                break;
            case 1:
                iOrder_code = 1;
                break;
            case 2:
                iOrder_code = 2;
                break;
            case 3:
                iOrder_code = 3;
                break;
            case 4:
                iOrder_code = 98;
                break;
        }
    }
    public boolean onKeyDown(int keyCode, KeyEvent event ) {
        // After the reset and finish(), the event still goes to super, so the default back
        // handling also runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)){
            app.setDel_order_codes(null);
            app.setCom_order_codes(null);
            app.setEval_order_codes(null);
            app.setSale_order_codes(null);
            app.setMyOrderRefresh(false);
            finish();
        }
        return super.onKeyDown( keyCode, event );
    }
}
