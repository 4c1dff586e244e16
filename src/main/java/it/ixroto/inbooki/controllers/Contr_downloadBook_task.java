/*
 * Downloads a book archive in the background, saves it as <bookId>.zip under the app's external
 * files folder, unzips it into a folder named after the book, and deletes the archive.
 * doInBackground signs the request, gets the response stream from postData, reports percent
 * progress to the parent's dialog and sets ok. onPostExecute then calls back into whichever of the
 * two parent activities built the task. Each instance has only one of father and fatherS set, and
 * every branch chooses between them by checking father for null.
 */
package it.ixroto.inbooki.controllers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.Act_market_sheet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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

public class Contr_downloadBook_task extends AsyncTask<Void, Integer, Void> 
{
	private ProgressDialog progressDialog;
	private Act_lib father;
	private Act_market_sheet fatherS;
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	/**
	 * Written on the background thread and read in onPostExecute to choose the success or error
	 * callback.
	 */
	private boolean ok = false;
	private String authToken;
	private String bookId;
	/**
	 * Set by postData from the response Content-Length and used as the denominator for progress.
	 */
	private float fileLenght;
	private String signature;
	private boolean fromDemo;
	
	public Contr_downloadBook_task(Act_lib father, String authToken, String bookId, boolean fromDemo)
	{
		this.authToken = authToken;
		this.bookId = bookId; 
		this.father = father;
		this.fromDemo = fromDemo;
	}
	
