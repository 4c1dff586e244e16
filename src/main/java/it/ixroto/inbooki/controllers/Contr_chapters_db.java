/*
 * Reads one book's content from a per-book SQLite file on external storage, opened directly by
 * path in read-only mode. The constructor opens the file at once, and the query methods then share
 * the db field. They look up book metadata, chapter titles, descriptions, content, sound and
 * condition JSON by chapter id, and follow parent links in the PARENTS table to find which
 * chapters follow a given one. retrieveBook closes the connection after use; getAllChapterIds and
 * getBookFeatures reopen it when they find it closed, but return empty results on that call. When
 * opening fails, the code rewrites the file by copying it and retries, and shows an error dialog
 * if the retry also fails.
 */
package it.ixroto.inbooki.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.data_book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Contr_chapters_db extends SQLiteOpenHelper {

	// DEFAULT DATABASE AND RELATED
	private static final String DATABASE_NAME = "Chapters.sqlite";
	/**
	 * Picks the folder the file is read from; context is kept for localized strings and the error
	 * dialog.
	 */
	private String book_id;
	private Context context;
	private static final int DATABASE_VERSION = 1;
	private SQLiteDatabase db;
	// book table vars
	public static final String TABLE_BOOK = 			"BOOK";
	public static final String COLUMN_BOOKUNIQUEID = 	"book_uniqueid";
	public static final String COLUMN_TITLE = 			"title";
	public static final String COLUMN_AUTHOR_NAME = 	"author_name";
	public static final String COLUMN_CATEGORY_ID = 	"category_id";
	public static final String COLUMN_CATEGORY_NAME = 	"category_name";
	public static final String COLUMN_FEATURES = 		"features";
	public static final String COLUMN_LANG = 			"lang";
	public static final String COLUMN_VERSION = 		"version";
	public static final String COLUMN_OPTIONS = 		"options";
	// chapter table vars
	public static final String TABLE_CHAPTERS = "CHAPTERS";
	public static final String COLUMN_CHAPTER_ID = "chapter_id";
	public static final String COLUMN_BOOK_ID = "book_id";
	public static final String COLUMN_PARENT_ID = "parent_id";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_CONDITIONS = "conditions";
	public static final String COLUMN_CONTENT = "content";
	public static final String COLUMN_SOUND = "sound";
	public static final String COLUMN_IS_INDEX = "is_index";
	// parent table vars
	public static final String TABLE_PARENTS = "PARENTS";
	public static final String COLUMN_DOWNLOADED = "downloaded";
	
	/**
	 * The query methods read columns by position, so index order here matters: 3 is category_id
	 * and 7 is version (both read as ints), and 5 is features.
	 */
	private String[] columns_book = {COLUMN_BOOKUNIQUEID, COLUMN_TITLE, COLUMN_AUTHOR_NAME, COLUMN_CATEGORY_ID,
									COLUMN_CATEGORY_NAME, COLUMN_FEATURES, COLUMN_LANG, COLUMN_VERSION, COLUMN_OPTIONS};
	/**
	 * By position: 0 chapter_id, 3 title, 4 description, 5 conditions, 6 content, 7 sound.
	 */
	private String[] columns_chapters = {COLUMN_CHAPTER_ID, COLUMN_BOOK_ID, 
									COLUMN_PARENT_ID, COLUMN_TITLE, COLUMN_DESCRIPTION, COLUMN_CONDITIONS, COLUMN_CONTENT,
									COLUMN_SOUND, COLUMN_IS_INDEX};
	private String[] columns_parents = {COLUMN_CHAPTER_ID, COLUMN_PARENT_ID};

	public Contr_chapters_db(Context context, String book_id) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		this.book_id = book_id;
		// Opening here means db is ready before any query method runs.
		openDB();
	}

	/**
	 * Nothing in this class calls getReadableDatabase or getWritableDatabase, since openDB opens
	 * the file by path, so these callbacks are not reached from here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	public void openDB() throws SQLException 
	{
		// This is the same folder Contr_downloadBook_task unzips a downloaded book into.
		String myPath = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/"+DATABASE_NAME;
		try {
			// NO_LOCALIZED_COLLATORS skips the locale collator setup, which would otherwise need
			// to write metadata into the file.
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | 
		               SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
	    catch (SQLiteException e) 
	    {
	    	String error = e.getMessage();
	    	// An exception with no message can't be classified, so it goes back to the caller.
	    	if(error == null)
	    		throw e;
	    	else
	    	{
	    		// Any other failure leads to copyDatabase rewriting the file, followed by one more
	    		// open; if that also fails, only the dialog is shown and db keeps its previous
	    		// value.
	    		if(!error.contains("attempt to write a readonly database")){
	    			// replace the database file with a fresh copy and retry
	    			try {
						copyDatabase();
					} catch (IOException ex) {
						// A failed copy is only logged; the retry below still runs against
						// whatever file is present.
						ex.printStackTrace();
					}
	    			try{
		    			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | 
		    		               SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    			}
	    		    catch (SQLiteException ex) 
	    		    {
	    		    	createErrorDialog();
	    		    }
	    		}
	    		else
	    		{
	    			// open it writable once, then reopen it read-only
	    			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE | 
		    		               SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    				// The read-write handle is closed at once, so only the read-only handle stays
    				// in db.
    				db.close();
	    			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY | 
		    		               SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    		}
	    	}
	    }
	}
	
	public data_book retrieveBook(String book_id)
	{
		// LIKE makes % or _ in the id act as wildcards; only the first matching row is read.
		Cursor c = db.query(TABLE_BOOK, columns_book, COLUMN_BOOKUNIQUEID + " LIKE ?", new String[]{String.valueOf(book_id)}, null, null, null, null);
		c.moveToFirst();
		data_book b = new data_book( 
				c.getString(0),
				c.getString(1),
				c.getString(2),
				c.getInt(3),
				c.getString(4),
				c.getString(5),
				c.getString(6),
				c.getInt(7),
				c.getString(8),
				1
				);
		
		c.close();
		// Closes the shared connection; the two methods that check isOpen will reopen it on their
		// next call.
		db.close();
		return b;
	}
	
	// reads the ids of all chapters of the book; if the database was closed it is reopened and an empty list is returned
	public ArrayList<Integer> getAllChapterIds()
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// A null db, meaning no open ever succeeded, also yields an empty list with no dialog.
		if(db != null)
		{	if(db.isOpen())
			{
				// Reads only column 0 (chapter_id) of each CHAPTERS row, giving one id per row.
				Cursor c = db.query(TABLE_CHAPTERS, columns_parents, null, null, null, null, null, null);
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					ids.add(c.getInt(0));
					c.moveToNext();
				}
				c.close();
			}
			else
			{
				openDB();
				if(!db.isOpen())
					createErrorDialog();
			}
		}
		return ids;
	}
	
	// from each chapter id starts all the chapters to display
	public ArrayList<Integer> getPossibleChapters(int chapter_id)
	{
		ArrayList<Integer> possIds = new ArrayList<Integer>();
		// Each PARENTS row links a chapter (column 0) to a parent id; for example, rows (5,2) and
		// (7,2) make getPossibleChapters(2) return [5, 7].
		Cursor c = db.query(TABLE_PARENTS, columns_parents, COLUMN_PARENT_ID + " = " +Integer.toString(chapter_id) , null, null, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			possIds.add(c.getInt(0));
			c.moveToNext();
		}
		c.close();
		return possIds;
	}
	
	public ArrayList<Integer> getFreeChapters()
	{
		ArrayList<Integer> possIds = new ArrayList<Integer>();
		// Same walk as getPossibleChapters, with the parent id fixed at -2.
		Cursor c = db.query(TABLE_PARENTS, columns_parents, COLUMN_PARENT_ID + " = -2" , null, null, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			possIds.add(c.getInt(0));
			c.moveToNext();
		}
		c.close();
		return possIds;
	}
	
	/**
	 * Results follow the order of chap_ids; -3 is not looked up but replaced by the localized
	 * end_book text, so [4, -3] gives [text for 4, end_book].
	 */
	public ArrayList<String> getChaptersDescs(ArrayList<Integer> chap_ids, Context context)
	{
		ArrayList<String> descs = new ArrayList<String>();
		for(int i=0; i<chap_ids.size(); i++)
		{
			int chapter_id = chap_ids.get(i);
			if(chapter_id != -3)
			{
				Cursor c = db.query(TABLE_CHAPTERS, columns_chapters, COLUMN_CHAPTER_ID + " = " +Integer.toString(chapter_id) , null, null, null, null, null);
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					// An empty description falls back to the title. An id with no row adds
					// nothing, so the list can be shorter than chap_ids.
					if(!c.getString(4).equals(""))
						descs.add(c.getString(4));
					else
						descs.add(c.getString(3));
					c.moveToNext();
				}
				c.close();
			}
			else
				descs.add(context.getString(R.string.end_book));
		}
		
		return descs;
	}
	
	public ArrayList<Integer> getIndexChapters(Context context)
	{
		ArrayList<Integer> ids = new ArrayList<Integer>();		
	
			// Returns chapters whose is_index flag equals 1.
			Cursor c = db.query(TABLE_CHAPTERS, columns_chapters, COLUMN_IS_INDEX + "=1" , null, null, null, null, null);
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				ids.add(c.getInt(0));
				c.moveToNext();
			}
			c.close();
		return ids;
	}
	
	/**
	 * Works like getChaptersDescs but always takes the title column.
	 */
	public ArrayList<String> getChaptersTitles(ArrayList<Integer> chap_ids, Context context)
	{
		ArrayList<String> titles = new ArrayList<String>();
		for(int i=0; i<chap_ids.size(); i++)
		{
			int chapter_id = chap_ids.get(i);
			if(chapter_id != -3)
			{
				Cursor c = db.query(TABLE_CHAPTERS, columns_chapters, COLUMN_CHAPTER_ID + " = " +Integer.toString(chapter_id) , null, null, null, null, null);
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					titles.add(c.getString(3));
					c.moveToNext();
				}
				c.close();
			}
			else
				titles.add(context.getString(R.string.end_book));
		}
		
		return titles;
	}
	
	// reads the features of the book; if the database was closed it is reopened and an empty string is returned
	public String getBookFeatures()
	{
		String features = new String();
		if(db != null)
		{
			if(db.isOpen())
			{
				// Every BOOK row is read and the last one's features value wins.
				Cursor c = db.query(TABLE_BOOK, columns_book, null, null, null, null, null, null);
				c.moveToFirst();
				while(!c.isAfterLast()){
					features = c.getString(5);
					c.moveToNext();
				}
				c.close();
			}
			else
			{
				openDB();
				if(!db.isOpen())
				{
					createErrorDialog();
				}
			}
	    }
		
		return features;
	}
	
	public String getChapterContent(int chapter_id)
	{
		String content = new String();
		Cursor c = db.query(TABLE_CHAPTERS, columns_chapters, COLUMN_CHAPTER_ID + " = " +Integer.toString(chapter_id) , null, null, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			// Returns an empty string if no chapter matches, or the content of the last matching
			// row.
			content = c.getString(6);
			c.moveToNext();
		}
		c.close();
		return content;
	}
	
	public String getSound(int chapter_id)
	{
		// Stays null when no chapter row matches.
		String sound = null;
		Cursor c = db.query(TABLE_CHAPTERS, columns_chapters, COLUMN_CHAPTER_ID + " = " +Integer.toString(chapter_id) , null, null, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			sound = c.getString(7);
			c.moveToNext();
		}
		c.close();
		return sound;
	}
	
	public JSONArray getChapterConds(int chapter_id)
	{
		JSONArray conds = null;
		Cursor c = db.query(TABLE_CHAPTERS, columns_chapters, COLUMN_CHAPTER_ID + " = " +Integer.toString(chapter_id) , null, null, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			try {
				// Malformed condition text is only logged, leaving conds at its previous value
				// (null for the first row).
				conds = new JSONArray(c.getString(5));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			c.moveToNext();
		}
		c.close();
		return conds;
	}
	
	// Copy the database file to a temporary file and put the copy in place of the original
	private void copyDatabase() throws IOException {
	    // Streams the file in 1 KB blocks into a sibling with a CP suffix, then deletes the
	    // original and renames the copy into its place, so the file ends up freshly written.
	    InputStream in = new FileInputStream(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/"+DATABASE_NAME);
	    String outFileName = Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id + "/"+DATABASE_NAME+"CP";
	    OutputStream out = new FileOutputStream(outFileName);
	    byte[] buf = new byte[1024];
	    int len;
	    while((len = in.read(buf))>0){
	      out.write(buf,0,len);
	    }
	    out.flush();
	    out.close();
	    in.close();
	    
	    File fileToDelete = new File(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id, DATABASE_NAME);
	    if(fileToDelete.exists())
	    	fileToDelete.delete();

	    // Rename the copy to the original name
	    File fileToMerge = new File(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id, DATABASE_NAME+"CP");
	    File destFile = new File(Environment.getExternalStorageDirectory() + "/Android/data/it.ixroto.inbooki/files/" + book_id, DATABASE_NAME);
	    fileToMerge.renameTo(destFile);
	}
	
	/**
	 * Non-cancelable, so the user must press OK, which only dismisses it; no further action
	 * follows.
	 */
	public void createErrorDialog()
	{
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(context);
		// set title
				alertDialogBuilder.setTitle(
						context.getString(R.string.error)
						);

				// set dialog message
				alertDialogBuilder
					.setMessage(
							context.getString(R.string.error_in_db)
							)
					.setCancelable(false)
					.setPositiveButton(
							context.getString(R.string.ok),
							new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
								}

							});


				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
	}
}
