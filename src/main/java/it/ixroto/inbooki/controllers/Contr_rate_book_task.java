/*
 * Sends a book rating with a comment and an optional nickname to the market service off the UI
 * thread, and reports the result string to whichever activity started it. One of two constructors
 * fixes the caller, either the end-of-book screen or the market sheet, and leaves the other
 * reference null. doInBackground signs the request, postData posts it and parses the JSON answer,
 * and onPostExecute routes the result back. A timeout first shows a toast on the main thread; the
 * result delivered afterwards is ERROR.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.ixroto.inbooki.activities.Act_end_book;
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

public class Contr_rate_book_task extends AsyncTask<Void, Void, Void>{
	
	private String authToken;
	private String book_id;
	private String signature;
	private String comment;
	private String nickname;
	/**
	 * Sent and signed as its decimal text, e.g. 4 becomes "4".
	 */
	private int rating;
	
	private Map<String, Object> map;
	/**
	 * Only one of these two is set, depending on the constructor used; onPostExecute and the
	 * timeout toast both test endBookContext first.
	 */
	private Act_end_book endBookContext;
	private Act_market_sheet marketSheetContext;
	
	public Contr_rate_book_task(String authToken, String book_id, String comment, int rating, Act_end_book context, String nickname){
		
		this.authToken = authToken;
		this.book_id = book_id;
		this.comment = comment;
		this.rating = rating;
		this.endBookContext = context;
		this.nickname = nickname;
		
	}
	
	public Contr_rate_book_task(String authToken, String book_id, String comment, int rating, Act_market_sheet context, String nickname){
		
		this.authToken = authToken;
		this.book_id = book_id;
		this.comment = comment;
		this.rating = rating;
		this.marketSheetContext = context;
		this.nickname = nickname;
		
	}
	
	protected Void doInBackground(Void... contents) {
		
		// The signed string joins token, book id, rating and comment with no separator, e.g. token
		// abc, book 7, rating 4 and comment Nice give abc74Nice; the nickname is not part of it.
		String md5_params = md5(authToken + book_id + Integer.toString(rating) + comment);
		// The parameter hash is hashed again with the operation name before it and a fixed suffix
		// after it.
		this.signature = md5("rateBook" + md5_params + "SIGNATURE_SALT_PLACEHOLDER");

        map = postData();

        return null;
    }
	
	protected void onPostExecute(Void unused) {
		
		// A null endBookContext means the market sheet constructor was used.
		if (endBookContext != null){
		
			// postData puts result into the map before sending anything, so this lookup finds
			// ERROR when the request or its parsing failed.
			this.endBookContext.getResultsFromRate((String) map.get("result"));
		
		} else {
			
			this.marketSheetContext.getResultsFromRate((String) map.get("result"));
			
		}
		
    }
	
	public Map<String, Object> postData() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		
        // Create a new HttpClient and Post Header
        HttpPost httppost = new HttpPost("https://market.bookservice.example/api/rateBook");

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
            nameValuePairs.add(new BasicNameValuePair("ratingValue", Integer.toString(rating)));
            nameValuePairs.add(new BasicNameValuePair("ratingComment", comment));
            // The nickname field is left out entirely when it is null or empty.
            if (nickname != null && !nickname.equals("")){
            	nameValuePairs.add(new BasicNameValuePair("nickname", nickname));
            }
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
            	// the JSONException skips the result update and ERROR remains.
            	int errorCode = finalResult.getInt("errorCode");
            	String errorDescription = finalResult.getString("errorDescription");
            	
            	map.put("errorCode", errorCode);
            	map.put("errorDescription", errorDescription);
            }
            
            // Reached only when the answer parsed, so any network or parse failure leaves the
            // default ERROR in place.
            map.put("result", result);
            
		} catch(SocketTimeoutException e) {
			
			// Toasts have to be shown on the main thread, so the timeout notice is posted to its
			// looper and uses whichever activity started the task.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (endBookContext != null){
						Toast.makeText(endBookContext, "Server timeout", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(marketSheetContext, "Server timeout", Toast.LENGTH_LONG).show();
					}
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
	            // The mask maps the signed byte to 0..255, e.g. -16 becomes 240 and prints f0;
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
