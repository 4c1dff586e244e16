/*
 * Ends a book: three buttons restart the book, open a rating dialog or close the screen, and on
 * first creation with extras a prompt offers to share the book. The book id comes from the
 * launching Intent and feeds restart, rating and sharing. Sending a rating starts
 * Contr_rate_book_task with this activity and shows the pD progress dialog; getResultsFromRate
 * dismisses pD, so it relies on a send having shown it first. Restart writes a GMT timestamp into
 * the library database's bookmark and hands the reloaded book to Act_book_info.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_rate_book_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;

public class Act_end_book extends Activity implements OnClickListener{

	private Button btn_close;				
	private Button btn_review;
	private Button btn_restart;
	private Button btn_send;
	/**
	 * Read from the "book_id" extra; it stays null when the Intent carries no extras.
	 */
	private String book_id;
	private EditText edt_comment;
	/**
	 * Created in the send handler and dismissed in getResultsFromRate; before any send it is null.
	 */
	private ProgressDialog pD;
	/**
	 * Reassigned each time createRateDialog runs, so the send listener reads the widgets of the
	 * dialog built last.
	 */
	private RatingBar ratingBar;	
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_book);
		
		btn_close = (Button) findViewById(R.id.close_b);
		btn_close.setOnClickListener(this);
		
		btn_review = (Button) findViewById(R.id.review_b);		
		btn_review.setOnClickListener(this);
		
		btn_restart = (Button) findViewById(R.id.restart_b);
		btn_restart.setOnClickListener(this);
		
		// getActionBar exists from API 11, so the action bar is styled only there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// API-3.0-Style Support
			ActionBar bar = getActionBar();
			
			bar.setTitle("Inbooki"); 
			
	        // Looks up the framework's own title view by resource name; on builds where it isn't
	        // found the result is null, hence the check.
	        TextView abTitle = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
	        if (abTitle != null) {
				abTitle.setTextColor(Color.WHITE);
			}
			
			// From API 14 the logo icon stands in for the title text, so the title set above is
			// blanked.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				bar.setHomeButtonEnabled(true);
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}
			
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			
			Drawable backgr = getResources().getDrawable(R.drawable.abar);
	        bar.setBackgroundDrawable(backgr);
		}
		
		Bundle extras = getIntent().getExtras(); 

		// Without extras, book_id stays null and neither the orientation lock nor the share prompt
		// happens.
		if(extras !=null)
		{
			book_id = extras.getString("book_id");
			
			// Phones are locked to portrait; tablets may rotate.
			if(!getResources().getBoolean(R.bool.isTablet))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
			}
			
			//dialogo di condivisione
			if(savedInstanceState == null)
			{
				// A recreation after rotation passes a saved state, so the prompt appears only
				// once.
				createSocialDialog();
			}
		}
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) { 
			case android.R.id.home:
				finish();
				result= true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
		
	}
	
	public void onClick(View v) {
		// Three separate checks; each button has its own id, so at most one branch runs.
		if(v.getId() == btn_restart.getId())
		{
			restartBook();
		}
		if(v.getId() == btn_review.getId())
		{
			createRateDialog();
		}
		if(v.getId() == btn_close.getId())
		{
			finish();
		}
		
	}

	
	public void createRateDialog()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.xml.dialog_rate);
		dialog.setTitle(this.getString(R.string.leave_review));
		dialog.setCancelable(true);
		
		SharedPreferences prefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		
		// getString returns "dummy" when no token is saved; the nickname field stays visible only
		// in that case.
		final String authToken = prefs.getString("authToken", "dummy");
		
		final EditText edt_nick = (EditText) dialog.findViewById(R.id.rating_nickname);
		if(!authToken.equals("dummy"))
		{
			edt_nick.setVisibility(View.GONE);
		}
		
		ratingBar = (RatingBar) dialog.findViewById(R.id.rating_stars);
		// The bar starts at 5 stars, so the zero-rating check below fails only if the user clears
		// it.
		ratingBar.setRating(5.0f);
		edt_comment = (EditText) dialog.findViewById(R.id.rating_comment);
		
		btn_send = (Button) dialog.findViewById(R.id.send_btn);
		
		btn_send.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(Custom_functions.isOnline(getApplicationContext()))
				{
					// Checks run in order: online, then a nonzero rating with a nonempty comment,
					// then a comment length of at least 5; "Nice" (4) gets the warning, "Great"
					// (5) is sent.
					if(ratingBar.getRating() != 0 && !edt_comment.getText().toString().equals(""))
					{
						if(edt_comment.getText().toString().length() < 5)
			     	 	{
			     	 		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Act_end_book.this);
							alertDialogBuilder
									.setTitle(getString(R.string.warning))
									.setMessage(getString(R.string.comment_too_short))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface d,int arg1) {
											d.dismiss();
										}		
									  });
			 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
			 
							// show it
							alertDialog.show();
			     	 	}
						else
						{
							
					     	 // The float rating is cast to int, so 3.5 stars become 3; the
					     	 // nickname text is read even when the field is hidden.
					     	 Contr_rate_book_task tsk = new Contr_rate_book_task(authToken, book_id, edt_comment.getText().toString(),(int) ratingBar.getRating(), Act_end_book.this, edt_nick.getText().toString());
					     	 tsk.execute();
					     	 // The task is started first, then a non-cancelable spinner blocks the
					     	 // screen until getResultsFromRate dismisses it.
					     	 pD = new ProgressDialog(Act_end_book.this);
					     	 pD.setMessage(getString(R.string.please_wait));
					     	 pD.setIndeterminate(true);
					     	 pD.setCancelable(false);
					     	 pD.show();
						}
					}
					else
					{
						Toast.makeText(Act_end_book.this, Act_end_book.this.getString(R.string.leave_rate) , Toast.LENGTH_LONG).show();
					}
		     	 }
		     	 else
		     	 {
		     		Toast.makeText(Act_end_book.this, Act_end_book.this.getString(R.string.no_internet) , Toast.LENGTH_LONG).show();	
		     	 }
			}
		});

		dialog.show();
	}
	
	
	
	/**
	 * Dismisses the spinner first, then only the exact string "OK" shows the confirmation; any
	 * other text gives the error toast, and a null result throws.
	 */
	public void getResultsFromRate(String result)
	{
		pD.dismiss();
		
		if(result.equals("OK"))
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder
					.setTitle(getString(R.string.sent_rate))
					.setMessage(getString(R.string.ok_rate))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d,int arg1) {
							d.dismiss();
						}		
					  });
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
		}
		else
		{
			Toast.makeText(Act_end_book.this, getString(R.string.error) , Toast.LENGTH_LONG).show();
		}
		
	}
	

	/**
	 * Writes the bookmark of book_id with -1, 0, an empty JSON array and the current GMT time,
	 * then opens the book's info screen and closes this one.
	 */
	public void restartBook()
	{
		//timestamp
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
		// The time of day is formatted in GMT, and year, month and day below are read in GMT too.
		df.setTimeZone(TimeZone.getTimeZone("gmt"));
		// Formatted before the calendar is read, so both halves come from nearly the same instant.
		String gmtTime = df.format(new Date());
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(System.currentTimeMillis());		
		
		// The year is counted from 1900 and the month from 0, hence the +1900 and +1. For March
		// 2014 these give 114 and 2, which become "2014-03".
		int year = cal.get(Calendar.YEAR) - 1900;
		int month = cal.get(Calendar.MONTH)+1;
		String monthString;
		// Pads to two digits: 3 becomes "03", 12 stays "12".
		if(month <= 9)
			monthString = "0"+Integer.toString(month);
		else 
			monthString = Integer.toString(month);
		
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String dayString;
		// Same padding for the day: 7 becomes "07".
		if(day <= 9)
			dayString = "0"+Integer.toString(day);
		else
			dayString = Integer.toString(day);
		
		// Gives "yyyy-MM-dd HH:mm:ss".
		String timestamp = Integer.toString(year+1900)+"-"+monthString+"-"+dayString+" "+gmtTime;
		
		((Db_library_global) getApplication()).getLibDBHelper().updateBookmark(book_id, -1, 0, new JSONArray(), timestamp);		
		
		// Read back after the update, so the Intent carries the rewritten record.
		data_book book = ((Db_library_global) getApplication()).getLibDBHelper().retrieveBook(book_id);
		
		Intent i = new Intent(this, Act_book_info.class);
		i.putExtra("book", book);
		i.putExtra("firstTime", true);
		startActivity(i);
		// Finishing keeps Back from returning to this end screen.
		finish();
	}
	
	/**
	 * Not cancelable, so the user must answer yes or no; yes shares a text link to the book's
	 * catalogue page with the book title as subject, through the system chooser.
	 */
	public void createSocialDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setTitle(getString(R.string.share))
				.setMessage(getString(R.string.wanna_share))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d,int arg1) {			
						
						 // The shared text is a catalogue web address ending in book_id.
						 String url = "http://www.bookshop.example/catalogo/book/"+book_id;

						 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						 intent.setType("text/plain");
						 intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
								 ((Db_library_global) getApplication()).getLibDBHelper().retrieveBookTitle(book_id));
						 intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
						 startActivity(Intent.createChooser(intent,
								 getString(R.string.share)));		
					}		
				  }).setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface d,int arg1) {
					    	  d.dismiss();
					      }		
				  });
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
	
	/**
	 * Shows a fixed "Server timeout" toast.
	 */
	public void timeout()
	{
		Toast.makeText(this, "Server timeout", Toast.LENGTH_LONG).show();
	}
	
}
