package it.ixroto.inbooki.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import it.ixroto.inbooki.activities.Act_market;
import it.ixroto.inbooki.activities.Act_market_sheet;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper of Google Play in-app billing (version 3) for the market screens.
 * <p>
 * isSupported_setup() binds the billing service; once it is connected, isSupported() tells
 * whether "inapp" items can be bought. requestIfBought(sku) answers the purchase JSON of an owned
 * item, or null. requestPurchase(...) launches the buy flow on the calling activity, whose
 * onActivityResult passes the answer to handleActivityResult. A paid purchase then goes on as:
 * <ul>
 * <li>demo mode (authToken "dummy"): the father's alertPurchaseDoneDummy gets the purchase data
 * and signature;</li>
 * <li>with an account: the father shows its purchase progress and Contr_purchaseBook_task sends
 * purchase data and signature to the server, then calls the father back;</li>
 * <li>item already owned: Act_market_sheet shows showDownloadAlreadyOwned, Act_market
 * alertPurchaseAlreadyDone;</li>
 * <li>cancelled: a toast "Acquisto annullato"; any other failure: a toast "Acquisto
 * fallito!".</li>
 * </ul>
 */
public class IABHelper {

	private static final String TAG = "IABHelper";

	// Billing response codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Request code of the buy flow, below 0x10000 as FragmentActivity requires
	private static final int PURCHASE_REQUEST_CODE = 10001;

	private Activity activity;
	private Act_market fatherM;
	private Act_market_sheet fatherS;

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private boolean bound = false;
	private boolean supported = false;

	// The purchase in progress
	private String sku;
	private String bookId;
	private String authToken;
	private boolean fromExternal;

	public IABHelper(Act_market father) {
		this.activity = father;
		this.fatherM = father;
	}

	public IABHelper(Act_market_sheet father) {
		this.activity = father;
		this.fatherS = father;
	}

	/**
	 * Binds the billing service. isSupported() stays false until the service is connected and
	 * has answered that "inapp" billing is supported.
	 */
	public void isSupported_setup() {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Billing service disconnected.");
				mService = null;
				supported = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					int response = mService.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP);
					supported = (response == BILLING_RESPONSE_RESULT_OK);
				} catch (RemoteException e) {
					e.printStackTrace();
					supported = false;
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		try {
			bound = activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			e.printStackTrace();
			bound = false;
		}
		if (!bound) {
			Log.d(TAG, "Billing service unavailable on device.");
		}
	}

	public boolean isSupported() {
		return supported;
	}

	/**
	 * @param sku the in-app item code
	 * @return the purchase JSON when the user owns the item, null otherwise (also when billing is
	 *         not connected)
	 */
	public JSONObject requestIfBought(String sku) {
		if (mService == null) {
			return null;
		}
		String continuationToken = null;
		try {
			do {
				Bundle owned = mService.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				if (getResponseCode(owned) != BILLING_RESPONSE_RESULT_OK) {
					return null;
				}
				ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (items != null && data != null) {
					for (int i = 0; i < items.size(); i++) {
						if (items.get(i).equals(sku)) {
							return new JSONObject(data.get(i));
						}
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Launches the buy flow of sku on whichever father is not null. The answer comes back
	 * through handleActivityResult, or at once when the flow cannot start.
	 */
	public void requestPurchase(String sku, String bookId, String authToken, Act_market fatherM, Act_market_sheet fatherS, boolean fromExternal) {
		this.sku = sku;
		this.bookId = bookId;
		this.authToken = authToken;
		this.fromExternal = fromExternal;
		if (fatherM != null)
			this.fatherM = fatherM;
		if (fatherS != null)
			this.fatherS = fatherS;

		if (mService == null) {
			purchaseFailed();
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE_INAPP, bookId);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				Activity target = (this.fatherS != null) ? this.fatherS : this.fatherM;
				target.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
			} else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				alreadyOwned();
			} else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
				purchaseCancelled();
			} else {
				purchaseFailed();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			purchaseFailed();
		} catch (SendIntentException e) {
			e.printStackTrace();
			purchaseFailed();
		}
	}

	/**
	 * @return true when the result belongs to this helper's buy flow (and has been handled)
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}
		if (data == null) {
			if (resultCode == Activity.RESULT_CANCELED)
				purchaseCancelled();
			else
				purchaseFailed();
			return true;
		}
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			purchaseDone(purchaseData, dataSignature);
		} else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
			alreadyOwned();
		} else if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			purchaseCancelled();
		} else {
			purchaseFailed();
		}
		return true;
	}

	/**
	 * Unbinds the billing service. The helper is not used after this.
	 */
	public void dispose() {
		if (bound && mServiceConn != null) {
			try {
				activity.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		bound = false;
		mServiceConn = null;
		mService = null;
		supported = false;
	}

	/**
	 * A paid purchase has gone through Google Play. In demo mode the father gets the purchase
	 * data and signature; with an account they are sent to the server.
	 */
	private void purchaseDone(String purchaseData, String dataSignature) {
		Log.i("PURCHASEBOOK", "IAB PURCHASE DONE " + sku);
		if (authToken == null || authToken.equals("dummy")) {
			if (fatherS != null)
				fatherS.alertPurchaseDoneDummy(purchaseData, dataSignature);
			else
				fatherM.alertPurchaseDoneDummy(bookId, purchaseData, dataSignature);
		} else {
			if (fatherS != null) {
				fatherS.showPurchaseProgress();
				Contr_purchaseBook_task task = new Contr_purchaseBook_task(fatherS, authToken, bookId, purchaseData, dataSignature, fatherS, fromExternal);
				task.execute();
			} else {
				fatherM.showPurchaseProgress();
				Contr_purchaseBook_task task = new Contr_purchaseBook_task(fatherM, authToken, bookId, purchaseData, dataSignature, fatherM);
				task.execute();
			}
		}
	}

	private void alreadyOwned() {
		if (fatherS != null)
			fatherS.showDownloadAlreadyOwned();
		else
			fatherM.alertPurchaseAlreadyDone();
	}

	private void purchaseCancelled() {
		Log.i("PURCHASEBOOK", "IAB PURCHASE CANCELLED " + sku);
		Toast.makeText(activity, "Acquisto annullato", Toast.LENGTH_LONG).show();
	}

	private void purchaseFailed() {
		Log.i("PURCHASEBOOK", "IAB PURCHASE FAILED " + sku);
		Toast.makeText(activity, "Acquisto fallito!", Toast.LENGTH_LONG).show();
	}

	/**
	 * RESPONSE_CODE may come as an Integer or a Long; a missing one means OK.
	 */
	private int getResponseCode(Bundle b) {
		if (b == null)
			return BILLING_RESPONSE_RESULT_OK;
		Object o = b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return -1;
	}
}
