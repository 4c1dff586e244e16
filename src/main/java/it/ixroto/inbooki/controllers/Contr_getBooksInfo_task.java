/*
 * Fetches server details for each book in a list, sending one signed form POST per book on a
 * background thread, and hands the collected answers to whichever of three screens created the
 * task. doInBackground walks booksIds in order and stores each book's signature in the shared
 * field before calling postData, which reads it from there. Each postData call returns a map read
 * by key: result, plus bookInfo on OK or errorCode and errorDescription otherwise. onPostExecute
 * then runs on the main thread and passes the results list, which lines up index by index with
 * booksIds, to the owner.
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
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * Async task to get the book info from server
 * 
 * 
 */
public class Contr_getBooksInfo_task extends AsyncTask<Void, Void, Void> {

	/**
	 * Owners: each constructor sets exactly one of these three, and onPostExecute checks them in
	 * this order to pick the callback.
	 */
	private Act_lib father;
	private Act_market fatherM;
	private Act_market_sheet fatherS;
	private ArrayList<String> booksIds;
	private String authToken;
	private String signature;
	/**
	 * Passed back unchanged to the library and sheet callbacks; the market constructor leaves both
	 * at false.
	 */
	private boolean fromDemo;
	private boolean fromMarket;

	private ArrayList<Map<String, Object>> results;

	/**
	 * Set only by the market constructor and returned only to the market callback.
	 */
	private boolean manual = false;

	// costruttori, una per owner
	public Contr_getBooksInfo_task(Act_lib father, ArrayList<String> booksIds,
			String authToken, boolean fromDemo, boolean fromMarket) {
		this.booksIds = booksIds;
		this.authToken = authToken;
		this.fromDemo = fromDemo;
		this.fromMarket = fromMarket;
		this.father = father;
	}

	public Contr_getBooksInfo_task(Act_market father,
			ArrayList<String> booksIds, String authToken, boolean manual) {
		this.booksIds = booksIds;
		this.authToken = authToken;
		fatherM = father;
		this.manual = manual;
	}

	public Contr_getBooksInfo_task(Act_market_sheet father,
			ArrayList<String> booksIds, String authToken, boolean fromDemo,
			boolean fromMarket) {
		this.booksIds = booksIds;
		this.authToken = authToken;
		this.fromDemo = fromDemo;
		this.fromMarket = fromMarket;
		fatherS = father;

	}

	@Override
	protected Void doInBackground(Void... params) {
		// A fresh list for each run. Entry i holds the answer for booksIds.get(i), because every
		// postData call returns a map, even an empty one, and the maps are appended in loop order.
		// An empty id list gives an empty list, and the callback still fires.
		results = new ArrayList<Map<String, Object>>();
		
		// build signature
		// the signature is the MD5 hash of the concatenation of the method name
		// (getBookInfo in this case), the MD5 hash of the concatenation of
		// authToken and the book unique id, and the salt (dmdrb in this case)

		for (int i = 0; i < booksIds.size(); i++) {
			// Recomputed on each pass because the book id is part of the hash. For token T and id
			// B, the signature is md5 of the method name, then md5(T + B), then the fixed suffix.
			// It must be assigned before postData, which reads the field.
			String md5Params = md5(authToken + booksIds.get(i));
			signature = md5("getBookInfo" + md5Params + "dmdrb");
			Map<String, Object> map = postData(booksIds.get(i));
			results.add(map);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// Runs on the main thread after doInBackground. If neither of the first two owners is set,
		// the sheet owner is the one called.
		if (father != null)
			father.getResultsFromBookInfos(results, booksIds, fromDemo,
					fromMarket);
		else if (fatherM != null)
			fatherM.getResultsFromBookInfos(results, booksIds, manual);
		else {
			fatherS.getResultsFromBookInfos(results, booksIds, fromDemo,
					fromMarket);

		}

	}

	/**
	 * The map stays empty when the request, the read or the JSON parse fails, because result is
	 * written only after every other field has been read. Callers can treat a missing result key
	 * as failure.
	 */
	public Map<String, Object> postData(String bookId) {
		Map<String, Object> map = new HashMap<String, Object>();
		HttpPost httppost = new HttpPost("https://market.bookshop.example/api/getBookInfo");

		// Execute HTTP Post Request
		try {

			// set the connection timeout and socket timeout parameters
			HttpParams httpParameters = new BasicHttpParams();
			// Both limits are 20000 ms (20 s): one for opening the connection and one for each
			// wait on the socket while reading.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					20000);
			HttpConnectionParams.setSoTimeout(httpParameters,
					20000);

			// HTTP CLIENT USING PARAMETERS
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			nameValuePairs.add(new BasicNameValuePair("bookUniqueId", bookId));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));

			// Sent form-url-encoded with three fields: authToken, bookUniqueId and the signature
			// computed for this book.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			// turn response to string

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String line;

			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				// Lines are joined again with newlines; the extra line break is only whitespace to
				// the JSON parser.
				builder.append(line).append("\n");
			}

			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);
			String result = finalResult.getString("result");
			// Any value other than the exact string OK counts as a server error. Both error fields
			// must then be present, or the JSONException leaves the map without result.
			if (!result.equals("OK")) {
				// error from server
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult
						.getString("errorDescription");
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			} else {
				// OK ->

				JSONObject bookInfo = finalResult.getJSONObject("bookInfo");
				map.put("bookInfo", bookInfo);
			}
			map.put("result", result);
		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e) {
			// Only the library owner hears of a timeout. The call is posted to the main looper
			// because this code runs on the background thread. The empty map is still returned and
			// still reaches onPostExecute.
			if (father != null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						father.timeout();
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
				// Masking turns the signed byte into 0 to 255. For example, byte -1 becomes 255
				// and prints as ff. Values below 16 get a leading zero, so byte 10 prints as 0a
				// and the 16-byte digest always gives 32 hex characters.
				int h = aMessageDigest & 0xFF;
				if (h < 0x10)
					hexString.append('0');
				hexString.append(Integer.toHexString(h));
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			// Checked exceptions are rethrown unchecked so callers need no try block.
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

}
