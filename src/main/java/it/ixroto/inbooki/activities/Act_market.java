/*
 * Runs the in-app book market: four tabs (featured, categories, search, purchased) are mirrored by
 * a ViewPager, and the tab and page listeners keep the two on the same index. A featured load runs
 * as a chain. startFeaturedSearch fetches purchased ids when a token is stored,
 * getResultsFromPurchased then runs the market query, getBooks marks owned books with price -1,
 * and getResultsFromBookInfos stores book data in the library DB and fills the featured list.
 * Searches end in getBooks with search set to true. Purchases go through IABHelper, and outcomes
 * return to the caller through setResult and finish. One progress dialog, pD, is shown by each
 * starting step and dismissed by the step that ends the chain.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Adapt_market;
import it.ixroto.inbooki.controllers.Contr_getBooksFromMarket_task;
import it.ixroto.inbooki.controllers.Contr_getBooksInfo_task;
import it.ixroto.inbooki.controllers.Contr_getBooks_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;
import it.ixroto.inbooki.data_structures.data_market_book;
import it.ixroto.inbooki.market.Contr_getPurchaseCreditsNeeded_task;
import it.ixroto.inbooki.market.Contr_purchaseBook_task;
import it.ixroto.inbooki.market.IABHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that a tab click moves the pager and a swipe moves the
 * tab selection.
 */
