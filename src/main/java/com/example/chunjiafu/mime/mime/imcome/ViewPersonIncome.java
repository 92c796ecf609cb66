/*
 * Hosts the wallet screen: a TabLayout over a ViewPager2 whose two pages are FragmentPersonIncome
 * instances, one for each entry of tabTypes. onCreate calls initView, which creates viewPager
 * before onResume uses it. On every resume, the launching intent's "profitFlag" extra chooses
 * which tab to show.
 */
package com.example.chunjiafu.mime.mime.imcome;

import android.graphics.Color;
import android.os.Bundle;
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

public class ViewPersonIncome extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private IncomeFragmentAdapter fragmentAdapter;
    private String userToken;
    private TextView back_text;
    private View top_nav;
    private ImageView backoff;
    private int statusFlag=0;
    /**
     * tabTitle and tabTypes are parallel arrays. Tab 0 maps to "balance" and tab 1 to
     * "frozen", and the page count follows tabTitle's length.
     */
    private String[] tabTitle = {"可用收益","预估收益"};
    private String[] tabTypes = {"balance","frozen"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#FFDB2643")); //设置状态栏颜色

        setContentView(R.layout.view_personal_income);
        userToken= Helper.getUserInfo(getApplicationContext(),"user_token");

        // Defaults to 1 when the extra is missing.
        statusFlag=getIntent().getIntExtra("statusFlag",1);
        initView();
        initBack();
    }
    public void initBack() {
        back_text = findViewById(R.id.back_text);
        top_nav=findViewById(R.id.top_nav);
        backoff = findViewById(R.id.backspace);

        back_text.setText("我的钱包");

        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // profitFlag 1 selects the first tab and 2 selects the second. 0, the default when the
        // extra is missing, and any other value leave the current page alone. Because the same
        // launching intent is read on each resume, coming back to this screen returns to that tab.
        int profitFlag=getIntent().getIntExtra("profitFlag",0);
        if(profitFlag==1){
            viewPager.setCurrentItem(0, true);
        }else if(profitFlag==2){
            viewPager.setCurrentItem(1, true);
        }

    }

    private void initView() {
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);
        fragmentAdapter = new IncomeFragmentAdapter(this);
        viewPager.setAdapter(fragmentAdapter);
        // 预加载页面数量为1
        viewPager.setOffscreenPageLimit(1);
        // Each tab's title is taken from tabTitle by position. attach keeps tab selection and
        // paging in step in both directions.
        new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(tabTitle[position]);
            }
        }).attach();
    }
    class IncomeFragmentAdapter extends FragmentStateAdapter {

        /**
         * Caches one fragment per position, so createFragment returns the same instance each time
         * for a given position.
         */
        private Fragment[] fragments = new Fragment[tabTitle.length];

        public IncomeFragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The first request for a position builds a fragment whose "type" comes from tabTypes;
            // for example, position 1 gets "frozen".
            if (fragments[position] == null) {
                Bundle args = new Bundle();
                args.putString("type", tabTypes[position]);
                FragmentPersonIncome fragment = new FragmentPersonIncome();
                fragment.setArguments(args);
                fragments[position] = fragment;
            }
            return fragments[position];
        }

        @Override
        public int getItemCount() {
            // Equals tabTitle.length, which is 2.
            return fragments.length;
        }
    }
}
