package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Activable_pager;
import it.ixroto.inbooki.controllers.Contr_book_pager_adapter;
import it.ixroto.inbooki.controllers.Contr_book_pager_listener;
import it.ixroto.inbooki.controllers.Contr_chapters_db;
import it.ixroto.inbooki.controllers.Contr_conditions_controller;
import it.ixroto.inbooki.controllers.Contr_parser_content;
import it.ixroto.inbooki.controllers.Contr_setBookmark_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.controllers.Pages_creator;
import it.ixroto.inbooki.controllers.Translator;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_block_item;
import it.ixroto.inbooki.data_structures.data_block_item_sound;
import it.ixroto.inbooki.data_structures.data_book;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_chapter_block;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Acts as its own click, seek bar and MediaPlayer listener: onClick serves the visual option
 * controls, the seek bar callbacks serve the chapter history bar, and onPrepared/onCompletion
 * drive the chapter playlist, with onPrepared also starting the per-page sound players.
 */
public class Act_book extends Activity implements OnClickListener, OnSeekBarChangeListener, OnPreparedListener, OnCompletionListener{

	
/*................................................................................Attributes...*/
		
	private Contr_conditions_controller controller;
	/**
	 * Pager item n shows content page n-1. Item 1 is the first content page and the chapter's last
	 * page is at adapter size minus 2, so the adapter holds one extra item before and one after
	 * the content pages.
	 */
	private Activable_pager pager;
	/**
	 * Title label, used only on the pre-11 layout, where it stands in for the hidden action bar
	 * and is toggled by showUi.
	 */
	private TextView title;
	/**
	 * Label showing the history position as "current/total", written by updatePosition.
	 */
	private TextView position;
	/**
	 * Seek bar over the history entries; dragging it jumps to an earlier or later chapter when the
	 * touch is released.
	 */
	private SeekBar chap_seeker;
	/**
	 * Footer holding the history bar and label; hidden at start and toggled by taps through
	 * showUi.
	 */
	private LinearLayout footer;
	
	/**
	 * Inline visual options panel, used on phones only; tablets show the same controls in a popup
	 * built from the menu.
	 */
	private LinearLayout visual;
	/**
	 * These controls are bound by initializeVisualOptions, and onClick compares view ids against
	 * them, so that method must have run before any click reaches onClick.
	 */
	private SeekBar bright_seeker;
	private ImageView font_plus;
	private ImageView font_minus;
	private ImageView p_bla;
	private ImageView p_whi;
	private ImageView p_def;
	private ImageView p_aut;
	/**
	 * Upper bound for font_int; onCreate lowers it to 24 on phones.
	 */
	private int max_font = 30;
	
	/**
	 * Indeterminate, non-cancelable dialog opened by showChapter while pages are built and closed
	 * in getResultsFromPagesCreator.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Replaced by setVisual for each paper choice; with the black paper it runs from alpha 1 to 1,
	 * so the pager shows no visible fade.
	 */
	private Animation fadeIn;
	private Animation fadeOut;
	
	private Contr_setBookmark_task setBookmark;

	/**
	 * Book id taken from the "id" extra; it keys every database call and the folders for sounds
	 * and paper images.
	 */
	private String book_id;
	
	/**
	 * Bookmark loaded from the library database: current chapter id, page location, history as a
	 * JSONArray of {"ChapterID","Conditions"} objects and the reading conditions. It is shared by
	 * every navigation method.
	 */
	private data_book_cond bookmark;
	
	/**
	 * Chapter on screen. -1 means nothing has been read yet; a stored 0 is turned into -1 both in
	 * getOfflineBookmark and in continueSearch.
	 */
	private int actual_chapter_id;
	/**
	 * Chapters from getFreeChapters; continueSearch tests them as candidates next to the current
	 * chapter's successors, but they do not count as normal successors.
	 */
	private ArrayList<Integer> freeIds;
	
	private Contr_chapters_db chap_dbHelper;
	/**
	 * One entry per content page holding the location value saved in the bookmark; content page k
	 * has locations.get(k).
	 */
	private ArrayList<Integer> locations;
	/**
	 * Character count of each content page, read by getPageChars to time page sounds.
	 */
	private ArrayList<Integer> cPages;
	/**
	 * Parsed blocks of the current chapter, each with items whose show flag showChapter sets
	 * before paging.
	 */
	private ArrayList<data_chapter_block> blocks;
	private Contr_parser_content chapterHandler;
	
	/**
	 * The "userPrefs" store, holding font_int, paper, authToken, nDesc and mRTime.
	 */
	private SharedPreferences prefs;
	/**
	 * Page layouts of the current chapter; setVisual recolours their text views. Null until the
	 * first chapter has been paged.
	 */
	private ArrayList<LinearLayout> cur_layouts = null;
	
	private WindowManager.LayoutParams lp;
	private Float brightness;
	
	/**
	 * True while the shown chapter is one of freeIds; set in showChapter and read when moving
	 * forward.
	 */
	private boolean inFreeChapter = false;
	/**
	 * "dummy" is the default when no token is stored, and saveOnlineBookmark then keeps the
	 * bookmark local only.
	 */
	private String authToken;
	/**
	 * When true, the next forward move steps to the following history entry instead of choosing a
	 * new chapter.
	 */
	private boolean inHistory;
	/**
	 * True when the activity was recreated from saved state; getResultsFromPagesCreator then
	 * reschedules page sounds once and clears it.
	 */
	private boolean configChanged = false;
	private ArrayList<data_block_item_sound> cur_sounds = null;
	/**
	 * Saved across recreation; while true, getResultsFromPagesCreator does not restart the chapter
	 * playlist, since the retained player keeps playing.
	 */
	private boolean isPlayingSound = false;
	/**
	 * True while the market sheet child (request 512) is open; onCreate then skips reloading the
	 * bookmark and onActivityResult takes over.
	 */
	private boolean inMSheet = false;
	
	/**
	 * Player for the chapter playlist; handed from one instance to the next through
	 * onRetainNonConfigurationInstance, so playback survives a configuration change.
	 */
	private MediaPlayer playerBack;
	private ActionBar actionbar;
	/**
	 * Single-chapter mode, set when the intent carries "chapId": back finishes without saving, and
	 * onSaveInstanceState writes no bookmark.
	 */
	private boolean showOnlyOne = false;
	/**
	 * Chapter ids for the index screen; when empty the index menu item is hidden.
	 */
	private ArrayList<Integer> idsForIndex;
	
	/**
	 * Timers scheduled by setTimer for the current page's sounds; killTimers cancels them and sets
	 * the list back to null.
	 */
	private ArrayList<Timer> cur_timersItems = null;
	/**
	 * Players created for page sounds, kept so stopPlayback and onDestroy can stop and reset them.
	 */
	private ArrayList<MediaPlayer> cur_players = null;
	/**
	 * JSON array of sound file names played in turn by playerBack; cleared whenever a chapter
	 * change stops playback.
	 */
	private JSONArray playlist;
	/**
	 * Index of the playlist entry playing; saved across recreation and wrapped to 0 at the end by
	 * onCompletion.
	 */
	private int playPosition = 0;
	/**
	 * Result of controller.getVisualWeather for the current chapter; values 1 to 4 pick a weather
	 * overlay in setVisual, any other value adds none.
	 */
	private int visualWeather = 0;
	
	/**
	 * Index into the bookmark history of the chapter on screen. It equals the history length while
	 * a newly chosen chapter is shown and not yet appended, and stays -1 until a chapter is found
	 * in the history or chosen.
	 */
	private int positionInHistory = -1;
	/**
	 * 1 while a fork or wait child is open, 2 while the index is open, 0 otherwise. It is saved
	 * across recreation so getOfflineBookmark can tell whether a child result is still pending.
	 */
	private int hasChild = 0;
	/**
	 * Text size used when paging, moved in steps of 2 between 14 and max_font by onClick.
	 */
	private int font_int;
	
	private Translator translator;
	
	/*.....................................................................................onCreate*/
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All setup runs only when the intent has extras; without them no layout is set and the
		// fields stay null.
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
		
			book_id = extras.getString("id");
			
			// Only the presence of "chapId" is tested here; its value is read later when the
			// chapter is shown.
			if(extras.containsKey("chapId")){
				showOnlyOne = true;
			}
			
