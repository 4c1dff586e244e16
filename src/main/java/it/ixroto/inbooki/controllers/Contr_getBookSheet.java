/*
 * Loads one market book sheet in the background and hands it to the sheet screen. doInBackground
 * signs the book id. It then either reads a cached copy from the app cache directory or calls
 * postData. postData posts the id and signature, parses the JSON answer into a map and, on
 * success, writes that map back to the cache. onPostExecute passes the map to the screen's show
 * method on the main thread. The signature field is set in doInBackground before postData reads
 * it, and it also names the cache file.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;

import it.ixroto.inbooki.activities.Act_market_sheet;
import it.ixroto.inbooki.data_structures.cache_market_sheet;
import it.ixroto.inbooki.data_structures.data_market_book;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

public class Contr_getBookSheet extends AsyncTask<Void, Void, Void> {

	private String bookUniqueId;
	/**
	 * Set in doInBackground. Both the request and the cache file name depend on it, so postData
	 * must not run before it is set.
	 */
	private String signature;
	private Act_market_sheet father;
	private Map<String, Object> results;

	public Contr_getBookSheet(Act_market_sheet father, String bookUniqueId) {
		super();
		this.bookUniqueId = bookUniqueId;
		this.father = father;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String md5Params = md5(bookUniqueId);
		// The id is hashed, prefixed with the method name, suffixed with a fixed string and hashed
		// again. The result depends only on the book id, so each book gets its own cache file.
		this.signature = md5("getBookSheet" + md5Params + "<signature-salt>");

		// Responses are cached on disk, keyed by the request signature
		File cache = new File(father.getCacheDir(), signature);
		if (cache.exists()) {

			cache_market_sheet cObj = null;
			FileInputStream fis;
			ObjectInputStream is;

			try {
				fis = new FileInputStream(cache);
				is = new ObjectInputStream(fis);
				// The stored object must be a cache_market_sheet. A read or cast failure leaves
				// cObj null and is only printed.
				cObj = (cache_market_sheet) is.readObject();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// A cache that can't be read is fetched again, as if there were none.
			results = cObj != null ? cObj.getResult() : postData();

		} else
			results = postData();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Called on the main thread after doInBackground. results can be an empty or partial map
		// when the request failed, so show must cope with missing keys.
		father.show(results);
	}

	/**
	 * On success the map holds book, iap_code, url and result. On a server error it holds
	 * errorCode, errorDescription and result. A network or JSON failure leaves the map without
	 * result.
	 */
	public Map<String, Object> postData() {
		Map<String, Object> map = new HashMap<String, Object>();

		HttpPost httppost = new HttpPost("http://market.bookshop.example/api/getBookSheet");
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Both the connect timeout and the read timeout are 20000 ms, which is 20 seconds.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("bookUniqueId",
					this.bookUniqueId));
			nameValuePairs.add(new BasicNameValuePair("signature",
					this.signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String sResponse;
			StringBuilder builder = new StringBuilder();

			// Each line gets its newline back, so the JSON text is rebuilt whole before parsing.
			while ((sResponse = reader.readLine()) != null) {
				builder = builder.append(sResponse + "\n");
			}

			JSONTokener tokener = new JSONTokener(builder.toString());

			JSONObject finalResult = new JSONObject(tokener);

			String result = finalResult.getString("result");
			if (result.equals("OK")) {

				JSONObject cur_b = finalResult.getJSONObject("bookSheet");

				// isNull is true for an absent or JSON null cover, which is then passed as null.
				// Every other argument is the same in both branches.
				if (cur_b.isNull("cover")) {
					map.put("book", new data_market_book(cur_b
							.getString("book_uniqueid"), cur_b
							.getString("title"), cur_b.getString("author_name"),
							cur_b.getString("lang"), Integer.parseInt(cur_b
									.getString("version")), null, cur_b
									.getString("published_date"), cur_b
									.getString("category_name"), cur_b
									.getString("description"), cur_b
									.getLong("rating"), cur_b
									.getInt("rating_count"), cur_b
									.getInt("price"), cur_b
									.getString("iap_code")));
				} else {
					map.put("book", new data_market_book(cur_b
							.getString("book_uniqueid"), cur_b
							.getString("title"), cur_b.getString("author_name"),
							cur_b.getString("lang"), Integer.parseInt(cur_b
									.getString("version")), cur_b
									.getString("cover"), cur_b
									.getString("published_date"), cur_b
									.getString("category_name"), cur_b
									.getString("description"), cur_b
									.getLong("rating"), cur_b
									.getInt("rating_count"), cur_b
									.getInt("price"), cur_b
									.getString("iap_code")));
				}

				if (cur_b.has("iap_code"))
					map.put("iap_code", cur_b.get("iap_code"));
				else
					map.put("iap_code", null);

				map.put("url", cur_b.get("url"));
			} else {
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult
						.getString("errorDescription");
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			}
			// This is put after all other keys, so a JSONException thrown while reading fields
			// leaves no result, and that partial map is not cached.
			map.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
		}

		// Only a sheet is cached: after an error or a failed request the next open asks the server again.
		if (!"OK".equals(map.get("result")))
			return map;
		// This is the same file name that doInBackground checks, so the next run for this book
		// reads this copy. This class never deletes it.
		File cache = new File(father.getCacheDir(), signature);
		FileOutputStream fos;
		ObjectOutputStream oos;

		try {

			fos = new FileOutputStream(cache);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(new cache_market_sheet(signature, map));
			oos.flush();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return map;

	}

	public static String md5(String s) {
		MessageDigest md;
		try {
			// Create MD5 Hash
			md = MessageDigest.getInstance("MD5");
			byte[] digestBytes = md.digest(s.getBytes("UTF-8"));
			StringBuilder hexString = new StringBuilder(digestBytes.length * 2);
			for (byte digestByte : digestBytes) {
				// Example: a byte of -1 becomes b = 255 and is written as ff, and a byte of 10
				// becomes 0a through the leading zero. The 16 digest bytes therefore always give
				// 32 hex characters.
				int b = 0xff & digestByte;
				if (b < 0x10)
					hexString.append('0');
				hexString.append(Integer.toHexString(b));
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}

}
