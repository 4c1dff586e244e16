/*
 * STAND-IN for com.android.vending.billing.IInAppBillingService, the interface of Google Play's
 * in-app billing service (version 3), which can't be had here. Not the real thing: it has the
 * AIDL interface's shape for the calls the app makes, and Stub.asInterface hands back a local
 * stand-in service instead of a proxy to Google Play.
 *
 * The stand-in answers: billing supported; nothing owned; every purchase flow ends without
 * payment (getBuyIntent answers RESPONSE_CODE 1, user cancelled). Only a test may record a
 * purchase, through StandIn.recordPurchaseForTest; getPurchases then lists it and getBuyIntent
 * answers RESPONSE_CODE 7, item already owned.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) throws RemoteException;

    /**
     * The binder side. The stand-in has no remote service: asInterface ignores the binder it is
     * given (which may be null) and returns the local stand-in service.
     */
    public static abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder obj) {
            return StandIn.INSTANCE;
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The stand-in service. Purchases recorded by a test are kept in the application's
     * SharedPreferences file "billing_standin" (so a fresh application starts with none), or in
     * memory when no application is running.
     */
    public static final class StandIn implements IInAppBillingService {

        static final StandIn INSTANCE = new StandIn();

        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final String PREFERENCES = "billing_standin";

        private static final Set<String> memoryPurchases = new HashSet<String>();

        private StandIn() {
        }

        /**
         * FOR TESTS ONLY: records that the user owns sku, as if it had been bought and paid on
         * Google Play. Nothing in the app calls it.
         */
        public static void recordPurchaseForTest(String sku) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().putLong(sku, System.currentTimeMillis()).commit();
            } else {
                synchronized (memoryPurchases) {
                    memoryPurchases.add(sku);
                }
            }
        }

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion >= 3 && "inapp".equals(type)) {
                return RESULT_OK;
            }
            return RESULT_BILLING_UNAVAILABLE;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            if (owned().containsKey(sku)) {
                bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            } else {
                // No payment can be made here: the flow ends as if the user had cancelled it.
                bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            }
            return bundle;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if ("inapp".equals(type)) {
                for (Map.Entry<String, Long> e : owned().entrySet()) {
                    JSONObject purchase = new JSONObject();
                    try {
                        purchase.put("orderId", "standin." + e.getKey());
                        purchase.put("packageName", packageName);
                        purchase.put("productId", e.getKey());
                        purchase.put("purchaseTime", e.getValue().longValue());
                        purchase.put("purchaseState", 0);
                        purchase.put("developerPayload", "");
                        purchase.put("purchaseToken", "standin-token-" + e.getKey());
                    } catch (JSONException ex) {
                        throw new IllegalStateException(ex);
                    }
                    items.add(e.getKey());
                    data.add(purchase.toString());
                    signatures.add("");
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        public IBinder asBinder() {
            return null;
        }

        /**
         * @return owned sku -> purchase time
         */
        private static Map<String, Long> owned() {
            Map<String, Long> owned = new TreeMap<String, Long>();
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                    if (e.getValue() instanceof Long) {
                        owned.put(e.getKey(), (Long) e.getValue());
                    }
                }
            }
            synchronized (memoryPurchases) {
                for (String sku : memoryPurchases) {
                    owned.put(sku, Long.valueOf(0L));
                }
            }
            return owned;
        }

        private static SharedPreferences prefs() {
            Application app = ActivityThread.currentApplication();
            if (app == null) {
                return null;
            }
            return app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        }
    }
}