			// Pre-11 devices get a full-screen layout with its own title label; 11 and later get
			// an overlay action bar layout. The two layouts use different view ids, so every view
			// is looked up in both branches.
			if(android.os.Build.VERSION.SDK_INT < 11){
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.activity_book_7);
			    visual = (LinearLayout)findViewById(R.id.visual_7);
			    pager = (Activable_pager)findViewById(R.id.book_pager_7);
			    title = (TextView)findViewById(R.id.book_title);
			    position = (TextView)findViewById(R.id.position_7);
			    chap_seeker = (SeekBar)findViewById(R.id.book_seek_chapters_7);
			    footer = (LinearLayout)findViewById(R.id.book_footer_7);
			    title.setText(((Db_library_global)getApplication()).getLibDBHelper().retrieveBookTitle(book_id));
			    title.setVisibility(View.GONE);
			}
			
			if(android.os.Build.VERSION.SDK_INT >= 11){
			    
			    // Window features must be requested before setContentView, so the overlay request
			    // comes first.
			    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			    setContentView(R.layout.activity_book_11);
			    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    
			    actionbar = getActionBar();
			    // Looks up the platform's own action bar title view by name to colour it white;
			    // the lookup can return null, which is why the colour is set only on a found view.
			    int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			    TextView tv = (TextView) findViewById(actionBarTitle);
			    if(tv != null){
			    	tv.setTextColor(Color.WHITE);
			    }
			    // The action bar starts hidden and, like the footer, is shown only by a tap
			    // through showUi.
			    actionbar.hide();
			    if(android.os.Build.VERSION.SDK_INT >= 14){
			    	actionbar.setHomeButtonEnabled(true);
			    	getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
				}
			    actionbar.setDisplayShowHomeEnabled(true);
			    actionbar.setDisplayHomeAsUpEnabled(true);
			    
			    Drawable backgr = this.getResources().getDrawable(R.drawable.abar);
			    actionbar.setBackgroundDrawable(backgr);
			    
			    actionbar.setTitle(((Db_library_global)getApplication()).getLibDBHelper().retrieveBookTitle(book_id));
			    
			    visual = (LinearLayout)findViewById(R.id.visual_11);
			    pager = (Activable_pager)findViewById(R.id.book_pager_11);
			    chap_seeker = (SeekBar)findViewById(R.id.book_seek_chapters_11);
			    position = (TextView)findViewById(R.id.position_11);
			    footer = (LinearLayout)findViewById(R.id.book_footer_11);
			    
			}
			
			
			pager.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			
			// Get the current window attributes and brightness preference
			
		    lp = getWindow().getAttributes();
			// Current window brightness, later turned into the brightness seek bar's starting
			// value.
			brightness = lp.screenBrightness;
			prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
			// Tablets default to 22; phones read the preference again below with a default of 16,
			// so a stored value wins on both.
			font_int = prefs.getInt("font_int", 22);
			
			// Phones are locked to portrait, get a lower font ceiling and use the inline visual
			// panel, bound here once; tablets bind the popup controls each time the visual menu
			// item opens.
			if(!this.getResources().getBoolean(R.bool.isTablet)){
				max_font = 24;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				visual.setVisibility(View.GONE);
				
				font_int = prefs.getInt("font_int", 16);
				
				initializeVisualOptions(visual);
			}
			
			chap_seeker.setOnSeekBarChangeListener(this);
			
			// Tells taps from swipes: a release within 50 px of the press on both axes counts as a
			// tap and toggles the UI. A press at (100,200) released at (130,240) is a tap;
			// released at (160,200) it is a swipe. Returning false lets the pager still handle the
			// gesture.
			pager.setOnTouchListener(new OnTouchListener() {
				 
				private float pointX;
				private float pointY;
				private int tolerance = 50;
				
				@Override
		        public boolean onTouch(View v, MotionEvent event) {
		        	
		            switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN:
		            	pointX = event.getX();
		                pointY = event.getY();
		                break;
		            case MotionEvent.ACTION_UP:
		            	boolean sameX = pointX + tolerance > event.getX() && pointX - tolerance < event.getX();
		                boolean sameY = pointY + tolerance > event.getY() && pointY - tolerance < event.getY();
		                if (sameX && sameY) {
		                    showUi();
		                }
		                break;
		            }
		            return false;
		        }
		    });
			
		    footer.setVisibility(View.GONE);
		    
		    authToken = prefs.getString("authToken", "dummy");
			
		    // initialize objects
		    
		    controller = new Contr_conditions_controller(this);
		    // The chapter database is opened per book, and the free and index chapter lists are
		    // read once for the activity's life.
		    chap_dbHelper = new Contr_chapters_db(this, book_id);
		    freeIds = chap_dbHelper.getFreeChapters();
		    idsForIndex = chap_dbHelper.getIndexChapters(this);
		    
		    locations = new ArrayList<Integer>();
		    
		    // Animation added
			
		    fadeIn = new AlphaAnimation(0, 1);
		    fadeIn.setInterpolator(new DecelerateInterpolator());
		    fadeIn.setDuration(1500);
		    
		    fadeOut = new AlphaAnimation(1, 0);
		    fadeOut.setInterpolator(new AccelerateInterpolator());
		    fadeOut.setStartOffset(1000);
		    fadeOut.setDuration(1000);
		    
		    // A player retained from the previous instance is reused, and its listeners are moved
		    // to this instance.
		    playerBack = (MediaPlayer)getLastNonConfigurationInstance();
			
			if (playerBack == null) {
				playerBack = new MediaPlayer();
			}
			// Listeners are set on every creation, because a retained player still points at the
			// instance that created it.
			playerBack.setOnPreparedListener(this);
			playerBack.setOnCompletionListener(this);
			
			// Get Instance State and tag configChanged
			
			if(savedInstanceState != null){
				// A saved bundle means recreation, so the flags and playlist state of the previous
				// instance are restored here.
				configChanged = true;
				inMSheet = savedInstanceState.getBoolean("inMSheet");
				showOnlyOne = savedInstanceState.getBoolean("showOnlyOne");
				isPlayingSound = savedInstanceState.getBoolean("isPlayingSound");
				hasChild = savedInstanceState.getInt("hasChild");
				playPosition = savedInstanceState.getInt("playPosition");
				String playlistText = savedInstanceState.getString("playlist");
				
				// If the saved playlist text fails to parse, playlist stays null.
				if(playlistText != null){
					try {
						playlist = new JSONArray(playlistText);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			this.translator = new Translator(this);
			
			if(showOnlyOne){
				try {
					// Single-chapter mode loads the bookmark only for its reading conditions and
					// shows the requested chapter from its first page, without touching the
					// history position.
					bookmark = ((Db_library_global)getApplication()).getLibDBHelper().retrieveBookConds(book_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int chId = extras.getInt("chapId");
				showChapter(chId, bookmark.getReading_conds(), 2);
			}
			else{
				// Normal mode restores the reading position unless a market sheet result is
				// expected.
				if(!inMSheet){
					getOfflineBookmark();
				}
			}
			
		}
	}
	
	/*.............................................................................................*/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending sound timers are cancelled first so none can start a new player after the
		// existing ones are reset.
		killTimers();
		if(cur_players != null){
			for(int i = 0; i < cur_players.size(); i++){
				MediaPlayer playerItem = cur_players.get(i);
				if(playerItem.isPlaying()){
					playerItem.pause();
					playerItem.stop();
				}
				playerItem.reset();
			}
		}
	}
	
	/*.............................................................................................*/
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys are read back in onCreate when the activity is recreated.
		savedInstanceState.putBoolean("isPlayingSound", isPlayingSound);
		savedInstanceState.putBoolean("showOnlyOne", showOnlyOne);
		savedInstanceState.putInt("hasChild", hasChild);
		savedInstanceState.putInt("playPosition", playPosition);
		
		if(playlist != null)
			savedInstanceState.putString("playlist", playlist.toString());
		
		// Outside single-chapter mode the current position is written to the local database on
		// every state save, with a "yyyy-MM-dd HH:mm:ss" timestamp in GMT.
		if(!showOnlyOne){
			DateFormat df = new SimpleDateFormat("HH:mm:ss");
	 		df.setTimeZone(TimeZone.getTimeZone("gmt"));
	 		String gmtTime = df.format(new Date());
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			cal.setTimeInMillis(System.currentTimeMillis());
			// The year is counted from 1900 and the month from 0, hence the +1900 and +1. Month and
			// day are padded to two digits. Date and time are both taken in GMT.
			int year = cal.get(Calendar.YEAR) - 1900;
			int month = cal.get(Calendar.MONTH) + 1;
			String monthString;
			if(month <= 9)
				monthString = "0" + Integer.toString(month);
			else
				monthString = Integer.toString(month);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			String dayString;
			if(day <= 9)
				dayString = "0" + Integer.toString(day);
			else
				dayString = Integer.toString(day);
			
			String timestamp = Integer.toString(year + 1900) + "-" + monthString + "-" + dayString + " " + gmtTime;
			
			// The pager item is turned into a content page and clamped: with 5 locations, the
			// trailing item 6 gives index 5, lowered to 4. Item 0 gives -1 and saves location 0.
			int index = pager.getCurrentItem() - 1;
			if(index == locations.size()){
				index--;
			}
			int location = 0;
			if(locations.size() != 0 && index != -1){
				location = locations.get(index);
			}
			
			((Db_library_global)getApplication()).getLibDBHelper().updateBookmark(book_id, actual_chapter_id, location, bookmark.getHistory(), timestamp);
		}
		
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	/*.....................................................................Options menu creation.*/
	public boolean onCreateOptionsMenu(Menu menu) {
		// The full menu is used in normal mode; single-chapter mode inflates a smaller menu. The
		// index item is hidden when the book has no index chapters, and pre-11 devices get older
		// icons.
		if(!showOnlyOne){
			getMenuInflater().inflate(R.menu.activity_book, menu);
			if(idsForIndex.size() == 0){
				MenuItem item = menu.findItem(R.id.index);
				item.setVisible(false);
			}
			
			if(android.os.Build.VERSION.SDK_INT < 11){
				MenuItem item0 = menu.findItem(R.id.visual);
				item0.setIcon(R.drawable.visual_old);
				MenuItem item1 = menu.findItem(R.id.index);
				item1.setIcon(R.drawable.index_old);
				MenuItem item2 = menu.findItem(R.id.restart);
				item2.setIcon(R.drawable.restart_old);
				MenuItem item3 = menu.findItem(R.id.reading_cond);
				item3.setIcon(R.drawable.settings_old);
			}
		}else{
			getMenuInflater().inflate(R.menu.activity_book_onlyone, menu);
			if(android.os.Build.VERSION.SDK_INT < 11){
				MenuItem item0 = menu.findItem(R.id.visual);
				item0.setIcon(R.drawable.visual_old);
			}
		}
		return true;
	}
	
	/*.............................................................................................*/
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The field is cleared so this finishing instance no longer holds the player handed to the
		// next one.
		final MediaPlayer instance = playerBack;
		playerBack = null;
		return instance;
	}

	@SuppressLint("NewApi")
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		
		switch (itemId){
			// The home button behaves like the back key.
			case android.R.id.home:
				if(showOnlyOne){
					finish();
				}else{
					closeBook();
				}
				break;
			case R.id.visual:
				// Phones show the inline panel. Tablets inflate a new popup each time and rebind
				// the control fields to its views, so onClick compares against the latest popup.
				if(!this.getResources().getBoolean(R.bool.isTablet)){
					visual.setVisibility(View.VISIBLE);
				}
				else{
					LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		            View popupView = layoutInflater.inflate(R.layout.visual_view_tablet, null);  
		            final PopupWindow popupWindow = new PopupWindow(
		                       popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);  
		            
		            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		            popupWindow.setOutsideTouchable(true);
		            popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.market_logo));
		            // The popup's y offset is 1.5 times the action bar height on 11 and later,
		            // e.g. a 48 px bar gives 72 px; older devices use 0.
		            int offset = 0;
                    if(Build.VERSION.SDK_INT >= 11){
                    	offset = actionbar.getHeight();
                    }
		            
		            initializeVisualOptions(popupView);
		              
		            popupWindow.showAtLocation(popupView, Gravity.RIGHT | Gravity.TOP, 22, (int)(offset*1.5));
				}
				break;
			case R.id.index:
				// The index is opened with request 3 and hasChild 2; its choice arrives in
				// onActivityResult with RESULT_FIRST_USER+2.
				Intent i = new Intent(this, Act_book_index.class);
				i.putExtra("book_id", book_id);
				i.putExtra("ids", idsForIndex);
				startActivityForResult(i, 3);
				hasChild = 2;
				break;
			case R.id.restart_chapter:
				alertRestartChapter();
				break;
			case R.id.restart_book:
				alertRestartBook();
				break;
			case R.id.reading_cond:
				// The reading conditions editor uses request 0; a cancelled result reloads the
				// bookmark in onActivityResult.
				Intent condIntent = new Intent(this, Act_book_cond.class);
				condIntent.putExtra("id", book_id);
				condIntent.putExtra("fromInfos", false);
				startActivityForResult(condIntent, 0);
				break;
			default:
				break;
		}
		
	    return super.onOptionsItemSelected(item);
	}
	
	/*.....................................................................................Getters*/

	public ViewPager getPager(){
		return this.pager;
	}
	
	/*.................................................................................onClickHandler*/
	@Override
	public void onClick(View v) {
		
		// Each branch commits its own change, then re-pages (font) or repaints (paper).
		SharedPreferences.Editor editor = prefs.edit();
		
		if(v.getId() == font_minus.getId()){
			// The font steps by 2 and stops only on an exact match with 14 or max_font, which
			// holds when it starts from an even value such as the defaults 16 and 22. showTheSame
			// re-pages the chapter at the same location with the new size.
			if(font_int != 14){
				font_int = font_int - 2;
				editor.putInt("font_int", font_int);
				editor.commit();
				
				showTheSame();
			}
		}
		
		if(v.getId() == font_plus.getId()){
			if(font_int != max_font){
				font_int = font_int + 2;
				editor.putInt("font_int", font_int);
				editor.commit();
			
				showTheSame();
			}
		}
		
		// Paper choices only repaint the pages through setVisual; no re-paging is needed.
		if(v.getId() == p_aut.getId()){
			editor.putString("paper", "author");
			editor.commit();
			setVisual();
		}
		
		if(v.getId() == p_def.getId()){
			editor.putString("paper", "default");
			editor.commit();
			setVisual();
		}
		
		if(v.getId() == p_whi.getId()){
			editor.putString("paper", "white");
			editor.commit();
			setVisual();
		}
		
		if(v.getId() == p_bla.getId()){
			editor.putString("paper", "black");
			editor.commit();
			setVisual();
		}
		
	}
	
	/*........................................................................Custom onBackPressed*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
	    // Back finishes in single-chapter mode and otherwise saves through closeBook; any other
	    // key returns false and is not consumed here.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(showOnlyOne){
				finish();
			}else{
				closeBook();
			}
	        handled = true;
	    }
	    
	    return handled;
	}
	
	/*.................................................................................getNewChapterIds*/
	public void getNewChapterIds(int onward){
		// Any chapter change first stops the playlist and page sounds and drops the playlist, so
		// the next chapter starts its own.
		stopPlayback();
		isPlayingSound = false;
		playlist = null;
		
		// onward 0 moves back one history entry and shows it at its last page; any other value
		// moves forward.
		if(onward == 0){
			data_reading_conds rConds = null;
			// searching for the previous chapter into the history
			positionInHistory--;
			// Stepping back from the first history entry (0 to -1) leaves the book.
			if(positionInHistory == -1){
				this.finish();
			}
			else{
				try {
					// Reading conditions are rebuilt from the history entry's "Conditions" object
					// plus the book's sound setting, so the chapter is shown as it was first read.
					actual_chapter_id = bookmark.getHistory().getJSONObject(positionInHistory).getInt("ChapterID");
					
					JSONObject conditions = bookmark.getHistory().getJSONObject(positionInHistory).getJSONObject("Conditions");
					rConds = new data_reading_conds(conditions.getJSONObject("sex"),
							conditions.getJSONObject("age"),
							conditions.getJSONObject("weather"),
							conditions.getInt("localization"),
							conditions.getJSONObject("daytime"),
							conditions.getJSONObject("season"),
							conditions.getJSONObject("temperature"),
							((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
					inHistory = true;	
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showChapter(actual_chapter_id, rConds, 0);
			}
		}
		else{
			// Only at the last history entry does moving forward need a new chapter; from an
			// earlier entry it just steps to the next one.
			if(positionInHistory + 1 == bookmark.getHistory().length()){
				// Leaving a free chapter needs a check for an ISBLINDCHAPTER condition on it.
				if(inFreeChapter){
					inHistory = false;
					boolean inblindchapter = false;
					JSONArray curConds = chap_dbHelper.getChapterConds(actual_chapter_id);
					if(curConds != null){
						for(int i = 0; i < curConds.length(); i++){
							try {
								if(curConds.getJSONObject(i).getString("type").equals("ISBLINDCHAPTER")){
									inblindchapter = true;
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// if free chapter is blind, we need to go back again until a normal history occurrency
					if(inblindchapter){
						try {
							// Scans the history from newest to oldest for the first chapter with
							// no conditions or without ISBLINDCHAPTER, makes it current and calls
							// again with inFreeChapter cleared, so the next choice is made from
							// that chapter's successors.
							for(int i = bookmark.getHistory().length()-1; i != -1; i--){
								JSONArray historyConds = chap_dbHelper.getChapterConds(bookmark.getHistory().getJSONObject(i).getInt("ChapterID"));
								boolean isBlindChapter = false;
								if(historyConds != null){
									for(int j = 0; j < historyConds.length(); j++){
										try {
											if(historyConds.getJSONObject(j).getString("type").equals("ISBLINDCHAPTER")){
												isBlindChapter = true;
												break;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									if(!isBlindChapter){
										actual_chapter_id = bookmark.getHistory().getJSONObject(i).getInt("ChapterID");
										break;
									}
								}else{
									actual_chapter_id = bookmark.getHistory().getJSONObject(i).getInt("ChapterID");
									break;
								}
							}
							inFreeChapter = false;
							getNewChapterIds(2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// A free chapter that is not blind continues like any other chapter.
						continueSearch();
					}
				}
				else{
					inHistory = false;
					continueSearch();
				}
			}
			else{
				inHistory = true;
				continueSearch();
			}
		}
	}
	
	/*.....................................................................................continueSearch*/
	public void continueSearch(){
		// New-chapter branch: positionInHistory is set to the history length, so
		// getResultsFromPagesCreator knows to append the chosen chapter.
		if(!inHistory){
			positionInHistory = bookmark.getHistory().length();
			
			int possibleNormalChapters = 0;
			boolean addedEnd = false;
			
			// Chapter 0 is treated as the book start, -1, when asking for successors.
			if(actual_chapter_id == 0){
				actual_chapter_id = -1;
			}
			
			// Successors count as normal candidates when they have no conditions or when
			// controller.isVisible accepts them; free chapters are added afterwards but do not
			// raise the normal count.
			ArrayList<Integer> possIds = chap_dbHelper.getPossibleChapters(actual_chapter_id);
			ArrayList<Integer> verifiedIds = new ArrayList<Integer>();
			
			for(int i = 0; i < possIds.size(); i++){
	    		JSONArray chapter_conds = chap_dbHelper.getChapterConds(possIds.get(i));
	    		
				try {
					if(chapter_conds != null){
						if(controller.isVisible(bookmark, chapter_conds, possIds.get(i))){
							verifiedIds.add(possIds.get(i));
							possibleNormalChapters++;
						}
					}else{
						verifiedIds.add(possIds.get(i));
						possibleNormalChapters++;
					}
				} catch (JSONException e) { 	
					e.printStackTrace();
				}
			}
			
			for(int i = 0; i < freeIds.size(); i++){
	    		JSONArray chapter_conds = chap_dbHelper.getChapterConds(freeIds.get(i));
				
				try {
					if(chapter_conds != null){
						if(controller.isVisible(bookmark, chapter_conds, freeIds.get(i))){
							verifiedIds.add(freeIds.get(i));
						}
					}else{
						verifiedIds.add(freeIds.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			int size = verifiedIds.size();
			
			// When no successor is visible, the looser isMinimumAccepted test is tried; if that
			// also finds none, -3 is added as the end-of-book marker.
			if(possibleNormalChapters == 0){
				for(int i = 0; i < possIds.size(); i++){
		    		JSONArray chapter_conds = chap_dbHelper.getChapterConds(possIds.get(i));
		    		
					try {
						if(chapter_conds != null){
							if(controller.isMinimumAccepted(bookmark, chapter_conds)){
								verifiedIds.add(possIds.get(i));
								possibleNormalChapters++;
							}
						}else{
							verifiedIds.add(possIds.get(i));
							possibleNormalChapters++;
						}
					} catch (JSONException e) { 	
						e.printStackTrace();
					}
				}
				if(possibleNormalChapters == 0){
					addedEnd = true;
					verifiedIds.add(-3);
				}
			}
			
			// verifiedIds is never empty here. One entry leads straight on: the end marker opens
			// the end screen, a free chapter returns to the second-to-last history entry, and
			// otherwise the chapter is opened. Two or more open the fork screen with request 2;
			// with free chapters visible, -3 can be one of its choices.
			switch (verifiedIds.size()) {
				case 1:
					if(addedEnd){
						Intent intent = new Intent(this, Act_end_book.class);
						intent.putExtra("book_id", book_id);
						startActivity(intent);
						this.finish();
					}
					else{
						if(inFreeChapter){
							JSONObject obj;
							try {
								// The second-to-last history entry is reshown from its first page
								// with its stored conditions.
								obj = bookmark.getHistory().getJSONObject(bookmark.getHistory().length()-2);
								actual_chapter_id = obj.getInt("ChapterID");
								JSONObject conditions = obj.getJSONObject("Conditions");
								data_reading_conds rCond = new data_reading_conds(conditions.getJSONObject("sex"),
										conditions.getJSONObject("age"),
										conditions.getJSONObject("weather"),
										conditions.getInt("localization"),
										conditions.getJSONObject("daytime"),
										conditions.getJSONObject("season"),
										conditions.getJSONObject("temperature"),
										((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
								showChapter(actual_chapter_id, rCond, 2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else{
							goToChapter(verifiedIds.get(0));
						}
					}
					break;
				default:
					Intent intent = new Intent(this, Act_book_fork.class);
					intent.putExtra("book_id", book_id);
					intent.putExtra("verifiedIds", verifiedIds);
					intent.putExtra("nDescActive", prefs.getBoolean("nDesc", true));
					startActivityForResult(intent, 2);
					hasChild = 1;
					break;
			}
		}else{
			// check inHistory
			positionInHistory++;
			
			boolean found = false;
			data_reading_conds rConds = null;
			
			try {
				actual_chapter_id = bookmark.getHistory().getJSONObject(positionInHistory).getInt("ChapterID");
				
				JSONObject conditions = bookmark.getHistory().getJSONObject(positionInHistory).getJSONObject("Conditions");
				rConds = new data_reading_conds(conditions.getJSONObject("sex"),
						conditions.getJSONObject("age"),
						conditions.getJSONObject("weather"),
						conditions.getInt("localization"),
						conditions.getJSONObject("daytime"),
						conditions.getJSONObject("season"),
						conditions.getJSONObject("temperature"),
						((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
				found = true;
				inHistory = true;
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(found){
				showChapter(actual_chapter_id, rConds, 2);
			}
		}
	}
	
	/*.........................................................................................goTo*/
	public void goToChapter(int chapter_id){
		// A chapter with conditions is shown only if isReadable accepts it with the bookmark's
		// current conditions; otherwise the wait screen gets the conditions as JSON text with
		// request 1 and hasChild 1. A chapter without conditions is shown directly.
		Contr_conditions_controller controller = new Contr_conditions_controller(this);
    	JSONArray chapter_conds = chap_dbHelper.getChapterConds(chapter_id);
		try {
			if(chapter_conds != null){
				if(controller.isReadable(bookmark, chapter_conds, chapter_id)){
					showChapter(chapter_id, bookmark.getReading_conds(), 2);
				}
				else{
					Intent intent = new Intent(this, Act_book_wait.class);
					intent.putExtra("book_id", book_id);
			    	intent.putExtra("chapter_id", chapter_id);
			    	intent.putExtra("chapter_conds", chapter_conds.toString());
			    	hasChild = 1;
			    	startActivityForResult(intent, 1);
				}
			}else{
				showChapter(chapter_id, bookmark.getReading_conds(), 2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    }
	
	/*..................................................................................showChapter*/
	public void showChapter(int chapter_id, data_reading_conds rConds, int onward){
		
		String chapter_content;
		
		// Avoid that current chapter is reloaded with different orientation from its origin
		
		switch (this.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				if(Build.VERSION.SDK_INT >= 9){
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}else{
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			default:
				if(Build.VERSION.SDK_INT >= 9){
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}else{
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
		}
		
		// Control inFreeChapter
		
		for(int i = 0; i < freeIds.size(); i++){
			if(freeIds.get(i) == chapter_id){
				inFreeChapter = true;
				break;
			}
			else 
				inFreeChapter = false;
		}
		
		// -3 is the end-of-book marker and opens the end screen instead of a chapter.
		if(chapter_id == -3){
			Intent intent = new Intent(this, Act_end_book.class);
			intent.putExtra("book_id", book_id);
			startActivity(intent);
			this.finish();
			return;
		}
		
		actual_chapter_id = chapter_id;
		
		// Starting parsing chapter content
		
		chapter_content = chap_dbHelper.getChapterContent(chapter_id);
		
		// Chapter content is stored as XML text and parsed without validation; the handler
		// collects the blocks read by returnBlocks.
		chapterHandler = new Contr_parser_content(this);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		
		// parsing chapter content
		
		try {
			SAXParser parser = factory.newSAXParser();
			StringReader strnew = new StringReader(chapter_content);
			InputSource is = new InputSource(strnew);
			parser.parse(is, chapterHandler); 
			
			blocks = new ArrayList<data_chapter_block>();
			
			blocks = this.chapterHandler.returnBlocks();
		}
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Content process allowed conditions controlling
		
		for(int i = 0; i < blocks.size(); i++){
			ArrayList<data_block_item> curItemsList = blocks.get(i).getItems();		
			
			for(int j = 0; j < curItemsList.size(); j++){
				
				JSONArray item_conds = curItemsList.get(j).getConditions();
				
				try {
					if(item_conds != null){
						if(!controller.isReadable(bookmark, rConds, item_conds, chapter_id)){
							blocks.get(i).getItems().get(j).setShow(2);
						}
					}
					else{
						blocks.get(i).getItems().get(j).setShow(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		JSONArray chapter_conds = chap_dbHelper.getChapterConds(chapter_id);
		try {
			// The chapter's conditions set the weather overlay that setVisual draws behind the
			// pages.
			visualWeather = controller.getVisualWeather(chapter_conds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Pages_creator gets the screen metrics, the blocks, onward and the bookmark.
		// getResultsFromPagesCreator, which takes page layouts, locations, character counts and
		// sounds, installs the pages and closes the dialog opened below.
		Pages_creator pTask = new Pages_creator(this, dm, book_id, blocks, onward, bookmark);
		pTask.execute();
		
		// The dialog is not cancelable, so the reader cannot act until the pages are in place.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(false);
		loadingDialog.setTitle(getString(R.string.loading_chapter));
		loadingDialog.setMessage(getString(R.string.please_wait));
		loadingDialog.show();
	}
	
	/*...................................................................getResultsFromPagesCreator*/
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getResultsFromPagesCreator(ArrayList<Integer> pLocations, ArrayList<Integer> pCPages, ArrayList<LinearLayout> lLayouts, int onward, ArrayList<data_block_item_sound> sounds){
		
		// Allocates cached layouts for setVisual and call for sounds
		
		cur_layouts = lLayouts;
		cur_sounds = sounds;
		locations = pLocations;
		cPages = pCPages;
		
		// Fill book with pages
		
		pager.setAdapter(new Contr_book_pager_adapter(lLayouts));
		pager.setOnPageChangeListener(new Contr_book_pager_listener(this, pLocations.size(), showOnlyOne));
		pager.getAdapter().notifyDataSetChanged();
		pager.startAnimation(fadeIn);
		
		String playlistText = chap_dbHelper.getSound(actual_chapter_id);
		
		// The chapter playlist starts only when nothing is playing and the chapter has one; an
		// empty string means no playlist.
		if(!isPlayingSound && !playlistText.equals("")){
			startPlayback(playerBack, playlistText);
		}
		
		// onward 0 opens the last content page and 2 the first. Any other value opens the first
		// page whose location reaches the bookmark's: with locations [120,260,400] and location
		// 200 it is item 2; with 500 none qualifies, page ends at 4 and drops to 3, the last
		// content page.
		switch(onward){
			case 0:
				this.pager.setCurrentItem(lLayouts.size()-2);
				break;
			case 2:
				this.pager.setCurrentItem(1);
				break;
			default:
				int actual_location = bookmark.getLocation();
				boolean ok = false;
				int page = 1;  
				
				for(int i = 0; i < locations.size(); i++){
					
					if(actual_location <= locations.get(i)){
						ok = true;
						break;
					}
					page++;
				}
				
				if(!ok)
					page--;
				
				this.pager.setCurrentItem(page);
				break;
		}
		
		// Runs after the adapter is set because it recolours the new cur_layouts.
		setVisual();
		
		// Only a newly chosen chapter matches here: its weather, temperature, daytime, age,
		// location and season conditions are shown as a toast when "nDesc" is on, and
		// updateLocalBookmark appends it to the history.
		if(positionInHistory == bookmark.getHistory().length()){
			if(prefs.getBoolean("nDesc", true)){
				JSONArray chapterConditions = chap_dbHelper.getChapterConds(actual_chapter_id);
				
				if(chapterConditions != null){
					String toShow = "";
					for(int i = 0; i < chapterConditions.length(); i++){
						try {
							JSONObject cur_cond = chapterConditions.getJSONObject(i);
							String type = cur_cond.getString("type");
							if(type.equals("WEATHER") ||
									type.equals("TEMPERATURE") ||
									type.equals("DAYTIME") ||
									type.equals("AGE") ||
									type.equals("LOCATION") || 
									type.equals("SEASON")){
								toShow += translator.translateCondition(cur_cond);
								if((i+1) != chapterConditions.length()){
									toShow += "\n";
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(!toShow.equals(""))
						Toast.makeText(this, toShow, Toast.LENGTH_LONG).show();
				}
			}
			
			updateLocalBookmark();
		}
		
		// reorder position labels
		
		updatePosition(bookmark.getHistory().length(), positionInHistory);
		
		// Any exception from cancelling the dialog is ignored.
		if(loadingDialog != null){
			try{
				loadingDialog.cancel();
			}catch(Exception e){ 	
		    }
		}
		
		if(this.getResources().getBoolean(R.bool.isTablet)){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
		
		// After recreation, sounds for the restored page are rescheduled once.
		if(configChanged){
			configChanged = false;
			callForSounds();
		}
	}
	
	/*..................................................................................Callbacks for return to from the child activities*/
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled child reloads the bookmark from the database, dropping in-memory changes;
		// closing the market sheet also clears inMSheet.
		if(resultCode == RESULT_CANCELED){
            try {
            	bookmark = ((Db_library_global)getApplication()).getLibDBHelper().retrieveBookConds(book_id);
            } catch (JSONException e) {
            	e.printStackTrace();
            }
            if(requestCode == 512)
            	inMSheet = false;
		}
		// From the market sheet, the chosen book and any purchase data are passed up to the
		// library screen and this screen finishes. From any other child, the chosen chapter is
		// shown from its first page, with -3 as the default that opens the end screen.
		if(resultCode == RESULT_FIRST_USER){
			if(requestCode == 512){
				Intent intent = new Intent(this, Act_lib.class);
				intent.putExtra("book_id", data.getStringExtra("book_id"));
				if(data.hasExtra("dummy"))
					intent.putExtra("dummy", true);
				if(data.hasExtra("purchaseData") && data.hasExtra("purchaseSignature")){
					intent.putExtra("purchaseData", data.getStringExtra("purchaseData"));
					intent.putExtra("purchaseSignature", data.getStringExtra("purchaseSignature"));
				}
				this.setResult(RESULT_FIRST_USER, intent);
				this.finish();
			}
			else{
				showChapter(data.getIntExtra("chapter_id", -3), bookmark.getReading_conds(), 2);
				hasChild = 0;
			}
		}
		// This result passes a chapter through goToChapter, so its readability is tested again; -3
		// opens the end screen.
		if(resultCode == RESULT_FIRST_USER+1){
			int chIdToShow = data.getIntExtra("chapter_id", -3);
			if(chIdToShow != -3){
				goToChapter(chIdToShow);
			}
			else{
				Intent intent = new Intent(this, Act_end_book.class);
				intent.putExtra("book_id", book_id);
				startActivity(intent);
				this.finish();
			}
			hasChild = 0;
		}
		// An index choice stops playback, then jumps to the chapter within the history or as a new
		// chapter.
		if(resultCode == RESULT_FIRST_USER+2){
			stopPlayback();
			controlIndexResultInHistory(data.getIntExtra("chapter_id", -3));
			hasChild = 0;
		}
		// RESULT_OK steps back one history entry and shows that chapter's last page.
		if(resultCode == RESULT_OK){
			positionInHistory--;
			hasChild = 0;
			// With no chapter read yet there is nothing to go back to, so the screen closes.
			if(actual_chapter_id == -1){
				this.finish();
			}else{
				try {
					actual_chapter_id = bookmark.getHistory().getJSONObject(positionInHistory).getInt("ChapterID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showChapter(actual_chapter_id, bookmark.getReading_conds(), 0);
			}
		}
    }

	/*........................................................Show and Hide UI method (footer)*/
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showUi(){
		// On phones a tap with the inline visual panel open only closes the panel. Otherwise a tap
		// toggles the footer together with the action bar and status bar (or the title label
		// before 11). Paging is disabled while the footer is visible.
		if(!this.getResources().getBoolean(R.bool.isTablet)){
			if(visual.getVisibility() == View.GONE){
	            if(footer.getVisibility() == View.VISIBLE){
	                footer.setVisibility(View.GONE);
	                pager.setPagingEnabled(true);
	                if(Build.VERSION.SDK_INT >= 11){
	                	actionbar.hide();
	                	if(Build.VERSION.SDK_INT>=14)
	                		getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
	                }
	                else
	                	title.setVisibility(View.GONE);
	            }else{
	            	this.footer.startAnimation(fadeIn);
	                footer.setVisibility(View.VISIBLE);
	                pager.setPagingEnabled(false);
	                if(Build.VERSION.SDK_INT >= 11){
	                	actionbar.show();
	                    if(Build.VERSION.SDK_INT>=14)
	                		getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
	                }
	                else
	                	title.setVisibility(View.VISIBLE);
	            }
			}
			else{
				visual.setVisibility(View.GONE);
			}
		}
		else{
			if(footer.getVisibility() == View.VISIBLE){
                footer.setVisibility(View.GONE);
                pager.setPagingEnabled(true);
                if(Build.VERSION.SDK_INT >= 11){
                	actionbar.hide();
                	if(Build.VERSION.SDK_INT>=14)
                		getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
                }
                else
                	title.setVisibility(View.GONE);
            }else{
            	this.footer.startAnimation(fadeIn);
                footer.setVisibility(View.VISIBLE);
                pager.setPagingEnabled(false);
                if(Build.VERSION.SDK_INT >= 11){
                	actionbar.show();
                    if(Build.VERSION.SDK_INT>=14)
                		getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
                }
                else
                	title.setVisibility(View.VISIBLE);
            }
		}
	}
	
	/*..............................................................................saveBookmark*/
	
	public void saveOnlineBookmark(){
		// get current time
    	
    	DateFormat df = new SimpleDateFormat("HH:mm:ss");
 		df.setTimeZone(TimeZone.getTimeZone("gmt"));
 		String gmtTime = df.format(new Date());
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR) - 1900;
		int month = cal.get(Calendar.MONTH) + 1;
		String monthString;
		if(month <= 9)
			monthString = "0" + Integer.toString(month);
		else
			monthString = Integer.toString(month);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String dayString;
		if(day <= 9)
			dayString = "0" + Integer.toString(day);
		else
			dayString = Integer.toString(day);
		
		// Update local sqlite
		
		String timestamp = Integer.toString(year + 1900) + "-" + monthString + "-" + dayString + " " + gmtTime;
		// Pager item minus 1 gives the content page, per the layout described above. Before any
		// chapter is paged there are no locations, and 0 is saved.
		int location = locations.size() == 0 ? 0 : locations.get(this.pager.getCurrentItem()-1);
		// Location and chapter go into the bookmark and the local database first; closeBook sets
		// the chapter id just before calling this.
		bookmark.setLocation(location);
		((Db_library_global)getApplication()).getLibDBHelper().updateBookmark(book_id, bookmark.getChapter_id(), location, bookmark.getHistory(), timestamp);
		
		// A sound setting other than 0 or 1 is set to 1 before the bookmark is sent.
		if(!(bookmark.getReading_conds().getSound() == 0 || 
				bookmark.getReading_conds().getSound() == 1)){
			bookmark.getReading_conds().setSound(1);
		}
		
		// The upload runs only when the device is online and a real token is stored; otherwise the
		// user is told it was saved locally. Both paths finish the screen.
		if((Custom_functions.isOnline(getApplicationContext()) && !authToken.equals("dummy"))){
			setBookmark = new Contr_setBookmark_task(getApplication(), book_id, authToken, bookmark);
			setBookmark.execute();
			this.finish();
		}
		else{
			Toast.makeText(this, getString(R.string.saved_locally), Toast.LENGTH_LONG).show();
			this.finish();
		}
		
	}
	
	/*................................................................................getBookmark*/
	
	public void getOfflineBookmark(){
		try {
        	bookmark = ((Db_library_global)getApplication()).getLibDBHelper().retrieveBookConds(book_id);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
		
    	// If first time the book opened chapter reference is set to -1
		
    	if(bookmark.getChapter_id() == 0){
    		// A stored chapter 0 means the book was never opened, and -1 starts it from the
    		// beginning.
    		bookmark.setChapter_id(-1);
		}
    	
    	// Local variables for bookmarks anchestor information display
    	
    	actual_chapter_id = bookmark.getChapter_id();
    	data_reading_conds rConds = null;
    	JSONArray tmpHistory = bookmark.getHistory();
        
    	// get conditions of anchestor and directly show
    	
    	for(int i = 0; i < tmpHistory.length(); i++){
        	try {
				if(tmpHistory.getJSONObject(i).getInt("ChapterID") == actual_chapter_id){
					JSONObject conditions = tmpHistory.getJSONObject(i).getJSONObject("Conditions");
					rConds = new data_reading_conds(conditions.getJSONObject("sex"),
							conditions.getJSONObject("age"),
							conditions.getJSONObject("weather"),
							conditions.getInt("localization"),
							conditions.getJSONObject("daytime"),
							conditions.getJSONObject("season"),
							conditions.getJSONObject("temperature"),
							((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
					positionInHistory = i;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    	
    	// hasChild 1 means a fork or wait result is still due after recreation, so nothing is
    	// shown and the position is set to the history end for the chapter that result will bring.
    	// Otherwise a known chapter opens at its saved location, and a fresh book chooses its
    	// first chapter.
    	if(hasChild != 0 && hasChild != 2){
			positionInHistory = tmpHistory.length();
		}
    	else if(actual_chapter_id != -1){
    		hasChild = 0;
        	showChapter(actual_chapter_id, rConds, 1);
        }
    	else{
        	getNewChapterIds(2);
        }
		
	}
	
	/*.................................................................updateLocalBookmark*/
	
	public void updateLocalBookmark(){
		
		// Appends {"ChapterID", "Conditions"} built from the bookmark's current reading
		// conditions, then stores the chapter, the current page's location and the history with a
		// GMT timestamp.
		JSONObject newHistory = new JSONObject();
		JSONObject newCond = new JSONObject();
		
		try {
			newCond.put("daytime", bookmark.getReading_conds().getDaytime());
			newCond.put("age", bookmark.getReading_conds().getAge());
			newCond.put("weather", bookmark.getReading_conds().getWeather());
			newCond.put("localization", bookmark.getReading_conds().getLocalization());
			newCond.put("temperature", bookmark.getReading_conds().getTemperature());
			newCond.put("sex", bookmark.getReading_conds().getSex());
			newCond.put("season", bookmark.getReading_conds().getSeason());
			
			newHistory.put("ChapterID", actual_chapter_id);
			newHistory.put("Conditions", newCond);
			
			JSONArray tmpHistory = bookmark.getHistory();
			tmpHistory.put(newHistory);
			
			bookmark.setChapter_id(actual_chapter_id);
			bookmark.setHistory(tmpHistory);
			
			// get current time
 	    	
 	    	DateFormat df = new SimpleDateFormat("HH:mm:ss");
 			df.setTimeZone(TimeZone.getTimeZone("gmt"));
 			String gmtTime = df.format(new Date());
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
			cal.setTimeInMillis(System.currentTimeMillis());
			int year = cal.get(Calendar.YEAR) - 1900;
			int month = cal.get(Calendar.MONTH) + 1;
			String monthString;
			if(month <= 9)
				monthString = "0" + Integer.toString(month);
			else
				monthString = Integer.toString(month);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			String dayString;
			if(day <= 9)
				dayString = "0" + Integer.toString(day);
			else
				dayString = Integer.toString(day);
			
			// Update local sqlite
			
			String timestamp = Integer.toString(year + 1900) + "-" + monthString + "-" + dayString + " " + gmtTime;
			// Current pager item minus 1 gives the content page whose location is stored.
			int location = locations.get(this.pager.getCurrentItem()-1);
			((Db_library_global)getApplication()).getLibDBHelper().updateBookmark(book_id, actual_chapter_id, location, bookmark.getHistory(), timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/*........................................................................controlIndexResultInHistory*/
	
	public void controlIndexResultInHistory(int chapter_id){
		// A chapter already in the history is shown from its first page at that position, with its
		// stored conditions. Any other chapter is treated as new: the position goes to the history
		// end and goToChapter checks it.
		boolean found = false;
		JSONArray tmpHistory = bookmark.getHistory();
		data_reading_conds rConds = null;
		actual_chapter_id = chapter_id;
		
    	for(int i = 0; i < tmpHistory.length(); i++){
        	try {
				if(tmpHistory.getJSONObject(i).getInt("ChapterID") == actual_chapter_id){
					JSONObject conditions = tmpHistory.getJSONObject(i).getJSONObject("Conditions");
					rConds = new data_reading_conds(conditions.getJSONObject("sex"),
							conditions.getJSONObject("age"),
							conditions.getJSONObject("weather"),
							conditions.getInt("localization"),
							conditions.getJSONObject("daytime"),
							conditions.getJSONObject("season"),
							conditions.getJSONObject("temperature"),
							((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
					positionInHistory = i;
					found = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    	
    	if(found){
    		showChapter(actual_chapter_id, rConds, 2);
    	}
		else{
			positionInHistory = tmpHistory.length();
			goToChapter(actual_chapter_id);
		}
	}
	
	/*..............................................................................Methods for Restarting*/
	
	public void alertRestartChapter(){
		// The dialog is not cancelable, so only yes or no closes it; yes calls restartChapter.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.restart_chapter));
        alertDialogBuilder.setMessage(getString(R.string.text_restart_chapter))
    	.setCancelable(false)
    	.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d,int arg1) {
    			restartChapter();
    		}
    	})
    	.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int which) {
    			dialog.cancel();
    		}
    	});
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	public void alertRestartBook(){
		// Same confirmation as for the chapter; yes calls restartBook.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.restart_book));
        alertDialogBuilder.setMessage(getString(R.string.text_restart_book))
    	.setCancelable(false)
    	.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface d,int arg1) {
    			restartBook();
    		}
    	})
    	.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int which) {
    			dialog.cancel();
    		}
    	});
        
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	
	/**
	 * Stores chapter 0, location 0 and an empty history, then opens the book info screen marked as
	 * a first visit and finishes this one.
	 */
	public void restartBook(){
		stopPlayback();
		actual_chapter_id = 0;
		bookmark.setChapter_id(0);
		bookmark.setState(0);
		
		DateFormat df = new SimpleDateFormat("HH:mm:ss");
 		df.setTimeZone(TimeZone.getTimeZone("gmt"));
 		String gmtTime = df.format(new Date());
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
		cal.setTimeInMillis(System.currentTimeMillis());
		int year = cal.get(Calendar.YEAR) - 1900;
		int month = cal.get(Calendar.MONTH) + 1;
		String monthString;
		if(month <= 9)
			monthString = "0" + Integer.toString(month);
		else
			monthString = Integer.toString(month);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		String dayString;
		if(day <= 9)
			dayString = "0" + Integer.toString(day);
		else
			dayString = Integer.toString(day);
		String timestamp = Integer.toString(year + 1900) + "-" + monthString + "-" + dayString + " " + gmtTime;
		
		((Db_library_global)getApplication()).getLibDBHelper().updateBookmark(book_id, bookmark.getChapter_id(), 0, new JSONArray(), timestamp);
		
		data_book book = ((Db_library_global)getApplication()).getLibDBHelper().retrieveBook(book_id);
		Intent i = new Intent(this, Act_book_info.class);
		i.putExtra("book", book);
		i.putExtra("firstTime", true);
		startActivity(i);
		this.finish();
	}
	
	/**
	 * Keeps only the history entries before the current one, so showing the chapter appends it
	 * again. History [4,9,12] at position 1 becomes [4]; chapter 9 is shown, 1 equals the length,
	 * and the history becomes [4,9].
	 */
	public void restartChapter(){
		stopPlayback();
		JSONArray tempHistory = new JSONArray();
		for(int i = 0; i < positionInHistory; i++){
			try {
				tempHistory.put(bookmark.getHistory().getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		bookmark.setHistory(tempHistory);
		bookmark.setChapter_id(actual_chapter_id);
		bookmark.setLocation(0);
		showChapter(bookmark.getChapter_id(), bookmark.getReading_conds(), 2);
	}
	
	/**
	 * Stores the chapter on screen in the bookmark before saving and leaving.
	 */
	public void closeBook(){
		stopPlayback();
		bookmark.setChapter_id(actual_chapter_id);
		saveOnlineBookmark();
	}
	
	/*................................................................................................*/
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Dragging only moves the history position and label; the chapter is loaded when the touch
		// is released.
		if (fromUser) {
			this.positionInHistory = progress;
			this.updatePosition(bookmark.getHistory().length(), positionInHistory);
        }
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Loads the history entry at the chosen position from its first page with its stored
		// conditions, after stopping all sound.
		data_reading_conds rConds = null;
		
		isPlayingSound = false;
		playlist = null;
		
		stopPlayback();
		
		try {
			actual_chapter_id = bookmark.getHistory().getJSONObject(positionInHistory).getInt("ChapterID");
			JSONObject conditions = bookmark.getHistory().getJSONObject(positionInHistory).getJSONObject("Conditions");

			rConds = new data_reading_conds(conditions.getJSONObject("sex"),
					conditions.getJSONObject("age"),
					conditions.getJSONObject("weather"),
					conditions.getInt("localization"),
					conditions.getJSONObject("daytime"),
					conditions.getJSONObject("season"),
					conditions.getJSONObject("temperature"),
					((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
			inHistory = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showChapter(actual_chapter_id, rConds, 2);
		
	}
	
	/*................................................................................................*/
	
	public void updatePosition(int max, int pos){
		// An empty history disables the bar. Otherwise the range is 0 to max-1 and the label shows
		// pos+1 of max, e.g. max 4, pos 3 gives "4/4".
		if(max == 0){
			chap_seeker.setMax(max);
			chap_seeker.setProgress(pos);
			chap_seeker.setEnabled(false);
		}
		else{
			chap_seeker.setEnabled(true);
			chap_seeker.setMax(max-1);
			chap_seeker.setProgress(pos);
		}
		position.setText(Integer.toString(pos + 1) + "/" + Integer.toString(max));
	}
	
	/*..........................................................Sound in reading conditions handlers*/
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Serves both the playlist player and the page-sound players; each starts as soon as its
		// asynchronous preparation ends.
		mp.start();
	}
	
	/**
	 * playPosition is kept between calls, so a new playlist starts at the index the previous one
	 * reached, or at 0 when that index is past its end. Playback begins in onPrepared once
	 * prepareAsync completes.
	 */
	public void startPlayback(MediaPlayer mp, String playlistString){
		if (mp == null) {
			mp = new MediaPlayer();
		}
		
		try {
			playlist = new JSONArray(playlistString);
			if(playPosition >= playlist.length())
				playPosition = 0;
			// Sound files live in the book's sounds folder on external storage.
			String path = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/sounds/" + playlist.getString(playPosition);
			mp.setDataSource(path);
			mp.prepareAsync();
			isPlayingSound = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopPlayback() {
		// reset returns each player to the idle state, so a new data source can be set on it
		// later.
		if(playerBack.isPlaying()){
			playerBack.pause();
			playerBack.stop();
		}
		playerBack.reset();
		if(cur_players != null){
			for(int i = 0; i < cur_players.size(); i++){
				MediaPlayer playerItem = cur_players.get(i);
				if(playerItem.isPlaying()){
					playerItem.pause();
					playerItem.stop();
				}
				playerItem.reset();
			}
		}
		isPlayingSound = false;
	}
	
	public void onCompletion(MediaPlayer mp) {
		// Only playerBack reports here, so the playlist loops: with 3 entries the index runs 0, 1,
		// 2, 0.
		if((playPosition+1) < playlist.length()){
			playPosition++;
		}else{
			playPosition = 0;
		}
		
		try {
			mp.reset();
			String path = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/sounds/" + playlist.getString(playPosition);
			mp.setDataSource(path);
			mp.prepareAsync();
			isPlayingSound = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*..............................................................reload the current chapter at the same location*/
	
	public void showTheSame(){
		// data to continue showing the same content
		
		data_reading_conds rConds = null;
		
		// The current page's location is stored first, so the re-paged chapter (onward 1) opens at
		// the same text.
		int location = locations.get(this.pager.getCurrentItem()-1);
		bookmark.setLocation(location);
		
		try {
			// The chapter and its conditions come from the history entry at positionInHistory.
			actual_chapter_id = bookmark.getHistory().getJSONObject(positionInHistory).getInt("ChapterID");
			JSONObject conditions = bookmark.getHistory().getJSONObject(positionInHistory).getJSONObject("Conditions");

			rConds = new data_reading_conds(conditions.getJSONObject("sex"),
					conditions.getJSONObject("age"),
					conditions.getJSONObject("weather"),
					conditions.getInt("localization"),
					conditions.getJSONObject("daytime"),
					conditions.getJSONObject("season"),
					conditions.getJSONObject("temperature"),
					((Db_library_global)getApplication()).getLibDBHelper().retrieveBookSound(book_id));
			inHistory = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showChapter(actual_chapter_id, rConds, 1);
	}
	
	/*..............................................................setVisual for current activity*/
	
	public void setVisual(){
		// inSampleSize 2 decodes images at half width and height, a quarter of the pixels; the
		// paper preference defaults to "author".
		BitmapFactory.Options options  = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inJustDecodeBounds = false;
        String paper = prefs.getString("paper", "author");
        
        if(paper.equals("default")){
        	fadeIn = new AlphaAnimation(0, 1);
    	    fadeIn.setInterpolator(new DecelerateInterpolator());
    	    fadeIn.setDuration(1500);
    	    
            for(int i = 0; i < cur_layouts.size(); i++){
            	LinearLayout cur_l = cur_layouts.get(i);
            	for(int j = 0; j < cur_l.getChildCount(); j++){
            		if(cur_l.getChildAt(j) instanceof TextView){
            			((TextView)cur_l.getChildAt(j)).setTextColor(Color.BLACK);
            		}
            	}
            }
            
        	Bitmap bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.d_paper, options);
        	Drawable bpd = new BitmapDrawable(this.getResources(), bp);
        	pager.setBackgroundDrawable(bpd);
        }
        
        if(paper.equals("white")){
        	fadeIn = new AlphaAnimation(0, 1);
    	    fadeIn.setInterpolator(new DecelerateInterpolator());
    	    fadeIn.setDuration(1500);
    	    
            for(int i = 0; i < cur_layouts.size(); i++){
            	LinearLayout cur_l = cur_layouts.get(i);
            	for(int j = 0; j < cur_l.getChildCount(); j++){
            		if(cur_l.getChildAt(j) instanceof TextView){
            			((TextView)cur_l.getChildAt(j)).setTextColor(Color.BLACK);
            		}
            	}
            }
        	
        	pager.setBackgroundColor(Color.WHITE);
        }
        
        if(paper.equals("black")){
        	// The black paper uses gray text on a black background, with a fade that stays at
        	// alpha 1.
        	fadeIn = new AlphaAnimation(1, 1);
    	    fadeIn.setInterpolator(new DecelerateInterpolator());
    	    fadeIn.setDuration(1500);
    	    
    	    for(int i = 0; i < cur_layouts.size(); i++){
            	LinearLayout cur_l = cur_layouts.get(i);
            	for(int j = 0; j < cur_l.getChildCount(); j++){
            		if(cur_l.getChildAt(j) instanceof TextView){
            			((TextView)cur_l.getChildAt(j)).setTextColor(Color.GRAY);
            		}
            	}
            }
    	    
        	pager.setBackgroundColor(Color.BLACK);
        }
        
        if(paper.equals("author")){
    	    fadeIn = new AlphaAnimation(0, 1);
    	    fadeIn.setInterpolator(new DecelerateInterpolator());
    	    fadeIn.setDuration(1500);
    	    
            for(int i = 0; i < cur_layouts.size(); i++){
            	LinearLayout cur_l = cur_layouts.get(i);
            	for(int j = 0; j < cur_l.getChildCount(); j++){
            		if(cur_l.getChildAt(j) instanceof TextView){
            			((TextView)cur_l.getChildAt(j)).setTextColor(Color.BLACK);
            		}
            	}
            }
            
            // Author paper below font size 18 is the book's own paper image. From 18 up, the
            // book's paper (or the default paper when the folder is empty) is layered under a
            // weather image chosen by visualWeather, or used alone when no weather applies.
            if(font_int < 18){
            	String file = this.getRightPaper(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/paper/");
				Bitmap bp = BitmapFactory.decodeFile(file, options);
				Drawable bpd = new BitmapDrawable(this.getResources(), bp);
				pager.setBackgroundDrawable(bpd);
        	}
            else{
            	Drawable[] layers = new Drawable[2];
            	
            	Bitmap bp;
            	
            	if(thereIsAuthorPaper()){
            		String file = this.getRightPaper(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/paper/");
            		bp = BitmapFactory.decodeFile(file, options);
            	}
            	else{
            		bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.d_paper, options);
            	}
            	
            	Drawable bpd = new BitmapDrawable(this.getResources(), bp);
            	
            	layers[0] = bpd;
            	
            	switch(visualWeather){
					case 1:
						bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.b_snowy, options);
		            	bpd = new BitmapDrawable(this.getResources(), bp);
		            	layers[1] = bpd;
		            	LayerDrawable layerDrawable = new LayerDrawable(layers);
		    			pager.setBackgroundDrawable(layerDrawable);
						break;
					case 2:
						bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.b_rainy, options);
		            	bpd = new BitmapDrawable(this.getResources(), bp);
		            	layers[1] = bpd;
		            	layerDrawable = new LayerDrawable(layers);
		    			pager.setBackgroundDrawable(layerDrawable);
						break;
					case 3:
						bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.b_cloudy, options);
		            	bpd = new BitmapDrawable(this.getResources(), bp);
		            	layers[1] = bpd;
		            	layerDrawable = new LayerDrawable(layers);
		    			pager.setBackgroundDrawable(layerDrawable);
						break;
					case 4:
						bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.b_sunny, options);
		            	bpd = new BitmapDrawable(this.getResources(), bp);
		            	layers[1] = bpd;
		            	layerDrawable = new LayerDrawable(layers);
		    			pager.setBackgroundDrawable(layerDrawable);
						break;
					default:
						// With no weather overlay, the default paper is decoded only when the book
						// has no paper files.
						if(!thereIsAuthorPaper()){
							bp = BitmapFactory.decodeResource(this.getResources(), R.drawable.d_paper, options);
							bpd = new BitmapDrawable(this.getResources(), bp);
						}
						pager.setBackgroundDrawable(bpd);
						break;
            	}
            }
        }
	}
	
	public void initializeVisualOptions(View container){
		bright_seeker = (SeekBar) container.findViewById(R.id.seekBright);

		// Brightness and progress map as progress = round(b×255) − 10 and b = (10 + progress)/255,
		// so the lowest setting is 10/255. A brightness of 0.5 gives 128 − 10 = 118, and 118 maps
		// back to 128/255. A window without an override has −1, which the seek bar clamps to 0.
		bright_seeker.setMax(255);
        bright_seeker.setProgress(Math.round(brightness * 255) - 10);
		
        bright_seeker.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				brightness = (10 + ((float)progress))/255;
				lp.screenBrightness = brightness;
				Log.d("brightness",Float.toString(lp.screenBrightness));
				getWindow().setAttributes(lp);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        
		});
		
		// Each control reports to onClick, which tells them apart by view id.
		font_minus = (ImageView) container.findViewById(R.id.font_minus);
		font_minus.setOnClickListener(this);
		font_plus = (ImageView) container.findViewById(R.id.font_plus);
		font_plus.setOnClickListener(this);
		
		p_aut = (ImageView) container.findViewById(R.id.paper_author);
		p_aut.setOnClickListener(this);
		p_def = (ImageView) container.findViewById(R.id.paper_default);
		p_def.setOnClickListener(this);
		p_whi = (ImageView) container.findViewById(R.id.paper_white);
		p_whi.setOnClickListener(this);
		p_bla = (ImageView) container.findViewById(R.id.paper_black);
		p_bla.setOnClickListener(this);
	}
	
	/**
	 * Any file in the book's paper folder counts; a missing folder makes listFiles return null and
	 * the result false.
	 */
	private boolean thereIsAuthorPaper(){
		boolean found = false;
		String path = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/paper/";
		
		File directory = new File(path);
        File[] contents = directory.listFiles();
        
        if(!(contents == null))
	        if(contents.length != 0)
	        	found = true;
		
		return found;
	}
	
	/**
	 * Landscape dimensions are swapped before the tier checks, and both dimensions must be under a
	 * tier's bounds. A 600×900 display fails the first three tiers and gets paper_1000_1333.jpg;
	 * anything failing all four gets the largest file.
	 */
	public String getRightPaper(String dir){
		String file;
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int swap;
		
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			swap = height;
			height = width;
			width = swap;
		}
		
		if(width < 480 && height < 320)
			file = dir + "paper_320_480.jpg";
		else if(width < 960 && height < 640)
			file = dir + "paper_640_960.jpg";
		else if(width < 1024 && height < 768)
			file = dir + "paper_748_1024.jpg";
		else if(width < 1333 && height < 1000)
			file = dir + "paper_1000_1333.jpg";
		else
			file = dir + "paper_1536_2048.jpg";
		
		return file;
	}
	
	/* Method designed to reproduce sounds associated to a text, syncronizing time to time */
	
	public void callForSounds(){
		
		// Timers of the previous page are cancelled before this page's sounds are scheduled.
		killTimers();
		
		// Get all info for sound
		
		ArrayList<data_block_item_sound> snds = getPageSounds();
		int pageChars = getPageChars();
		
		// mRTime is the stored reading time for a page in milliseconds; without it (-1) no sounds
		// are scheduled.
		long avgT = this.getSharedPreferences("userPrefs", MODE_PRIVATE).getLong("mRTime", -1);
		float avgSecs = ((float)avgT)/1000;
		
		if(avgT != -1){
			// Calculate time for every sound
			
			float charsXSec = ((float)pageChars)/avgSecs;
			// Delay is a sound's character position divided by the reading speed: 1200 characters
			// in 60000 ms gives 20 chars/s, so a sound at character 300 fires after 15 s, 15000
			// ms.
			long afterMsTime;
			
			for(int i = 0; i < snds.size(); i++){
				// calculate time in milliseconds for every sound item in page
				
				afterMsTime = (long)((1/(charsXSec/snds.get(i).getCharAt())) * 1000);
				
				// Set timers
				
				setTimer(afterMsTime, snds.get(i));
			}
		}
	}
	
	// sounds belonging to the current page
	
	public ArrayList<data_block_item_sound> getPageSounds(){
		// Sounds store a 0-based content page, so the pager item minus 1 is compared.
		int page = pager.getCurrentItem()-1;
		ArrayList<data_block_item_sound> snds = new ArrayList<data_block_item_sound>();
		
		for(int i = 0; i < cur_sounds.size(); i++){
			if(cur_sounds.get(i).getPage() == page){
				snds.add(cur_sounds.get(i));
			}
		}
		
		return snds;
	}
	
	public int getPageChars(){
		// Characters on the content page shown, used to turn reading time into reading speed.
		return cPages.get(pager.getCurrentItem()-1);
	}
	
	/**
	 * Each sound gets its own Timer. When it fires, it posts to the Handler made here, so the
	 * player is created on the thread that called setTimer, not the timer's thread.
	 */
	public void setTimer(long time, final data_block_item_sound music){
		// instantiate timer collector
		
		if(cur_timersItems == null)
			cur_timersItems = new ArrayList<Timer>();
		
		if(cur_players == null)
			cur_players = new ArrayList<MediaPlayer>();
		
		// handler for post method
		
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		
		final TimerTask doAsynchronousTask = new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
		            public void run() {
		                try { 

		                	// The toPlay flag is cleared, so a sound plays at most once even if
		                	// its page is scheduled again. Players are kept in cur_players so
		                	// stopPlayback can stop them, and any exception on the way is ignored.
		                	if(music.isToPlay()){
		                		music.setToPlay(false);
		                		
		                		String path = Environment.getExternalStorageDirectory()+"/Android/data/it.ixroto.inbooki/files/" + book_id + "/sounds/" + music.getSound();
		                		final MediaPlayer playerItem = new MediaPlayer();
		                		playerItem.setOnPreparedListener(Act_book.this);
		                		playerItem.setOnCompletionListener(new OnCompletionListener() {
		                			public void onCompletion(MediaPlayer mp) {
		                				mp.stop();
		                				mp.reset();
		                			}
		                		});
		                		if (!playerItem.isPlaying()) {
		                		    playerItem.setDataSource(path);
		                		    playerItem.prepareAsync();
		                		}
		                		cur_players.add(playerItem);
		                		
		                	}
		    
		                } catch (Exception e) {

		                }
		            }
		        });
			}
		};
		
		// The delay is in milliseconds; the timer is kept so killTimers can cancel it.
		timer.schedule(doAsynchronousTask, time);
		
		cur_timersItems.add(timer);
	}
	
	public void killTimers(){
		
		// Cancelling stops pending tasks; the list itself is dropped and created again by the next
		// setTimer.
		if(cur_timersItems != null){
			for(int i = 0; i < cur_timersItems.size(); i++){
				cur_timersItems.get(i).cancel();
				cur_timersItems.set(i, null);
			}
		}
		
		cur_timersItems = null;
		
	}
	
	public void startMarketSheet(String lnk_book_id){
		// Opens the market sheet for a linked book with request 512 and price -2; inMSheet stays
		// set until onActivityResult handles its result.
		inMSheet = true;
		Intent intent = new Intent(this, Act_market_sheet.class);
		intent.putExtra("id", lnk_book_id);
		intent.putExtra("price", -2);
		startActivityForResult(intent, 512);
	}
}
