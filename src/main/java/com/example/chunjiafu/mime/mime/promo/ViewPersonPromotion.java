/*
 * Hosts three tabs in a ViewPager2, each page a FragmentPersonPromotion built for the type at the
 * same index in tabTypes. TabLayoutMediator takes tab labels from tabTitle by position. Each time
 * the activity resumes, it switches to the tab picked by the intent's "promFlag" extra (1–3). The
 * back icon and the back key both close it.
 */
package com.example.chunjiafu.mime.mime.promo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.example.chunjiafu.R;
import com.example.chunjiafu.common.Helper;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class ViewPersonPromotion extends AppCompatActivity {

    private String userToken;

    private ImageView backoff;

    private TextView back_text;

    private View top_nav;

    private TabLayout tabLayout;

    private ViewPager2 viewPager;

    private PromotionFragmentAdapter promotionFragmentAdapter;

    private int statusFlag = 0;

    /**
     * tabTitle and tabTypes are index-aligned: tab 0 sends type 1, tab 1 type 2, tab 2
     * type 3.
     */
    private String[] tabTitle = {"普通用户", "VIP用户", "全部用户"};

    private int[] tabTypes = {1, 2, 3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置状态栏颜色
        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643"));

        setContentView(R.layout.view_personal_promotion);

        userToken = Helper.getUserInfo(getApplicationContext(), "user_token");

        // Defaults to 1 when the intent carries no "statusFlag".
        statusFlag = getIntent().getIntExtra("statusFlag", 1);

        this.initBack();

        this.initView();

    }


    public void initBack() {

        // 顶部导航栏
        back_text = findViewById(R.id.back_text);
        top_nav = findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        back_text.setText("我的推广");

        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    private void initView() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);

        promotionFragmentAdapter = new PromotionFragmentAdapter(ViewPersonPromotion.this);
        viewPager.setAdapter(promotionFragmentAdapter);
        // Keeps one page on each side of the current one alive, so a neighbouring tab's fragment
        // is created and starts loading before it is shown; from the middle tab both others stay
        // alive.
        viewPager.setOffscreenPageLimit(1);
        // attach() builds one tab per adapter item and labels it through onConfigureTab, so
        // tabTitle must have at least as many entries as the adapter count.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                    tab.setText(tabTitle[position]);
            }
        }).attach();
    }

    class PromotionFragmentAdapter extends FragmentStateAdapter {

        private ViewPersonPromotion viewPersonPromotion;

        /**
         * The array length sets the tab count. Each call builds a new fragment, since the pager
         * asks again for a page whose fragment it removed and expects a fresh one.
         */
        private Fragment[] fragments = new Fragment[tabTitle.length];

        public PromotionFragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Bundle bundle = new Bundle();
            // Position maps to a type through tabTypes; for example, position 1 gives type 2,
            // which the fragment sends as "status".
            bundle.putInt("type", tabTypes[position]);
            FragmentPersonPromotion fragment = new FragmentPersonPromotion();
            fragment.setArguments(bundle);
            fragments[position] = fragment;
            return fragments[position];
        }

        @Override
        public int getItemCount() {
            // Returns the array length, so three pages for the three titles.
            return fragments.length;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // 切换到传入的标签页
        int promFlag = getIntent().getIntExtra("promFlag", 0);
        if (promFlag == 1) {
            viewPager.setCurrentItem(0, true);
        } else if (promFlag == 2) {
            viewPager.setCurrentItem(1, true);
        } else if (promFlag == 3) {
            viewPager.setCurrentItem(2, true);
        }
    }

    /**
     * 物理键返回监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key closes the screen immediately, without stepping back through the
            // pager's tabs.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
