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
import it.ixroto.inbooki.controllers.Item_fork_adapter;
import it.ixroto.inbooki.controllers.Translator;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_text_cond;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the chapters a fork can lead to and returns the chosen one to Act_book. Result 2 means the
 * chapter was opened directly, 1 means it was relayed from Act_book_wait, and RESULT_OK with no
 * chapter means the user went back.
 */
public class Act_book_fork extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView fork_list;
	/**
	 * possIds and possDescs are parallel lists: index i of one always pairs with index i of the
	 * other.
	 */
	private ArrayList<Integer> possIds;
	private ArrayList<String> possDescs;
	private Translator translator;
	private String book_id;
	private Contr_chapters_db chap_dbHelper;
	private data_book_cond bookmark;
	private boolean nDescActive;
	/**
	 * With nDescActive set it holds the normal chapters first, then a separator if any blind
	 * chapter exists, then the blind chapters; otherwise the chapters in possIds order. Its indexes
	 * match the list rows.
	 */
	private ArrayList<data_text_cond> items;
	private ArrayList<data_text_cond> itemsblind;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		setContentView(R.layout.activity_book_fork);
		if (!getResources().getBoolean(R.bool.isBigTablet)) {
			setTheme(R.style.AppTheme);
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

				// this code is valid only for Android 4.0.0 (API 14) and up to
				// set the enable the logo on action bar
				if (Build.VERSION.SDK_INT >= 14) {
					bar.setHomeButtonEnabled(true);// optional
					bar.setIcon(R.drawable.abar_logo);
					bar.setTitle("");
				}

				// these must be enabled to work!
				bar.setDisplayShowHomeEnabled(true);
				bar.setDisplayHomeAsUpEnabled(true);

				// we load the resource to set it as background for the action
				// bar
				Drawable backgr = getResources().getDrawable(R.drawable.abar);
				bar.setBackgroundDrawable(backgr);

			}
		}

		// lock the activity in the vertical orientation
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// recover the bundle
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			book_id = bundle.getString("book_id");
			possIds = bundle.getIntegerArrayList("verifiedIds");
			nDescActive = bundle.getBoolean("nDescActive");

			// retrieve the bookmark in the Db document
			try {
				bookmark = ((Db_library_global) getApplication())
						.getLibDBHelper().retrieveBookConds(book_id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// search for the content, so to lay it down on the screen
			fork_list = (ListView) findViewById(R.id.fork_list);
			fork_list.setCacheColorHint(Color.TRANSPARENT);// in order to avoid an unwanted
			// effect during the scrolling,
			translator = new Translator(this);
			chap_dbHelper = new Contr_chapters_db(this, book_id);
			possDescs = chap_dbHelper.getChaptersDescs(possIds, this);

			if (nDescActive) {// if needed to access the options descriptions
				items = new ArrayList<data_text_cond>();
				itemsblind = new ArrayList<data_text_cond>();
				JSONArray conds;
				// Each id yields exactly one entry in either items or itemsblind, so no chapter is
				// dropped.
				for (int i = 0; i < possIds.size(); i++) {
					conds = chap_dbHelper.getChapterConds(possIds.get(i));
					boolean isBlindChapter = false;
					if (conds != null) {
						// Only the listed condition types reach the shown text. A newline follows
						// each shown condition unless it sits at the array's last index.
						String toShow = "";
						JSONObject cur_cond;
						for (int k = 0; k < conds.length(); k++) {
							// A malformed condition is skipped on its own and the rest of the
							// array is still read.
							try {
								cur_cond = conds.getJSONObject(k);
								String type = cur_cond.getString("type");

								if (type.equals("WEATHER")
										|| type.equals("SEASON")
										|| type.equals("TEMPERATURE")
										|| type.equals("DAYTIME")
										|| type.equals("AGE")
										|| type.equals("TIMESLOT")
										|| type.equals("LOCATION")) {

									toShow = toShow
											+ translator
													.translateCondition(conds
															.getJSONObject(k));
									if (k + 1 != conds.length()) {
										toShow = toShow + "\n";
									}
								}
								// One ISBLINDCHAPTER entry anywhere in the array marks the whole
								// chapter, whatever its position.
								if (type.equals("ISBLINDCHAPTER")) {
									isBlindChapter = true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (isBlindChapter) {
							itemsblind.add(new data_text_cond(possIds.get(i),
									possDescs.get(i), toShow, false, false));
						} else {
							items.add(new data_text_cond(possIds.get(i), possDescs.get(i),
									toShow, false, false));
						}
					} else
						items.add(new data_text_cond(possIds.get(i), possDescs
								.get(i), "", false, false));
				}
				// blind chapters are listed after a separator
				if (itemsblind.size() != 0)
					items.add(new data_text_cond(0, "", "", false, true));
				// Blind chapters keep their original relative order after the separator.
				for (int i = 0; i < itemsblind.size(); i++) {
					items.add(itemsblind.get(i));
				}
				// print the view
				Item_fork_adapter adapter = new Item_fork_adapter(this, items);
				fork_list.setAdapter(adapter);
			} else {// if the options descriptions are not needed
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, possDescs);
				fork_list.setAdapter(adapter);
				items = new ArrayList<data_text_cond>();
				for (int i = 0; i < possIds.size(); i++)
					items.add(new data_text_cond(possIds.get(i), possDescs.get(i), "", false, false));

			}

			fork_list.setOnItemClickListener(this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// if going back, return to the first activity
		case android.R.id.home:
			Intent intent = new Intent(this, Act_book.class);
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

		// The separator row has no chapter behind it, so taps on it do nothing.
		if (!items.get(pos).isSeparator()) {
			Contr_conditions_controller controller = new Contr_conditions_controller(
					this);
			JSONArray chapter_conds;
			try {
				// Conditions are read again at tap time rather than reused from the listing loop.
				chapter_conds = chap_dbHelper
						.getChapterConds(items.get(pos).getChapterId());

				// A chapter with no conditions is always returned directly.
				if (chapter_conds != null) {
					if (controller.isReadable(bookmark, chapter_conds,
							items.get(pos).getChapterId())) {
						Intent intent = new Intent(this, Act_book.class);

						// put the selected chapter into the bundle
						intent.putExtra("chapter_id", items.get(pos)
								.getChapterId());

						// return chapter data to the main activity
						setResult(2, intent);
						finish();
					} else {
						// An unreadable chapter goes to the wait screen, with its conditions
						// passed as JSON text. Request code 1 is started here, but
						// onActivityResult does not check it.
						Intent intent = new Intent(this, Act_book_wait.class);
						intent.putExtra("book_id", book_id);
						intent.putExtra("chapter_id", items.get(pos)
								.getChapterId());

						intent.putExtra("chapter_conds",
								chapter_conds.toString());
						startActivityForResult(intent, 1);
					}
				} else {
					// put the selected chapter into the bundle
					Intent intent = new Intent(this, Act_book.class);
					intent.putExtra("chapter_id", items.get(pos)
							.getChapterId());

					// return chapter data to the main activity
					setResult(2, intent);
					finish();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only result code 1 from the wait screen is forwarded; any other code leaves this screen
	 * open. -3 is the fallback when the extra is absent.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 1) {
			int chapter_id = data.getIntExtra("chapter_id", -3);
			// return the data to the main activity, closing this activity
			Intent intent = new Intent(this, Act_book.class);
			intent.putExtra("chapter_id", chapter_id);
			setResult(1, intent);
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back behaves like the home button: RESULT_OK with no chapter id.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, Act_book.class);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return false;

	}

}
