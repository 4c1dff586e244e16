/*
 * STAND-IN for com.google.android.gcm.GCMBaseIntentService (Google Cloud Messaging client
 * library), which can't be had here. Not the real thing: written from the app's calls only.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the app's GCMIntentService. It turns the intents of the push service into calls:
 * a REGISTRATION intent with "registration_id" gives onRegistered, one with "unregistered" gives
 * onUnregistered, one with "error" gives onError; a RECEIVE intent gives onMessage, or
 * onDeletedMessages when its "message_type" is "deleted_messages".
 */
public abstract class GCMBaseIntentService extends IntentService {

    /**
     * @param senderIds the sender ids; the stand-in has no sender to check them against
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (unregistered != null) {
                // GCMRegistrar.unregister has already cleared the id; an intent delivered by
                // other means clears it here. onUnregistered gets the id stored at this point.
                String oldRegId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldRegId);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                int n = 0;
                if (total != null) {
                    try {
                        n = Integer.parseInt(total);
                    } catch (NumberFormatException e) {
                        n = 0;
                    }
                }
                onDeletedMessages(context, n);
            } else {
                onMessage(context, intent);
            }
        }
    }
}
