package it.ixroto.inbooki.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter of the market: one fragment per tab (featured, categories, search, purchased),
 * in the order of the list. The list is held by reference, not copied.
 */
public class Adapt_market extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public Adapt_market(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public int getCount() {
        return this.fragments.size();
    }
}
