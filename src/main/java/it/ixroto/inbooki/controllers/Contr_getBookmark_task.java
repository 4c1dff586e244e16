/*
 * Fetches saved reading positions for a list of books, one server request per book, and stores
 * them in the library database held by the Application. Each loop pass computes the signature
 * field from the auth token and book id, then calls postData. On an OK answer it writes the
 * bookmark and its conditions through the database helper. After a fresh download this write is
 * unconditional; otherwise it happens only when the server timestamp is not older than the local
 * one. Three constructors serve three screens, but only the library-screen one sets the fields
 * that onPostExecute uses to refresh the list.
 */
package it.ixroto.inbooki.controllers;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.Act_market_sheet;
import it.ixroto.inbooki.activities.Act_splash;
import it.ixroto.inbooki.data_structures.Db_library_global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class Contr_getBookmark_task extends AsyncTask<Void, Void, Void> {

	private ArrayList<String> book_ids;
	private String authToken;
	/**
	 * Overwritten by each loop pass. After the task ends it holds the answer for the last book
	 * only.
	 */
	private Map<String, Object> map;
	private String signature;
	private boolean refresh;
	private Context context;
	private Act_lib father;
	private Act_market_sheet fatherS;
	private Act_splash fatherSPL;
	/**
	 * Only the library-screen constructor can set this. The other two leave it false, so their
	 * bookmarks go through the timestamp check.
	 */
	private boolean justDownloaded = false;
	private Application app;

	public Contr_getBookmark_task(Act_lib father, ArrayList<String> book_ids,
			String authToken, boolean refresh, boolean justDownloaded) {
		super();
		this.app = father.getApplication();
		this.context = father.getApplicationContext();
		this.father = father;
		this.book_ids = book_ids;
		this.authToken = authToken;
		this.refresh = refresh;
		this.justDownloaded = justDownloaded;
	}
	
	public Contr_getBookmark_task(Act_market_sheet father, ArrayList<String> book_ids,
			String authToken, boolean refresh) {
		super();
		this.app = father.getApplication();
		this.context = father.getApplicationContext();
		this.fatherS = father;
		this.book_ids = book_ids;
		this.authToken = authToken;
		this.refresh = refresh;
	}
	
	public Contr_getBookmark_task(Act_splash father, ArrayList<String> book_ids,
			String authToken, boolean refresh) {
		super();
		this.app = father.getApplication();
		this.context = father.getApplicationContext();
		this.fatherSPL = father;
		this.book_ids = book_ids;
		this.authToken = authToken;
		this.refresh = refresh;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Runs once per id, in list order. An empty list sends no request.
		for (int i = 0; i < book_ids.size(); i++) {
			String md5Params = md5(authToken + book_ids.get(i));
			// The signature must be set before postData, which reads it from the field rather than
			// from a parameter.
			this.signature = md5("getBookmark" + md5Params + "<signature-salt>");
			map = postData(book_ids.get(i));
			String result = (String) map.get("result");
			// A failed request leaves result absent, so that book is skipped without any database
			// change.
			if (result != null && result.equals("OK")) {
				try {
					
					// The Application is cast to Db_library_global to reach the database helper.
					if (app != null){
						
						// After a download the server bookmark is written without any timestamp
						// check.
						if (justDownloaded) {
							
							((Db_library_global) app).getLibDBHelper().updateBookmarkFromTask(
									book_ids.get(i), map);
							((Db_library_global) app).getLibDBHelper().updateBackgroundConditionsFromDownloadBook(
									book_ids.get(i));
							
						}
						else {
							
							// Only overwrite the local bookmark if the server one is not older
							String curTimestamp = ((Db_library_global) app)
									.getLibDBHelper().retrieveBookTimestamp(
											book_ids.get(i));
							String myDate = new String(curTimestamp);
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							// Both timestamps use the pattern yyyy-MM-dd HH:mm:ss. A string in
							// another shape throws ParseException, which is caught and only
							// printed, leaving that book unchanged.
							Date date = format.parse(myDate);
							long curMs = date.getTime();

							String serverTimestamp = (String) map.get("timeStamp");
							long newMs = format.parse(serverTimestamp).getTime();

							// Equal times count as not older: if both parse to the same
							// millisecond value, the server bookmark still replaces the local one.
							if (curMs <= newMs) {
								((Db_library_global) app).getLibDBHelper()
								.updateBookmarkFromTask(book_ids.get(i), map);
								((Db_library_global) app).getLibDBHelper().updateBackgroundConditionsFromDownloadBook(
										book_ids.get(i));
							}
						}
					}
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		
		// Only the Act_lib constructor sets father, so refresh has an effect only for that caller.
		if (refresh && father != null)
			this.father.refreshList();
	}

	/**
	 * On success the map holds chapter, location, the condition values, sounds, history, timeStamp
	 * and result. On a server error it holds the error pair and result. Network and JSON failures
	 * leave result out.
	 */
	public Map<String, Object> postData(String book_id) {
		Map<String, Object> map = new HashMap<String, Object>();

		HttpPost httppost = new HttpPost("https://account.bookshop.example/api/getBookmark");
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
			nameValuePairs.add(new BasicNameValuePair("authToken", authToken));
			nameValuePairs.add(new BasicNameValuePair("bookUniqueId", book_id));
			nameValuePairs.add(new BasicNameValuePair("signature",
					this.signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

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
				// chapterId and location arrive as strings and are parsed to int.
				int chapter_id = Integer.parseInt(finalResult
						.getString("chapterId"));
				int location = Integer.parseInt(finalResult
						.getString("location"));

				// The history field is itself a JSON string. It is parsed into a second object
				// that holds the condition values and a further nested history string.
				JSONObject bookmark = new JSONObject(
						finalResult.getString("history"));
				
				String timeStamp = finalResult.getString("timestamp");
				map.put("chapter_id", chapter_id);
				map.put("location", location);
				map.put("conditionWeather",
						bookmark.getString("conditionWeather"));
				map.put("conditionAge", bookmark.getString("conditionAge"));
				map.put("conditionTemperature",
						bookmark.getString("conditionTemperature"));
				map.put("conditionSex", bookmark.getString("conditionSex"));
				map.put("conditionDaytime",
						bookmark.getString("conditionDaytime"));
				map.put("conditionSeason", bookmark.getString("conditionSeason"));
				map.put("conditionLocationEnabled",
						bookmark.getInt("conditionLocationEnabled"));
				
				
				// isNull is true for a missing key and for a JSON null, so sounds defaults to 1 in
				// both cases.
				if (bookmark.isNull("sounds")) map.put("sounds", 1);
				else map.put("sounds", bookmark.getInt("sounds"));
				
				map.put("history", bookmark.getString("history"));

				map.put("timeStamp", timeStamp);

			} else {
				int errorCode = finalResult.getInt("errorCode");
				String errorDescription = finalResult
						.getString("errorDescription");
				map.put("errorCode", errorCode);
				map.put("errorDescription", errorDescription);
			}
			// Added last, so a JSONException midway leaves a partial map that doInBackground
			// rejects for lack of result.
			map.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
		} catch (SocketTimeoutException e) {
			// Runs on the background thread, so the toast is posted to the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Server timeout", Toast.LENGTH_LONG)
							.show();
				}
			});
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
				// This uses the same hex encoding as the other controllers: a byte of -1 becomes
				// 255 and is written as ff, and 5 becomes 05. That gives 32 characters for the 16
				// digest bytes.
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
