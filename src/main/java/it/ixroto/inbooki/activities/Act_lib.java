/*
 * Shows the downloaded books as a list or a grid, depending on which view the layout holds. From
 * there the user can open, delete or restart a book, and the activity drives the refresh, purchase
 * and download flows through asynchronous task objects. The public getResults, timeout and error
 * methods take the outcome of those tasks and start the next step: refresh, then
 * getResultsFromRefresh, the book-info task, getResultsFromBookInfos, endMarketProcedure,
 * downloadBook and finally getResultsFromDownload. These steps share authToken, the books list,
 * the two progress dialogs, isSilentlyRefreshing and tempBookId, so a step that runs out of order
 * can find a dialog or id that was never set.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Background_operations;
import it.ixroto.inbooki.controllers.Contr_chapters_db;
import it.ixroto.inbooki.controllers.Contr_downloadBook_task;
import it.ixroto.inbooki.controllers.Contr_getBookmark_task;
import it.ixroto.inbooki.controllers.Contr_getBooksInfo_task;
import it.ixroto.inbooki.controllers.Contr_getBooks_task;
import it.ixroto.inbooki.controllers.GPSListener;
import it.ixroto.inbooki.controllers.Item_lib_adapter;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;
import it.ixroto.inbooki.market.Contr_purchaseBook_task;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the empty-library button and for item clicks and long
 * clicks on whichever of the list or grid exists.
 */
public class Act_lib extends Activity implements OnClickListener, OnItemClickListener, OnItemLongClickListener{

	/** ALL PRIVATE VARIABLES USED BY THE ACTIVITY **/
	
	private ListView lib_list;
	/**
	 * Only one of lib_list and lib_grid is non-null after onCreate, and every use checks lib_list
	 * first to choose between them.
	 */
	private GridView lib_grid;
	/**
	 * Click positions index straight into this list, so it must be the same list last given to the
	 * adapter; getBooksFromDownloading reloads it and rebuilds the adapter together.
	 */
	private ArrayList<data_book> books;
	private ArrayAdapter<data_book> adapter;
	/**
	 * Created only when there is no saved state, so after a recreation it stays null and the back
	 * key has nothing to stop.
	 */
	private Background_operations background;
	private GPSListener listener;
	private LocationManager locationManager;

	/**
	 * Indeterminate dialog for a server refresh; it is created only when isSilentlyRefreshing is
	 * false and is cancelled in getResultsFromBookInfos.
	 */
	private ProgressDialog pD;
	/**
	 * Horizontal 0 to 100 dialog for downloads and purchases; it is exposed through
	 * getProgressDialog and stays null until a download or purchase needs it.
	 */
	private ProgressDialog downDialog;

	private SharedPreferences prefs;
	private Button btn_link_download;
	/**
	 * Falls back to "dummy" when no token is stored; getResultsFromDownload compares against that
	 * value to choose the demo path.
	 */
	private String authToken;
	private boolean tutorial = false;
	/**
	 * While true, refresh shows no progress dialog; result code 3 and getResultsFromBookInfos set
	 * it back to false.
	 */
	private boolean isSilentlyRefreshing = false;
	/**
	 * Holds the purchased book id between startMarketProcedure and endMarketProcedure, across the
	 * whole refresh chain.
	 */
	private String tempBookId = null;

	/** ALL INTERNAL FUNCTIONS USED BY THE ACTIVITY **/
	
    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * No title bar on old versions
		 * */
		if(Build.VERSION.SDK_INT < 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		/** Layout setup **/
		setContentView(R.layout.activity_lib);

		/**
		 * User preferences
		 * */
		prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);

