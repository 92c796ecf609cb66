/*
 * Supplies ViewPager2 pages from a fragment list the caller builds, so the page count and order
 * follow that list.
 */
package com.example.chunjiafu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * ViewPager2 pages of the hub, one fragment per page.
 */
public class MyFragmentAdapter extends FragmentStateAdapter {
    /**
     * Held by reference, not copied, so later changes to the caller's list show up here.
     */
    private final List<Fragment> list;

    public MyFragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle,
                             List<Fragment> list) {
        super(fragmentManager, lifecycle);
        this.list = list;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the existing list element rather than building a new fragment.
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
