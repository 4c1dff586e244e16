package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers shared by activities, fragments and services.
 */
public class Custom_functions {

    /**
     * Tells whether a network is available. A connection that is still being set up counts as
     * online, as in Background_task.isOnline.
     *
     * @param context any context, used to reach the connectivity service
     * @return true when there is an active network that is connected or connecting
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
