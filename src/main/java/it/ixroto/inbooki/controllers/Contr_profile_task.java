/*
 * Fetches the user's profile from the account service off the UI thread and hands the parsed
 * result to the settings activity. doInBackground signs the request, postData sends the token and
 * signature as a form POST and turns the JSON answer into a map, and onPostExecute passes that map
 * to the activity on the UI thread. The map always carries a result entry, ERROR unless parsing
 * succeeded, and holds profile fields only when the server answered OK.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.ixroto.inbooki.activities.Act_settings;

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

public class Contr_profile_task extends AsyncTask<Void, Void, Void>{
	
	private String authToken;
	private String signature;
	private Map<String, Object> map;
	/**
	 * Activity that receives the result map and, on a timeout, a timeout() call.
	 */
	private Act_settings father;
	
	public Contr_profile_task(String authToken, Act_settings father){
		
		this.authToken = authToken;
		this.father = father;
		
	}
	
	protected Void doInBackground(Void... contents) {
		
		String utf8Str = null;
		try {
			// Re-decodes the token's default-charset bytes as UTF-8; where the default charset is
			// UTF-8, as on Android, the text is unchanged.
			utf8Str = new String(authToken.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String authTmd5 = md5(utf8Str);
		// Two-step hash: the token is hashed alone, then that hash is hashed again with the
		// operation name before it and a fixed suffix after it; any change in text or order gives
		// a different signature.
		this.signature = md5("getProfile" + authTmd5 + "SIGNATURE_SALT_PLACEHOLDER");
		
        map = postData();

        return null;
    }
	
	 protected void onPostExecute(Void unused) {
		 
		 // Runs on the UI thread; on any failure the map still holds result ERROR, and after a
		 // timeout the activity has also had timeout() called.
		 this.father.getResultsFromProfile(map);
		 
    }
	
	public Map<String, Object> postData() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		
        // Create a new HttpClient and Post Header
        HttpPost httppost = new HttpPost("https://account.bookservice.example/api/getProfile");

        try {
        	
        	HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established
        	// The default value is zero, that means the timeout is not used. 
        	int timeoutConnection = 20000;
        	// Both the connect and the read timeout are 20000 ms, so an unresponsive server ends
        	// in SocketTimeoutException after about 20 seconds instead of blocking.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	// Set the default socket timeout (SO_TIMEOUT) 
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 20000;
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
            nameValuePairs.add(new BasicNameValuePair("signature", signature));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            
            //Read the server response and attempt to parse it as JSON
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            
            String line;
            // Reads the whole body; readLine strips line ends, so a newline is added back after
            // each line before JSON parsing.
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
            	// a JSONException stops parsing and result stays ERROR.
            	int errorCode = finalResult.getInt("errorCode");
            	String errorDescription = finalResult.getString("errorDescription");
            	
            	map.put("errorCode", errorCode);
            	map.put("errorDescription", errorDescription);
            } else {
            	JSONObject profile = finalResult.getJSONObject("profile");
            	String first_name = profile.getString("first_name");
            	String last_name = profile.getString("last_name");
            	String sex = profile.getString("sex");
            	String lang = profile.getString("lang");
            	String email = profile.getString("email");
            	String birth_date = profile.getString("birth_date");
            	int is_author = profile.getInt("is_author");
            	
            	// Every profile field is required; a missing one, or a non-numeric is_author,
            	// raises JSONException and skips the result update below.
            	map.put("first_name", first_name); map.put("last_name", last_name); map.put("sex", sex); map.put("lang", lang);
            	map.put("email", email); map.put("birth_date", birth_date); map.put("is_author", is_author);
            	
            }
            
            // result is written last, so it replaces ERROR only after every field above was read;
            // a failure partway can leave some fields beside result ERROR.
            map.put("authToken", authToken); map.put("result", result);
            
		} catch(SocketTimeoutException e) {
			// This method runs on the background thread, so the timeout callback is posted to the
			// main looper; the map is still returned with result ERROR.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					father.timeout();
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
	            // Masking maps the signed byte to 0..255, e.g. -1 becomes 255 and prints ff;
	            // values below 16 get a leading zero, so 10 prints 0a and every byte takes two
	            // digits.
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
