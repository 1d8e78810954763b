/*
 * Serves a fixed list of fragments to a ViewPager by position. Each time the pager settles on a
 * page, it marks that page's fragment active and every other one inactive. Items in the list that
 * are not a BaseFragment are handed out as pages but never get an active flag.
 */
package com.drarobex.main.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.drarobex.main.fragment.BaseFragment;

import java.util.List;

/**
 * Pages a fixed list of tab fragments in their order; the page on screen is the active one.
 */
public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    private final List fragments;

    public TabFragmentPagerAdapter(FragmentManager fm, List fragments) {
        // With this behaviour only the page on screen is resumed, and the other pages go no
        // further than started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The whole list is walked, so the page that was active before is switched off in the same
        // pass.
        for (int i = 0; i < fragments.size(); i++) {
            Object fragment = fragments.get(i);
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setActive(i == position);
            }
        }
    }
}