		/**
		 * Actionbar setup
		 * */
		if(Build.VERSION.SDK_INT >= 11)
		{
			ActionBar bar = getActionBar();

			// Looks up the platform's own action bar title view by its resource name; that lookup
			// can return null, hence the check before colouring it.
			TextView tv = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if(tv != null)
				tv.setTextColor(0xFFFFFFFF);
			bar.setTitle("Inbooki");
			// From SDK 14 the logo icon replaces the text title, so the title set just above is
			// cleared again.
			if(Build.VERSION.SDK_INT >= 14){
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}	
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);
		}

		/**
		 * Locks orientation if not tablet
		 * */
		if(!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/**
		 * DBHelper open or re-open (on SavedInstanceState)
		 * */
		
		if(savedInstanceState != null)
		{
			((Db_library_global)getApplication()).getLibDBHelper().setOnClose(false);
			((Db_library_global)getApplication()).getLibDBHelper().open();
		}
		else
		{
			((Db_library_global)getApplication()).initialize(getApplicationContext());
			((Db_library_global)getApplication()).getLibDBHelper().open();
		}

		/**
		 * Grab the authToken
		 * */		
		authToken = prefs.getString("authToken", "dummy");

		// Each creation of this screen stores firstRun as false.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("firstRun", false);
		editor.commit();

		/**
		 * Create Location Manager
		 * */
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		/**
		 * Looks for the background data
		 * */
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && prefs.getBoolean("localization", true))
		{
			// GPS updates are requested every 10000 ms with a minimum distance of 0, so they
			// arrive by time alone.
			listener = new GPSListener(this,false);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, listener);
			// The boolean passed to Background_operations records whether GPS updates were started
			// for it.
			if(savedInstanceState == null)
				background = new Background_operations(getApplication(),this,true,tutorial);
		}
		else if(savedInstanceState == null)
		{
			background = new Background_operations(getApplication(),this,false,tutorial);
		}

		/**
		 * ListView definition
		 * */
		lib_list = (ListView) findViewById(R.id.lstDown);
		// The same empty-library layout serves as the empty view for either the list or the grid,
		// and its download button opens the market.
		RelativeLayout empty = (RelativeLayout) findViewById(R.id.empty_library);
		btn_link_download = (Button) empty.findViewById(R.id.btn_link_download);
		btn_link_download.setOnClickListener(this);

		// The layout variant decides the widget: with no list view, the grid is looked up and
		// wired the same way.
		if(lib_list == null)
		{
			/**
			 * GridView layout (no list in this layout)
			 * */
            lib_grid = (GridView) findViewById(R.id.gridDown);

            lib_grid.setOnItemClickListener(this);
            lib_grid.setOnItemLongClickListener(this);

            lib_grid.setEmptyView(empty);
		}
		else
		{
			lib_list.setCacheColorHint(Color.TRANSPARENT);

			lib_list.setOnItemClickListener(this);
			lib_list.setOnItemLongClickListener(this);

			lib_list.setEmptyView(empty);
		}
	
		/**
		 * Get the books from the db
		 * ONLY DOWNLOADED
		 * */
		books = ((Db_library_global)(getApplication())).getLibDBHelper().retrieveDownloadedBooks();
		
		/**
		 * Refresh list
		 * */
		refreshList(books);

		/**
		 * Notification intercept section
		 * */

		Bundle extras = getIntent().getExtras();
		// Extras come from a notification; without an "action" string, nothing more happens here.
		if(extras != null){
			String action = extras.getString("action");
			if(action != null)
			{
				// "continue" launches the book only if its id is among the downloaded books. When
				// the book list exists, onCreate returns here whether or not the book was found.
				if(action.equals("continue"))
				{
					String notBookId = extras.getString("bookIdNotif");
					if(books != null){
						boolean found = false;
						for(int i=0;i<books.size();i++){
							if(books.get(i).getBook_uniqueid().equals(notBookId))
							{
								found = true;
								break;
							}
						}
						if(found)
							performLaunchBook(notBookId);
						return;
					}
				}
				else if(action.equals("openBook"))
				{
					// "openBook" opens the market sheet for the notified id with price -2.
					String lnk_book_id = extras.getString("bookIdNotif");
					Intent intent = new Intent(this,Act_market_sheet.class);
					intent.putExtra("id", lnk_book_id);
					intent.putExtra("price", -2);
					startActivity(intent);
				}
			}
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Reloads the downloaded books every time the activity comes to the front, so changes made
		// by other activities appear.
		getBooksFromDownloading();

	}

	@Override
	protected void onDestroy()
	{
		// The helper is marked as closing; it is closed only if the current thread does not hold
		// the database lock.
		super.onDestroy();
		if(listener != null)
			locationManager.removeUpdates(listener);
		((Db_library_global)getApplication()).getLibDBHelper().setOnClose(true);
		if(!((Db_library_global)getApplication()).getLibDBHelper().getDb().isDbLockedByCurrentThread())
			((Db_library_global)getApplication()).getLibDBHelper().close();
	}

	/**
	 * Exit and stop background operations
	 * */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back removes the GPS listener and stops background work before finishing. The method
		// returns false for every key, so no key event is marked as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/**
			 * Remove update from background
			 * */
			if(listener != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				locationManager.removeUpdates(listener);
			/**
			 * Stop background
			 * */
			if(background != null)
				background.stop();
			finish();
		}
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The tutorial flag is saved into the instance state.
		outState.putBoolean("tutorial", tutorial);
	}

	/**
	 * Menu creation
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_lib_pur, menu);
	    return true;
	}

	/**
	 * Menu preparing
	 * */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Before SDK 11 the menu uses older icon drawables for the market and settings items.
		if(Build.VERSION.SDK_INT < 11)
		{
			menu.findItem(R.id.market).setIcon(R.drawable.market_logo_old);
			menu.findItem(R.id.settings).setIcon(R.drawable.settings_old);
		}
		return true;
	}

	/**
	 * Menu selection management
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // The market opens with request code 1 and settings with 0. onActivityResult branches only
	    // on resultCode, so these codes do not steer what happens afterwards.
	    switch (item.getItemId()) {
        case R.id.market:
        	Intent intent = new Intent(this, Act_market.class);
    		startActivityForResult(intent, 1);
            break;
        case R.id.settings:
            Intent i = new Intent(this, Act_settings.class);
    		startActivityForResult(i, 0);
            break;
        default:
            break;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Result acquisition from Activities
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// RESULT_OK switches the token to "dummy", the demo path, then reopens the database and
		// reloads the list.
		if(resultCode == RESULT_OK)
		{
			authToken = "dummy";
			((Db_library_global)getApplication()).getLibDBHelper().open();
			getBooksFromDownloading();
		}
		// Result 1 is a purchase. With the "dummy" extra, a purchase task is sent with the
		// returned purchase data and signature, or with "free" for both when they are absent.
		// Without that extra, the refresh-then-download market chain starts instead.
		if (resultCode == 1) { 
			if(data.hasExtra("dummy"))
			{
				downDialog = new ProgressDialog(this);
				downDialog.setMessage(getString(R.string.title_downloading));
				downDialog.setIndeterminate(false);
				downDialog.setMax(100);
				downDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downDialog.setCancelable(false);
				downDialog.show();
				if(data.hasExtra("purchaseData") && data.hasExtra("purchaseSignature"))
				{
					Log.d("PROVAIAB DUMMY", "Purchase data and signature received");
                    Contr_purchaseBook_task task = new Contr_purchaseBook_task(this,authToken,data.getStringExtra("book_id"),data.getStringExtra("purchaseData"),data.getStringExtra("purchaseSignature"),this);
                    task.execute();
				}
				else
				{
                    Contr_purchaseBook_task task = new Contr_purchaseBook_task(this,authToken,data.getStringExtra("book_id"),"free","free",this);
                    task.execute();
				}

			}
			else
			{
				startMarketProcedure(data.getStringExtra("book_id"));
			}
		}
		// Result 2 opens the login screen, and its own result comes back here.
		if(resultCode == 2)
		{
			Intent intent = new Intent(this,Act_login.class);
			startActivityForResult(intent, 0);
		}
		// Result 3 re-reads the stored token, reopens the database, reloads the list and runs a
		// refresh with its dialog, because isSilentlyRefreshing is cleared first.
		if (resultCode == 3)
		{ 
			authToken = prefs.getString("authToken", "dummy");
			((Db_library_global)getApplication()).getLibDBHelper().open();
			isSilentlyRefreshing = false;
			getBooksFromDownloading();
			refresh(false);
		}
		// Result 4 downloads the given book; "update" true deletes the local copy first.
		if(resultCode == 4)
		{
			downloadBook(data.getStringExtra("bookId"), data.getBooleanExtra("update", false),false); 
		}

	}

	/**
	 * With fromMarket true, the chain ends in endMarketProcedure instead of the login-done alert.
	 */
	public void refresh(boolean fromMarket)
	{
		if(!isSilentlyRefreshing)
		{
			pD = new ProgressDialog(this);
			pD.setIndeterminate(true);
			pD.setTitle("Refreshing...");
			pD.setMessage(getString(R.string.hint_wait));
			pD.show();
		}
		Contr_getBooks_task tsk = new Contr_getBooks_task(this,authToken,fromMarket);
		tsk.execute();
	}
	/**
	 * Callback from refreshing op
	 * */
	public void getResultsFromRefresh(String res,JSONArray purBooks,boolean firstRun,boolean fromMarket)
	{
		// Any result other than "OK" only shows a toast. On "OK", every local book id missing from
		// the server's purchased list is deleted: local A, B, C against server A, C deletes B.
		if(res.equals("OK"))
		{
			ArrayList<String> bookIds = new ArrayList<String>();
			int i;
			for(i=0;i<purBooks.length();i++)
			{
				try {
					bookIds.add(purBooks.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ArrayList<String> dbBookIds = ((Db_library_global)getApplication()).getLibDBHelper().retrieveAllBookIds();
			for(i=0;i<dbBookIds.size();i++)
			{
				boolean ok = false;
				String actBookId = dbBookIds.get(i);
				for(int j=0;j<bookIds.size();j++)
				{
					if(bookIds.get(j).equals(actBookId))
					{
						ok = true;
						break;
					}
				}
				if(!ok)
					((Db_library_global)getApplication()).getLibDBHelper().deleteBookFromDb(actBookId);
			}
			// On a first run the info fetch is skipped and the first purchased id is downloaded
			// straight away. An empty array makes getString(0) throw, which is printed, and
			// nothing downloads.
			if(!firstRun)
			{
				Contr_getBooksInfo_task tsk = new Contr_getBooksInfo_task(this,bookIds,authToken,firstRun,fromMarket);
				tsk.execute();
			} else {
				try {
					downloadBook(purBooks.getString(0), false,true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * results and booksIds are matched by index, so result i describes booksIds.get(i).
	 */
	public void getResultsFromBookInfos(ArrayList<Map<String,Object>> results,ArrayList<String> booksIds,boolean firstRun,boolean fromMarket)
	{
		// The refresh dialog is closed and the silent flag cleared, unless this is a first run
		// during a silent refresh.
		if(!firstRun || !isSilentlyRefreshing)
		{
			if(pD != null)
			{
				pD.cancel();
				if(!fromMarket)
					alertLoginDone();
			}
			isSilentlyRefreshing = false;
		}

		ArrayList<data_book> books = new ArrayList<data_book>();

		data_book book;
		for(int i=0;i<results.size();i++)
		{
			HashMap<String, Object> map = (HashMap<String, Object>) results.get(i);
			String id = booksIds.get(i);
			String title;
			String lang;
			String authorName;
			int version;
			int categoryId;
			String categoryName;
			JSONObject jBook = (JSONObject) map.get("bookInfo");
			// Entries with no "bookInfo" or with a missing JSON field are skipped, so fewer books
			// can be stored than ids were given.
			if(jBook != null)
			{
				try {
					title = jBook.getString("title");
					lang = jBook.getString("lang");
					authorName = jBook.getString("authorName");
					version = Integer.valueOf(jBook.getInt("version"));
					categoryId = Integer.valueOf(jBook.getInt("categoryId"));
					categoryName = jBook.getString("categoryName");
					book = new data_book(id,title,authorName,categoryId,categoryName,null,lang,version,null,0);

					((Db_library_global)getApplication()).getLibDBHelper().addBook(book);

					books.add(book);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// A market refresh ends by downloading tempBookId, and a first run by downloading the
		// first id in booksIds.
		if(fromMarket)
		{
			endMarketProcedure();
		}
		if(firstRun)
			downloadBook(booksIds.get(0), false,true);

	}

	/**
	 * Locks the screen to its current orientation for the download. The OK handlers of the later
	 * alerts, or the first-run branch of getResultsFromDownload, release that lock.
	 */
	public void downloadBook(String bookId,boolean update,boolean firstRun)
	{
		/**
		 * Adaptive screen orientation
		 * */
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if(Build.VERSION.SDK_INT >= 9)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			if(Build.VERSION.SDK_INT >= 9)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// An update first deletes the local files and marks the book not downloaded, then
		// downloads it again.
		if(update)
		{
			deleteBook(bookId);
		}
		Contr_downloadBook_task tsk = new Contr_downloadBook_task(this,authToken,bookId,firstRun);

		// First-run downloads show no progress dialog.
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

	/**
	 * Marks the book downloaded and stores default reading conditions. With a real token, a
	 * bookmark task takes over; with "dummy", the book record is read from the book's own chapter
	 * database, and the list is reloaded and confirmed here.
	 */
	public void getResultsFromDownload(String bookId,boolean firstRun)
	{
		((Db_library_global)getApplication()).getLibDBHelper().setBookDownloaded(bookId);

		/**
		 * Update db if demo
		 * */
		if(authToken.equals("dummy"))
		{
			Contr_chapters_db chapterHelper = new Contr_chapters_db(this,bookId);
			data_book demoBook = chapterHelper.retrieveBook(bookId);
			((Db_library_global)getApplication()).getLibDBHelper().addBook(demoBook);
		}

		/**
		 * Add auto parameters
		 * */

		addAutoSettings(bookId);
		ArrayList<String> bookIds = new ArrayList<String> ();
		bookIds.add(bookId);

		if(!authToken.equals("dummy"))
		{
			Contr_getBookmark_task tsk = new Contr_getBookmark_task(this,bookIds,authToken,true,true);
			tsk.execute();
		}
		else
		{
			getBooksFromDownloading();
			// A first-run download created no progress dialog.
			if(!firstRun)
				downDialog.dismiss();

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.title_downloaded));

			alertDialogBuilder.setMessage(getString(R.string.text_downloaded))
			.setCancelable(false)
			.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d,int arg1) {
					d.dismiss();
					// On this path only tablets have their orientation lock released when OK is
					// pressed.
					if(getResources().getBoolean(R.bool.isTablet))
					{
						if(Build.VERSION.SDK_INT >= 9)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						else
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		// A first run releases the orientation lock at once, on either token path.
		if(firstRun)
		{
			if(Build.VERSION.SDK_INT >= 9)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Expects downDialog to have been created by a download or purchase, because it is dismissed
	 * without a check.
	 */
	public void refreshList()
	{
		getBooksFromDownloading();
		downDialog.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.title_downloaded));

		alertDialogBuilder.setMessage(getString(R.string.text_downloaded))
		.setCancelable(false)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d,int arg1) {
				d.dismiss();
				if(Build.VERSION.SDK_INT >= 9)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Stores default reading conditions for a new book. Each condition is an object with "mode"
	 * true and a "value" taken from preferences, with defaults: no stored sex gives "M" and no
	 * stored age gives 13.
	 */
	public void addAutoSettings(String bookId)
	{

		// This local shadows the prefs field but opens the same "userPrefs" file.
		SharedPreferences prefs = getSharedPreferences("userPrefs",MODE_PRIVATE);
		// Weather, daytime, season and temperature come from the separate "background_data" file.
		SharedPreferences back_prefs = getSharedPreferences("background_data",MODE_PRIVATE);

		int localization = 1;

		try {
			JSONObject jsex = new JSONObject();
			jsex.put("mode", true);
			jsex.put("value", prefs.getString("sex", "M"));

			JSONObject jage = new JSONObject();
			jage.put("mode", true);
			jage.put("value", prefs.getInt("age", 13));

			JSONObject jweather = new JSONObject();
			jweather.put("mode", true);
			jweather.put("value", back_prefs.getString("weather", "SUNNY"));

			JSONObject jtime = new JSONObject();
			jtime.put("mode", true);
			jtime.put("value", back_prefs.getString("daytime", "MORNING"));

			JSONObject jseason = new JSONObject();
			jseason.put("mode", true);
			jseason.put("value", back_prefs.getString("season", "SUMMER"));

			JSONObject jtemperature = new JSONObject();
			jtemperature.put("mode", true);
			jtemperature.put("value", back_prefs.getString("temperature", "HOT"));

			data_reading_conds tmp = new data_reading_conds(jsex,jage,jweather,localization,jtime,jseason,jtemperature,1);
			// The new condition starts with an empty history array.
			data_book_cond cond = new data_book_cond(bookId,-1,0,null,new JSONArray(),0,tmp);
			((Db_library_global)getApplication()).getLibDBHelper().addCond(cond);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void timeout()
	{
		// downDialog exists only once a download or purchase created it.
		if(downDialog != null)
			downDialog.dismiss();
		Toast.makeText(this, "Server timeout", Toast.LENGTH_LONG).show();
	}

	/**
	 * Pressing OK releases the orientation lock set by downloadBook, then closes the alert.
	 */
	public void alertDownloadFailed()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.warning));

		alertDialogBuilder.setMessage(getString(R.string.text_error_in_download))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d,int arg1) {
				if(Build.VERSION.SDK_INT >= 9)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				d.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void alertLoginDone()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.login_done));

		alertDialogBuilder.setMessage(getString(R.string.text_login_done))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d,int arg1) {
				d.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Closes the download dialog when one exists, then shows the failure alert.
	 */
	public void errorInDownload()
	{
		if(downDialog != null)
			downDialog.dismiss();
		alertDownloadFailed();
	}


	/**
	 * Starts the market chain: refresh(true) eventually reaches endMarketProcedure, which
	 * downloads the id stored here.
	 */
	public void startMarketProcedure(String bookId)
	{
		tempBookId = bookId;
		refresh(true);
	}

	/**
	 * Relies on tempBookId having been set by startMarketProcedure.
	 */
	public void endMarketProcedure()
	{

		downloadBook(tempBookId, false,false);

	}

	/**
	 * Returns null until a download or purchase has created the dialog.
	 */
	public ProgressDialog getProgressDialog()
	{
		return downDialog;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int pos, long arg3) {
		// The position maps to the books list, and the long click is consumed by returning true.
		String b_id = books.get(pos).getBook_uniqueid();
		createDeleteDialog(b_id);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long arg3) {

		performLaunchBook(books.get(pos).getBook_uniqueid());

	}

	/**
	 * onClick callback
	 * */
	public void onClick(View v)
	{
		// Only the empty-library button is registered, so it is the only view this branch handles.
		if(v.getId() == btn_link_download.getId())
		{
			Intent intent = new Intent(this, Act_market.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 *
	 * This method will perform the "open book" instruction.
	 *
	 * */

	public void performLaunchBook(String selBookId)
	{
		// A non-zero state means the book has a bookmark. It opens only if the bookmark chapter
		// and every "ChapterID" in its history exist in the book's chapters; otherwise the restart
		// dialog appears. A zero state opens the info screen as a first reading.
		data_book_cond b_cond;
		try {
			b_cond = ((Db_library_global)getApplication()).getLibDBHelper().retrieveBookConds(selBookId);
			if (b_cond.getState() != 0) {
				Contr_chapters_db chap_dbHelper = new Contr_chapters_db(this, selBookId);
				data_book_cond bookmark = ((Db_library_global) getApplication()).getLibDBHelper().retrieveBookConds(selBookId);
				/**
				 * Checks if the bookmark of this book points to existing chapters
				 * */
				ArrayList<Integer> allChapIds = chap_dbHelper.getAllChapterIds();
				// Chapters 1, 2 and 3 with bookmark 2 and history ChapterIDs 1 and 4: the 4 is
				// missing, ok becomes false, and the restart dialog is shown.
				boolean ok = allChapIds.contains(bookmark.getChapter_id());
				JSONArray tmpHistory = bookmark.getHistory();
				for (int i = 0; i < tmpHistory.length(); i++) {
					int hChId = tmpHistory.getJSONObject(i).getInt("ChapterID");
					ok = ok && allChapIds.contains(hChId);
				}
				if (ok) {
					Intent intent = new Intent(this, Act_book.class);
					intent.putExtra("id", selBookId);
					startActivity(intent);
				} else {
					/**
					 * Wrong bookmark: this book has to restart
					 * */
					createRestartDialog(selBookId);
				}
			} else {
				/**
				 * This book has no bookmark yet (first-time reading)
				 *
				 * */
				data_book book = null;
				// The book is taken from the in-memory list; it stays null if the id is not among
				// the downloaded books.
				for (int i = 0; i < books.size(); i++) {
					if (books.get(i).getBook_uniqueid().equals(selBookId)) {
						book = books.get(i);
						break;
					}
				}
				Intent intent = new Intent(this, Act_book_info.class);
				intent.putExtra("book", book);
				intent.putExtra("firstTime", true);
				startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Book retrieval from DB
	 * */
	public void getBooksFromDownloading()
	{
		// Reloads only downloaded books and rebuilds the adapter, keeping the field and the
		// adapter in step.
		books = ((Db_library_global)getApplication()).getLibDBHelper().retrieveDownloadedBooks();
		refreshList(books);
	}

	/**
	 *  REFRESH THE LIST OF BOOKS
	 */
	public void refreshList(ArrayList<data_book> books)
	{
		// A null list leaves the previous adapter in place.
		if(books != null)
		{
			adapter = new Item_lib_adapter(this, books,getApplication());

			if(lib_list != null)
				lib_list.setAdapter(adapter);
			else
				lib_grid.setAdapter(adapter);
		}
	}


	/**
	 * Marks the book not downloaded, removes its folder under the external storage path for this
	 * package, reloads the list and shows a toast.
	 */
	public void deleteBook(String id)
	{
		/**
		 * Database update section
		 * */
		((Db_library_global)getApplication()).getLibDBHelper().setBookNotDownloaded(id);

		/**
		 * File deletion section
		 * */
		File bookDir = new File (Environment.getExternalStorageDirectory() +"/Android/data/it.ixroto.inbooki/files/" + id);
		// The folder path is built from the book id.
		deleteRecursive(bookDir);

		getBooksFromDownloading();
		Toast.makeText(this, getString(R.string.text_deleted), Toast.LENGTH_LONG).show();

	}

	/**
	 *  DELETE DIALOG
	 */
	public void createDeleteDialog(final String id) {
		// Yes deletes the book and No cancels; the dialog cannot be dismissed any other way.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.title_delete));

		alertDialogBuilder.setMessage(getString(R.string.text_deleting))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d,int arg1) {
				deleteBook(id);
			}
		})
		.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 *  RESTART DIALOG
	 */
	public void createRestartDialog(final String id) {
		// The dialog is not cancelable and has only a yes button, so the user must confirm the
		// restart.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.has_to_restart));

		alertDialogBuilder.setMessage(getString(R.string.text_has_to_restart))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d,int arg1) {
						theBookHasToRestart(id);
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Resets the bookmark to chapter 0 and state 0 with an empty history and the current time as
	 * text. Because the state is then 0, the next launch goes to the first-time info screen, which
	 * this method also opens now.
	 */
	public void theBookHasToRestart(String book_id)
	{
		data_book_cond bookmark = null;
		/**
		 * Retrieve the actual bookmark
		 * */
		try {
			bookmark = ((Db_library_global) getApplication()).getLibDBHelper().retrieveBookConds(book_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		/**
		 * Reset the bookmark
		 * */
		bookmark.setChapter_id(0);
		bookmark.setState(0);
		long t = Calendar.getInstance().getTimeInMillis();
		// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form used as the update time.
		Timestamp time = new Timestamp(t);
		((Db_library_global) getApplication()).getLibDBHelper().updateBookmark(book_id, bookmark.getChapter_id(), 0, new JSONArray(), time.toString());

		/**
		 * Instantiate the right book
		 * */
		data_book book = ((Db_library_global)getApplication()).getLibDBHelper().retrieveBook(book_id);

		Intent i = new Intent(this, Act_book_info.class);

		i.putExtra("book",book);
		i.putExtra("firstTime", true);

		startActivity(i);

	}

	/**
	 *  DELETE BOOK FILES
	 */
	public void deleteRecursive(File fileOrDirectory) {
		// Deletes children before their parent, because a directory is deleted only once it is
		// empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		// Each file is renamed to its path plus the current milliseconds and then deleted under
		// that new name. If the rename fails, the new path does not exist and the original file
		// stays.
		File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
		fileOrDirectory.renameTo(to);
		to.delete();
	}

}
