/*
 * Asks the store server how many credits a book purchase needs. doInBackground signs authToken
 * plus book id, then postData posts authToken, bookUniqueId and signature and parses the JSON
 * reply into a map. On "OK" the map gets creditsNeeded, bookPrice and bookId; otherwise it gets
 * errorCode and errorDescription, with "result" in both cases. Either a market sheet or a market
 * activity can start it, and a timeout is shown to the user as a toast.
 */
package it.ixroto.inbooki.market;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Contr_getPurchaseCreditsNeeded_task extends
		AsyncTask<Void, Void, Void> {
	private String authToken;
	private String book_id;
	private String signature;
	private Act_market_sheet fatherS;
	private Act_market fatherM;
	private Context context;
	private Map<String, Object> map;

	public Contr_getPurchaseCreditsNeeded_task(String authToken,
			String book_id, Act_market_sheet father) {
		super();
		// Only the application context is kept for the toast; the activity goes to fatherS or
		// fatherM and the other of the two stays null.
		this.context = father.getApplicationContext();
		this.authToken = authToken;
		this.book_id = book_id;
		this.fatherS = father;
	}

	public Contr_getPurchaseCreditsNeeded_task(String authToken,
			String book_id, Act_market father) {
		super();
		this.context = father.getApplicationContext();
		this.authToken = authToken;
		this.book_id = book_id;
		this.fatherM = father;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// first of all get the signature

		String stringForSignature = this.authToken + this.book_id;
		// Same scheme as the other tasks: md5 of "getPurchaseCreditsNeeded", then the md5 of
		// authToken + book_id, then a fixed suffix, in that order.
		String signatureMD5 = md5(stringForSignature);

		this.signature = md5("getPurchaseCreditsNeeded" + signatureMD5
				+ "SIGNATURE_SALT");

		// Post JSON from URL
		map = postData();

		return null;
	}

	/**
	 * Does nothing on the UI thread; the parsed outcome stays only in the map field.
	 */
	@Override
	protected void onPostExecute(Void result) {
	}

	/**
	 * Blocking network call for the background thread. Caught failures add no "result" key, so the
	 * returned map may be empty or partly filled; a timeout, for example, returns an empty map.
	 */
	public Map<String, Object> postData() {
		int errorCode = 0;
		String errorDescription = null;
		Map<String, Object> map = new HashMap<String, Object>();

		HttpPost httppost = new HttpPost(
				"https://store-api.example/api/getPurchaseCreditsNeeded");
		try {
			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("authToken",
					this.authToken));
			nameValuePairs.add(new BasicNameValuePair("bookUniqueId",
					this.book_id));
			nameValuePairs.add(new BasicNameValuePair("signature",
					this.signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// getting response

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);

			// selecting String elements

			String result = finalResult.getString("result");

			// A missing errorCode or errorDescription throws JSONException here, and the map comes
			// back without "result".
			if (!result.equals("OK")) {

				errorCode = finalResult.getInt("errorCode");
				errorDescription = finalResult.getString("errorDescription");

				// Add Error information to map
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			} else {

				// On OK the reply must carry integer creditsNeeded and bookPrice; the bookId
				// stored is the id that was sent, not one read from the reply.
				int creditsNeeded = finalResult.getInt("creditsNeeded");

				int bookPrice = finalResult.getInt("bookPrice");

				// Add response informations to map
				map.put("creditsNeeded", creditsNeeded);

				map.put("bookPrice", bookPrice);

				map.put("bookId", book_id);

			}

			map.put("result", result);



		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e) {
			// postData runs on the background thread, so the toast is posted to the main looper,
			// where Toast must be shown.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Server timeout",
							Toast.LENGTH_LONG).show();
				}
			});
		} catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return map;

	}

	/**
	 * Lowercase hex MD5 with two characters per byte, so a 16-byte digest gives 32 characters; a
	 * byte of 0x05 becomes "05" through the zero padding.
	 */
	public static String md5(String s) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			int byteDec = b & 0xFF;
			if (byteDec < 0x10) {
				hex.append('0');
			}

			hex.append(Integer.toHexString(byteDec));
		}
		return hex.toString();
	}

}
