/*
 * Lists a book's reviews in pages of 10 fetched by Contr_getRatings_task from the current offset.
 * updateList receives each answer: the first builds the adapter over the ratings list, later ones
 * append to that same list and refresh it. After each answer a load-more footer button appears
 * whenever the count is a nonzero multiple of 10; it requests the next page and swaps itself for a
 * spinner footer. The list is kept in the saved state so a recreation shows it again without
 * refetching.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_getRatings_task;
import it.ixroto.inbooki.controllers.Item_ratings_adapter;
import it.ixroto.inbooki.data_structures.data_rate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Act_market_sheet_reviews extends ListActivity 
{
	/**
	 * Null until the first good answer; the adapter is built over this same list, so appended
	 * items show after a refresh.
	 */
	private ArrayList<data_rate> ratings;
	private String bookUniqueId;
	/**
	 * Equals ratings.size() after each good answer and is the start of the next page: 10 ratings
	 * make the next request begin at 10.
	 */
	private int offset = 0;
	
	private ProgressBar pBar;
	/**
	 * Footer spinner, created by the load-more click and removed at the start of the next
	 * updateList.
	 */
	private ProgressBar pBarMore;
	
	/**
	 * Decides whether an answer builds the adapter or appends to the existing list.
	 */
	private boolean firstLoad = true;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_sheet_reviews);
		
		// Only phones are locked to portrait and get the styled action bar.
		if(!getResources().getBoolean(R.bool.isTablet))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				ActionBar bar = getActionBar();
				
		        TextView abTitle = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
		        if (abTitle != null) {
					abTitle.setTextColor(Color.WHITE);
				}
		        bar.setTitle("Inbooki"); 
		        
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
		}
		
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			this.bookUniqueId = extras.getString("bookUniqueId");
			
			pBar = (ProgressBar) this.findViewById(R.id.pB);
			
			// A transparent cache hint keeps the list background from turning dark while
			// scrolling.
			getListView().setCacheColorHint(Color.TRANSPARENT);
			
			// On recreation the saved list is shown again instead of being refetched: it goes through
			// updateList as a first load, which brings back the load-more button too. When the first
			// fetch had not answered yet, no list was saved and the fetch starts again.
			if(savedInstanceState != null && savedInstanceState.getSerializable("ratings") != null)
			{
				Map<String, Object> saved = new HashMap<String, Object>();
				saved.put("result", "OK");
				saved.put("ratings", savedInstanceState.getSerializable("ratings"));
				updateList(saved);
			}
			else
			{
				//lancia l'attivita di download delle recensioni		
		    	Contr_getRatings_task task = new Contr_getRatings_task(this, bookUniqueId, offset, 10);
		    	// First page: offset 0, 10 items.
		    	task.execute();
			}
		}
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("ratings", ratings);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				// Other menu items return false without calling the superclass.
				result = false;
		}

		return result;
	}
	
	public void updateList(Map<String, Object> result)
	{
		// Both spinners are cleared on every answer, good or bad.
		pBar.setVisibility(View.GONE);
		getListView().removeFooterView(pBarMore);
		
		if(firstLoad)
		{
			firstLoad = false;
			// Comparing from the literal avoids a NullPointerException when "result" is missing.
			if("OK".equals(result.get("result")))
			{
				ratings = (ArrayList<data_rate>) result.get("ratings");
				offset = ratings.size();
				
				Item_ratings_adapter adapter = new Item_ratings_adapter(getApplicationContext(), ratings);
		 		getListView().setAdapter(adapter);
			}
			else
			{
				Toast.makeText(Act_market_sheet_reviews.this, getString(R.string.error_in_reviews), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			if("OK".equals(result.get("result")))
			{
				Toast.makeText(Act_market_sheet_reviews.this, getString(R.string.ok_loading_more_reviews), Toast.LENGTH_SHORT).show();
				ArrayList<data_rate> newRatings = (ArrayList<data_rate>) result.get("ratings");
				
				for (int i = 0; i < newRatings.size(); i++)
				{
					ratings.add(newRatings.get(i));
				}
				
				// The cast assumes the list's adapter is a HeaderViewListAdapter wrapping the one
				// built on first load, which is the one notified.
				offset = ratings.size();
				
				((BaseAdapter) ((HeaderViewListAdapter) this.getListView().getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Act_market_sheet_reviews.this, getString(R.string.error_in_reviews), Toast.LENGTH_LONG).show();
			}
		}
		
		if(ratings != null)
		{
			// A full last page suggests more may exist: 20 ratings add the button, 23 or 0 do not.
			if((ratings.size() != 0) && (ratings.size()%10 == 0))
	 		{
	 			//button load more	 		
	 			Button btnLoadMore = new Button(this);
	 			btnLoadMore.setText(getString(R.string.load_more));
	 			btnLoadMore.setBackgroundResource(R.drawable.custom_button);
	 			btnLoadMore.setOnClickListener(new Button.OnClickListener() {
	 				
	 				public void onClick(View v) {
	 					Contr_getRatings_task task = new Contr_getRatings_task(Act_market_sheet_reviews.this, bookUniqueId, offset, 10);
	 			    	task.execute();
	 			    	
	 			    	Toast.makeText(Act_market_sheet_reviews.this, getString(R.string.loading_more_reviews), Toast.LENGTH_SHORT).show();
	 			    	
	 			    	// The button gives way to a spinner footer until the answer comes.
	 			    	getListView().removeFooterView(v);
	 			    	// Stored in pBarMore so the next updateList can remove this spinner.
	 			    	getListView().addFooterView(pBarMore = new ProgressBar(Act_market_sheet_reviews.this));
	 				}
	 			});
	 			// Added after the adapter is set, so it sits below the last review.
	 			getListView().addFooterView(btnLoadMore);
	 		}
		}
	}
}
