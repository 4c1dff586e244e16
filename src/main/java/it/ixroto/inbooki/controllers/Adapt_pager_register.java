package it.ixroto.inbooki.controllers;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Pager adapter for the registration phases. It holds the caller's list itself: Act_register
 * appends the later phases to that list as the earlier ones are completed, and getCount reads
 * its size each time, so the new pages become reachable.
 */
public class Adapt_pager_register extends PagerAdapter {

    private ArrayList<LinearLayout> list;

    /**
     * @param list the phases' pages, held by reference
     */
    public Adapt_pager_register(ArrayList<LinearLayout> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    public Object instantiateItem(View collection, int position) {
        View view = list.get(position);
        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }

    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == ((View) arg1);
    }
}
