/*
 * Page-change listener for the registration pager. It keeps the given Act_register and a position,
 * and does nothing when a page is selected.
 */
package it.ixroto.inbooki.controllers;

import android.support.v4.view.ViewPager;

import it.ixroto.inbooki.activities.Act_register;

public class Listener_reg_pager extends ViewPager.SimpleOnPageChangeListener {
    private Act_register father = new Act_register();
    private int oldPos = 0;

    public Listener_reg_pager(Act_register act_register) {
        this.father = act_register;
    }

    @Override
    public void onPageSelected(int pos) {
    }
}
