/*
 * STAND-IN for com.google.android.gcm.GCMRegistrar (Google Cloud Messaging client library),
 * which can't be had here, nor can Google's push service. Not the real thing: written from the
 * app's calls only. Registering makes up a registration id on the device, keeps it in this
 * stand-in's own SharedPreferences and hands it to the app's GCMIntentService in a REGISTRATION
 * intent, as the push service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registration with the (stand-in) push service.
 */
public final class GCMRegistrar {

    /** Action of the intent that carries a registration or unregistration result. */
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    /** Action of the intent that carries a push message. */
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * The stand-in works on every device.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Nothing is checked: the stand-in delivers straight to the app's GCMIntentService.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * @return the registration id, or "" when the device is not registered
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Registers the device: a new id is stored and delivered to the app's GCMIntentService, whose
     * onRegistered then runs.
     */
    public static void register(Context context, String... senderIds) {
        String regId = "standin-" + UUID.randomUUID().toString();
        setRegistrationId(context, regId);
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    /**
     * Unregisters the device: the id is cleared at once and the app's GCMIntentService gets
     * onUnregistered.
     */
    public static void unregister(Context context) {
        setRegistrationId(context, "");
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        deliver(context, intent);
    }

    static void setRegistrationId(Context context, String regId) {
        getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /**
     * Starts the app's GCMIntentService (<package>.GCMIntentService) with the intent.
     */
    static void deliver(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
