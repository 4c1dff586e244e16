/*
 * STAND-IN for com.google.android.gcm.GCMBroadcastReceiver (Google Cloud Messaging client
 * library), which can't be had here. Not the real thing: written for the app's manifest entry.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push service's REGISTRATION and RECEIVE broadcasts and hands each intent to the
 * app's GCMIntentService (<package>.GCMIntentService).
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        GCMRegistrar.deliver(context, service);
    }
}