	public Contr_downloadBook_task(Act_market_sheet father, String authToken, String bookId, boolean fromDemo)
	{
		this.authToken = authToken;
		this.bookId = bookId; 
		this.fatherS = father;
		this.fromDemo = fromDemo;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		String md5Params = md5(authToken+bookId);
		// Hashes "getBook", the MD5 of authToken plus bookId, and a fixed salt; this must run
		// before postData, which sends the signature.
		signature = md5("getBook"+md5Params+"YOUR_SIGNATURE_SALT");
		
		// PATHS FOR ZIP FILES
		String fileInput  = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + bookId+".zip";
		// Contr_chapters_db opens Chapters.sqlite from inside this folder.
		String fileOutput = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + bookId;
		
		InputStream input = postData();
		if(input != null)
		{
			// Assigned before the first publishProgress, because onProgressUpdate writes to it.
			if(father!=null)
				progressDialog = father.getProgressDialog();
			else
				progressDialog = fatherS.getDownDialog();
			// Starts as success; any file or unzip exception below clears it.
			ok = true;
			try {				
				File fileDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files");
				// Creates the files folder on the first download.
				if(!fileDir.exists())
					fileDir.mkdirs();
				
				OutputStream output = new FileOutputStream(fileInput);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) { 
	                total += count;
	                
	                // For example, 512 of 2048 bytes gives 25; fileLenght is a float, so the
	                // division is floating point before the cast.
	                int progress = (int)(total*100/fileLenght);
	                publishProgress(progress);
	                
	                output.write(data, 0, count);
	            }
				
				output.flush();
				output.close();
				input.close();
				/*
				 * UNZIP
				 * 
				 * */		
				Dezipper dezip = new Dezipper(fileInput, fileOutput);
            	// Unzipping starts only after the output is flushed and closed, so the archive on
            	// disk is complete.
            	dezip.unzip();
            	/*
            	 * END UNZIP
            	 * */
	            // Deleting archive
	            File file = new File(fileInput);
	            file.delete();
			} catch (FileNotFoundException e) {
				ok = false;
				e.printStackTrace();
			} catch (IOException e) {
				ok = false;
				e.printStackTrace();
			}
		}
		else
			ok = false;
		return null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// Runs on the UI thread with the percent from publishProgress.
		progressDialog.setProgress(progress[0]);
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		// Runs on the UI thread after doInBackground finishes.
		if(ok)
		{
			if(father!=null)
				father.getResultsFromDownload(bookId, fromDemo);
			else
				fatherS.getResultsFromDownload(bookId, fromDemo);
		}
		else
		{
			if(father!=null)
				father.errorInDownload();
			else
				fatherS.errorInDownload();
		}
	}
	/*
	 * Sends the HTTP Post request for the book and returns the stream of the archive, or null on error
	 * */
	 public InputStream postData() {
		// Create a new HttpClient and Post Header
		 HttpPost httppost = new HttpPost("https://market.bookstore.example/api/getBook");
		 InputStream toDown = null;
	     try 
	     {
	    	 HttpParams httpParameters = new BasicHttpParams();
	    	 // Both connecting and waiting for data time out after 20 seconds.
	    	 int timeoutConnection = 20000;
	    	 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    	 int timeoutSocket = 20000;
	    	 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    	 HttpClient httpclient = new DefaultHttpClient(httpParameters);
	         // Add your data
	         List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	         nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
	         nameValuePairs.add(new BasicNameValuePair("bookUniqueId", bookId));
	         nameValuePairs.add(new BasicNameValuePair("signature", signature));
	         
	         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	         // Execute HTTP Post Request
	         HttpResponse response = httpclient.execute(httppost);
	         int statusCode = response.getStatusLine().getStatusCode();
	         // Any status other than 200 returns null, which doInBackground reports as a failed
	         // download.
	         if (statusCode == HttpStatus.SC_OK) {
	        	 	fileLenght = response.getEntity().getContentLength();
	        	 	Log.d("SIZE", Float.toString(response.getEntity().getContentLength()));
	        	    toDown = response.getEntity().getContent();
	 	         	// a short response is an error message, not a book
	 	         	if(fileLenght < 300)
	 	         	{
	 	        	    // The short body is read in full as text and parsed only to log it; both
	 	        	    // branches return null, so the download counts as failed.
	 	        	    final BufferedReader r = new BufferedReader(new InputStreamReader(toDown, "UTF-8"));
	 	        	    final StringBuilder total = new StringBuilder();
	 	        	    for (String line; (line = r.readLine()) != null;) {
	 	        	      total.append(line).append('\n');
	 	        	    }
	 	        	    JSONTokener tokener = new JSONTokener(total.toString());
	 	        	 try {
		             	Log.i("PURCHASEBOOK", "RESULT ERROR"+total.toString());
		             	JSONObject jsonObject = new JSONObject(tokener);
		             	return null;
	 	        	 }
	 	        	 catch (JSONException ex)
	 	        	 {
	 	        		Log.i("PURCHASEBOOK", "ERROR");
	 	        		return null;
	 	        	 }
	 	         	}
	 	         	else
	 	         		Log.i("PURCHASEBOOK", "DOWNLOAD STARTED");
	         } 
	         else
	        	 toDown = null;
	     } 
	     catch (ClientProtocolException e) 
	     {
	     } 
	     catch(SocketTimeoutException ex)
	     {
	    	// Only an Act_lib parent hears of the timeout, posted to the main looper because this
	    	// runs on the background thread. SocketTimeoutException and ClientProtocolException
	    	// both extend IOException, so they must be caught before it.
	    	if(father!=null)
	    		new Handler(Looper.getMainLooper()).post(new Runnable() {
	    			@Override
	    			public void run() {
	    				father.timeout();
	    			}
	    		});
	     }
	     catch (IOException e) 
	     {
	     }
	     // Null after a non-200 status or any caught exception.
	     return toDown;
	}
	
	// returns the MD5 hash of the string as lowercase hex
	public static String md5(String s) {

		// create HASH md5
		MessageDigest digest;
		byte[] input = null;
		try 
		{
			digest = MessageDigest.getInstance("MD5");
			input = digest.digest(s.getBytes("UTF-8"));
		} 
		catch (NoSuchAlgorithmException e1) 
		{
			// Every Java platform must provide MD5 and UTF-8, so these are treated as
			// unrecoverable.
			throw new RuntimeException("Huh, MD5 should be supported?", e1);
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
		
	    final StringBuilder hash = new StringBuilder(input.length * 2);
	    for (final byte b : input) {
	      final int ub = b & 0xFF; // the unsigned, positive value of b
	      // Bytes below 16 get a leading zero, so 0x0A becomes "0a" and -1 becomes "ff"; the
	      // 16-byte MD5 digest always gives 32 characters.
	      if (ub < 16) {
	        hash.append('0'); // pad with leading zero if needed
	      }
	      hash.append(Integer.toHexString(ub)); // and we print hex
	    }
	    return hash.toString();		
	}
}
