/*
 * Asks the account server, on a background thread, for the full list of books bought with an auth
 * token, and routes the answer to the screen that started the task. doInBackground builds the
 * signature into a field, then postData sends it and returns a map holding result and, on OK, the
 * books array under bookList. onPostExecute casts those two entries and picks the callback. The
 * library and sheet screens get a refresh; the market screen gets either a refresh or a
 * purchased-list result, depending on forced.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.Act_market;
import it.ixroto.inbooki.activities.Act_market_sheet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 
 * Task asincrono per ricevere dal server di account la lista completa di libri
 * acquistati
 * 
 * 
 */
public class Contr_getBooks_task extends AsyncTask<Void, Void, Void> {

	/**
	 * Exactly one owner is non-null, set by the matching constructor.
	 */
	private Act_lib fatherL = null;
	private Act_market fatherM = null;
	private Act_market_sheet fatherS = null;
	private String authToken;
	private String signature;
	private Map<String, Object> map;
	/**
	 * forced matters only for the market owner. fromMarket is set only by the library constructor
	 * and stays false for the other owners.
	 */
	private boolean forced = false;
	private boolean fromMarket = false;

	public Contr_getBooks_task(Act_lib father, String authToken,
			boolean fromMarket) {
		this.authToken = authToken;
		fatherL = father;
		this.fromMarket = fromMarket;
	}

	public Contr_getBooks_task(Act_market father, String authToken, boolean forced) {
		this.authToken = authToken;
		fatherM = father;
		this.forced = forced;
	}
	
	public Contr_getBooks_task(Act_market_sheet father, String authToken){
		this.authToken = authToken;
		fatherS = father;
	}

	@Override
	protected Void doInBackground(Void... params) {

		// The signature is md5 of the method name, then md5(authToken), then the fixed suffix. It
		// must be stored before postData, which reads the field.
		String md5Params = md5(authToken);
		signature = md5("getPurchasedBooks" + md5Params + "dmdrb");
		map = postData();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// On any failure bookList is absent, so the callbacks receive result ERROR and a null
		// array. The third argument is false on every branch, and the sheet branch always passes
		// true as the fourth.
		if (fatherL != null)

			fatherL.getResultsFromRefresh((String) map.get("result"),
					(JSONArray) map.get("bookList"), false, fromMarket);
		else if (fatherM != null) {
			// A forced market run reuses the refresh callback and passes fromMarket, which stays
			// false for this owner.
			if (forced)
				fatherM.getResultsFromRefresh((String) map.get("result"),
						(JSONArray) map.get("bookList"), false, fromMarket);
			else
				fatherM.getResultsFromPurchased((String) map.get("result"),
						(JSONArray) map.get("bookList"));
		} else {
			fatherS.getResultsFromRefresh((String) map.get("result"),
					(JSONArray) map.get("bookList"), false, true);
		}
	}

	public Map<String, Object> postData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		HttpPost httppost = new HttpPost("https://account.bookshop.example/api/getPurchasedBooks");

		// Execute HTTP Post Request
		try {

			// set the connection timeout and socket timeout parameters
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and socket-read timeouts are 20000 ms each.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					20000);
			HttpConnectionParams.setSoTimeout(httpParameters,
					20000);

			// HTTP CLIENT USING PARAMETERS
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			// Only the token and the signature are sent; no book id is part of this request.
			nameValuePairs.add(new BasicNameValuePair("signature", signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String line;

			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}

			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);
			String result = finalResult.getString("result");
			// Anything other than OK is a server error. If errorCode or errorDescription is
			// missing, the JSONException keeps result at ERROR.
			if (!result.equals("OK")) {
				// error from server
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult
						.getString("errorDescription");
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			} else {
				// OK ->

				JSONArray bookList = finalResult.getJSONArray("books");
				// The books array is stored as it arrives, without reading its entries, under the
				// key bookList that onPostExecute reads.
				map.put("bookList", bookList);
			}
			// Overwrites the ERROR default only after parsing succeeds, so on a server error the
			// callbacks see the server's own result string.
			map.put("result", result);
		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e) {
			// Only the library owner hears of a timeout, posted to the main looper because this
			// runs on the background thread. The returned map keeps result ERROR.
			if (fatherL != null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						fatherL.timeout();
					}
				});
		} catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return map;

	}

	// a method to get an MD5 SUMMATION (hash code) of a string.

	public static String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder(messageDigest.length
					* 2);
			for (byte aMessageDigest : messageDigest) {
				// Same hex encoding as the other tasks: mask each byte to 0 to 255 and pad values
				// below 16 with a zero, so 16 bytes give 32 characters.
				int h = aMessageDigest & 0xFF;
				if (h < 0x10)
					hexString.append('0');
				hexString.append(Integer.toHexString(h));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

}
