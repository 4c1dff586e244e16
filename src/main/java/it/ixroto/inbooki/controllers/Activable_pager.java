package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off. Paging is enabled until setPagingEnabled(false)
 * is called. While it is off, the pager neither intercepts nor handles touches, so it does not
 * move; an OnTouchListener set on it still receives every event.
 */
public class Activable_pager extends ViewPager {

    private boolean enabled;

    public Activable_pager(Context context) {
        super(context);
        this.enabled = true;
    }

    /**
     * Used when the pager is inflated from a layout.
     */
    public Activable_pager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.enabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.enabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * @param enabled true lets the user swipe between pages, false blocks it
     */
    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
