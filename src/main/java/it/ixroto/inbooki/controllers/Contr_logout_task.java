/*
 * Logs a user out on a background thread and reports the outcome to the settings activity.
 * doInBackground signs the authToken and device id and calls postData, which posts them as a form
 * and parses the JSON answer into a map. onPostExecute passes only that map's result to the
 * father. A socket timeout also posts father.timeout() to the main thread.
 */
package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.ixroto.inbooki.activities.Act_settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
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
 * Logs the user out: sends the authToken and the device id, and hands the result to
 * Act_settings.getResultsFromLogout.
 */
public class Contr_logout_task extends AsyncTask<Void, Void, Void>{
	
	private String authToken;
	private String deviceId;
	/**
	 * Computed in doInBackground before postData reads it.
	 */
	private String signature;
	/**
	 * Null until doInBackground completes; postData never returns null, so onPostExecute can read
	 * it.
	 */
	private Map<String, Object> map;
	private Act_settings father;
	
	public Contr_logout_task(String authToken, String deviceId, Act_settings father){
		
		this.authToken = authToken;
		this.deviceId = deviceId;
		this.father = father;
		
	}
	
	protected Void doInBackground(Void... contents) {
		
		// The signature is md5("logout" + md5(authToken + deviceId) + fixed salt), the same scheme
		// as login with the action name changed.
		String logoutMd5 = Contr_profile_task.md5(authToken + deviceId);
		this.signature = Contr_profile_task.md5("logout" + logoutMd5 + "SIGNATURE_SALT_PLACEHOLDER");
		
        map = postData();

        return null;
    }
	
	 protected void onPostExecute(Void unused) {
		 
		 // Only the result string is handed on; errorCode and errorDescription stay unread in the
		 // map.
		 this.father.getResultsFromLogout((String) map.get("result"));
		 
    }
	
	public Map<String, Object> postData() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		
        // Create a new HttpClient and Post Header
        HttpPost httppost = new HttpPost("https://account.bookservice.example/api/logout");

        try {
        	
        	HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established
        	int timeoutConnection = 20000;
        	// 20000 ms to connect and up to 20000 ms between received data.
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	// Set the default socket timeout (SO_TIMEOUT) 
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 20000;
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
            nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));
            nameValuePairs.add(new BasicNameValuePair("signature", signature));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            
            //Read the server response and attempt to parse it as JSON
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

            StringBuilder builder = new StringBuilder();
            
            String line;
            while (true){
				line = reader.readLine();
				if (line == null)
					break;
				// Rejoined with "\n", harmless to the JSON parser.
				builder.append(line).append("\n");
			}
            
            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);
            
            // A missing "result" throws JSONException and the map keeps "ERROR".
            String result = finalResult.getString("result");
            
            if (!result.equals("OK")){
            	int errorCode = finalResult.getInt("errorCode");
            	String errorDescription = finalResult.getString("errorDescription");
            	
            	map.put("errorCode", errorCode);
            	map.put("errorDescription", errorDescription);
            }
            
            // Set after the error fields, so a non-OK answer without errorCode reports "ERROR"
            // rather than its own result.
            map.put("result", result);
            
		} catch(SocketTimeoutException e) {
			// The "ERROR" map is still returned, so the father gets timeout() and
			// getResultsFromLogout("ERROR").
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					father.timeout();
				}
			});
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
			// Other IO and protocol failures are swallowed, keeping "ERROR".
			e.printStackTrace();
		}
        
        return map;
    }
	
}
