package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_chapters_db;
import it.ixroto.inbooki.controllers.Contr_downloadBook_task;
import it.ixroto.inbooki.controllers.Contr_getBookSheet;
import it.ixroto.inbooki.controllers.Contr_getBookmark_task;
import it.ixroto.inbooki.controllers.Contr_getBooksInfo_task;
import it.ixroto.inbooki.controllers.Contr_getBooks_task;
import it.ixroto.inbooki.controllers.Contr_getRatings_task;
import it.ixroto.inbooki.controllers.Contr_rate_book_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.controllers.Translator;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_market_book;
import it.ixroto.inbooki.data_structures.data_rate;
import it.ixroto.inbooki.data_structures.data_reading_conds;
import it.ixroto.inbooki.market.Contr_purchaseBook_task;
import it.ixroto.inbooki.market.IABHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Classe Activity che regola una scheda relativa a un libro all'interno del mercato
 * @see Act_market
 *
 */
public class Act_market_sheet extends Activity implements OnClickListener {
	private TextView title;
	private TextView author;
	private ImageView cover;
	private Button buyBut;
	private Button shareBut;
	private Button reviewBut;
	private Button moreRevBut;
	private TextView lang;
	private TextView pubDate;
	private TextView category;
	private TextView description;
	private TextView votes;
	private ImageView rating;
	private String bookUniqueId;
	private ArrayList<data_rate> ratings;
	private LinearLayout sh;
	private String url;
	private ScrollView sc_p1;
	private LinearLayout sh_ratings;
	private IABHelper IabHelper;
	private String iap_code;
	private String authToken;
	private ProgressBar pBar;
	private TextView txt_last_rev;
	private ProgressDialog progDialog;
	private boolean fromExternal=false;
	private int Iprice;
	private ProgressDialog pD;
	private ProgressDialog downDialog;
	private Translator translator;
	
