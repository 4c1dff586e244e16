/*
 * Fetches the category list from the market server on a background thread and hands it to the
 * categories fragment. Every request asks for parent -1, and the signature hashes that same value,
 * so the two must change together. postData turns the categories JSON array into an ArrayList of
 * JSONObject under the key categories, next to result. onPostExecute passes the whole map to the
 * fragment on the main thread.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;

import it.ixroto.inbooki.activities.Frag_categories;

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
 * results is filled by doInBackground and read only in onPostExecute, which runs after it on the
 * main thread.
 */
public class Contr_getCategories_task extends AsyncTask<Void, Void, Void> {

	private String signature;
	private Map<String, Object> results;
	private Frag_categories father;

	public Contr_getCategories_task(Frag_categories father) {
		this.father = father;

	}

	@Override
	protected Void doInBackground(Void... params) {

		// -1 becomes the text "-1", the same text posted as parentCategory, so the signature
		// covers exactly what is sent.
		String startOn = Integer.toString(-1);
		// build signature

		String md5Params = md5(startOn);
		// The signature is md5 of the method name, then md5("-1"), then the fixed suffix. No token
		// is involved, so it is the same on every run.
		signature = md5("getCategories" + md5Params + "dmdrb");
		results = postData();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// The fragment receives the raw map; after a failure it holds only result ERROR.
		father.getResultFromCategories(results);

	}

	public Map<String, Object> postData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		HttpPost httppost = new HttpPost("http://market.bookshop.example/api/getCategories");

		// Execute HTTP Post Request
		try {

			// set the connection timeout and socket timeout parameters
			HttpParams httpParameters = new BasicHttpParams();
			// 20000 ms each for connecting and for socket reads.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					20000);
			HttpConnectionParams.setSoTimeout(httpParameters,
					20000);

			// HTTP CLIENT USING PARAMETERS
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Must stay the same value that doInBackground hashes into the signature.
			nameValuePairs.add(new BasicNameValuePair("parentCategory", Integer
					.toString(-1)));
			nameValuePairs.add(new BasicNameValuePair("signature", signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			// form a string from the stream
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

			// Each element of categories is copied out as a JSONObject. An element that is not an
			// object throws a JSONException and leaves result at ERROR.
			if (result.equals("OK")) {
				// OK
				ArrayList<JSONObject> categories = new ArrayList<JSONObject>();

				JSONArray aCat = finalResult.getJSONArray("categories");
				for (int i = 0; i < aCat.length(); i++) {
					categories.add(aCat.getJSONObject(i));
				}
				// Stored as an ArrayList so the fragment needs no JSON array handling; an empty
				// array gives an empty list.
				map.put("categories", categories);

			} else {
				// error from server
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult
						.getString("errorDescription");
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			}

			// Written last, so a failure anywhere above leaves the ERROR default in place.
			map.put("result", result);
		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e) {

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
				// Masks each byte to 0 to 255 and zero-pads values below 16. For example, byte 5
				// prints as 05, keeping the digest at 32 hex characters.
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
