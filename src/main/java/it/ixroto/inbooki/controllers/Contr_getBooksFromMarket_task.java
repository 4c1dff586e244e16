/*
 * Searches the market catalogue in the background and passes the resulting book list to the market
 * screen. doInBackground signs the parent category. postData posts the search fields and turns
 * each returned book into a data_market_book. onPostExecute then calls getBooks with a flag that
 * tells a normal search from a featured-only one. One constructor sets the featured flag and keeps
 * empty text and publish-date sorting; the other sets text and sorting and leaves the flag at 0.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;

import it.ixroto.inbooki.activities.Act_market;
import it.ixroto.inbooki.data_structures.data_market_book;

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

public class Contr_getBooksFromMarket_task extends AsyncTask<Void, Void, Void> {

	/**
	 * These are the defaults used by the first constructor; the second constructor replaces both.
	 */
	private String sorting = "publishDate";
	private String text = "";
	private int parentCategory;
	private int featuredOnly = 0;
	private String lang;
	/**
	 * Set by doInBackground before postData reads it.
	 */
	private String signature;
	private Act_market father;
	private Map<String, Object> results;

	public Contr_getBooksFromMarket_task(String lang, int parentCategory,
			int featuredOnly, Act_market father) {
		super();
		this.lang = lang;
		this.parentCategory = parentCategory;
		this.featuredOnly = featuredOnly;
		this.father = father;
	}

	public Contr_getBooksFromMarket_task(String lang, String text,
			String sorting, int parentCategory, Act_market father) {
		super();
		this.lang = lang;
		this.text = text;
		this.sorting = sorting;
		this.parentCategory = parentCategory;
		this.father = father;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String md5Params = md5(Integer.toString(parentCategory));
		// Only parentCategory goes into the signature. text, lang, sorting and featuredOnly are
		// sent but not signed.
		this.signature = md5("searchBooks" + md5Params + "<signature-salt>");
		results = postData();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// A featuredOnly of 0 gives true and any other value gives false. A task built with the
		// second constructor always passes true.
		if (this.featuredOnly == 0)
			father.getBooks(results, true);
		else
			father.getBooks(results, false);
	}

	public Map<String, Object> postData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		HttpPost httppost = new HttpPost(
				"https://market.bookshop.example/api/searchBooks");
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("parentCategory",
					Integer.toString(this.parentCategory)));
			// Any non-zero value is sent as the string 1, and zero omits the field.
			if (this.featuredOnly != 0)
				nameValuePairs
						.add(new BasicNameValuePair("featuredOnly", "1"));

			// The first constructor leaves text as an empty string, so it is still sent as an
			// empty field. lang is skipped when null.
			if (this.text != null)
				nameValuePairs.add(new BasicNameValuePair("text", this.text));
			if (this.lang != null)
				nameValuePairs.add(new BasicNameValuePair("lang", this.lang));
			nameValuePairs.add(new BasicNameValuePair("sorting", this.sorting));
			nameValuePairs.add(new BasicNameValuePair("signature",
					this.signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// The body is read as UTF-8 line by line and rebuilt with newlines before parsing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent(), "UTF-8"));

			String sResponse;
			StringBuilder builder = new StringBuilder();

			while ((sResponse = reader.readLine()) != null) {
				builder = builder.append(sResponse + "\n");
			}

			JSONTokener tokener = new JSONTokener(builder.toString());

			JSONObject finalResult = new JSONObject(tokener);

			String result = finalResult.getString("result");
			if (result.equals("OK")) {
				ArrayList<data_market_book> aBooks = new ArrayList<data_market_book>();

				JSONArray books = finalResult.getJSONArray("books");

				// Each entry becomes a list row. The three fields after the cover are passed as
				// null and rating_count as 0, so only the listing fields are filled in.
				for (int i = 0; i < books.length(); i++) {
					JSONObject cur_b = books.getJSONObject(i);

					// isNull is true for an absent or JSON null cover, which is passed on as null.
					if (cur_b.isNull("cover")) {
						aBooks.add(new data_market_book(cur_b
								.getString("book_uniqueid"), cur_b
								.getString("title"),
								cur_b.getString("author_name"), cur_b
										.getString("lang"), Integer
										.parseInt(cur_b.getString("version")),
								null, null, null, null, cur_b.getLong("rating"), 0,
								cur_b.getInt("price"), cur_b
										.getString("iap_code")));
					}
					else
					{
						aBooks.add(new data_market_book(cur_b
								.getString("book_uniqueid"), cur_b
								.getString("title"),
								cur_b.getString("author_name"), cur_b
										.getString("lang"), Integer
										.parseInt(cur_b.getString("version")),
								cur_b.getString("cover"), null, null, null, cur_b
										.getLong("rating"), 0,
								cur_b.getInt("price"), cur_b
										.getString("iap_code")));
					}
				}

				// An empty books array gives an empty list under books, with result OK.
				map.put("books", aBooks);

			} else {
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult
						.getString("errorDescription");
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			}
			// This replaces the default only when parsing got this far. Any thrown exception skips
			// this line and leaves ERROR.
			map.put("result", result);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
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
				// Masking with 0xff removes the sign, so a byte of -16 becomes 240 and is written
				// f0. Values under 16 get a leading zero.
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
