/*
 * Gives tab titles for a view pager from a list of strings, kept from the constructor. A non-blank
 * entry becomes bold spanned text, and other cases fall back to placeholder text.
 */
package it.ixroto.inbooki.controllers;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.List;

public class Adapt_market_sheet extends FragmentPagerAdapter {

    private List<String> fragmentTitles;

    public Adapt_market_sheet(FragmentManager fm, List<Fragment> fragments, List<String> fragmentTitles) {
        super(fm);
        this.fragmentTitles = fragmentTitles;
    }

    public int getCount() {
        return 0;
    }

    public CharSequence getPageTitle(int position){
        CharSequence retTitle;
        // The size check guards the get calls below. With two titles, for example, position 2
        // fails it and yields "unknown".
        if( fragmentTitles != null && fragmentTitles.size() > position){
            // Because of trim, an entry made only of spaces counts as blank and becomes "No
            // Title", the same as a null entry.
            if(fragmentTitles.get(position) != null && fragmentTitles.get(position).trim().length() != 0){
                retTitle =  new SpannableString(fragmentTitles.get(position));
                ((SpannableString) retTitle).setSpan(new StyleSpan(Typeface.BOLD), 0, fragmentTitles.get(position).length(), 0);
                ((SpannableString) retTitle).setSpan(Typeface.SERIF, 0, fragmentTitles.get(position).length(), 0);
            }
            else {
                retTitle = "No Title";
            }

        }
        else {
            retTitle = "unknown";
        }
        return retTitle;
    }

    @Override
    public Fragment getItem(int arg0) {

        return null;
    }


}
