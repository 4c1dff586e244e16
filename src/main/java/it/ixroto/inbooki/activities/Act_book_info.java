package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_chapters_db;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;

import java.io.File;

/**
 * Shows a book's cover, title and author, then opens either the conditions setup or the book
 * itself.
 */
public class Act_book_info extends Activity implements View.OnClickListener {

	private TextView title;
	private TextView author;
	private ImageView cover;
	private Button b_start_read;
	private data_book book;
	private boolean firstTime = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// retrieve the data passed from the previous activity
		Bundle bundle = getIntent().getExtras();
		// Without extras no layout is set and book stays null.
		if (bundle != null) {
			book = (data_book) bundle.getSerializable("book");
			firstTime = bundle.getBoolean("firstTime");
			// The no-title feature has to be requested before setContentView, or Android throws.
			if (Build.VERSION.SDK_INT < 11) {// hide the title and status bars
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			setContentView(R.layout.activity_info_book);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				// first, retrieve the actionBar object
				ActionBar bar = getActionBar();

				// then, retrieve the TextView containing the title...
				TextView tv = (TextView) findViewById(Resources.getSystem()
						.getIdentifier("action_bar_title", "id", "android"));

				// ...and make it white!
				if (tv != null)
					tv.setTextColor(Color.WHITE);

				// On API 14 and up this title is overwritten with an empty string below, so it
				// only shows on API 11 to 13.
				if (firstTime) {
					bar.setTitle(getString(R.string.title_book_cover));
				} else {
					bar.setTitle(getString(R.string.title_book_info));
				}

				// this code is valid only for Android 4.0.0 (API 14) and up to set
				// the enable the logo on action bar
				if (Build.VERSION.SDK_INT >= 14) {
					bar.setHomeButtonEnabled(true);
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

			if (!getResources().getBoolean(R.bool.isTablet)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			// search for all the elements in the activity
			cover = (ImageView) findViewById(R.id.info_cover);
			title = (TextView) findViewById(R.id.info_title);
			author = (TextView) findViewById(R.id.info_author);
			b_start_read = (Button) findViewById(R.id.info_btn_start_reading);

			b_start_read.setOnClickListener(this);

			// load from the device storage the image of the book cover
			Bitmap bm;
			BitmapFactory.Options options = new BitmapFactory.Options();
			String name = "cover.png";
			String imgPath;
			options.inSampleSize = 2;
			// The cover is looked up in the app's external files folder under the book's unique
			// id. If no file is there, the bundled start image is used.
			imgPath = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/it.ixroto.inbooki/files/"
					+ book.getBook_uniqueid() + "/" + name;
			File path = new File(imgPath);
			if (path.exists()) {
				bm = BitmapFactory.decodeFile(imgPath, options);
				cover.setImageBitmap(bm);
			} else {
				cover.setImageResource(R.drawable.book_start);
			}

			// set the parameters to the layout
			title.setText(book.getTitle());
			// For example, the "from" string plus a space plus the author name.
			author.setText(getString(R.string.from) + " "
					+ book.getAuthor_name());

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// if going back, return to the first activity
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

	public void onClick(View v) {
		if (v.getId() == b_start_read.getId()) {// if clicked on the button
			// Only a first opening updates the stored state of the book.
			if (firstTime) {
				((Db_library_global) getApplication()).getLibDBHelper()
						.setState(book.getBook_uniqueid(), 1);
			}
			Contr_chapters_db book_dbHelper = new Contr_chapters_db(this,
					book.getBook_uniqueid());
			String features = book_dbHelper.getBookFeatures();
			// A null or empty feature string skips setup and opens the book directly. Every path
			// finishes this screen, so it does not stay on the back stack.
			if (features != null) {
				if (features.length() != 0) {
					if (this.hasSettingsFeatures(features)) {
						// call a new intent to set initial user preferences
						Intent intent = new Intent(this, Act_book_cond.class);
						intent.putExtra("id", book.getBook_uniqueid());
						// The conditions screen is told whether it was reached from a first
						// opening.
						intent.putExtra("fromInfos", firstTime);
						startActivity(intent);
						finish();

					} else {
						// otherwise open the book directly
						Intent intent = new Intent(this, Act_book.class);
						intent.putExtra("id", book.getBook_uniqueid());
						startActivity(intent);
						finish();
					}
				} else {
					Intent intent = new Intent(this, Act_book.class);
					intent.putExtra("id", book.getBook_uniqueid());
					startActivity(intent);
					finish();
				}
			} else {
				Intent intent = new Intent(this, Act_book.class);
				intent.putExtra("id", book.getBook_uniqueid());
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Plain substring checks: "AGE" also matches inside any longer token that contains it, such as
	 * "PAGE".
	 */
	public boolean hasSettingsFeatures(String features) {
		if (features.contains("AGE") || features.contains("SEX")
				|| features.contains("WEATHER") || features.contains("DAYTIME")
				|| features.contains("SEASON")
				|| features.contains("TEMPERATURE")) {
			return true;
		}
		return false;
	}
}
