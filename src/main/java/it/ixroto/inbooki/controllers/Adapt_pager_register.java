package it.ixroto.inbooki.controllers;

import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Pager adapter for the registration phases: the pages adapter over the caller's list, held by
 * reference, since Act_register appends the later phases to that list as the earlier ones are
 * completed and getCount reads its size each time.
 */
public class Adapt_pager_register extends Contr_book_pager_adapter {

    /**
     * @param list the phases' pages, held by reference
     */
    public Adapt_pager_register(ArrayList<LinearLayout> list) {
        super(list);
    }
}
