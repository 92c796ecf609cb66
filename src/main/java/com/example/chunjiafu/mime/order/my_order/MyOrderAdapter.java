/*
 * Feeds MyOrder's ViewPager2 from a given list of fragments, one page per position in list order,
 * with the page count taken from the list size and zero for a null list.
 */
package com.example.chunjiafu.mime.order.my_order;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages of MyOrder's ViewPager2: one fragment per order tab, in list order.
 */
public class MyOrderAdapter extends FragmentStateAdapter {
    private List<Fragment> list;

    /**
     * The list is kept as passed and defines the order of the pages.
     */
    public MyOrderAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, List<Fragment> list) {
        super(fragmentManager, lifecycle);
        this.list = list;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }
}
