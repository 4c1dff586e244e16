package it.ixroto.inbooki.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import it.ixroto.inbooki.activities.Act_lib;
import it.ixroto.inbooki.activities.Act_market;
import it.ixroto.inbooki.activities.Act_market_sheet;
import it.ixroto.inbooki.controllers.Dezipper;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class Contr_purchaseBook_task extends AsyncTask<Void, Integer, Void> {
	private String authToken;
	private String book_id;
	private String system;
	private String transactionId;
	private String transactionDate;
	private String signature;
	private Act_lib fatherL;
	private Act_market_sheet fatherS;
	private Act_market fatherM;
	private Context context;
	private Map<String, Object> map;
	private ProgressDialog progressDialog;
	/**
	 * Content length of the archive reply; download uses it as the denominator of the progress
	 * percentage.
	 */
	private float fileLenght;
	/**
	 * Set by download: true when a stream was handed in, false when there was nothing to download.
	 */
	private boolean ok = false;
	/**
	 * Only the market sheet constructor can set this true; it switches that caller from JSON
	 * result mode to archive download mode.
	 */
	private boolean fromExternal = false;

	/**
	 * Each constructor sets one father field from its argument and the other two to null; the code
	 * below tells callers apart by which fathers are null.
	 */
	public Contr_purchaseBook_task(Context context, String authToken,
			String book_id, String transaction_id, String transactionDate,
			Act_lib father) {
		super();
		this.system = "android";
		this.context = context;
		this.authToken = authToken;
		this.book_id = book_id;
		this.transactionId = transaction_id;
		this.transactionDate = transactionDate;
		this.fatherS = null;
		this.fatherL = father;
		this.fatherM = null;
	}

	public Contr_purchaseBook_task(Context context, String authToken,
			String book_id, String transactionId, String transactionDate,
			Act_market father) {
		super();
		this.system = "android";
		this.context = context;
		this.authToken = authToken;
		this.book_id = book_id;
		this.transactionId = transactionId;
		this.transactionDate = transactionDate;
		this.fatherS = null;
		this.fatherL = null;
		this.fatherM = father;
	}

	public Contr_purchaseBook_task(Context context, String authToken,
			String book_id, String transactionId, String transactionDate,
			Act_market_sheet father, boolean fromExternal) {
		super();
		this.system = "android";
		this.context = context;
		this.authToken = authToken;
		this.book_id = book_id;
		this.transactionId = transactionId;
		this.transactionDate = transactionDate;
		this.fromExternal = fromExternal;
		this.fatherS = father;
		this.fatherL = null;
		this.fatherM = null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// first of all get the signature

		String stringForSignature = this.authToken + this.book_id
				+ this.system + this.transactionId + this.transactionDate;

		// The signed fields are authToken, book id, "android", transaction id and date, joined in
		// that order; the outer md5 adds "purchaseBook2" in front and a fixed suffix behind.
		String signatureMD5 = md5(stringForSignature);

		this.signature = md5("purchaseBook2" + signatureMD5 + "SIGNATURE_SALT");

		// Post JSON from URL
		map = postData();

		// Download mode
		if (fatherS != null && fromExternal) {
			this.download((InputStream) map.get("toDown"), book_id);
		} else if (fatherS == null && fatherM == null) {
			this.download((InputStream) map.get("toDown"), book_id);
		}

		return null;

	}

	/**
	 * Library callers get getResultsFromDownload with false. Market sheet callers get
	 * alertPurchaseDone with the map, unless the purchase was external, in which case they get
	 * getResultsFromDownload. Market callers always get alertPurchaseDone.
	 */
	@Override
	protected void onPostExecute(Void result) {

		// Checking if it was purchased from library
		if (fatherS == null && fatherM == null) {
			fatherL.getResultsFromDownload(book_id, false);
		} else {
			// Checking if it was purchased from Market Sheet
			if (fatherS != null) {
				Log.i("PURCHASEBOOK","ACTMARKETSHEET");
				if (!fromExternal) {
					fatherS.alertPurchaseDone(map);
				} else {
					fatherS.getResultsFromDownload(book_id, false);
				}
			} else {
				// It was purchased from Market
				Log.i("PURCHASEBOOK","ACTMARKET");
				fatherM.alertPurchaseDone(map);
			}
		}
	}

	public Map<String, Object> postData() {
		int errorCode = 0;
		String errorDescription = null;
		Map<String, Object> map = new HashMap<String, Object>();

		HttpPost httppost = new HttpPost(
				"https://store-api.example/api/purchaseBook2");
		try {
			HttpParams httpParameters = new BasicHttpParams();

			int timeoutConnection = 20000;

			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 20000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			// Create a new HttpClient and Post Header
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("authToken",
					this.authToken));
			nameValuePairs.add(new BasicNameValuePair("bookUniqueId",
					this.book_id));
			nameValuePairs.add(new BasicNameValuePair("system", this.system));
			nameValuePairs.add(new BasicNameValuePair("transactionId",
					this.transactionId));
			nameValuePairs.add(new BasicNameValuePair("transactionDate",
					this.transactionDate));
			nameValuePairs.add(new BasicNameValuePair("signature",
					this.signature));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			/*
			 * Purchases from the library or from outside the market get the
			 * book archive directly in the response
			 */
			if (fatherS == null && fatherM == null || fromExternal) {
				Log.i("PURCHASEBOOK", "DOWNLOAD IN DUMMY MODE");
				
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// The long content length is stored as a float; an unknown length is reported
					// as a negative number and also lands in the short-body branch below.
					fileLenght = response.getEntity().getContentLength();
					Log.d("SIZE",
							Float.toString(response.getEntity()
									.getContentLength()));
					InputStream myInputStream = response.getEntity()
							.getContent();

					// A short body is an error answer, not a book archive
					if (fileLenght < 300) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(myInputStream, "UTF-8"));
						StringBuilder builder = new StringBuilder();
						for (String line = null; (line = reader.readLine()) != null;) {
							builder.append(line).append("\n");
						}
						JSONTokener tokener = new JSONTokener(
								builder.toString());
						JSONObject finalResult;
						try {
							Log.i("PURCHASEBOOK","RESULT ERROR"+builder.toString());
							finalResult = new JSONObject(tokener);
							map.put("toDown", null); // Nothing to download
						} catch (JSONException e) {
							Log.i("PURCHASEBOOK","ERROR");
							map.put("toDown", null); // Nothing to download
							return map;
						}
					} else {
						Log.i("PURCHASEBOOK","DOWNLOAD STARTED");
						
						// The stream is left open and unread; download reads it later in the same
						// doInBackground call.
						map.put("toDown", myInputStream);
					}
				} else {
					map.put("toDown", null); // Nothing to download
				}
			} else {
				Log.i("PURCHASEBOOK","DOWNLOAD IN AUTHTOKEN MODE");

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(),
								"UTF-8"));
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}
				
				Log.i("PURCHASEBOOK","RESULT "+builder.toString());
				JSONTokener tokener = new JSONTokener(builder.toString());
				JSONObject finalResult = new JSONObject(tokener);			

				// selecting String elements

				String result = finalResult.getString("result");
				

				// A non-OK reply must carry errorCode and errorDescription, otherwise
				// JSONException leaves the map without "result".
				if (!result.equals("OK")) {

					errorCode = finalResult.getInt("errorCode");
					errorDescription = finalResult
							.getString("errorDescription");

					// Add Error information to map
					map.put("errorCode", errorCode);
					map.put("errorDescription", errorDescription);
				}

				// Add result to map
				map.put("book_id", book_id);
				// book_id is added on OK and error results alike, so the caller can tell which
				// book the answer belongs to.
				map.put("result", result);

			}

		} catch (ClientProtocolException e) {

		} catch (SocketTimeoutException e) {
			// Toast must be shown on the main thread, so it is posted to the main looper from this
			// background call.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Server timeout",
							Toast.LENGTH_LONG).show();
				}
			});
		} catch (IOException e) {

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return map;

	}

	/**
	 * Same hex MD5 helper: masking with 0xFF turns byte -1 into 255, printed as "ff", and values
	 * below 0x10 get a leading zero.
	 */
	public static String md5(String s) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			int byteDec = b & 0xFF;
			if (byteDec < 0x10) {
				hex.append('0');
			}

			hex.append(Integer.toHexString(byteDec));
		}
		return hex.toString();
	}

	/* Saves the book archive, unzips it and deletes the archive */
	private void download(InputStream myInputStream, String bookId) {

		// Output stream
		OutputStream output;

		// get Download Dir and set data where to save book
		String bookFile = Environment.getExternalStorageDirectory()
				+ "/Android/data/it.ixroto.inbooki/files/" + bookId + ".zip";

		// Set data for unzip
		String unzipDestination = Environment.getExternalStorageDirectory()
				+ "/Android/data/it.ixroto.inbooki/files/" + bookId;

		// A null stream means postData found no archive (short body, bad status or a caught
		// failure), so nothing is written.
		if (myInputStream != null) {
			ok = true;

			// Market callers never reach this point with a stream, so only the library and market
			// sheet dialogs are looked up; otherwise progressDialog stays null.
			if (fatherL != null) {

				progressDialog = fatherL.getProgressDialog();
			} else if (fatherS != null) {

				progressDialog = fatherS.getDownDialog();
			}

			try {
				// check zip dir, or create it
				File tempDir = new File(
						Environment.getExternalStorageDirectory()
								+ "/Android/data/it.ixroto.inbooki/files");
				// Both the zip and the unzip folder live under this directory, so it must exist
				// before FileOutputStream opens, which would otherwise throw
				// FileNotFoundException.
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}

				output = new FileOutputStream(bookFile);

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				// Reads 1024 bytes at a time and publishes total*100/fileLenght before each write;
				// for example, 256000 of 512000 bytes gives 50.
				while ((count = myInputStream.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress((int) (total * 100 / fileLenght));
					output.write(data, 0, count);

				}

				output.flush();
				output.close();
				myInputStream.close();

				// Unzips into a folder named after the book id beside the zip, then deletes the
				// zip; an IOException while writing skips both steps.
				Dezipper dezip = new Dezipper(bookFile, unzipDestination);
				dezip.unzip();

				File fileToDelete = new File(bookFile);

				fileToDelete.delete();


			} catch (FileNotFoundException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}
		} else {
			ok = false;
		}

	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Runs on the UI thread; the null check covers tasks started with no dialog.
		if (progressDialog != null) {
			progressDialog.setProgress(values[0]);
		}

	}

}
