/*
 * Saves the reader's current position and reading conditions for a book to the account service off
 * the UI thread, and tells the user by toast whether it worked. doInBackground packs the condition
 * values into a JSON object, signs the token, book, chapter and location, and hands the object to
 * postData, which posts everything as a form and parses the JSON reply. On success postData also
 * stores the server's timestamp for the book in the local library database. onPostExecute then
 * picks the success or error message from the result.
 */
package it.ixroto.inbooki.controllers;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;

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

public class Contr_setBookmark_task extends AsyncTask<Void, Void, Void>{
	
	private String authToken;
	private String book_id;
	private String signature;
	/**
	 * Source of chapter, location, history and reading conditions; both doInBackground and
	 * postData read it on the background thread.
	 */
	private data_book_cond actual_conditions;
	/**
	 * Used for toasts and, on success, cast to Db_library_global to reach the library database, so
	 * it must be an instance of that class.
	 */
	private Application app;
	
	private Map<String, Object> map;
	
	public Contr_setBookmark_task(Application app, String book_id, String authToken, data_book_cond actual_conditions){
		
		this.app = app;
		this.book_id = book_id;
		this.authToken = authToken;
		this.actual_conditions = actual_conditions;
		
	}
	
	protected Void doInBackground(Void... contents) {
		
		JSONObject bookmark = new JSONObject();
		
		try {
			// The condition values are stored as their toString text, while the location flag and
			// sound setting are stored as returned.
			bookmark.put("history", this.actual_conditions.getHistory().toString());
			bookmark.put("conditionWeather", this.actual_conditions.getReading_conds().getWeather().toString());
			bookmark.put("conditionAge", this.actual_conditions.getReading_conds().getAge().toString());
			bookmark.put("conditionTemperature", this.actual_conditions.getReading_conds().getTemperature().toString());
			bookmark.put("conditionSex", this.actual_conditions.getReading_conds().getSex().toString());
			bookmark.put("conditionDaytime", this.actual_conditions.getReading_conds().getDaytime().toString());
			bookmark.put("conditionSeason", this.actual_conditions.getReading_conds().getSeason().toString());
			bookmark.put("conditionLocationEnabled", this.actual_conditions.getReading_conds().getLocalization());
			bookmark.put("sounds", this.actual_conditions.getReading_conds().getSound());
		} catch (JSONException e1) {
			// A failure here is only logged; the request still goes out with whatever fields were
			// added before it.
			e1.printStackTrace();
		}
		
		// The signed string joins token, book id, chapter id and location without separators, e.g.
		// chapter 3 and location 120 append 3120; the bookmark JSON is not part of it.
		String to_md5 = authToken + book_id + Integer.toString(this.actual_conditions.getChapter_id()) + Integer.toString(this.actual_conditions.getLocation());
		String md5_params = md5(to_md5);
		// The parameter hash is hashed again with the operation name before it and a fixed suffix
		// after it.
		this.signature = md5("setBookmark" + md5_params + "SIGNATURE_SALT_PLACEHOLDER");

        map = postData(bookmark);

        return null;
    }
	
	protected void onPostExecute(Void unused) {
		
		// This map has no default result, so after any failure the key is missing; the null-safe
		// comparison then shows the error message.
		if ("OK".equals(map.get("result"))){
			
			Toast.makeText(app.getApplicationContext(), app.getApplicationContext().getString(R.string.ok_save_online_bookmark), Toast.LENGTH_LONG).show();
			
		} else {
			
			Toast.makeText(app.getApplicationContext(), app.getApplicationContext().getString(R.string.error_save_online_bookmark), Toast.LENGTH_LONG).show();
			
		}
		
    }
	
	public Map<String, Object> postData(JSONObject bookmark) {
		
		// Starts empty; result is added only once the reply has been parsed.
		Map<String, Object> map = new HashMap<String, Object>();
		
        // Create a new HttpClient and Post Header
        HttpPost httppost = new HttpPost("https://account.bookservice.example/api/setBookmark");

        try {
        	
        	HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established
        	// The default value is zero, that means the timeout is not used. 
        	int timeoutConnection = 20000;
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	// Set the default socket timeout (SO_TIMEOUT) 
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 20000;
        	// Both the connect and the read timeout are 20000 ms, after which
        	// SocketTimeoutException is raised.
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
            nameValuePairs.add(new BasicNameValuePair("bookUniqueId", book_id));
            nameValuePairs.add(new BasicNameValuePair("chapterId", Integer.toString(this.actual_conditions.getChapter_id())));
            nameValuePairs.add(new BasicNameValuePair("location", Integer.toString(this.actual_conditions.getLocation())));
            // Chapter and location go as separate fields, and the whole bookmark JSON goes under
            // history, which itself holds a history key with the reading history text.
            nameValuePairs.add(new BasicNameValuePair("history", bookmark.toString()));
            nameValuePairs.add(new BasicNameValuePair("signature", signature));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            
            //Read the server response and attempt to parse it as JSON
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            
            String line;
            // readLine strips line ends, so a newline is appended after each line before JSON
            // parsing.
            while (true){
				line = reader.readLine();
				if (line == null)
					break;
				builder.append(line).append("\n");
			}
            
            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);
            
            String result = finalResult.getString("result");
            
            if (!result.equals("OK")){
            	// A non-OK answer must carry errorCode and errorDescription; if either is missing,
            	// the JSONException leaves the map without a result.
            	int errorCode = finalResult.getInt("errorCode");
            	String errorDescription = finalResult.getString("errorDescription");
            	
            	map.put("errorCode", errorCode);
            	map.put("errorDescription", errorDescription);
            } else {
            	
            	((Db_library_global) app).getLibDBHelper().updateBookTimestamp(book_id, finalResult.getString("timestamp"));
            	
            }
            
            // result is added after the timestamp update, so a reply that is OK but lacks
            // timestamp raises JSONException, stores no result, and ends in the error message.
            map.put("result", result);
            
		} catch(SocketTimeoutException e) {
			
			// A timeout shows its own toast through the main looper; onPostExecute then also shows
			// the error message, because no result was stored.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(app.getApplicationContext(), "Server timeout", Toast.LENGTH_LONG).show();
				}
			});
			
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
			e.printStackTrace();
		}
        
        return map;
    }
	
	/**
	 * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters.
	 */
	public static String md5(String s) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes("UTF-8"));
	        byte[] messageDigest = digest.digest();

	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
	        for (byte aMessageDigest : messageDigest) {
	            // The mask maps the signed byte to 0..255, e.g. -128 becomes 128 and prints 80;
	            // values below 16 get a leading zero so each byte takes two digits.
	            int aByte = 0xFF & aMessageDigest;
	            if (aByte < 16)
	                hexString.append('0');
	            hexString.append(Integer.toHexString(aByte));
	        }
	        s = hexString.toString();
	        

	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    return s;
	}
	
}
