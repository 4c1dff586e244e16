/*
 * Runs a profile update away from the main thread. The constructor stores the auth token, the
 * profile fields and an optional old/new password pair. doInBackground computes an MD5 signature
 * and calls postData to send the form. onPostExecute then passes the "result" string back to the
 * owning settings activity. postData returns a map whose "result" starts as "ERROR" and is
 * replaced only when a JSON answer is fully parsed, and a socket timeout also posts a timeout()
 * call to the main thread. The static md5 helper is used both for the signature and for hashing
 * passwords before they are sent.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.ixroto.inbooki.activities.Act_acc_settings;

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
 * Keeps its inputs in fields so that doInBackground, postData and onPostExecute can share them
 * without passing parameters.
 */
public class Contr_update_profile_task extends AsyncTask<Void, Void, Void>{
	
	/**
	 * Written by postData on the worker thread and read by onPostExecute; postData returns a map
	 * on every path, including every caught exception.
	 */
	private Map<String,Object> map;
	
	/**
	 * Set in doInBackground before postData runs, because postData reads it when it builds the
	 * form.
	 */
	private String signature;
	
	private String authToken;
	private String sex;
	private String birth_date;
	private String lang;
	/**
	 * When false, oldP and newP are never hashed or sent.
	 */
	private boolean chPass;
	private String oldP;
	private String newP;
	
	/**
	 * Receives the final result string and, on a socket timeout, the timeout() callback.
	 */
	private Act_acc_settings father;
	
	public Contr_update_profile_task(String authToken, String sex, String birth_date, String lang, String newP, String oldP, boolean chPass, Act_acc_settings father){
		
		this.authToken=authToken;
		this.sex=sex;
		this.birth_date=birth_date;
		this.lang=lang;
		
		this.chPass=chPass;
		this.oldP=oldP;
		this.newP=newP;
		
		this.father=father;
	}
	@Override
    protected Void doInBackground(Void... params) {
    	
		// The fields are concatenated without separators before hashing; the password fields are
		// not part of the signature.
		String md5_params=md5(this.authToken+this.sex+this.birth_date+this.lang);
		
		// This must run before postData, which puts this.signature into the form.
		this.signature=md5("updateProfile"+md5_params+"SIGNATURE_SALT");
		
    	this.map=postData();
    	
    	return null;
    }
    
    @Override
    protected void onPostExecute(Void unused) {
    	
    	// Only the result string is handed on, so errorCode and errorDescription stay in the map;
    	// the value is "ERROR" or whatever result string the server sent.
    	this.father.getResultsFromUpdate((String)map.get("result"));
    }
    
   public Map<String,Object> postData() {
		
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		
		HttpClient httpclient;
		
	    HttpPost httppost = new HttpPost("https://account.reader-service.example/api/updateProfile");
	 
	    try {
	    	
	    	HttpParams httpParameters = new BasicHttpParams();

	    	// Both waits are 20000 ms; a read that exceeds the socket timeout throws
	    	// SocketTimeoutException, which is caught below.
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
	    	HttpConnectionParams.setSoTimeout(httpParameters, 20000);
	    	
		    httpclient = new DefaultHttpClient(httpParameters);
		    
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("authToken",this.authToken));
	        
	        // Passwords go out only as MD5 hex strings, never as typed.
	        if(chPass){
	        	nameValuePairs.add(new BasicNameValuePair("newPassword",md5(this.newP)));
		        nameValuePairs.add(new BasicNameValuePair("oldPassword",md5(this.oldP)));
	        }
	        
	        nameValuePairs.add(new BasicNameValuePair("sex",this.sex));
	        nameValuePairs.add(new BasicNameValuePair("birthDate",this.birth_date));
	        nameValuePairs.add(new BasicNameValuePair("lang",this.lang));
	        
	        nameValuePairs.add(new BasicNameValuePair("signature",this.signature));
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        // Execute HTTP Post Request
	        HttpResponse response=httpclient.execute(httppost);
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));

			StringBuilder builder = new StringBuilder();
			String line = null;
			
			// readLine strips line endings, so a newline is added back; JSON parsing ignores the
			// extra whitespace.
			while ((line = reader.readLine()) != null) {
			        builder.append(line).append("\n");
			}
			
			JSONTokener tokener = new JSONTokener(builder.toString());
			JSONObject finalResult = new JSONObject(tokener);
			
			//checks if response contains error
			
			String result=finalResult.getString("result");
			
			// Any result other than "OK" must come with errorCode and errorDescription; if either
			// is missing, getInt or getString throws JSONException, the put below is skipped and
			// the result stays "ERROR".
			if(!result.equals("OK")){
				
				int errorCode=finalResult.getInt("errorCode");
				String errorDescription=finalResult.getString("errorDescription");
				
				map.put("errorCode", errorCode);
				map.put("errorDescription",errorDescription);
			}
			
			// Stored last, so "ERROR" is replaced only after the whole answer has been read.
			map.put("result", result);
			
	    } catch (ClientProtocolException e) {
	    } catch (SocketTimeoutException e) {
	    	// This code runs on the worker thread, so the activity callback is posted to the main
	    	// looper; onPostExecute still follows with "ERROR".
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

	/**
	 * Hashes the UTF-8 bytes of s and returns lowercase hex. For example, the 16-byte digest
	 * becomes 32 characters.
	 */
	public static String md5(final String s) {

		final String MD5 = "MD5";
		try {

			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes("UTF-8"));
			byte messageDigest[] = digest.digest();
	
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length*2);
	        for (byte aMessageDigest : messageDigest) {
	        	// Masking with 0xFF maps a signed byte to 0..255, so byte -1 becomes 255, which is
	        	// "ff". Values below 16 get a leading '0', so 10 becomes "0a" and every byte gives
	        	// exactly two digits.
	        	int i=(int)aMessageDigest & 0xFF;
	        	if(i<0x10)hexString.append('0');
	        	hexString.append(Integer.toHexString(i));
	        }
	        return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
	}
}
