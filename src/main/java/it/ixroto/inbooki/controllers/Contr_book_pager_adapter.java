package it.ixroto.inbooki.controllers;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Pager adapter for the pages of a chapter. Each page is a LinearLayout built by Pages_creator;
 * the list has a blank page at each end, which Contr_book_pager_listener uses to move to the
 * previous or next chapter. The caller's list is held by reference.
 */
public class Contr_book_pager_adapter extends PagerAdapter {

    private ArrayList<LinearLayout> pages;

    /**
     * @param pages the pages to show, in reading order
     */
    public Contr_book_pager_adapter(ArrayList<LinearLayout> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * Adds the page at the given position to the pager.
     *
     * @param collection the pager in which the page has to be added as a view
     * @param position   the position of the page to instantiate
     * @return the added page
     */
    public Object instantiateItem(View collection, int position) {
        View view = pages.get(position);
        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    /**
     * Removes the page from the pager, so it can be added again later.
     */
    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }

    /**
     * instantiateItem returns the page itself, so reference identity is enough.
     */
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == ((View) arg1);
    }

    /**
     * POSITION_NONE makes the pager drop and re-instantiate every page on notifyDataSetChanged.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
