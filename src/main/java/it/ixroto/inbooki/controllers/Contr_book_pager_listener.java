/*
 * Reacts to page selections in an Act_book pager, and the context must be an Act_book. Every
 * selection updates a running average of reading time. The first and last pages ask the activity
 * for new chapter ids (0 at the start, 2 at the end) and close it when showOnlyOne is set. Middle
 * pages ask it for sounds instead.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import it.ixroto.inbooki.activities.Act_book;

public class Contr_book_pager_listener extends ViewPager.SimpleOnPageChangeListener {

    private Context context;
    /**
     * Uptime of the previous selection. Because it starts at 0, the first interval is measured
     * from device boot and counts only if it falls inside the accepted window.
     */
    private long oldMs = 0;
    private boolean showOnlyOne;

    public Contr_book_pager_listener(Context context, int nPages, boolean showOnlyOne){

        this.context = context;
        this.showOnlyOne = showOnlyOne;

    }

    @Override
    public void onPageSelected(int position) {

        int pCount = ((Act_book) context).getPager().getAdapter().getCount();
        // With a single page, position 0 is also the last page, so this branch handles it and
        // passes 2.
        if (position + 1 == pCount){
            // last page
            updateTime();
            if (showOnlyOne) {
                ((Act_book) context).finish();
            }

            ((Act_book) context).getNewChapterIds(2);
        }else {
            if (position - 1 == -1){
                // first page
                updateTime();
                if (showOnlyOne) {
                    ((Act_book) context).finish();
                }
                ((Act_book) context).getNewChapterIds(0);

            }else {
                // any other page
                updateTime();
                ((Act_book) context).callForSounds();
            }
        }

    }

    public void updateTime (){
        final SharedPreferences prefs = context.getSharedPreferences("userPrefs", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long mRTime = prefs.getLong("mRTime", -1);
        long showMs = SystemClock.uptimeMillis() - oldMs;
        // piu' di 140 secondi non vale oppure meno di 5 secondi
        if (showMs < 1000 * 140 && showMs > 5000){
            if (mRTime == -1){
                mRTime = showMs;
            }else{
                // Exponential average that gives the new sample a weight of 0.05. For example, a
                // stored 20000 ms and a 40000 ms page give 19000 + 2000 = 21000.
                mRTime = (long) ((double)(mRTime) * 0.95 + (double) showMs * 0.05);
            }
            editor.putLong("mRTime",mRTime);
            editor.commit();
        }
        // Reset even when the sample is rejected, so the next interval is measured from this
        // selection.
        oldMs = SystemClock.uptimeMillis();
    }

}
