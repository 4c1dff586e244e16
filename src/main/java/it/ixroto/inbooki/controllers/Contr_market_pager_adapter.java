package it.ixroto.inbooki.controllers;

import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 *         <p/>
 *         Utility class used to implement the market pager and its tabs using the
 *         ViewPager, extending the PagerAdapter.
 *         <br>
 *         ViewPager can be used to display views in a scrollable layout so that the
 *         user can scroll from view to view by swiping left and right to cycle
 *         through them. Clients of the ViewPager provide an implementation of a
 *         PagerAdapter as a mediator between the ViewPager itself and the data to
 *         be displayed within the ViewPager.
 */
public class Contr_market_pager_adapter extends PagerAdapter {
    /**
     * Holds the caller's list itself rather than a copy, so pages follow the caller's changes
     * after notifyDataSetChanged.
     */
    private ArrayList<ScrollView> listViews;
    private ArrayList<String> titles;

    /**
     *         Constructor in which are passed references to the ScrollView objects which
     *         describes the pages content and to the titles for the ViewPager.
     *
     * @param l      the ArrayList of the ScrollView objects to be displayed inside the ViewPager
     * @param titles the ArrayList containing the tabs titles
     */
    public Contr_market_pager_adapter(ArrayList<ScrollView> l, ArrayList<String> titles) {
        this.listViews = new ArrayList<ScrollView>();
        this.listViews = l;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return listViews.size();
    }

    /**
     * Adds the view corresponding to the tab page to the pager.
     *
     * @param collection the pager in which the page has to be added as a view
     * @param position   the position of the tab to instantiate
     * @return the added view as an Object
     */
    public Object instantiateItem(View collection, int position) {
        // A View can have only one parent. destroyItem detaches the page so it can be added here
        // again.
        View view = listViews.get(position);
        ((ViewPager) collection).addView(view, 0);
        return view;
    }

    /**
     * Removes page from the view pager.
     *
     * @param container the pager from which the page has to be removed
     * @param position  the position of the tab to remove
     * @param view      the View to destroy
     */
    public void destroyItem(View container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
    }

    /**
     * Gets the tab title and styles it. Also considers missing and blank titles.
     *
     * @param position the position of the tab title
     * @return the title rendered in bold, or a placeholder text
     */
    public CharSequence getPageTitle(int position) {
        SpannableString tabTitleSp;
        // Returns "unknown" when titles is null or shorter than the pages. For example, with 3
        // pages and 2 titles, position 2 gets "unknown".
        if (titles == null || titles.size() <= position) {
            return "unknown";
        } else {
            String fragTitle = titles.get(position);
            // Null, empty and whitespace-only titles all show "No Title".
            if (fragTitle == null || fragTitle.trim().length() == 0) {
                return "No Title";
            } else {
                tabTitleSp = new SpannableString(titles.get(position));
                tabTitleSp.setSpan(new StyleSpan(Typeface.BOLD), 0, titles.get(position).length(), 0);
                tabTitleSp.setSpan(Typeface.SERIF, 0, titles.get(position).length(), 0);
                return tabTitleSp;
            }
        }
    }

    /**
     * No state is saved, so a restored pager starts from its adapter's current contents.
     */
    public Parcelable saveState() {
        return null;
    }

    /**
     * Checks whether the given view and object are the same reference.
     *
     * @param arg0 the View to analyze
     * @param arg1 an object
     * @return whether the objects pointed by the two references are the same or not
     */
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself, so reference identity is enough here.
        return arg0 == ((View) arg1);
    }

    /**
     * @param object the Object which has to be checked
     * @return POSITION_NONE -> -2
     * @see PagerAdapter#POSITION_NONE
     */
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and re-instantiate every page on
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
