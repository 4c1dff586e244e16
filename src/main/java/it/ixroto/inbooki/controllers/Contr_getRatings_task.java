/*
 * Fetches one page of ratings for a book from a remote service on a background thread and hands
 * them to the screen that started the task. doInBackground builds a signature by hashing the book
 * id, then hashing a fixed method name, that hash and a constant together. It then calls postData,
 * which posts the id, offset, limit and signature as a form and turns the JSON reply into a result
 * map. onPostExecute runs on the UI thread and passes that map to the market sheet if one was
 * given, otherwise to the reviews list.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;

import it.ixroto.inbooki.activities.Act_market_sheet;
import it.ixroto.inbooki.activities.Act_market_sheet_reviews;
import it.ixroto.inbooki.data_structures.data_rate;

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

public class Contr_getRatings_task extends AsyncTask<Void, Void, Void> {

	private String bookUniqueId;
	private int offset;
	private Act_market_sheet father;
	private Act_market_sheet_reviews fatherReviews;
	private int limit;
	/**
	 * Set in doInBackground before postData reads it, so postData sends a signature only when it
	 * is called after that step.
	 */
	private String signature;
	/**
	 * Written on the background thread and read in onPostExecute, which runs only after
	 * doInBackground has returned.
	 */
	private Map<String, Object> results;

	/**
	 * Each constructor sets only one of the two screen references, and onPostExecute uses that to
	 * decide where the results go.
	 */
	public Contr_getRatings_task(Act_market_sheet father, String bookUniqueId, int offset, int limit){
		this.bookUniqueId = bookUniqueId;
		this.offset = offset;
		this.limit = limit;
		this.father = father;
	}
	
	
	public Contr_getRatings_task(Act_market_sheet_reviews father, String bookUniqueId, int offset, int limit){
		this.bookUniqueId = bookUniqueId;
		this.offset = offset;
		this.limit = limit;
		this.fatherReviews = father;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The signature covers only the book id, so offset and limit can change without changing
		// it.
		String md5Params=Contr_getRatings_task.md5(this.bookUniqueId);
		this.signature = Contr_getRatings_task.md5("getBookRatings"+md5Params+"<signature-salt>");
		results = postData();
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		
		// father is non-null only when the first constructor was used.
		if(father!=null){
			father.showRatings(results);
		}else{
			fatherReviews.updateList(results);
		}
		
	}

	public Map<String, Object> postData() {
		Map<String, Object> ris= new HashMap<String, Object>();
		ris.put("result", "ERROR"); // kept when the request or its answer fails
		HttpParams httpParameters;
		HttpClient httpclient;
		HttpPost httppost = new HttpPost("http://market.example/api/getBookRatings");
		HttpResponse response;
		BufferedReader reader;
		StringBuilder builder;

		try {
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used.
			int timeoutConnection = 20000;
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 20000;

			httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpclient = new DefaultHttpClient(httpParameters);
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("bookUniqueId",this.bookUniqueId));
			nameValuePairs.add(new BasicNameValuePair("offset",Integer.toString(this.offset)));
			nameValuePairs.add(new BasicNameValuePair("limit",Integer.toString(this.limit)));
			nameValuePairs.add(new BasicNameValuePair("signature",this.signature));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			response = httpclient.execute(httppost);
			// The reply is read as UTF-8 line by line and rejoined with newlines before being
			// parsed as a single JSON object.
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			builder = new StringBuilder();

			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line).append("\n");
			}
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);
			
			// Any value other than "OK" is treated as an error reply that must carry errorCode and
			// errorDescription. If either is missing, a JSONException is thrown and the map keeps
			// "ERROR".
			String result = finalResult.getString("result");
			if(result.equals("OK")){
				ArrayList<data_rate> ratings = new ArrayList<data_rate>();
				JSONArray jarr = finalResult.getJSONArray("ratings");
				for(int i=0; i<jarr.length(); i++){
					JSONObject rating = jarr.getJSONObject(i);
					// Each rating needs all four fields. A single missing field throws
					// JSONException, which drops the whole list, so the map has no "ratings" key.
					data_rate rate = new data_rate(rating.getString("userNickname"), rating.getInt("rating"),rating.getString("comment"),rating.getString("ratingDate"));
					ratings.add(rate);
				}
				ris.put("ratings", ratings);
			}else{
				int errorCode=finalResult.getInt("errorCode");
				String errorDescription = finalResult.getString("errorDescription");
				ris.put("errorCode", errorCode);
				ris.put("errorDescription", errorDescription);
			}
			// Written last, so "OK" reaches the caller only when every rating was parsed and
			// "ratings" is present.
			ris.put("result", result);

		} catch (ClientProtocolException e) {
			
		} catch (SocketTimeoutException e) {
			
		} catch (IOException e) {
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		
		// Whatever fails above, the returned map is non-null and holds at least "result".
		return ris;
	}
	
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance("MD5");
	        digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
	        for (byte b : messageDigest) {
	            // Masking turns the signed byte into 0–255. For example, -1 becomes 255 and prints
	            // as "ff", while 10 prints as "a" and gets a leading "0", giving "0a". This keeps
	            // two hex digits per byte and 32 characters in total.
	            int i = b & 0xFF;
	            if (i < 0x10)
	                hexString.append('0');
	            hexString.append(Integer.toHexString(i));
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e) {
	        // Java platforms must support MD5 and UTF-8, so these checked exceptions are rethrown
	        // unchecked and callers need not handle them.
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	}

}