	/** Il costruttore di questa activity crea un progress dialog e
	 * lancia la procedura per recuperare le informazioni riguardanti
	 * il libro di cui l'utente ha selezionato la scheda.
	 * 
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    //Actionbar for API 11 devices or above
	    
	    if(!getResources().getBoolean(R.bool.isBigTablet))
	    {
	    // The theme must be set before setContentView() for the action bar to exist. Big tablets
	    // keep the manifest theme and get no custom bar.
	    setTheme(R.style.AppTheme);
	    	if(android.os.Build.VERSION.SDK_INT>=11){
				ActionBar bar = getActionBar();
				
				//set text color
				int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
				// The title view is found by its system id and may be absent, hence the null
				// check.
				TextView title = (TextView) findViewById(actionBarTitleId);
				if (title != null) {
				    title.setTextColor(Color.WHITE);
				}
				bar.setTitle("Inbooki");
				// From API 14 the logo icon replaces the text title, so the title is blanked.
				if(android.os.Build.VERSION.SDK_INT>=14){
					bar.setHomeButtonEnabled(true);
					bar.setIcon(R.drawable.abar_logo);
					bar.setTitle("");
				}
				bar.setDisplayShowHomeEnabled(true);
				bar.setDisplayHomeAsUpEnabled(true);
				Drawable backgr = getResources().getDrawable(R.drawable.abar);
				bar.setBackgroundDrawable(backgr);
			}
	    }
	    
	    setContentView(R.layout.activity_market_sheet);
	    
	    if(getResources().getBoolean(R.bool.isTablet)){
			// Tablets stretch the window to full width.
			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			getWindow().setAttributes((WindowManager.LayoutParams) params);
		}
	    
	    Bundle extras = getIntent().getExtras();
	    if(extras!=null){
	    	// retrieve authToken from preferences
	    	SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
	    	authToken = prefs.getString("authToken", "dummy");
	    	
	    	translator = new Translator(this);
	    	
	    	// retrieving book id
	    	bookUniqueId = extras.getString("id");
	    	Iprice = extras.getInt("price");
	    	
	    	// Iprice is a sentinel as well as a price. -2 means the sheet was opened from outside
	    	// the market (fromExternal). -1 means the book is already in the local library. For
	    	// external openings, show() later turns it into 0 (free) or 1 (paid).
	    	if(Iprice == -2)
	    	{
	    		fromExternal=true;
	    		// "dummy" is the default token when none is stored, so it marks the demo,
	    		// logged-out mode. The library is only checked for an existing copy when a real
	    		// token exists.
	    		if(!authToken.equals("dummy"))
		    	{
		    		ArrayList<String> ids = ((Db_library_global) getApplication()).getLibDBHelper().retrieveAllBookIds();
			    	
			    	for(int i=0;i<ids.size();i++)
			    	{
			    		if(ids.get(i).equals(bookUniqueId))
			    			Iprice=-1;
			    	}
		    	}
	    	}
	    	
	    	// Phones stay in portrait while the sheet is shown.
	    	if(!getResources().getBoolean(R.bool.isTablet)){
	    		//lock orientation
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	}
	    	
	    	//initialize layout components
			sh = (LinearLayout) findViewById(R.id.sh);
			sh_ratings = (LinearLayout) findViewById(R.id.sh_ratings);
			
			sc_p1 = new ScrollView(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.sheet_p1, sc_p1);
			
			title = (TextView) findViewById(R.id.sh_title);
			author = (TextView) findViewById(R.id.sh_author);
			cover = (ImageView) findViewById(R.id.sh_cover);
			rating = (ImageView) findViewById(R.id.sh_ratingStar);
			votes = (TextView) findViewById(R.id.sh_rating_number);
			txt_last_rev = (TextView) findViewById(R.id.sh_last_rev_txt);
			
			buyBut = (Button) findViewById(R.id.sh_buy);
			buyBut.setOnClickListener(this);
			reviewBut = (Button) findViewById(R.id.sh_rate);
			reviewBut.setOnClickListener(this);
			shareBut = (Button) findViewById(R.id.sh_share);
			shareBut.setOnClickListener(this);
			moreRevBut = (Button) findViewById(R.id.sh_more_ratings);
			
			// The more-reviews button exists only in some layouts. Every use checks it for null.
			if (moreRevBut != null)
			moreRevBut.setOnClickListener(this);
			
			lang = (TextView) findViewById(R.id.sh_lang_t);
			category = (TextView) findViewById(R.id.sh_category_t);
			pubDate = (TextView) findViewById(R.id.sh_date_t);
			description = (TextView) findViewById(R.id.sh_desc);
			pBar = (ProgressBar) findViewById(R.id.sh_prog_revs);
			
			//if activity restarting
			if(savedInstanceState!= null){
				//recover ratings
				ratings = (ArrayList<data_rate>) savedInstanceState.getSerializable("ratings");
				// The restored flag replaces the value derived from the price extra above. Iprice
				// itself is not saved and is recomputed from the intent.
				fromExternal = savedInstanceState.getBoolean("fromBook");
			}
			
			// set a progress for a better waiting
			progDialog = new ProgressDialog(this);
			progDialog.setMessage(getString(R.string.retrieving_books));
			progDialog.setIndeterminate(true);
			progDialog.setCancelable(false);
			progDialog.show();
			
			// The sheet stays hidden until show() fills it and makes it visible.
			sh.setVisibility(View.GONE);
			
			IabHelper = new IABHelper(this);
			// Billing setup starts here, because onClick() checks isSupported() before any
			// purchase.
			IabHelper.isSupported_setup();
			
			//perform retrieving information for the book
			if(Custom_functions.isOnline(getApplicationContext())){
				// The sheet task calls back show() with the book data. Offline, the progress
				// dialog is closed and a toast appears.
				Contr_getBookSheet task = new Contr_getBookSheet(this,bookUniqueId);
				task.execute();
			}
			else
			{
				progDialog.dismiss();
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}
				
	    }
	}
	
	/** Il metodo termina l'attività relativa a vista e helper
	 * per l'acquisto
	 * 
	 * @see Activity#onDestroy()
	 */
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    Log.d("ACT_M_SHEET", "Destroying helper.");
	    if (IabHelper != null) 
	    {
	    	IabHelper.dispose();
	    }
	    // The field is cleared after disposal so the released helper is not reached through it
	    // again.
	    IabHelper = null;
	}
	
	/** Listener per gestire gli eventi derivanti dalla pressione sui bottoni
	 * 
	 * 
	 * @see Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean result = true;
	     switch (item.getItemId()) {
	         case android.R.id.home:
	         // close the activity
	         finish();
	         break;
	         default:
	        	 result = false;
	         }
	     return result;
	 }
	
	/** Il metodo salva l'istanza dell'oggetto in modo da recuperare i dati
	 * al riavvio
	 * 
	 * @see Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// "fromBook" is the key for fromExternal. onCreate reads the same keys back.
		outState.putBoolean("fromBook", fromExternal);
		outState.putSerializable("ratings", ratings);
	}

	/** Il metodo richiede all'helper la sua gestione del metodo dell'acquisto
	 * per l'avvenuto risultato
	 * 
	 * @param requestCode codice di avvenuta richiesta
	 * @param resultCode codice di avvenuto risultato
	 * @param data
	 * 
	 * @see Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d("ACT_SHEET", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	       
	            // Pass on the activity result to the helper for handling
	    if (!IabHelper.handleActivityResult(requestCode, resultCode, data)) 
	    {
	                super.onActivityResult(requestCode, resultCode, data);
	            }
	    else 
	    {
	                Log.d("ACT_SHEET", "onActivityResult handled by IABUtil.");
	            }
	}
	
	/** The method show the informations read by the handler
	 * when the method is invoqued by the controller so that the handler
	 * can manage the data needed to access the book sheet
	 * 
	 * @param result Map that include a string telling
	 * if the performed operation was successful,
	 * a data_market_book that represents the book
	 * considered by the sheet, the in-app purchase code
	 * and the url of the book to share
	 */
	public void show(Map<String,Object> result){
		if("OK".equals(result.get("result"))){
			
			data_market_book book = (data_market_book) result.get("book");
			
			// Some html styling
			title.setText(Html.fromHtml(book.getTitle()));
			author.setText(book.getAuthor());
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date pDate = null;
			
			try {
				pDate = format.parse(book.getPublish_date());
				// Date months are 0-based and years count from 1900, hence the +1 and +1900. The
				// result is day/month/year without leading zeros. On a parse failure the field
				// keeps its layout text.
				pubDate.setText(Integer.toString(pDate.getDate()) + "/"
						+ Integer.toString(pDate.getMonth() + 1) + "/"
						+ Integer.toString(pDate.getYear() + 1900));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			category.setText(book.getCategory());
			
			if (book.getLang().equals("it")) {
				lang.setText(getString(R.string.it));
			} else if (book.getLang().equals("en")) {
				lang.setText(getString(R.string.en));
			}

			if (book.getPrice() != 0) {
				// This only applies to external openings that are not already owned. From the
				// market, Iprice keeps the value passed in the intent. Here it becomes 1 for any
				// nonzero price and 0 for free.
				if(Iprice!=-1 && fromExternal)
					Iprice=1;
				buyBut.setText(Html.fromHtml(getString(R.string.buy) + ": " + "<b>"
						+ translator.translatePrice(book.getPrice()) + "</b>"));
				
			} else {
				if(Iprice!=-1 && fromExternal)
					Iprice=0;
				
				buyBut.setText(Html.fromHtml(getString(R.string.free)));
			}

			description.setText(book.getDescription());
			
			votes.setText(Html
					.fromHtml("(" + Integer.toString(book.getVotes()) + ")"));
			
			String b64cover = book.getB64Cover();
			
			if (b64cover != null) {
				byte[] decodedString = Base64.decode(b64cover, Base64.DEFAULT);
				Bitmap decodedByte = BitmapFactory.decodeByteArray(
						decodedString, 0, decodedString.length);
				
				cover.setImageBitmap(decodedByte);
			} else {
				cover.setImageResource(R.drawable.no_cover);
			}
			
			if (book.getRating() != 0.0) {
				// The cast truncates, so a 4.9 average shows as four stars. A rating of exactly
				// 0.0 hides both the stars and the vote count.
				setImageRating((int) book.getRating(), rating);
			} else {
				rating.setVisibility(View.GONE);
				votes.setVisibility(View.GONE);
			}
			
			// This runs after the price text is set, so an owned book always ends with a disabled
			// "purchased" button whatever its price.
			if(Iprice==-1)
			{
				buyBut.setEnabled(false);
				buyBut.setText(getString(R.string.al_purchased));
			}
			
			iap_code = (String) result.get("iap_code");
			url = (String) result.get("url");
			
			// Once retrieved informations about book we can also retrieve ratings
			Contr_getRatings_task task = new Contr_getRatings_task(this,bookUniqueId,0,5);
			task.execute();
			
			sh.setVisibility(View.VISIBLE);
			progDialog.dismiss();
			
		}
		else{
			progDialog.dismiss();
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}
	}
	
	/** The method shows informations about ratings,
	 * Map is not null when it is invoked by the controller
	 * so that the handler can manage its data, otherwise
	 * it is invoked by according to recreation of a book rating
	 * 
	 * @param result Map containing the result of the operation
	 */
	public void showRatings(Map<String, Object> result){
		// parse result and fill ratings arraylist
		if(result!=null){
			if("OK".equals(result.get("result")))
				ratings = (ArrayList<data_rate>) result.get("ratings");
			else
				Toast.makeText(this, getString(R.string.error_in_reviews), Toast.LENGTH_LONG).show();
		}
		// A null result means a redraw from the ratings restored in onCreate. A failed fetch keeps
		// any earlier list. An empty list hides the "last reviews" header and the more-reviews
		// button.
		if(ratings!=null){
			LayoutInflater li = LayoutInflater.from(getApplicationContext());
			//load actual items in linear layout
			if(ratings.size() == 0){
				txt_last_rev.setVisibility(View.GONE);
				if(moreRevBut != null)
					moreRevBut.setVisibility(View.GONE);
			}
			else{
				// Rows are appended, not replaced, so each call adds its ratings below any already
				// shown.
				for(int i=0;i<ratings.size();i++){
					data_rate rate = ratings.get(i);
					
					View v = new View(getApplicationContext());
					v = li.inflate(R.xml.rate_el, null);
					
					TextView r_nickname = (TextView)v.findViewById(R.id.rating_book_nickname);
					ImageView r_value = (ImageView)v.findViewById(R.id.rating_book_rate);
					TextView r_comment = (TextView)v.findViewById(R.id.rating_book_comment);
					TextView r_date = (TextView)v.findViewById(R.id.rating_book_date);
					
					r_nickname.setText(rate.getNickname());
					setImageRating(rate.getRating(), r_value);
					r_comment.setText(rate.getComment());
					
					//set date
					SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyy-MM-dd hh:mm:ss");
					Date date = null;
					try {
						date = outputFormat.parse(rate.getDate());
						r_date.setText(getString(R.string.added) + " " + Integer.toString(date.getDate()) + "/" + Integer.toString(date.getMonth()+1) + "/" + Integer.toString((date.getYear()+1900)));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					sh_ratings.addView((v));
				}
			}
		}
		pBar.setVisibility(View.GONE);
		sh_ratings.setVisibility(View.VISIBLE);
	}
	
	/** The method sets the rating images according to the value read
	 * 
	 * @param rate rating of a book
	 * @param v
	 */
	public void setImageRating(int rate, ImageView v){
		// 0 leaves the image unchanged. Since rate is an int, 5 gets the full image, 4 and above
		// (including values over 5) get four stars, and anything below 2 (including negatives)
		// gets one.
		if(rate == 0){
			
		}
		else{
			if(rate == 5.0){
				v.setImageResource(R.drawable.s_5_5);
			}
			else if(rate >= 4.0){
				v.setImageResource(R.drawable.s_4_5);
			}
			else if(rate >= 3.0){
				v.setImageResource(R.drawable.s_3_5);
			}
			else if(rate >= 2.0){
				v.setImageResource(R.drawable.s_2_5);
			}
			else{
				v.setImageResource(R.drawable.s_1_5);
			}
		}
	}

	/** The method is the listener that is enabled for every button
	 * shown in the activity
	 * 
	 * @param v
	 * 
	 * @see OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Separate ifs are safe here because the button ids differ, so at most one branch runs.
		if(v.getId() == buyBut.getId()){
			// call IAB helper for purchasing books or dummy purchase
			Log.i("PURCHASEBOOK", "PRESSED BUTTON");
			
			if(!authToken.equals("dummy"))
			{
				// With a real token, nothing happens when in-app billing is unsupported.
				if(IabHelper.isSupported())
					purchase();
			}
			else
			{
				// Demo-mode branching. A paid book with billing support goes to purchase(). A free
				// book opened from the market returns to Act_market with the dummy flag and starts
				// no task. A free external book goes to purchase(). Every other case, such as a
				// paid book without billing support, also calls purchase().
				if(Iprice!=0 && IabHelper.isSupported())
					purchase();
				else
				if(Iprice==0)
				{
					if(!fromExternal)
					{
						// return to Act_market and display a success alert
						Intent intent = new Intent(this,Act_market.class);
						intent.putExtra("book_id", bookUniqueId);
						intent.putExtra("dummy", true);
						setResult(1, intent);
						finish();
					}
					else
						purchase();
				}
				else
					purchase();
			}
		}
		if(v.getId() == reviewBut.getId()){
			// let user create a new rate
			this.createRateDialog();
		}
		if(v.getId() == shareBut.getId()){
			// share url with intent
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			
			// Subject returns book title in this case (if u send email)
			intent.putExtra(Intent.EXTRA_SUBJECT, title.getText().toString());
			
			//Body returns the url of the book in the online library
			intent.putExtra(Intent.EXTRA_TEXT, url);
			
			startActivity(Intent.createChooser(intent, getString(R.string.share)));
		}
		if(moreRevBut != null && v.getId() == moreRevBut.getId()){
			// start a new intent
			Intent intent = new Intent(this, Act_market_sheet_reviews.class);
			intent.putExtra("bookUniqueId", bookUniqueId);
			startActivity(intent);
		}
	}
	
	/** The method acts differently according to Iprice value
	 * and uses helper for getting if the book was already bought
	 * 
	 */
	public void purchase()
	{
		// Free books skip the billing helper and are sent with "free" as both purchase data and
		// signature. The last constructor argument tells the task whether this is an external
		// opening.
		if(Iprice==0)
		{
			// External free books download straight away, so the horizontal 0–100 dialog is
			// created here. getDownDialog() exposes it for progress updates.
			if(fromExternal)
			{
				Contr_purchaseBook_task task = new Contr_purchaseBook_task(this, authToken, bookUniqueId, "free", "free",this,true);
				
				//show the progress of the process
				downDialog = new ProgressDialog(this);
				downDialog.setMessage(getString(R.string.title_downloading));
				downDialog.setIndeterminate(false);
				downDialog.setMax(100);
				downDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downDialog.setCancelable(false);
				downDialog.show();
				task.execute();
			}
			else
			{
				Contr_purchaseBook_task task = new Contr_purchaseBook_task(this, authToken, bookUniqueId, "free", "free",this,false);
				showPurchaseProgress();
				task.execute();
			}
				
		}
		else
		{
			// A null answer means the store reports no existing purchase for iap_code. Any
			// non-null object is treated as already owned.
			JSONObject resultBought = IabHelper.requestIfBought(iap_code);		
			if(resultBought==null)
				IabHelper.requestPurchase(iap_code,bookUniqueId, authToken, null, this, fromExternal);
			else
				alertPurchaseAlreadyDone();
		}
	}
	
	/** The method shows an alert with the outcome of a purchase
	 * 
	 * @param map Map containing the result of the operation
	 */
		public void alertPurchaseDone(Map<String,Object> map){
			
		progDialog.dismiss();
		unlockOrientation(this);
		Log.i("PURCHASEBOOK", "CREATEDIALOG");
		
		// The button is disabled before the outcome is read, so it stays disabled on a failed
		// result too.
		buyBut.setText(getString(R.string.al_purchased));
		buyBut.setEnabled(false);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		if (map.get("result").equals("OK")) 
		{
			Log.i("PURCHASEBOOK", "OK");
			alertDialogBuilder.setTitle("Acquisto");
			// set dialog message
			alertDialogBuilder.setMessage("Acquisto effettuato con successo")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d,
										int arg1) {
									// From the market, the result goes back to Act_market. From
									// outside, the book is downloaded here instead.
									if(!fromExternal)
									{
										// return to Act_market and display a success alert
										Intent intent = new Intent(Act_market_sheet.this,Act_market.class);
										intent.putExtra("book_id", bookUniqueId);
										setResult(1, intent);
										d.dismiss();
										finish();
									}
									else
									{
										startDownloadProcedure();
									}
								}
							}
					);
		}
		else 
		{
			Log.i("PURCHASEBOOK", "FAILED");
			alertDialogBuilder.setTitle("Acquisto");
			// set dialog message
			alertDialogBuilder.setMessage("Acquisto fallito!")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d,
										int arg1) {
										d.dismiss();
								}
							});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
		/** The method shows a alert to inform the user
		 * about the success of a dummy purchase
		 * 
		 * @param purchaseData purchase data
		 * @param purchaseSignature signature of the purchase data
		 */
	public void alertPurchaseDoneDummy(final String purchaseData,final String purchaseSignature){
		
		progDialog.dismiss();
		Log.i("PURCHASEBOOK", "CREATEDIALOG");
		
		buyBut.setText(getString(R.string.al_purchased));
		buyBut.setEnabled(false);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Acquisto");
		// set dialog message
		alertDialogBuilder.setMessage("Acquisto effettuato con successo")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d,
									int arg1) {
								
								// The demo purchase data and signature are either handed back to
								// Act_market or sent straight to the purchase task for external
								// openings.
								if(!fromExternal)
								{
									// return to Act_market and display a success alert
									Intent intent = new Intent(Act_market_sheet.this,Act_market.class);
									intent.putExtra("dummy", true);
									intent.putExtra("book_id", bookUniqueId);
									intent.putExtra("purchaseData", purchaseData);
									intent.putExtra("purchaseSignature", purchaseSignature);
									setResult(1, intent);
									d.dismiss();
									finish();
								}
								else
								{
									Contr_purchaseBook_task task = new Contr_purchaseBook_task(Act_market_sheet.this, authToken, bookUniqueId, purchaseData, purchaseSignature,Act_market_sheet.this,true);
									task.execute();
								}
							}
						});
		
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/** The method handles the situation in case
	 * the purchase has already been achieved.
	 * It shows an alert to inform the user
	 * 
	 */
	public void alertPurchaseAlreadyDone(){
		
		progDialog.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
				
		alertDialogBuilder.setTitle(getString(R.string.warning));
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.already_owned))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d,
									int arg1) {
								d.dismiss();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/** The method shows a simple progress dialog
	 * during purchase process
	 * 
	 * @see ProgressDialog
	 */
	public void showPurchaseProgress(){
		
		//this shows the progress dialog
		progDialog.setMessage(getString(R.string.retrieving_books));
		progDialog.show();
	}
	
	/** The method creates a dialog to let the user
	 * leave the rating
	 * 
	 */
	public void createRateDialog()
	{
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.xml.dialog_rate);
		dialog.setTitle(getString(R.string.leave_review));
		dialog.setCancelable(true);
		
		SharedPreferences prefs = this.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		final String authToken = prefs.getString("authToken", "dummy");
		final EditText edt_nick = (EditText) dialog.findViewById(R.id.rating_nickname);
		
		// Logged-in users have no nickname field. The hidden field's text is still passed to the
		// task.
		if(!authToken.equals("dummy"))
			edt_nick.setVisibility(View.GONE);
		
		final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.rating_stars);
		ratingBar.setRating(5.0f);
		
		final EditText edt_comment = (EditText) dialog.findViewById(R.id.rating_comment);
		Button btn_send = (Button) dialog.findViewById(R.id.send_btn);
		btn_send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// both a rating and a comment are required
				if(ratingBar.getRating()!=0 && !edt_comment.getText().toString().equals(""))
				{
					// Both checks are needed: the outer one rejects an empty comment or zero
					// stars, and this one rejects fewer than 5 characters, so "abcd" is refused
					// and "abcde" is sent.
					if(edt_comment.getText().toString().length()<5)
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Act_market_sheet.this);

					// set title
					
						alertDialogBuilder.setTitle(getString(R.string.warning));
					// set dialog message
						alertDialogBuilder
						.setMessage(getString(R.string.comment_too_short))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d,
									int arg1) {
										d.dismiss();
										}
						});
					   AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
					   alertDialog.show();
					}
					else
					{
						Contr_rate_book_task tsk = new Contr_rate_book_task(authToken, bookUniqueId, 
								edt_comment.getText().toString(), (int) ratingBar.getRating()
								, Act_market_sheet.this, edt_nick.getText().toString());
						tsk.execute();
					
						//set a progress dialog for smart waiting
						progDialog = new ProgressDialog(Act_market_sheet.this);
						progDialog.setMessage(getString(R.string.please_wait));
						progDialog.setIndeterminate(true);
						progDialog.setCancelable(false);
						progDialog.show();
					}
				}
				else{
					//WARN USER IS LEAVING PARTIAL REVIEW
					Toast.makeText(Act_market_sheet.this, getString(R.string.leave_rate), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		dialog.show();
	}
	
	/** The method shows an alert to  inform
	 * about the lack of internet connection
	 * needed for performing the actions
	 * 
	 * @see AlertDialog
	 */
	public void createNoInternetDialog()
	{
		
		progDialog.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.warning));
		// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.no_internet))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d,
							int arg1) {
						// go back to online library
						d.dismiss();
						finish();
					}
				});
   
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/** The method shows to the user whether the operation
	 * has been successful or not. It is invoked by the
	 * controller
	 * 
	 * @param result
	 */
	public void getResultsFromRate(String result)
	{
		progDialog.dismiss();
		if("OK".equals(result)){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// set title
			alertDialogBuilder.setTitle(getString(R.string.sent_rate));
			// set dialog message
		alertDialogBuilder
			.setMessage(getString(R.string.ok_rate))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d,
							int arg1) {
							d.dismiss();
					}
				});
   
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		}
		else{
			// something goes wrong, show error
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
	}
	
	//this method shows an alert when user try to download an already owned book
	/** The method shows an alert to inform the user
	 * in case of attempt of download an already downloaded
	 * book
	 * 
	 * @see AlertDialog
	 */
	public void showDownloadAlreadyOwned()
	{
		progDialog.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		
		alertDialogBuilder.setTitle(getString(R.string.warning));
		// set dialog message
		alertDialogBuilder
				.setMessage(getString(R.string.item_already_owned))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d,
									int arg1) {
								d.dismiss();
								downloadAlreadyOwned();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/** The method simply finishes the activity with a result
	 * according to the activity called the market and
	 * the user configuration
	 * 
	 * @see Activity#setResult(int, Intent)
	 * @see Intent
	 */
	public void downloadAlreadyOwned()
	{
		Intent intent = new Intent(Act_market_sheet.this,Act_market.class);
		intent.putExtra("book_id", bookUniqueId);
		// The dummy flag is added only in demo mode, so Act_market can tell a demo book from a
		// purchased one.
		if(authToken.equals("dummy"))
			intent.putExtra("dummy", true);
		setResult(1, intent);
		finish();
	}
	
	/** The method starts the download procedure for a book
	 * by refreshing the purchased books first
	 * 
	 */
	public void startDownloadProcedure()
	{
		// The flow is: purchased ids (refresh), then pruning and book info, then
		// endDownloadProcedure(), then downloadBook().
		refresh(false);
	}
	
	/** The method is called once the book informations
	 * have been retrieved and starts the download
	 * 
	 * @see startDownloadProcedure()
	 */
	public void endDownloadProcedure()
	{
		pD.dismiss();
		downloadBook(bookUniqueId, false, false);
	}
	
	/** The method shows a progress dialog and starts
	 * retrieving the purchased books of the user
	 * 
	 * @param fromMarket not used
	 * 
	 */
	public void refresh(boolean fromMarket)
	{
		// start progress dialog
		pD = new ProgressDialog(this);
		pD.setIndeterminate(true);
		pD.setTitle("Refreshing...");
		pD.setMessage(getString(R.string.hint_wait));
		pD.show();
		// start refresh thread
		Contr_getBooks_task tsk = new Contr_getBooks_task(this, authToken);
		tsk.execute();
	}
	
	/** The method gets the result of the refreshing task
	 * 
	 * @param res message of the operation performed
	 * @param purBooks an array containing purchased books ids
	 * @param firstRun boolean that indicates if the operation happened
	 * for the first time
	 * @param fromMarket boolean indicating if the user clicked on the
	 * corresponding button in the market
	 */
	public void getResultsFromRefresh(String res,JSONArray purBooks,boolean firstRun,boolean fromMarket)
	{
		if(res.equals("OK")){
			// go on and get informations for every book id
			ArrayList<String> books = new ArrayList<String>();
			
			int i;
			for(i=0;i<purBooks.length();i++){
				try {
					books.add(purBooks.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			//remove local books that are not among the purchased ones
			ArrayList<String> dbBookIds = ((Db_library_global) getApplication()).getLibDBHelper().retrieveAllBookIds();
			
			// Every local book whose id is not in the server list is deleted from the database.
			// The work is local count times purchased count comparisons.
			for(i=0;i<dbBookIds.size();i++)
			{
				boolean ok = false;
				String actBookId = dbBookIds.get(i);

				for(int j=0;j<books.size();j++)
				{
					if(books.get(j).equals(actBookId))
					{
						ok=true;
						break;
					}
				}
					
				if(!ok)
				{
					((Db_library_global) getApplication()).getLibDBHelper().deleteBookFromDb(actBookId);
				}
			}
			
			// With firstRun, only the first purchased id is downloaded and book info is not
			// fetched. An empty array makes getString(0) throw JSONException, which is only
			// logged.
			if(!firstRun){
				//proceed to elaborate the given book ids
				Contr_getBooksInfo_task tsk = new Contr_getBooksInfo_task(this,books,authToken,firstRun,fromMarket);
				tsk.execute();
			}
			else{
				// download...
				try {
					downloadBook(purBooks.getString(0),false,true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else{
			//error
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}
	}
	
	/** The method gets the result of the book information obtaining
	 * 
	 * @param results an ArrayList containing the informations obtained
	 * @param booksIds an ArrayList containing the ids of the books
	 * @param firstRun boolean that indicates if the operation happened
	 * for the first time
	 * @param fromMarket boolean indicating if the user clicked on the
	 * corresponding button in the market
	 */
	public void getResultsFromBookInfos(ArrayList<Map<String,Object>> results, ArrayList<String> booksIds,boolean firstRun,boolean fromMarket)
	{
		ArrayList<data_book> books = new ArrayList<data_book>();
		
		// results and booksIds are read as parallel lists, so entry i of each must describe the
		// same book. Entries without "bookInfo" or with a missing field are skipped without
		// shifting the index.
		for(int i=0; i<results.size(); i++){
			HashMap<String, Object> map = (HashMap<String, Object>) results.get(i);
			
			//get related book id in booksIds
			String id = booksIds.get(i);
			
			JSONObject jBook = (JSONObject) map.get("bookInfo");
			if(jBook!=null)
			{
				try 
				{
						String title = jBook.getString("title");
						String lang = jBook.getString("lang");
						String authorName = jBook.getString("authorName");
						int version = Integer.valueOf(jBook.getInt("version"));
						int categoryId = Integer.valueOf(jBook.getInt("categoryId"));
						String categoryName = jBook.getString("categoryName");
						data_book book = new data_book(id, title, authorName, categoryId, categoryName, null,lang, version, null, 0);
						((Db_library_global) getApplication()).getLibDBHelper().addBook(book);
						books.add(book);
						
				} catch (JSONException e) {
						e.printStackTrace();
				}
			}
		}
		
		// The download starts only when the task reports fromMarket. The parameter of refresh() is
		// not passed on.
		if(fromMarket){
			//proceed to download the purchased book
			endDownloadProcedure();
		}

	}
	
	/** The method starts the downloading task and manages the orientation
	 * 
	 * @param bookId id of the book
	 * @param update boolean telling whether the book has been already downloaded
	 * @param firstRun boolean indicating if the program is instantiating for the
	 * first time and not using an already bought book by the user
	 */
	public void downloadBook(String bookId, boolean update, boolean firstRun) {
		// method to download a book (for update or a new download);
		// the orientation is locked during the download
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(android.os.Build.VERSION.SDK_INT>=9)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else{
			if(android.os.Build.VERSION.SDK_INT>=9)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// For an update, the local files and the downloaded flag are cleared before the new
		// download starts.
		if (update) {
			deleteBook(bookId);
		}
		
			Contr_downloadBook_task tsk = new Contr_downloadBook_task(this, authToken, bookId,firstRun);
			// No progress dialog is created on the first-run path. getResultsFromDownload() and
			// errorInDownload() dismiss downDialog, so one must already exist by then.
			if(!firstRun)
			{
				downDialog = new ProgressDialog(this);
				downDialog.setMessage(getString(R.string.title_downloading));
				downDialog.setIndeterminate(false);
				downDialog.setMax(100);
				downDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downDialog.setCancelable(false);
				downDialog.show();
			}
			tsk.execute();
	}
	
	/** The method handles the result obtained
	 * in the downloading procedure
	 * 
	 * @param bookId id of the book downloaded
	 * @param firstRun boolean indicating if the program is instantiating for the
	 * first time and not using an already bought book by the user
	 */
	public void getResultsFromDownload(String bookId,boolean firstRun)
	{
		((Db_library_global) getApplication()).getLibDBHelper().setBookDownloaded(bookId);
		
		//IN CASE OF DEMO
		if(authToken.equals("dummy"))
		{
			// In demo mode the book record comes from the downloaded chapter database rather than
			// from the server.
			Contr_chapters_db chapterHelper = new Contr_chapters_db(this, bookId);
			data_book demoBook = chapterHelper.retrieveBook(bookId);
			((Db_library_global) getApplication()).getLibDBHelper().addBook(demoBook);
		}
		
		addAutoSettings(bookId);
		
		ArrayList<String> bookIds = new ArrayList<String>();
		bookIds.add(bookId);
		//get bookmarks for the book
		if(!authToken.equals("dummy")){
			Contr_getBookmark_task tsk = new Contr_getBookmark_task(this, bookIds, authToken, true);
			tsk.execute();
		}
		
		downDialog.dismiss();
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		//set title
		alertDialogBuilder.setTitle(getString(R.string.title_downloaded));
		
		//set dialog message
		alertDialogBuilder.setMessage(getString(R.string.text_downloaded))
		.setCancelable(false)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int arg1) {
					d.dismiss();
					// Only tablets unlock after the download. Phones keep the orientation
					// requested during the download.
					if(getResources().getBoolean(R.bool.isTablet))
					{
						unlockOrientation(Act_market_sheet.this);
					}
			}
		  });
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		//show it
		alertDialog.show();
	}
	
	/** The method indicates that an error occurred
	 * during downloading procedure
	 * 
	 */
	public void errorInDownload()
	{
		downDialog.dismiss();
		alertDownloadFailed();
	}
	
	/** The method creates an alert to inform the user
	 * that the downloading procedure can't be performed
	 * 
	 */
	public void alertDownloadFailed()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		//set title
		alertDialogBuilder.setTitle(getString(R.string.warning));
		
		//set dialog message
		alertDialogBuilder.setMessage(getString(R.string.text_error_in_download))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int arg1) {
					unlockOrientation(Act_market_sheet.this);
					d.dismiss();
			}
		  });
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		//show it
		alertDialog.show();
	}

	/** The method applies default settings for a book
	 * 
	 * @param bookId id of the book
	 */
	public void addAutoSettings(String bookId)
	{
		SharedPreferences prefs = this.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		SharedPreferences back_prefs = this.getSharedPreferences("background_data", Context.MODE_PRIVATE);
		
		//AUTOSETTINGS IS ALWAYS TRUE
		
		int localization = 1;
		
			JSONObject jsex ;
			try {
				jsex = new JSONObject();
				jsex.put("mode", true);
				jsex.put("value",prefs.getString("sex", "M"));
			
			 	JSONObject jage = new JSONObject();
				jage.put("mode", true);
				jage.put("value",prefs.getInt("age",13));
			 	
			 	JSONObject jweather = new JSONObject();
				jweather.put("mode", true);
				jweather.put("value",back_prefs.getString("weather","SUNNY"));
			 	
			 	JSONObject jtime = new JSONObject();
				jtime.put("mode", true);
				jtime.put("value",back_prefs.getString("daytime","MORNING"));
			 	
			 	JSONObject jseason = new JSONObject();
				jseason.put("mode", true);
				jseason.put("value",back_prefs.getString("season","SUMMER"));
			 	
			 	JSONObject jtemperature = new JSONObject();
				jtemperature.put("mode", true);
				jtemperature.put("value",back_prefs.getString("temperature","HOT"));
				
				// Every condition is stored with mode true. Values come from saved preferences,
				// with the literal defaults used when a key is missing. Localization is fixed at
				// 1.
				data_reading_conds tmp = new data_reading_conds(jsex, jage, jweather, localization, jtime, jseason, jtemperature, 1);
				
				data_book_cond cond = new data_book_cond(bookId, -1, 0, null, new JSONArray(), 0, tmp) ;
				
				((Db_library_global) getApplication()).getLibDBHelper().addCond(cond);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** The method deletes a book 
	 * 
	 * @param id id of the book that has to be deleted
	 */
	public void deleteBook(String id){
		((Db_library_global) getApplication()).getLibDBHelper().setBookNotDownloaded(id);
		// The book files live under the app's directory on external storage, one folder per id.
		File bookDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/it.ixroto.inbooki/files/"+id);
		
		deleteRecursive(bookDir);
	}
	
	/** The method is invoked by deleteBook() in order to perform
	 * recursive deleting of directories
	 * 
	 * @param fileOrDirectory File type
	 */
	public void deleteRecursive(File fileOrDirectory){
		if(fileOrDirectory.isDirectory()){
			for(File child : fileOrDirectory.listFiles()){
				deleteRecursive(child);
			}
		}
		
		// rename before deleting
		File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
	}
	
	/** Simple method for unlocking orientation
	 * 
	 * @param act Activity from which the method has been called
	 * 
	 */
	public static void unlockOrientation(Activity act)
	{
		// Phones return to portrait, and below API 9 they are left unchanged. Tablets return to
		// free rotation, using all four directions on API 9+.
		if(!act.getResources().getBoolean(R.bool.isTablet))
		{
			if(android.os.Build.VERSION.SDK_INT>=9)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			if(android.os.Build.VERSION.SDK_INT>=9)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );
			else
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	/** The method provides the handler with the necessary
	 * variables needed to show an alert for the user
	 * informing that is going to be downloaded
	 * 
	 * @return Dialog related to download progress
	 */
	public ProgressDialog getDownDialog()
	{
		return downDialog;
	}
	
}
