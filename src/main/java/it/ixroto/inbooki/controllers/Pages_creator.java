/*
 * Splits a book's chapter blocks into screen-sized pages on a background thread and hands the
 * result to the reading activity. The background step walks each block and cuts text and title
 * items into alignment pieces with divide. It asks each piece for its view, given the height left,
 * and opens a new page whenever a view reports it does not fit, continuing the item from the
 * character index where it stopped. Alongside the page layouts it builds per-page start locations,
 * per-page character counts and the sound cues met on each page. onPostExecute passes these lists,
 * with the onward value, to the activity, so they are complete only after the background step
 * ends.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannedString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_book;
import it.ixroto.inbooki.activities.Act_zoomable_image;
import it.ixroto.inbooki.data_structures.data_block_item;
import it.ixroto.inbooki.data_structures.data_block_item_sound;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_chapter_block;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;

public class Pages_creator extends AsyncTask<Void, Void, Void> {
	private Act_book father;
	private ArrayList<data_chapter_block> blocks;
	/**
	 * Start location of each page: the first entry is 0, and each overflow appends the previous
	 * entry plus the offset consumed since then.
	 */
	private ArrayList<Integer> locations;
	/**
	 * Character count per page, summed from the pIChars each view reports; its last entry belongs
	 * to the page being filled.
	 */
	private ArrayList<Integer> cPages;
	/**
	 * Finished page layouts, with an empty layout at the front and another appended at the end.
	 */
	private ArrayList<LinearLayout> lLayouts;
	private DisplayMetrics dm;
	private SharedPreferences prefs;
	private String book_id;
	private int onward;
	private data_book_cond bookmark;
	/**
	 * Sound cues, each tagged with the page index and that page's character count at the moment
	 * the sounding item was placed.
	 */
	private ArrayList<data_block_item_sound> sounds;
	private Context context;

	/**
	 * Stores the inputs and opens the "userPrefs" preferences, from which the font size is read
	 * during layout.
	 */
	public Pages_creator(Act_book father, DisplayMetrics dm, String book_id, ArrayList<data_chapter_block> blocks, int onward, data_book_cond bookmark){
		this.father = father;
		this.context = father.getApplicationContext();
		this.dm = dm;
		this.book_id = book_id;
		this.blocks = blocks;
		this.onward = onward;
		this.bookmark = bookmark;
		this.prefs = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Lays out every block into pages. In each block only the first item with show below 2 that
	 * yields at least one piece is used; the doneWithThisBlock flag skips the rest of that block's
	 * items.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		locations = new ArrayList<Integer>();
		cPages = new ArrayList<Integer>();
		lLayouts = new ArrayList<LinearLayout>();
		sounds = new ArrayList<data_block_item_sound>();
		// Preference font size, 16 by default, raised by a step that depends on the screen
		// diagonal.
		int font = getFont(prefs.getInt("font_int",16));
		int padding = 15;
		if (context.getResources().getBoolean(R.bool.isTablet)){
			padding = 35;
		}
		LinearLayout page = new LinearLayout(context);
		page.setPadding(0, padding, 0, padding);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Height available for content is the screen height minus top and bottom padding, e.g.
		// 1920 − 2×15 = 1890 on a phone.
		int usableHeigh = dm.heightPixels - padding*2;
		int remainedHeight = usableHeigh;
		int screenWidth = dm.widthPixels;			
		// The seed entries pair with the empty layout at index 0 of lLayouts: location 0 and zero
		// characters.
		locations.add(0);
		cPages.add(0);
		lLayouts.add(new LinearLayout(context));
		// Offset placed on the current page since its start location was recorded: character
		// indexes from text and one unit per media item.
		int toAddLocations = 0;
		for (int i = 0; i < blocks.size(); i++){
			ArrayList<data_block_item> curItemsList = blocks.get(i).getItems();
			String block_type = blocks.get(i).getType();
			boolean doneWithThisBlock = false;
			for (int j = 0; j < curItemsList.size(); j++){
				data_block_item toDivide_item = curItemsList.get(j);
				if (toDivide_item.getShow() < 2 && !doneWithThisBlock){
					ArrayList<data_block_item> dividedItems = new ArrayList<data_block_item>();
					// Text and title content is cut at alignment tags so each piece can get its
					// own gravity; other block types are laid out whole.
					if (block_type.equals("text") || block_type.equals("title")){
						dividedItems = divide(toDivide_item.getContent().toString(), toDivide_item.getConditions(), toDivide_item.getShow(), toDivide_item.getSound());
					}else{
						dividedItems.add(toDivide_item);
					}
					for (int y = 0; y < dividedItems.size(); y++) {
						data_block_item cur_item = dividedItems.get(y);
						int lastCharInd = 0;
						doneWithThisBlock = true;
						// getView reports whether the view fits in remainedHeight, the last
						// character index it reached, how many characters it shows, an optional
						// sound and the height left over.
						Map<String, Object> map = cur_item.getView(remainedHeight, father, lastCharInd, screenWidth, usableHeigh, block_type, book_id, font);
						boolean fits = (boolean) map.get("fits");
						lastCharInd	= (int) map.get("lastCharInd");
						int pIChars = (int) map.get("pIChars");
						String sound = (String) map.get("sound");
						
						if (block_type.equals("text")){							
							TextView t = (TextView) map.get("view");
							if (cur_item.getShow() <= 1){
								t.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										father.showUi();
									}
								});
							}
							setAlignment(cur_item, t);
							// lLayouts.size()-1 is the index of the open page among real pages,
							// because the leading placeholder is in the list and the open page is
							// not yet.
							if (sound!=null){
								sounds.add(new data_block_item_sound(lLayouts.size()-1, cPages.get(cPages.size()-1), sound));
							}							
							page.addView(t);
							// the item overflows: close the current page and continue it on a new one
							while (!fits){
								// On the first pass remainedHeight is still the space left before
								// this item, so the view is dropped only when the page was already
								// full and getView placed nothing (lastCharInd of -1).
								if (remainedHeight == 0 && lastCharInd == -1){
									page.removeView(t);
								}
								t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								lLayouts.add(page);
								page = new LinearLayout(context);
								page.setPadding(0, padding, 0, padding);
								page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								page.setOrientation(LinearLayout.VERTICAL);
								// New start = previous start + offset from earlier items on the
								// page + lastCharInd + 1; e.g. start 0, offset 120 and lastCharInd
								// 45 give 166.
								int tempLocation = locations.get(locations.size()-1);
								locations.add(lastCharInd + toAddLocations + 1 + tempLocation);
								// The finished page's count is closed before a zero entry is
								// opened for the new page.
								cPages.set(cPages.size()-1, cPages.get(cPages.size()-1)+pIChars);
								cPages.add(0);
								toAddLocations = 0;
								remainedHeight = dm.heightPixels - padding*2;
								// Continues the same item from lastCharInd on a full-height page;
								// this repeats until the remainder fits.
								map = cur_item.getView(remainedHeight, father, lastCharInd, screenWidth, usableHeigh, block_type, book_id, font);
								fits = (boolean) map.get("fits");
								lastCharInd = (int) map.get("lastCharInd");
								pIChars = (int) map.get("pIChars");
								t = (TextView) map.get("view");
								if (cur_item.getShow() <= 1){
									t.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											father.showUi();
										}
									});
								}
								setAlignment(cur_item, t);
								page.addView(t);
							}
							// The last fragment's characters go to the open page, its lastCharInd
							// joins the location offset, and its leftover height carries over to
							// the next item.
							cPages.set(cPages.size()-1, cPages.get(cPages.size()-1)+pIChars);
							toAddLocations = toAddLocations + (int) map.get("lastCharInd");
							remainedHeight = (int) map.get("remainedHeigh");							
						}
						// Titles take the same overflow steps as text.
						if (block_type.equals("title")){
							TextView t = (TextView) map.get("view");
							if (cur_item.getShow() <= 1){
								t.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										father.showUi();								
									}
								});
							}
							if (sound!=null){
								sounds.add(new data_block_item_sound(lLayouts.size()-1, cPages.get(cPages.size()-1), sound));
							}
							setAlignment(cur_item, t);
							page.addView(t);
							while (!fits){
								if (remainedHeight == 0 && lastCharInd == -1){
									page.removeView(t);
								}
								t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
								lLayouts.add(page);
								page = new LinearLayout(context);
								page.setPadding(0, padding, 0, padding);
								page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								page.setOrientation(LinearLayout.VERTICAL);
								int tempLocation = locations.get(locations.size()-1);
								locations.add(lastCharInd + toAddLocations + 1 + tempLocation);
								cPages.set(cPages.size()-1, cPages.get(cPages.size()-1)+pIChars);
								cPages.add(0);
								toAddLocations = 0;
								remainedHeight = dm.heightPixels - padding*2;
								map = cur_item.getView(remainedHeight, father, lastCharInd, screenWidth, usableHeigh, block_type, book_id, font);
								fits = (boolean) map.get("fits");
								lastCharInd = (int) map.get("lastCharInd");
								pIChars = (int) map.get("pIChars");
								t = (TextView) map.get("view");
								if (cur_item.getShow() <= 1){
									t.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											father.showUi();							
										}
									});
								}
								setAlignment(cur_item, t);
								page.addView(t);
							}
							cPages.set(cPages.size()-1, cPages.get(cPages.size()-1)+pIChars);
							toAddLocations = toAddLocations + (int) map.get("lastCharInd");
							remainedHeight = (int) map.get("remainedHeigh");							
						}
						// Images and videos skip the view-removal check used for text.
						if (block_type.equals("image") || block_type.equals("video")){		
							ImageView v = (ImageView) map.get("view");
							// A tap opens the image zoom screen or a YouTube intent, and a long
							// press brings up the reader UI.
							if (cur_item.getShow() <= 1){
								if (block_type.equals("image")){
									v.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(context, Act_zoomable_image.class);
											intent.putExtra("book_id", book_id);
											intent.putExtra("image", cur_item.getContent());
											father.startActivity(intent);
										}
									});
								}else if (block_type.equals("video")){
									v.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// The vnd.youtube scheme with the content as video id
											// targets a YouTube handler; the id is also passed as
											// VIDEO_ID.
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + cur_item.getContent().toString()));
											intent.putExtra("VIDEO_ID", cur_item.getContent().toString());
											father.startActivity(intent);
										}
									});
								}
								v.setOnLongClickListener(new OnLongClickListener() {
									@Override
									public boolean onLongClick(View v) {
										father.showUi();
										// Returning false leaves the long press unconsumed.
										return false;
									}
								});
							}
							if (sound!=null){
								sounds.add(new data_block_item_sound(lLayouts.size()-1, cPages.get(cPages.size()-1), sound));
							}
							page.addView(v);
							while (!fits){
								lLayouts.add(page);
								page = new LinearLayout(context);
								page.setPadding(0, padding, 0, padding);
								page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								page.setOrientation(LinearLayout.VERTICAL);
								int tempLocation = locations.get(locations.size()-1);
								locations.add(lastCharInd + toAddLocations + 1 + tempLocation);
								cPages.set(cPages.size()-1, cPages.get(cPages.size()-1)+pIChars);
								cPages.add(0);
								toAddLocations = 0;
								remainedHeight = dm.heightPixels - padding*2;
								map = cur_item.getView(remainedHeight, father, lastCharInd, screenWidth, usableHeigh, block_type, book_id, font);
								fits = (boolean) map.get("fits");
								lastCharInd = (int) map.get("lastCharInd");	
								pIChars = (int) map.get("pIChars");
								ImageView nextView = (ImageView) map.get("view");
								if (cur_item.getShow() <= 1){
									if (block_type.equals("image")){
										nextView.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(context, Act_zoomable_image.class);
												intent.putExtra("book_id", book_id);
												intent.putExtra("image", cur_item.getContent());
												father.startActivity(intent);
											}
										});
									}else if (block_type.equals("video")){
										nextView.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + cur_item.getContent().toString()));
												intent.putExtra("VIDEO_ID", cur_item.getContent().toString());
												father.startActivity(intent);
											}
										});
									}
									nextView.setOnLongClickListener(new OnLongClickListener() {
										@Override
										public boolean onLongClick(View v) {
											father.showUi();
											return false;
										}
									});
								}
								page.addView(nextView);
							}
							cPages.set(cPages.size()-1, cPages.get(cPages.size()-1)+pIChars);
							// A media item adds one unit to the location offset instead of a
							// character index.
							toAddLocations = toAddLocations + 1;
							remainedHeight = (int) map.get("remainedHeigh");													
						}
					}	
				}		
			}		
		}	
		// Closes the last open page, then appends an empty trailing layout to match the leading
		// one.
		lLayouts.add(page);
		lLayouts.add(new LinearLayout(context));
		return null;
	}

	/**
	 * Runs on the UI thread after the layout pass and hands over every collected list.
	 */
	@Override
	protected void onPostExecute(Void result) {
		father.getResultsFromPagesCreator(locations,cPages,lLayouts,onward, sounds);
	}
	
	/**
	 * Adds to the font size by screen diagonal in inches: 0 below 5, 4 between 5 and 9, 7 above 9,
	 * and exactly 5 or 9 adds 0. E.g. 1080×1920 at 400 dpi is about 2.7 by 4.8 inches, a 5.5-inch
	 * diagonal, so 16 becomes 20.
	 */
	private int getFont(int font){
		DisplayMetrics dm = new DisplayMetrics();
		father.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixels divided by dpi gives inches per side, and the diagonal follows by Pythagoras.
		double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
		int plus = 0;
        if (screenInches < 5){
        	plus = 0;
        }
        if (screenInches > 5 && screenInches < 9){
        	plus = 4;
        }
        if (screenInches > 9){
        	plus = 7; 
        }
		return font + plus;
	}
	
    /**
     * Turns an item's HTML into spanned pieces split at alignment tags, each a new item with the
     * given conditions, show value and alignment; only the first piece carries the sound. Chapter
     * links and matching book links are first rewritten into lnk and mrk tags, which reach the
     * link tag handler during parsing.
     */
    public ArrayList<data_block_item> divide(String string, JSONArray conditions, int show, String sound) {
    	ArrayList<data_block_item> list = new ArrayList<data_block_item>();
    	//prepare tokenized version
    	String tokenized = string.replaceAll("<right>", "|&R|").replaceAll("</right>", "|&!R|").replaceAll("<center>", "|&C|").replaceAll("</center>", "|&!C|").replaceAll("<left>", "|&L|").replaceAll("</left>", "|&!L|");
		int j = 0;
		// Each pass searches from the start and renames one "a chapterid" occurrence, so the loop
		// ends when none remain.
		while (j != -1){    		
    		j = tokenized.indexOf("a chapterid");
    		if (j != -1){
    			//divide the initial chain
    			String p1 = tokenized.substring(0, j+12);
    			p1 = p1.replace("a chapterid", "lnk");
    			int index = tokenized.indexOf("</a>", j);
    			// p2 ends at "</a" without its ">"; its "/a" becomes "/lnk=" plus the quoted id,
    			// quotes included, so the closing tag names the same id as the opening tag.
    			String p2 = tokenized.substring(j+12, index+3);
    			int start = p2.indexOf("\"");
    			int end = p2.indexOf("\"",start+1);
    			p2 = p2.replace("/a", "/lnk=" +  p2.substring(start, end+1));
    			String p3 = tokenized.substring(index+3,tokenized.length());
    			//reunite
    			tokenized = p1+p2+p3;
    		}
    	}
		int k = 0;
    	while (k != -1){    		
    		// This search resumes at k, because links that are not rewritten stay in the text.
    		k = tokenized.indexOf("a href", k);
    		if (k != -1){
    			//divide the initial chain
    			String p1 = tokenized.substring(0, k+7);
    			p1 = p1.replace("a href", "mrk");
    			// The URL is read between the quote at k+7 and the next quote, which assumes the
    			// form a href="...".
    			int index = tokenized.indexOf("\"", k+9);
    			String url = tokenized.substring(k+8, index);
    			// Only links to this site prefix that contain "book" are rewritten, keyed by their
    			// last path segment. Both the opening and its own closing tag become mrk=segment.
    			if ( url.contains("http://www.bookreader.example/") && url.contains("book")){
        			String p2 = url.substring(url.lastIndexOf("/")+1,url.length());
        			String p3 = ">" + tokenized.substring(index+2,tokenized.length());
        			// quoteReplacement keeps any $ or \ in the segment literal inside
        			// replaceFirst.
        			p3 = p3.replaceFirst("</a", Matcher.quoteReplacement("</mrk=" +  p2));
        			//reunite
        			tokenized = p1+p2+p3;	
    			}else{
    				// Steps past a link that is left unchanged so the next search finds the
    				// following one.
    				if (k+1 < tokenized.length()){
    					k = k+1;
    				}
    			}
    		}
    	}
    	// get span
    	SpannedString realContent = new SpannedString(Html.fromHtml(tokenized, null, new Contr_link_handler(context, father, book_id, bookmark)));    	    	
    	
    	int i = 0;    	
    	char align = 'J';
    	int starting = 0;
    	boolean first = true;
		// Scans the text for markers; e.g. "ab|&C|cd|&!C|ef" gives "ab" (J), "cd" (C) and "ef"
		// (J).
		while (i != -1){
			i = realContent.toString().indexOf("|&", i);		    	
			if (i != -1){	    		
				// A closing marker always ends a piece, even an empty one, and alignment then
				// returns to justified 'J'.
				if (realContent.charAt(i+2)=='!'){
					data_block_item item;
					if (first){
						item = new data_block_item(realContent.subSequence(starting, i), conditions, Character.toString(align), sound);
						first = false;
					}else{
						item = new data_block_item(realContent.subSequence(starting, i), conditions, Character.toString(align));
					}
					item.setShow(show);
					list.add(item);
					starting = i + 5;
					i = starting;
					align = 'J';
	    		}else{
					// Text before an opening marker becomes a piece only if it is not empty.
					if (i!=starting){
						data_block_item item;
						if (first){
							item = new data_block_item(realContent.subSequence(starting, i), conditions, Character.toString(align), sound);
							first = false;
						}else{
							item = new data_block_item(realContent.subSequence(starting, i), conditions, Character.toString(align));
						}
		    			list.add(item);
		    			item.setShow(show);
					}
							
		    		starting = i + 4;
		    		align = realContent.charAt(i+2);
		    		// Advances by one so the next search starts past this marker's "|&".
		    		i = i+1;
	    		}	    		
	    	}	
		}	
    	
		// Text after the last marker becomes the final piece, and it carries the sound if no piece
		// was emitted before.
		if (starting != tokenized.length()){	
			data_block_item item;
			if (first){
				item = new data_block_item(realContent.subSequence(starting, realContent.length()), conditions, Character.toString(align), sound);
			}else{
				item = new data_block_item(realContent.subSequence(starting, realContent.length()), conditions, Character.toString(align));
			}
			list.add(item);
			item.setShow(show);
		}
		
		return list;
    }

    /**
     * Maps the piece's parameter to gravity: R to right, C to center, anything else (L or the
     * default J) to left.
     */
    public void setAlignment(data_block_item cur_item, TextView t){
    	if (cur_item.getParam().equals("R")){
			t.setGravity(Gravity.RIGHT);
		}else if (cur_item.getParam().equals("C")){
			t.setGravity(Gravity.CENTER);
		}else{
			t.setGravity(Gravity.LEFT);
		}
    }
}
