package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_chapters_db;
import it.ixroto.inbooki.controllers.Contr_conditions_controller;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the book's chapter index, limited to chapters whose minimum conditions the bookmark meets.
 * It returns the chosen chapter with result 3, or -2 on back.
 */
public class Act_book_index extends Activity implements
		AdapterView.OnItemClickListener {
	private ListView index_list;
	private String book_id;
	private ArrayList<Integer> ids;
	private ArrayList<String> titles;
	private Contr_chapters_db chap_dbHelper;
	/**
	 * A list row at position p maps to verifiedIds.get(p), so this list and the adapter must keep
	 * the same order.
	 */
	private ArrayList<Integer> verifiedIds;
	private data_book_cond bookmark;
	private Contr_conditions_controller controller;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		setContentView(R.layout.activity_book_index);

		// used to set the action bar on versions >= 3.0.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			// first, retrieve the actionBar object
			ActionBar bar = getActionBar();

			// then, retrieve the TextView containing the title...
			TextView tv = (TextView) findViewById(Resources.getSystem()
					.getIdentifier("action_bar_title", "id", "android"));

			// ...and make it white!
			if (tv != null)
				tv.setTextColor(Color.WHITE);

			// this code is valid only for Android 4.0.0 (API 14) and up to set
			// the enable the logo on action bar
			if (Build.VERSION.SDK_INT >= 14) {
				bar.setHomeButtonEnabled(true);// optional
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}

			// these must be enabled to work!
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);

			// we load the resource to set it as background for the action bar
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
			bar.setBackgroundDrawable(backgr);

		}
		// recover the data
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			book_id = bundle.getString("book_id");
			ids = bundle.getIntegerArrayList("ids");
			// The portrait lock only applies when extras were passed, because it sits inside the
			// bundle check.
			if (!getResources().getBoolean(R.bool.isTablet)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			// retrieve the bookmark in the Db document
			try {
				bookmark = ((Db_library_global) getApplication())
						.getLibDBHelper().retrieveBookConds(book_id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			verifiedIds = new ArrayList<Integer>();
			controller = new Contr_conditions_controller(this);
			index_list = (ListView) findViewById(R.id.index_list);
			index_list.setCacheColorHint(Color.TRANSPARENT);// in order to avoid an unwanted
											// effect during the scrolling,
			chap_dbHelper = new Contr_chapters_db(this, book_id);
			JSONArray chapter_conds;
			// keep only the chapters whose minimum conditions are accepted
			for (int i = 0; i < ids.size(); i++) {
				chapter_conds = chap_dbHelper.getChapterConds(ids.get(i));
				if (chapter_conds != null) {
					try {
						if (controller.isMinimumAccepted(bookmark,
								chapter_conds)) {
							verifiedIds.add(ids.get(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					verifiedIds.add(ids.get(i));
				}
			}
			// search for the content, so to lay it down on the screen
			titles = chap_dbHelper.getChaptersTitles(verifiedIds, this);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, titles);
			index_list.setAdapter(adapter);
			index_list.setOnItemClickListener(this);
		}
	}

	/**
	 * Home returns -2, the same code as the back key. The method still returns false after
	 * handling it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// if going back, return to the first activity
		case android.R.id.home:
			Intent intent = new Intent(this, Act_book.class);
			setResult(-2, intent);
			finish();
			break;
		}
		return false;
	}

	/**
	 * Result 3 carries the id taken from verifiedIds, not from the unfiltered ids.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

		Intent intent = new Intent(this, Act_book.class);

		// put the selected chapter into the bundle
		intent.putExtra("chapter_id", verifiedIds.get(pos));

		// return chapter data to the main activity
		setResult(3, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, Act_book.class);
			setResult(-2, intent);
			finish();
		}
		return false;
	}

}
