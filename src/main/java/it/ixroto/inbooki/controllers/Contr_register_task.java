package it.ixroto.inbooki.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import it.ixroto.inbooki.activities.Act_register_control;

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
 * Creates a new account from the registration form and hands the result to
 * Act_register_control.getResultsFromRegister. No login follows; the user logs in from the
 * settings screen.
 */
public class Contr_register_task extends AsyncTask<Void, Void, Void>{
	
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String sex;
	private String birthDate;
	private String lang;
	private String signature;
	private Map<String, Object> map;
	private Act_register_control father;
	
	/**
	 * @param sex "M" or "F"
	 * @param birthDate "yyyy-M-d", as the form builds it
	 * @param lang "it" or "en"
	 */
	public Contr_register_task(String email, String password, String firstName, String lastName,
			String sex, String birthDate, String lang, Act_register_control father){
		
		this.email = email;
		// Only the md5 of the password leaves the device.
		this.password = Contr_profile_task.md5(password);
		this.firstName = firstName;
		this.lastName = lastName;
		this.sex = sex;
		this.birthDate = birthDate;
		this.lang = lang;
		this.father = father;
		
	}
	
	protected Void doInBackground(Void... contents) {
		
		String registerMd5 = Contr_profile_task.md5(email + password + firstName + lastName + sex + birthDate + lang);
		this.signature = Contr_profile_task.md5("register" + registerMd5 + "SIGNATURE_SALT_PLACEHOLDER");
		
        map = postData();

        return null;
    }
	
	 protected void onPostExecute(Void unused) {
		 
		 this.father.getResultsFromRegister((String) map.get("result"));
		 
    }
	
	public Map<String, Object> postData() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "ERROR"); // kept when the request or its answer fails
		
        // Create a new HttpClient and Post Header
        HttpPost httppost = new HttpPost("https://account.bookservice.example/api/register");

        try {
        	
        	HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established
        	int timeoutConnection = 20000;
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	// Set the default socket timeout (SO_TIMEOUT) 
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 20000;
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("firstName", firstName));
            nameValuePairs.add(new BasicNameValuePair("lastName", lastName));
            nameValuePairs.add(new BasicNameValuePair("sex", sex));
            nameValuePairs.add(new BasicNameValuePair("birthDate", birthDate));
            nameValuePairs.add(new BasicNameValuePair("lang", lang));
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
				builder.append(line).append("\n");
			}
            
            JSONTokener tokener = new JSONTokener(builder.toString());
            JSONObject finalResult = new JSONObject(tokener);
            
            String result = finalResult.getString("result");
            
            if (!result.equals("OK")){
            	int errorCode = finalResult.getInt("errorCode");
            	String errorDescription = finalResult.getString("errorDescription");
            	
            	map.put("errorCode", errorCode);
            	map.put("errorDescription", errorDescription);
            }
            
            map.put("result", result);
            
		} catch(SocketTimeoutException e) {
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
	
}