public class Act_market extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	private TabHost tabHost;
	/**
	 * Pager pages in the order featured, categories, search, purchased; this index must match the
	 * tab index, because positions are passed straight between the TabHost and the ViewPager.
	 */
	private List<Fragment> fragments = new Vector<Fragment>();
	/**
	 * Keyed by the localized tab label, not by the "Tab1".."Tab4" spec tags.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	private Adapt_market vPagerAdapter;
	private ViewPager viewPager;
	/**
	 * Holds "dummy" when no token is stored in userPrefs; that value hides refresh, skips the
	 * purchased-list fetch and changes the purchase path.
	 */
	private String authToken;
	/**
	 * Ids of books the user owns; getBooks uses them to mark matching market books with price -1.
	 */
	private ArrayList<String> pBooks;
	/**
	 * Last featured and search result lists, saved to the bundle so a recreated activity can
	 * refill its fragments without a new request.
	 */
	private ArrayList<data_market_book> fBooks;
	private ArrayList<data_market_book> sBooks;
	/**
	 * Most recent market result; getResultsFromBookInfos reads it later to fill the featured list,
	 * so it must still hold the featured result at that point.
	 */
	private ArrayList<data_market_book> controlled_books;
	/**
	 * Shared progress dialog: starting steps show it and the final callbacks dismiss it; refresh
	 * replaces it with a new instance.
	 */
	private ProgressDialog pD;
	/**
	 * Last search text, reused when a category or a new sort order re-runs the search.
	 */
	private String txt = "";
	private String lang = "";
	private String sorting = "publishDate";
	/**
	 * Only stored through setHasChild and carried across recreation.
	 */
	private int hasChild = 0;
	/**
	 * Created once in onCreate and executed by startFeaturedSearch or getResultsFromPurchased; the
	 * search task is instead replaced by a fresh instance on every search.
	 */
	private Contr_getBooksFromMarket_task getFeaturedBooksTask;
	private Contr_getBooksFromMarket_task getSearchBooksTask;
	private Frag_featured featured;
	private Frag_categories categories;
	private Frag_purchased myInbooks;
	private Frag_search inSearch;
	private IABHelper IabHelper;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_market);

		// Action bar styling needs API 11, where getActionBar exists.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ActionBar bar = getActionBar();
			// Looks up the platform's internal title view by name to make it white; the lookup can
			// find nothing, hence the null check.
			TextView tv = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
			if (tv != null)
				tv.setTextColor(Color.WHITE);
			bar.setTitle("Inbooki");
			// From API 14 a logo icon replaces the text title.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				bar.setHomeButtonEnabled(true);
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			Drawable backgr = this.getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);
		}
		// Phones are locked to portrait; tablets keep the default orientation.
		if (!this.getResources().getBoolean(R.bool.isTablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		SharedPreferences settings = getSharedPreferences("userPrefs", MODE_PRIVATE);
		authToken = settings.getString("authToken", "dummy");

		pBooks = new ArrayList<String>();
		int curItem = 0;

		Bundle extras = getIntent().getExtras();
		// Opening from settings starts on the purchased tab (index 3) and seeds the owned ids from
		// the local library DB instead of the server.
		if (extras != null && extras.containsKey("fromSettings")) {
			curItem = 3;
			pBooks = ((Db_library_global) this.getApplication()).getLibDBHelper().retrieveAllBookIds();
		}
		// Tabs are built before the pager; the pager then restores fragments, tags and lists from
		// the bundle.
		initialiseTabHost(savedInstanceState, curItem);
		if (savedInstanceState != null) {
			// set the current tab / page
			tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		intialiseViewPager(savedInstanceState, curItem);
		pD = new ProgressDialog(this);
		pD.setMessage(getString(R.string.retrieving_books));
		pD.setIndeterminate(true);
		pD.setCancelable(false);

		// Both tasks are pre-built with empty language and -1; each search later replaces
		// getSearchBooksTask.
		getFeaturedBooksTask = new Contr_getBooksFromMarket_task(lang, -1, 1, this);
		getSearchBooksTask = new Contr_getBooksFromMarket_task(lang, -1, 1, this);

		// The billing helper is created only when online, so it stays null offline; onDestroy
		// checks for that. Offline, the alert finishes the activity when dismissed.
		if (Custom_functions.isOnline(this.getApplicationContext())) {
			if (savedInstanceState != null) {
				if (featured != null)
					this.featured.refreshListFromSaved(fBooks);
				if (inSearch != null)
					this.inSearch.refreshListFromSaved(sBooks);
			}
			IabHelper = new IABHelper(this);
			IabHelper.isSupported_setup();
		} else {
			alertNoConnection();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the visible page's fragment under its class name, but only when the fragment
		// manager knows it by tag.
		if (getSupportFragmentManager().findFragmentByTag(fragments.get(viewPager.getCurrentItem()).getTag()) != null) {
			getSupportFragmentManager().putFragment(outState, fragments.get(viewPager.getCurrentItem()).getClass().getName(), fragments.get(viewPager.getCurrentItem()));
		}
		// These tags let intialiseViewPager find the same fragment instances after recreation.
		outState.putString("featuredTag", this.featured.getTag());
		outState.putString("inSearchTag", this.inSearch.getTag());
		outState.putInt("hasChild", this.hasChild);
		outState.putSerializable("pBooks", this.pBooks);
		outState.putSerializable("fBooks", this.fBooks);
		outState.putSerializable("sBooks", this.sBooks);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_market, menu);
		if (android.os.Build.VERSION.SDK_INT < 11) {
			menu.findItem(R.id.menu_refresh).setIcon(R.drawable.refresh_old);

		}
		// Refresh is hidden without a real token, because refresh sends the token to the server.
		if (this.authToken.equals("dummy")) {
			menu.findItem(R.id.menu_refresh).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		case R.id.menu_refresh:
			this.refresh();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; only results it does not handle are forwarded.
		if (!IabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Codes RESULT_FIRST_USER + 2 and + 1 are passed on unchanged to the caller after the
			// cache is cleared.
			if (resultCode == Activity.RESULT_FIRST_USER + 2) {
				if (this.getCacheDir().exists())
					deleteRecursive(this.getCacheDir());
				Intent intent = new Intent(this, Act_lib.class);
				setResult(Activity.RESULT_FIRST_USER + 2, intent);
				this.finish();
			}
			if (resultCode == Activity.RESULT_FIRST_USER + 1) {
				if (this.getCacheDir().exists())
					deleteRecursive(this.getCacheDir());
				Intent intent = new Intent(this, Act_lib.class);
				setResult(Activity.RESULT_FIRST_USER + 1, intent);
				this.finish();
			}
			// Passes on the chosen book id, the dummy flag, and the purchase data and signature
			// only when both are present.
			if (resultCode == Activity.RESULT_FIRST_USER) {
				Intent intent = new Intent(this, Act_market.class);
				intent.putExtra("book_id", data.getStringExtra("book_id"));
				if (data.hasExtra("dummy"))
					intent.putExtra("dummy", true);
				if (data.hasExtra("purchaseData") && data.hasExtra("purchaseSignature")) {
					intent.putExtra("purchaseData", data.getStringExtra("purchaseData"));
					intent.putExtra("purchaseSignature", data.getStringExtra("purchaseSignature"));
				}
				setResult(Activity.RESULT_FIRST_USER, intent);
				if (this.getCacheDir().exists())
					deleteRecursive(this.getCacheDir());
				this.finish();
			}
		} else {
			Log.d("ACT_SHEET", "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ACT_MARKET", "Destroying helper.");
		if (this.IabHelper != null) {
			IabHelper.dispose();
		}
		this.IabHelper = null;
	}

	/**
	 * Rebuilds the page list on every call. Restored featured and search fragments are reused;
	 * categories and purchased are always new instances.
	 */
	private void intialiseViewPager(Bundle savedStateInstance, int curPage) {
		this.fragments = new Vector<Fragment>();
		if (savedStateInstance != null) {
			this.featured = (Frag_featured) getSupportFragmentManager().findFragmentByTag(savedStateInstance.getString("featuredTag"));
			this.inSearch = (Frag_search) getSupportFragmentManager().findFragmentByTag(savedStateInstance.getString("inSearchTag"));

			this.hasChild = savedStateInstance.getInt("hasChild");
			this.pBooks = (ArrayList<String>) savedStateInstance.getSerializable("pBooks");
			this.sBooks = (ArrayList<data_market_book>) savedStateInstance.getSerializable("sBooks");
			this.fBooks = (ArrayList<data_market_book>) savedStateInstance.getSerializable("fBooks");
		}
		// Falls back to new instances when there is no bundle or the tag lookup found nothing.
		if (this.featured == null)
			this.featured = (Frag_featured) Fragment.instantiate(this, Frag_featured.class.getName());
		if (this.inSearch == null)
			this.inSearch = (Frag_search) Fragment.instantiate(this, Frag_search.class.getName());
		this.categories = (Frag_categories) Fragment.instantiate(this, Frag_categories.class.getName());
		this.myInbooks = (Frag_purchased) Fragment.instantiate(this, Frag_purchased.class.getName());
		if (savedStateInstance == null) {
			getSupportFragmentManager().beginTransaction().add(featured, featured.getTag());
			getSupportFragmentManager().beginTransaction().add(inSearch, inSearch.getTag());
			getSupportFragmentManager().beginTransaction().add(categories, categories.getTag());
			getSupportFragmentManager().beginTransaction().add(myInbooks, myInbooks.getTag());
		}
		// Order here fixes page indices: 0 featured, 1 categories, 2 search, 3 purchased, matching
		// Tab1..Tab4.
		this.fragments.add(featured);
		this.fragments.add(categories);
		this.fragments.add(inSearch);
		this.fragments.add(myInbooks);
		this.vPagerAdapter = new Adapt_market(super.getSupportFragmentManager(), fragments);
		this.viewPager = (ViewPager) super.findViewById(R.id.viewpager);
		this.viewPager.setAdapter(this.vPagerAdapter);
		// Opens on the same index as the tab host, 3 when opened from settings.
		this.viewPager.setCurrentItem(curPage);
		this.viewPager.setOnPageChangeListener(this);
	}

	private void initialiseTabHost(Bundle args, int curTab) {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);

		// A TabHost found by id needs setup() before tabs can be added.
		tabHost.setup();
		TabInfo tabInfo = null;

		// Every tab gets an empty placeholder content view; the visible content lives in the
		// ViewPager.
		Act_market.AddTab(this, this.tabHost, this.tabHost.newTabSpec("Tab1").setIndicator(makeTabIndicator(getString(R.string.featured))), (tabInfo = new TabInfo(getString(R.string.featured), Frag_featured.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		Act_market.AddTab(this, this.tabHost, this.tabHost.newTabSpec("Tab2").setIndicator(makeTabIndicator(getString(R.string.categories))), (tabInfo = new TabInfo(getString(R.string.categories), Frag_categories.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		Act_market.AddTab(this, this.tabHost, this.tabHost.newTabSpec("Tab3").setIndicator(makeTabIndicator(getString(R.string.search))), (tabInfo = new TabInfo(getString(R.string.search), Frag_search.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);
		Act_market.AddTab(this, this.tabHost, this.tabHost.newTabSpec("Tab4").setIndicator(makeTabIndicator(getString(R.string.purchased))), (tabInfo = new TabInfo(getString(R.string.purchased), Frag_purchased.class, args)));
		this.mapTabInfo.put(tabInfo.tag, tabInfo);

		// The listener is set after the initial selection, so choosing the start tab does not call
		// onTabChanged.
		tabHost.setCurrentTab(curTab);
		tabHost.setOnTabChangedListener(this);
	}

	/**
	 * Builds a text label that shares the row equally (weight 1, height 50 px); the -1 side
	 * margins let neighbouring tabs overlap by one pixel. Tablets get 17 sp text with 10 px side
	 * padding, phones 12 sp with none.
	 */
	private TextView makeTabIndicator(String txt) {
		TextView tv = new TextView(this);
		if (this.getResources().getBoolean(R.bool.isTablet)) {
			LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 50, 1.0f);
			param.setMargins(-1, 0, -1, 0);
			tv.setLayoutParams(param);
			tv.setText(txt);
			tv.setTextSize(17.0f);
			tv.setPadding(10, 0, 10, 0);

		} else {
			LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 50, 1.0f);
			param.setMargins(-1, 0, -1, 0);
			tv.setLayoutParams(param);
			tv.setText(txt);
			tv.setTextSize(12f);
			tv.setPadding(0, 0, 0, 0);
		}
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		Drawable backgr = this.getResources().getDrawable(R.drawable.custom_tabs);
		tv.setBackgroundDrawable(backgr);
		return tv;
	}

	/**
	 * Gives the spec a content factory from this activity before adding it, because TabHost needs
	 * content for every tab.
	 */
	private static void AddTab(Act_market activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		tabHost.addTab(tabSpec);
	}

	class TabFactory implements TabHost.TabContentFactory {

		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		/**
		 * Returns a blank view with zero minimum size for any tag, so the tab area takes no room.
		 */
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	/**
	 * Bundles a tab's label, fragment class and the bundle passed in at creation.
	 */
	private class TabInfo {
		private String tag;
		private Class<?> clss;
		private Bundle args;
		@SuppressWarnings("unused")
		private Fragment fragment;

		TabInfo(String tag, Class<?> clazz, Bundle args) {
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}

	}

	/**
	 * On "OK", replaces the owned ids with the array's strings, skipping any entry that cannot be
	 * read, then starts the featured market query. Any other result closes the market.
	 */
	public void getResultsFromPurchased(String res, JSONArray purBooks) {
		if (res.equals("OK")) {

			this.pBooks = new ArrayList<String>();
			for (int i = 0; i < purBooks.length(); i++) {
				try {
					this.pBooks.add(purBooks.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.getFeaturedBooksTask.execute();
		} else {
			this.finish();
		}
	}

	/**
	 * With a token, fetches the purchased ids first and the chain continues from there. Without
	 * one, goes straight to the featured query with pBooks as it is: empty, or the DB ids when
	 * opened from settings.
	 */
	public void startFeaturedSearch() {
		Contr_getBooks_task tsk = new Contr_getBooks_task(this, this.authToken, false);
		if (!this.authToken.equals("dummy")) {
			tsk.execute();
			this.pD.show();
		} else {
			pD.show();
			this.getFeaturedBooksTask.execute();
		}
	}

	/**
	 * Moves to the search tab (index 2) and searches the category with the current text.
	 */
	public void setCategory_id(int category_id) {
		this.tabHost.setCurrentTab(2);
		this.viewPager.setCurrentItem(2);
		this.doSearch(category_id);
	}

	/**
	 * Stores the text so later category or sort changes repeat the same query.
	 */
	public void doSearch(String sTxt) {
		this.txt = sTxt;
		this.getSearchBooksTask = new Contr_getBooksFromMarket_task(lang, this.txt, this.sorting, -1, this);
		this.getSearchBooksTask.execute();
		pD.show();
	}

	public void doSearch(int category_id) {
		this.getSearchBooksTask = new Contr_getBooksFromMarket_task(lang, this.txt, this.sorting, category_id, this);
		this.getSearchBooksTask.execute();
		pD.show();
	}

	/**
	 * Re-runs the current text and sort with no category (-1).
	 */
	public void doSearch() {
		this.getSearchBooksTask = new Contr_getBooksFromMarket_task(lang, this.txt, this.sorting, -1, this);
		this.getSearchBooksTask.execute();
		pD.show();
	}

	/**
	 * Result keys "result" and "books" are read here; comparing from the constant avoids a throw
	 * when "result" is missing.
	 */
	public void getBooks(Map<String, Object> result, boolean search) {
		if ("OK".equals(result.get("result"))) {

			this.controlled_books = (ArrayList<data_market_book>) result.get("books");
			// Marks owned books with price -1 and stops at the first match per id. Example: owned
			// [a, c] and market ids a, b, c set a and c to -1 and leave b priced.
			for (int i = 0; i < this.pBooks.size(); i++) {
				String curId = this.pBooks.get(i);
				for (int j = 0; j < this.controlled_books.size(); j++) {
					String fId = this.controlled_books.get(j).getBook_uniqueid();
					if (fId.equals(curId)) {
						this.controlled_books.get(j).setPrice(-1);
						break;
					}
				}
			}
			if (search) {
				this.sBooks = this.controlled_books;
				// An empty search shows a notice and returns without refreshing, so the search tab
				// keeps its previous list.
				if (this.controlled_books.size() == 0) {
					pD.dismiss();
					alertNothingFound();
					return;
				}
				inSearch.refreshList(this.controlled_books);
				pD.dismiss();
			} else {
				this.fBooks = this.controlled_books;
				// Featured results wait for book details of the owned ids; the dialog stays up
				// until getResultsFromBookInfos dismisses it.
				Contr_getBooksInfo_task tsk = new Contr_getBooksInfo_task(this, this.pBooks, this.authToken, false);
				tsk.execute();
			}
		} else {
			pD.dismiss();
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * results and booksIds are read by the same index, so booksIds needs at least as many entries
	 * as results. Entries without bookInfo or with a missing field are skipped; the rest are added
	 * to the library DB. manual is true on the refresh path and reloads the purchased tab;
	 * otherwise the featured list is filled from controlled_books.
	 */
	public void getResultsFromBookInfos(ArrayList<Map<String, Object>> results, ArrayList<String> booksIds, boolean manual) {
		ArrayList<data_book> books = new ArrayList<data_book>();
		for (int i = 0; i < results.size(); i++) {
			HashMap<String, Object> map = (HashMap<String, Object>) results.get(i);
			String id = booksIds.get(i);
			JSONObject jBook = (JSONObject) map.get("bookInfo");
			if (jBook != null) {
				try {
					String title = jBook.getString("title");
					String lang = jBook.getString("lang");
					String authorName = jBook.getString("authorName");
					Integer version = Integer.valueOf(jBook.getInt("version"));
					Integer categoryId = Integer.valueOf(jBook.getInt("categoryId"));
					String categoryName = jBook.getString("categoryName");

					data_book book = new data_book(id, title, authorName, categoryId, categoryName, null, lang, version, null, 0);
					((Db_library_global) this.getApplication()).getLibDBHelper().addBook(book);
					books.add(book);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (manual) {
			if (this.myInbooks != null)
				myInbooks.getBooksFromRefreshing();
		} else {
			this.featured.refreshList(this.controlled_books);
		}
		pD.dismiss();
	}

	/**
	 * Non-cancelable notice; OK only closes it.
	 */
	public void alertNothingFound() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.warning));

		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.nothing_found)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	public void setHasChild(int hC) {
		this.hasChild = hC;
	}

	/**
	 * Changing the sort re-runs the current search at once.
	 */
	public void setSort(String sort) {
		this.sorting = sort;
		this.doSearch();
	}

	/**
	 * Non-cancelable, so the only way out is OK, which also closes the market.
	 */
	public void alertNoConnection() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.warning));

		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.no_connection_market)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Act_market.this.finish();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Deletes children first, since a directory must be empty before File.delete can remove it;
	 * used to clear the cache dir before leaving.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		fileOrDirectory.delete();
	}

	/**
	 * Tab index equals page index because both lists are built in the same order.
	 */
	public void onTabChanged(String tag) {
		int pos = this.tabHost.getCurrentTab();
		this.viewPager.setCurrentItem(pos);
	}

	/**
	 * Scroll callbacks are required by the interface and are not needed here.
	 */
	public void onPageScrollStateChanged(int arg0) {

	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Keeps the tab selection in step with swipes.
	 */
	public void onPageSelected(int position) {
		this.tabHost.setCurrentTab(position);
	}

	/**
	 * With a token and billing supported, runs purchase and also requests the credits needed for
	 * the book. Without a token, a free book is returned for download at once, and a paid one goes
	 * to purchase only when billing is supported; otherwise nothing happens.
	 */
	public void buyBookFromList(String bookId, int price, String id_iab) {
		Log.i("PURCHASEBOOK", "PRESSED BUTTON");
		if (!this.authToken.equals("dummy")) {
			if (IabHelper.isSupported()) {
				purchase(bookId, price, id_iab);
				Contr_getPurchaseCreditsNeeded_task task = new Contr_getPurchaseCreditsNeeded_task(this.authToken, bookId, this);
				task.execute();
			}
		} else {
			if (price == 0 || !IabHelper.isSupported()) {
				if (price == 0) {
					closeAndDownload(bookId);
				}
			} else {
				purchase(bookId, price, id_iab);
			}
		}

	}

	/**
	 * Free books go to the server purchase task with "free" in place of purchase data and
	 * signature. Paid books start the billing flow only when the helper reports no existing
	 * purchase for the product id.
	 */
	public void purchase(String bookId, int price, String id_iab) {
		if (price == 0) {
			Contr_purchaseBook_task task2 = new Contr_purchaseBook_task(this, this.authToken, bookId, "free", "free", this);
			showPurchaseProgress();
			task2.execute();
		} else {
			JSONObject resultBought = IabHelper.requestIfBought(id_iab);
			if (resultBought == null) {
				IabHelper.requestPurchase(id_iab, bookId, this.authToken, this, null, false);
			} else {
				alertPurchaseAlreadyDone();
			}

		}
	}

	/**
	 * map must hold a non-null "result". On "OK", the OK button returns the book id to the caller
	 * through closeAndDownload; on failure it only closes the dialog.
	 */
	public void alertPurchaseDone(final Map<String, Object> map) {
		pD.dismiss();
		unlockOrientation(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		if (map.get("result").equals("OK")) {
			// set title
			alertDialogBuilder.setTitle("Acquisto");

			// set dialog message
			alertDialogBuilder.setMessage("Acquisto effettuato con successo").setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					closeAndDownload((String) map.get("book_id"));
				}
			});
		} else {
			// set title
			alertDialogBuilder.setTitle("Acquisto");

			// set dialog message
			alertDialogBuilder.setMessage("Acquisto fallito!").setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Returns RESULT_FIRST_USER with the book id, and the dummy flag when there is no token; the
	 * intent only carries extras. The cache is cleared before finishing.
	 */
	public void closeAndDownload(String bookId) {
		pD.dismiss();
		Intent intent = new Intent(this, Act_market.class);
		intent.putExtra("book_id", bookId);
		if (this.authToken.equals("dummy"))
			intent.putExtra("dummy", true);
		this.setResult(Activity.RESULT_FIRST_USER, intent);
		if (this.getCacheDir().exists())
			deleteRecursive(this.getCacheDir());
		this.finish();
	}

	/**
	 * Uses a fresh dialog with a title, then reloads the purchased list with the refresh flag set.
	 */
	public void refresh() {

		this.pD = new ProgressDialog(this);
		pD.setIndeterminate(true);
		pD.setCancelable(false);
		pD.setTitle("Refreshing...");
		pD.setMessage(getString(R.string.hint_wait));
		pD.show();
		Contr_getBooks_task tsk = new Contr_getBooks_task(this, this.authToken, true);
		tsk.execute();
	}

	/**
	 * On "OK", syncs the local library with the server list. Each DB id missing from the server
	 * list is deleted; example: DB [a, b] and server [b, c] delete a. Details are then fetched for
	 * the server ids with manual set to true, which reloads the purchased tab.
	 */
	public void getResultsFromRefresh(String res, JSONArray purBooks, boolean firstRun, boolean fromMarket) {
		if ("OK".equals(res)) {
			ArrayList<String> books = new ArrayList<String>();
			int i;
			for (i = 0; i < purBooks.length(); i++) {
				try {
					books.add(purBooks.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			ArrayList<String> dbBookIds = ((Db_library_global) this.getApplication()).getLibDBHelper().retrieveAllBookIds();
			for (i = 0; i < dbBookIds.size(); i++) { // for each book in our DB...
				boolean ok = false;
				String actBookId = dbBookIds.get(i);
				for (int j = 0; j < books.size(); j++) // check if it is still in the new retrieved list
				{
					if (books.get(j).equals(actBookId)) {
						ok = true;
						break;
					}
				}
				if (!ok) // if it's not then remove the book from DB
				{
					((Db_library_global) this.getApplication()).getLibDBHelper().deleteBookFromDb(actBookId);
				}
			}
			Contr_getBooksInfo_task tsk = new Contr_getBooksInfo_task(this, books, this.authToken, true);
			tsk.execute();

		} else {
			pD.dismiss();
			Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dismisses the progress shown by the purchase step before showing the notice.
	 */
	public void alertPurchaseAlreadyDone() {
		pD.dismiss();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.warning));

		// set dialog message
		alertDialogBuilder.setMessage(getString(R.string.already_owned)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * On OK, returns the book id with the dummy flag and the raw purchase data and signature as
	 * RESULT_FIRST_USER, then closes the market.
	 */
	public void alertPurchaseDoneDummy(final String bookId, final String purchaseData, final String purchaseSignature) {
		pD.dismiss();
		Log.i("PURCHASEBOOK", "CREATEDIALOG");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Acquisto");

		// set dialog message
		alertDialogBuilder.setMessage("Acquisto effettuato con successo").setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Act_market.this, Act_market.class);
				intent.putExtra("dummy", true);
				intent.putExtra("book_id", bookId);
				intent.putExtra("purchaseData", purchaseData);
				intent.putExtra("purchaseSignature", purchaseSignature);
				Act_market.this.setResult(Activity.RESULT_FIRST_USER, intent);
				dialog.dismiss();
				Act_market.this.finish();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Reuses the shared dialog rather than creating one, so a later pD.dismiss() closes it.
	 */
	public void showPurchaseProgress() {
		pD.setIndeterminate(true);
		pD.setCancelable(false);
		pD.setMessage(getString(R.string.retrieving_books));
		pD.show();
	}

	/**
	 * Phones stay in portrait from API 9 on; tablets follow the sensor, using FULL_SENSOR from API
	 * 9 and SENSOR below it. Phones below API 9 keep their current setting.
	 */
	public static void unlockOrientation(Activity act) {

		if (!act.getResources().getBoolean(R.bool.isTablet)) {
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			} else {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	}

}
