/*
 * Registers this device's push token with the store server off the UI thread. doInBackground first
 * builds the request signature, then postData sends authToken, deviceToken, the fixed system
 * "android", lang and the signature as a form POST. It reads the JSON reply into the map field,
 * which onPostExecute checks on the UI thread to log success or failure. Each caught failure sets
 * "result" to "ERROR", so that check still has a value to compare.
 */
package it.ixroto.inbooki.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class GCMregisterForPush extends AsyncTask<Void, Void, Void> {
	private String authToken;
	private String deviceToken;
	private String system;
	private String lang;
	private Map<String, Object> map;
	private String signature;
	private Context context;

	public GCMregisterForPush(Context context, String authToken,
			String deviceToken, String lang) {
		this.system = "android";
		this.context = context;
		this.authToken = authToken;
		this.deviceToken = deviceToken;
		this.lang = lang;
	}

	@Override
	protected Void doInBackground(Void... params) {

		/* first of all get the signature */

		String stringForSignature = this.authToken + this.deviceToken
				+ this.system;
		// The signature is md5 of a fixed method name, then the md5 of authToken + deviceToken +
		// system, then a fixed suffix; changing the order or any part changes the digest sent.
		String signatureMD5 = md5(stringForSignature);
		this.signature = md5("registerForPush" + signatureMD5 + "SIGNATURE_SALT");

		// Post the registration and read the JSON answer

		map = postData();

		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		// Comparing from the literal side keeps this false, not throwing, when "result" is absent.
		if ("OK".equals(map.get("result"))) {

			Log.i("ONPOSTAPIREGISTER", "Device registered for Inbooki push!");

		} else {

			Log.i("ONPOSTAPIREGISTER", "Error during registration for Inbooki push");

		}
	}

	/**
	 * Blocking network call, so it runs off the UI thread as doInBackground does; it builds and
	 * returns a new map rather than writing the field itself.
	 */
	public Map<String, Object> postData() {
		int errorCode = 0;
		String errorDescription = null;
		String result;
		Map<String, Object> map = new HashMap<String, Object>();

		HttpPost httppost = new HttpPost(
				"https://store-api.example/api/registerForPush");
		try {
			HttpParams httpParameters = new BasicHttpParams();

			// Connect and read timeouts are both 20000 ms, i.e. 20 seconds each.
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
			nameValuePairs.add(new BasicNameValuePair("deviceToken",
					this.deviceToken));
			nameValuePairs.add(new BasicNameValuePair("system", this.system));
			nameValuePairs.add(new BasicNameValuePair("lang", this.lang));
			nameValuePairs.add(new BasicNameValuePair("signature",
					this.signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// The body is read line by line as UTF-8 and rejoined with "\n" before parsing; the
			// added newlines do not change the JSON.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);

			// Seleziono elementi della stringa json
			result = finalResult.getString("result");

			// A non-OK reply must also carry errorCode and errorDescription; if either is missing,
			// JSONException is thrown and the catch below stores "ERROR" instead.
			if (!result.equals("OK")) {

				errorCode = finalResult.getInt("errorCode");
				errorDescription = finalResult.getString("errorDescription");

				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);

				Log.i("APIREGISTER", "Error during registration for Inbooki push");

			} else {

				Log.i("APIREGISTER", "Device registered for Inbooki push!");

			}

			// Put after the error fields, so a JSON failure above never leaves the server's result
			// in the map.
			map.put("result", result);


		} catch (ClientProtocolException e) {
			// ClientProtocolException and SocketTimeoutException both extend IOException, so they
			// must be caught before it; the timeout case stores the short text "Timeout" instead
			// of the exception string.
			map.put("result", "ERROR");
			map.put("errorDescription", e.toString());
		} catch (SocketTimeoutException e) {
			map.put("result", "ERROR");
			map.put("errorDescription", "Timeout");
		} catch (IOException e) {
			map.put("result", "ERROR");
			map.put("errorDescription", e.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			map.put("result", "ERROR");
			map.put("errorDescription", e.toString());
		}


		return map;

	}

	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes of s, two characters per byte, 32 in all:
	 * byte -1 becomes 255 through the mask and prints "ff", and 0x0A prints "0a" thanks to the
	 * padding step. Both checked exceptions are wrapped in RuntimeException, so callers need no
	 * checked handling.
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
