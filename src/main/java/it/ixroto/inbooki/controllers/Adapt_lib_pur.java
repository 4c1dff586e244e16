/*
 * Feeds a view pager from a fixed list of fragments and gives each page a tab title from a
 * parallel list of strings. The page count comes from the fragment list alone, so the title list
 * may be shorter, null or hold blanks, and the title falls back to placeholder text in those
 * cases.
 */
package it.ixroto.inbooki.controllers;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.List;

public class Adapt_lib_pur extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private List<String> fragmentTitles;

    public Adapt_lib_pur(FragmentManager fm, List<Fragment> fragments, List<String> fragmentTitles) {
        super(fm);
        this.fragments = fragments;
        this.fragmentTitles = fragmentTitles;
    }

    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public int getCount() {
        return this.fragments.size();
    }

    public CharSequence getPageTitle(int position){
        CharSequence retTitle;
        // A title is used only if the list reaches this position and the entry is not blank after
        // trimming. A null or short list gives "unknown", and a null or blank entry gives "No
        // Title". The bold span covers the full, untrimmed text.
        if (fragmentTitles != null && fragmentTitles.size() > position) {
            if (fragmentTitles.get(position) != null
                    && fragmentTitles.get(position).trim().length() != 0) {
                retTitle = new SpannableString(fragmentTitles.get(position));
                ((SpannableString) retTitle).setSpan(new StyleSpan(Typeface.BOLD), 0,
                        fragmentTitles.get(position).length(), 0);
                ((SpannableString) retTitle).setSpan(Typeface.SERIF, 0,
                        fragmentTitles.get(position).length(), 0);
            } else {
                retTitle = "No Title";
            }

        } else {
            retTitle = "unknown";
        }
        return retTitle;
    }

}
