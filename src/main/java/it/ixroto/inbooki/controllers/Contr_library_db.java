package it.ixroto.inbooki.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixroto.inbooki.data_structures.data_book;
import it.ixroto.inbooki.data_structures.data_book_cond;
import it.ixroto.inbooki.data_structures.data_reading_conds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         <p/>
 *         Controller class for the communication between the
 *         library db and the other app's sections.
 *         Inherits from SQLiteOpenHelper.
 *         <br>
 *         Also responsible for the DB creation.
 */
public class Contr_library_db extends SQLiteOpenHelper {
    /**
     * Every BOOKS row is meant to have a SETTINGS row with the same book_uniqueid.
     * deleteBookFromDb removes both so the pair stays matched.
     */
    public static final String TABLE_BOOKS = "BOOKS";
    public static final String TABLE_SETTINGS = "SETTINGS";

    /**
     * This is the primary key of both tables and the only link between a book and its reading
     * settings.
     */
    public static final String COLUMN_BOOKUNIQUEID = "book_uniqueid";

    // Book table columns
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_AUTHOR_NAME = "author_name";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_CATEGORY_NAME = "category_name";
    public static final String COLUMN_FEATURES = "features";
    public static final String COLUMN_LANG = "lang";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_OPTIONS = "options";
    public static final String COLUMN_DOWNLOADED = "downloaded";
    public static final String COLUMN_TIMESTAMP = "timestamp";

    // Settings table columns
    public static final String COLUMN_CHAPTER_ID = "chapter_id";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_SEX = "sex";
    public static final String COLUMN_AGE = "age";
    public static final String COLUMN_WEATHER = "weather";
    public static final String COLUMN_LOCALIZATION = "localization";
    public static final String COLUMN_DAYTIME = "daytime";
    public static final String COLUMN_SEASON = "season";
    public static final String COLUMN_TEMPERATURE = "temperature";
    public static final String COLUMN_HISTORY = "history";
    public static final String COLUMN_SOUND = "sound";

    // Reading state
    public static final String COLUMN_STATE = "state";

    private static final String DATABASE_NAME = "library.db";
    /**
     * onUpgrade does nothing, so raising this number leaves existing tables unchanged. Schema
     * edits in onCreate reach only databases created from scratch.
     */
    private static final int DATABASE_VERSION = 1;

    private Context context;
    /**
     * This stays null until open() is called. Most methods use it without checking, so open() must
     * come first.
     */
    private SQLiteDatabase db;

    /**
     * Read methods index the cursor by position in this array: 0 id, 1 title, 2 author, 3 category
     * id, 4 category name, 5 features, 6 lang, 7 version, 8 options, 9 downloaded. Reordering it
     * changes what every getString/getInt reads.
     */
    private String[] columns_b = {COLUMN_BOOKUNIQUEID, COLUMN_TITLE, COLUMN_AUTHOR_NAME, COLUMN_CATEGORY_ID, COLUMN_CATEGORY_NAME, COLUMN_FEATURES, COLUMN_LANG, COLUMN_VERSION, COLUMN_OPTIONS, COLUMN_DOWNLOADED, COLUMN_TIMESTAMP};
    /**
     * The order matches the column order in CREATE TABLE SETTINGS: 0 id, 1 sex, 2 age, 3 weather,
     * 4 localization, 5 daytime, 6 season, 7 temperature, 8 chapter, 9 location, 10 timestamp, 11
     * history, 12 state, 13 sound. Cursor indices elsewhere depend on this.
     */
    private String[] columns_s = {COLUMN_BOOKUNIQUEID, COLUMN_SEX, COLUMN_AGE, COLUMN_WEATHER, COLUMN_LOCALIZATION, COLUMN_DAYTIME, COLUMN_SEASON, COLUMN_TEMPERATURE, COLUMN_CHAPTER_ID, COLUMN_LOCATION, COLUMN_TIMESTAMP, COLUMN_HISTORY, COLUMN_STATE, COLUMN_SOUND};

    /**
     * When true, each operation closes db at its end, so open() must be called again before the
     * next one. The default is false, which keeps db open across calls.
     */
    private boolean onClose = false;

    /**
     *         <p/>
     *         Main constructor for the class. Receives as an argument the
     *         caller Context object.
     *
     * @param context the context from where the reference to the library db is needed
     */
    public Contr_library_db(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     *         <p/>
     *         OnCreate method definition for the SQLiteOpenHelper class.
     *         Creates Books and Settings tables.
     *
     * @param db a reference to the DB to create
     */
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist yet.
        String CREATE_TABLE_BOOKS = "CREATE TABLE " + TABLE_BOOKS
                + "(" + COLUMN_BOOKUNIQUEID + " TEXT PRIMARY KEY,"
                + COLUMN_TITLE + " TEXT,"
                + COLUMN_AUTHOR_NAME + " TEXT,"
                + COLUMN_CATEGORY_ID + " INTEGER,"
                + COLUMN_CATEGORY_NAME + " TEXT,"
                + COLUMN_FEATURES + " TEXT,"
                + COLUMN_LANG + " TEXT,"
                + COLUMN_VERSION + " INTEGER,"
                + COLUMN_OPTIONS + " TEXT,"
                + COLUMN_DOWNLOADED + " INTEGER,"
                + COLUMN_TIMESTAMP + " TEXT)";

        // Keep this column order in step with columns_s, because
        // updateBackgroundConditionsFromTask reads an unprojected query by index.
        String CREATE_TABLE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS
                + "(" + COLUMN_BOOKUNIQUEID + " TEXT PRIMARY KEY,"
                + COLUMN_SEX + " TEXT,"
                + COLUMN_AGE + " TEXT,"
                + COLUMN_WEATHER + " TEXT,"
                + COLUMN_LOCALIZATION + " INTEGER,"
                + COLUMN_DAYTIME + " TEXT,"
                + COLUMN_SEASON + " TEXT,"
                + COLUMN_TEMPERATURE + " TEXT,"
                + COLUMN_CHAPTER_ID + " INTEGER,"
                + COLUMN_LOCATION + " INTEGER,"
                + COLUMN_TIMESTAMP + " TEXT,"
                + COLUMN_HISTORY + " TEXT,"
                + COLUMN_STATE + " TEXT,"
                + COLUMN_SOUND + " INTEGER)";

        db.execSQL(CREATE_TABLE_BOOKS);
        db.execSQL(CREATE_TABLE_SETTINGS);
    }

    /**
     *         <p/>
     *         Schema upgrade hook; nothing to migrate.
     *
     * @param db         a reference to the DB to update
     * @param oldVersion the older DB version
     * @param newVersion the newer DB version
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 	<p>
     * 	Add book in the book table.
     *
     * 	@param book the book data structure which will be added to the table row
     */
    public void addBook(data_book book) {
        ContentValues values = new ContentValues();
        // This produces 14 digits with no separators. It is a different layout from the timestamp
        // addCond writes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        String timestamp = dateFormat.format(new Date());
        values.put(COLUMN_BOOKUNIQUEID, book.getBook_uniqueid());
        values.put(COLUMN_TITLE, book.getTitle());
        values.put(COLUMN_AUTHOR_NAME, book.getAuthor_name());
        values.put(COLUMN_CATEGORY_ID, book.getCategory_id());
        values.put(COLUMN_CATEGORY_NAME, book.getCategory_name());
        values.put(COLUMN_FEATURES, book.getFeatures());
        values.put(COLUMN_LANG, book.getLang());
        values.put(COLUMN_VERSION, book.getVersion());
        values.put(COLUMN_OPTIONS, book.getOptions());
        values.put(COLUMN_DOWNLOADED, book.getDownloaded());
        values.put(COLUMN_TIMESTAMP, timestamp);

        // On a duplicate book_uniqueid the primary key conflict makes SQLiteDatabase.insert return
        // -1 instead of throwing. The existing row is kept.
        db.insert(TABLE_BOOKS, null, values);
        if(onClose) db.close(); //close the db if just one operation has been done
    }
    /**
     * 	<p>
     * 	Add book in the book settings table.
     *
     * 	@param cond the book condition data structure which will be added to the table row
     */
    public void addCond(data_book_cond cond) {
        ContentValues values = new ContentValues();
        // The time part is HH:mm:ss in GMT.
        DateFormat df = new SimpleDateFormat("HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        String gmtTime = df.format(new Date());
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
        cal.setTimeInMillis(System.currentTimeMillis());
        // The year is counted from 1900, hence the +1900 below.
        int year =  cal.get(Calendar.YEAR) - 1900;
        int month = cal.get(Calendar.MONTH) + 1; // MONTH is zero-based
        String monthString;
        // Pads to two digits. For example, month 3 becomes "03" and 11 stays "11". The same
        // applies to the day.
        if(month <= 9)
            monthString = "0" + Integer.toString(month);
        else
            monthString = Integer.toString(month);
        int day =  cal.get(Calendar.DAY_OF_MONTH);
        String dayString;
        if(day <= 9)
            dayString = "0" + Integer.toString(day);
        else
            dayString = Integer.toString(day);
        // The result is "year-MM-dd " followed by the GMT time text. Date and time are both taken
        // in GMT.
        String timestamp = Integer.toString(year+1900) + "-" + monthString + "-" + dayString + " " + gmtTime;

        values.put(COLUMN_BOOKUNIQUEID, cond.getBook_uniqueid());
        // Each condition is stored as its toString text, and retrieveBookConds parses it back with
        // new JSONObject. It must stay JSON object text.
        values.put(COLUMN_SEX, cond.getReading_conds().getSex().toString());
        values.put(COLUMN_AGE, cond.getReading_conds().getAge().toString());
        values.put(COLUMN_WEATHER, cond.getReading_conds().getWeather().toString());
        values.put(COLUMN_LOCALIZATION, cond.getReading_conds().getLocalization());
        values.put(COLUMN_DAYTIME, cond.getReading_conds().getDaytime().toString());
        values.put(COLUMN_SEASON, cond.getReading_conds().getSeason().toString());
        values.put(COLUMN_TEMPERATURE, cond.getReading_conds().getTemperature().toString());
        values.put(COLUMN_CHAPTER_ID, cond.getChapter_id());
        values.put(COLUMN_LOCATION, cond.getLocation());
        values.put(COLUMN_TIMESTAMP, timestamp);
        // Stored as text that retrieveBookConds parses back as a JSONArray.
        values.put(COLUMN_HISTORY, cond.getHistory().toString());
        // Sound is not set here. The column stays NULL until updateBookSound or
        // updateBookmarkFromTask writes it.
        values.put(COLUMN_STATE, cond.getState());

        db.insert(TABLE_SETTINGS, null, values);
        if(onClose) db.close(); //close the db if just one operation has been done
    }

    /**
     * 	<p>
     * 	Get all the books from the books table and put them in an books array.
     * 	Moves the result cursor to the first row, keeps moving it to the next row and always
     * 	stores the data in the produced data_book object.
     *
     * 	@return the newly populated array of books
     */
    public ArrayList<data_book> retrieveBooks() {
        ArrayList<data_book> books = new ArrayList<data_book>();

        // With no ORDER BY, row order is not fixed.
        Cursor c = db.query(TABLE_BOOKS, columns_b, null, null, null, null, null, null);

        // On an empty table moveToFirst fails and isAfterLast is true, so an empty list is
        // returned.
        c.moveToFirst();
        while(!c.isAfterLast()) {
            // Indices follow columns_b. The timestamp at index 10 is not passed to data_book.
            data_book b = new data_book(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7), c.getString(8), c.getInt(9));
            books.add(b);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();
        return books;
    }
    /**
     * 	<p>
     * 	Utility function.
     * 	Get every unique book ids in the database and stores it in a string array.
     *
     * 	@return string array which stores every unique book ids contained in the database
     */
    public ArrayList<String> retrieveAllBookIds() {
        ArrayList<String> books = new ArrayList<String>();

        // Only column 0 (the id) is read from each row.
        Cursor c = db.query(TABLE_BOOKS, columns_b, null, null, null, null, null, null);

        c.moveToFirst();
        while(!c.isAfterLast()) {
            String b = c.getString(0);
            books.add(b);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();

        return books;
    }
    /**
     * 	<p>
     * 	Deletes row from books and settings tables.
     *  Deletes both from books and settings because every book entry in the table
     *  has to be added in the settings too
     *
     * 	@param book_id the uniqueid of the row to delete
     */
    public void deleteBookFromDb(String book_id) {
        // Both tables are deleted from, so no settings row outlives its book.
        db.delete(TABLE_BOOKS, COLUMN_BOOKUNIQUEID+" = ?", new String[]{String.valueOf(book_id)});
        db.delete(TABLE_SETTINGS, COLUMN_BOOKUNIQUEID+" = ?", new String[]{String.valueOf(book_id)});
        if(onClose) db.close();
    }
    /**
     * 	<p>
     * 	Get all the books from the books table and put them in an books array.
     * 	Moves the result cursor to the first row, keeps moving it to the next row and always
     * 	stores the data in the produced data_book object.
     * 	Gets only those books which are downloaded (downloaded = 1).
     *
     * 	@return the newly populated book array
     */
    public ArrayList<data_book> retrieveDownloadedBooks() {
        ArrayList<data_book> books = new ArrayList<data_book>();

        // Only rows with downloaded exactly 1 are returned. Rows with 0 or NULL are left out.
        Cursor c = db.query(TABLE_BOOKS, columns_b, COLUMN_DOWNLOADED+"=1", null, null, null, null, null);

        c.moveToFirst();
        while(!c.isAfterLast()) {
            data_book b = new data_book(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7), c.getString(8), c.getInt(9));
            books.add(b);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();
        return books;
    }
    /**
     * 	<p>
     * 	Gets the book data out of its unique id.
     * 	Gets the book details from the given unique id.
     *
     * 	@param book_id the unique book id of the book to retrieve
     *
     * 	@return the data_book object built from the row with the specified book id
     */
    public data_book retrieveBook(String book_id) {
        Cursor c = db.query(TABLE_BOOKS, columns_b, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(book_id)}, null, null, null, null);

        // The id must match a row. The cursor is not checked for emptiness before the reads below.
        c.moveToFirst();

        // If several rows match, only the first is used.
        data_book book = new data_book(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7), c.getString(8), c.getInt(9));
        c.close();
        if(onClose) db.close();
        return book;
    }
    /**
     * 	<p>
     * 	Get the settings row related to the specified book id.
     * 	The search is done through a SQLiteOpenHelper query.
     * 	Creates a data_book_cond object and fills it with the data from the settings row, and then returns it.
     *
     * 	@param id the unique book id of the book to search
     *
     * 	@return the built data_book_cond object, filled with data from the settings row
     */
    public data_book_cond retrieveBookConds(String id) throws JSONException{
        data_reading_conds readingConds;
        data_book_cond cond = null;
        Cursor c = db.query(TABLE_SETTINGS, columns_s, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(id)}, null, null, null, null);

        c.moveToFirst();
        // If several rows match, the last one wins. Null is returned when none match.
        while(!c.isAfterLast()) {
            // Columns 1, 2, 3, 5, 6 and 7 must hold JSON object text, otherwise the JSONException
            // reaches the caller. Localization (4) and sound (13) are read as ints.
            readingConds = new data_reading_conds(new JSONObject(c.getString(1)), new JSONObject(c.getString(2)), new JSONObject(c.getString(3)), c.getInt(4), new JSONObject(c.getString(5)), new JSONObject(c.getString(6)), new JSONObject(c.getString(7)),c.getInt(13));
            // Column 11 must hold JSON array text. Chapter, location and state are read as ints.
            cond = new data_book_cond(c.getString(0), c.getInt(8), c.getInt(9), c.getString(10), new JSONArray(c.getString(11)), c.getInt(12), readingConds);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();

        return cond;
    }
    /**
     * 	<p>
     * 	Get the book title and return it.
     *
     * 	@param id the unique book id of the book to search
     *
     * 	@return the string containing the book title, related to the entry with the book id passed by parameter
     */
    public String retrieveBookTitle(String id) {
        // Stays null when no row matches. With several matches the last title wins.
        String title = null;
        Cursor c = db.query(TABLE_BOOKS, columns_b, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(id)}, null, null, null, null);

        c.moveToFirst();
        while(!c.isAfterLast()) {
            title = c.getString(1);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();

        return title;
    }

    /**
     * Returns the SETTINGS timestamp (index 10), not the BOOKS one, or null when no row matches.
     */
    public String retrieveBookTimestamp(String id) {
        String timestamp = null;
        Cursor c = db.query(TABLE_SETTINGS, columns_s, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(id)}, null, null, null, null);

        c.moveToFirst();
        while(!c.isAfterLast()) {
            timestamp = c.getString(10);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();

        return timestamp;
    }

    /**
     * 	<p>
     * 	Set the book (downloaded) field in db to 1.
     *
     * 	@param addId the unique book that is downloaded in this moment and has to be
     * 		   set as it is downloaded
     */
    public void setBookDownloaded(String addId) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DOWNLOADED, 1);
        // Exact match here, unlike the LIKE selection used by the read methods.
        String where = COLUMN_BOOKUNIQUEID+"=?";
        String[] value = {addId};
        db.update(TABLE_BOOKS, cv, where, value);
        if(onClose) db.close();
    }
    /**
     * 	<p>
     * 	Set the book (downloaded) field in db to 0.
     *
     * 	@param delId the unique book that is removed in this moment and has to be
     * 		   set as it is removed
     */
    public void setBookNotDownloaded(String delId) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DOWNLOADED, 0);
        String where = COLUMN_BOOKUNIQUEID+"=?";
        String[] value = {delId};
        db.update(TABLE_BOOKS, cv, where, value);
        if(onClose) db.close();
    }
    
    /**
     * 	<p>
     * 	Sets down the basic background conditions to every book.
     * 	Updates weather, time of day and temperature conditions, but only those
     * 	whose "mode" flag is enabled in the stored settings.
     * 	Does nothing if the db is not open.
     *
     * 	@param weather the new value of the weather condition
     * 	@param temperature the new value of the temperature condition
     * 	@param daytime the new value of the time of day condition
     */
    public void updateBackgroundConditionsFromTask(String weather, String temperature, String daytime) {
        // This is the only method that does nothing when db is null or closed instead of failing.
        if(db != null && db.isOpen()) {
            // A null projection returns all columns in table order, which equals columns_s. So 3
            // is weather, 5 daytime and 7 temperature.
            Cursor c = db.query(TABLE_SETTINGS, null, null, null, null, null, null);

            c.moveToFirst();
            while(!c.isAfterLast()) {
                // A malformed JSON value or a missing "mode" key skips only this row. The loop
                // goes on with the rest.
                try {
                    String actualId = c.getString(0);
                    ContentValues cv = new ContentValues();
                    if(new JSONObject(c.getString(3)).getBoolean("mode")) {
                        // The stored object is replaced by just "mode" and "value", so any other
                        // keys in it are dropped.
                        JSONObject newWeather = new JSONObject();
                        newWeather.put("mode", true);
                        newWeather.put("value", weather);
                        cv.put(COLUMN_WEATHER, newWeather.toString());
                    }
                    if(new JSONObject(c.getString(5)).getBoolean("mode")) {
                        JSONObject newTime = new JSONObject();
                        newTime.put("mode", true);
                        newTime.put("value", daytime);
                        cv.put(COLUMN_DAYTIME, newTime.toString());
                    }
                    if(new JSONObject(c.getString(7)).getBoolean("mode")) {
                        JSONObject newTemperature = new JSONObject();
                        newTemperature.put("mode", true);
                        newTemperature.put("value", temperature);
                        cv.put(COLUMN_TEMPERATURE, newTemperature.toString());
                    }
                    // write on db the modified conditions
                    if(cv.size() != 0) {
                        String where = "book_uniqueid=?";
                        String[] value = {actualId};
                        db.update(TABLE_SETTINGS, cv, where, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                c.moveToNext();
            }
            c.close();
            if(onClose) db.close();
        }
    }
    /**
     * 	<p>
     * 	Updates the book basic conditions with the values stored in the
     * 	"background_data" shared preferences file.
     * 	Basic conditions are: Weather, Temperature and Daytime. Only the conditions
     * 	whose "mode" flag is enabled are overwritten.
     *
     * 	@param bookId the unique book id of the book which has to be updated with the new conditions
     */
    public void updateBackgroundConditionsFromDownloadBook(String bookId) {
        // Missing preference keys fall back to SUNNY, MORNING and HOT.
        SharedPreferences prefs = context.getSharedPreferences("background_data", Context.MODE_PRIVATE);
        // Unlike updateBackgroundConditionsFromTask, this does not check that db is open.
        Cursor c = db.query(TABLE_SETTINGS, columns_s, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(bookId)}, null, null, null);

        c.moveToFirst();
        while(!c.isAfterLast()) {
            try {
                ContentValues cv = new ContentValues();
                if(new JSONObject(c.getString(3)).getBoolean("mode")) {
                    JSONObject newWeather = new JSONObject();
                    newWeather.put("mode", true);
                    newWeather.put("value", prefs.getString("weather", "SUNNY"));
                    cv.put(COLUMN_WEATHER, newWeather.toString());
                }
                if(new JSONObject(c.getString(5)).getBoolean("mode")) {
                    JSONObject newTime = new JSONObject();
                    newTime.put("mode", true);
                    newTime.put("value", prefs.getString("daytime", "MORNING"));
                    cv.put(COLUMN_DAYTIME, newTime.toString());
                }
                if(new JSONObject(c.getString(7)).getBoolean("mode")) {
                    JSONObject newTemperature = new JSONObject();
                    newTemperature.put("mode", true);
                    newTemperature.put("value", prefs.getString("temperature", "HOT"));
                    cv.put(COLUMN_TEMPERATURE, newTemperature.toString());
                }
                // write on db the modified conditions
                if(cv.size() != 0) {
                    String where = "book_uniqueid=?";
                    String[] value = {bookId};
                    db.update(TABLE_SETTINGS, cv, where, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();
    }

    /**
     * 	<p>
     * 	Updates the book reading conditions.
     * 	<br>Also updates the chapter id and the location position in the given row, with the unique book id
     * 	specified in input parameter, to the values specified in input too.
     * 	<br>Also sets the book history, timestamp and sound to the ones specified in input,
     * 	and the state to 0 for chapter 0 or to 1 otherwise.
     *
     * 	@param bookId the unique book id related to the one the user is reading in this moment
     * 	@param map the map containing the values to store: reading conditions, chapter id,
     * 		   location, history, timestamp and sound
     */
    public void updateBookmarkFromTask(String bookId, Map<String, Object> map) {
        // Values are cast to String or Integer, so a wrong type throws ClassCastException. A
        // missing "chapter_id" fails on unboxing, and other missing keys store NULL.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SEX, (String) map.get("conditionSex"));
        cv.put(COLUMN_AGE, (String) map.get("conditionAge"));
        cv.put(COLUMN_WEATHER, (String) map.get("conditionWeather"));
        cv.put(COLUMN_LOCALIZATION, (Integer) map.get("conditionLocationEnabled"));
        cv.put(COLUMN_DAYTIME, (String) map.get("conditionDaytime"));
        cv.put(COLUMN_SEASON, (String) map.get("conditionSeason"));
        cv.put(COLUMN_TEMPERATURE, (String) map.get("conditionTemperature"));
        int ch_id = (Integer) map.get("chapter_id");
        cv.put(COLUMN_CHAPTER_ID, ch_id);
        cv.put(COLUMN_LOCATION, (Integer) map.get("location"));
        cv.put(COLUMN_HISTORY, (String) map.get("history"));
        cv.put(COLUMN_TIMESTAMP, (String) map.get("timeStamp"));
        // sound too
        cv.put(COLUMN_SOUND, (Integer) map.get("sounds"));

        // State is derived from the chapter: chapter 0 gives state 0 and any other chapter gives
        // 1.
        if(ch_id == 0) cv.put(COLUMN_STATE, 0);
        else cv.put(COLUMN_STATE, 1);

        String where = "book_uniqueid=?";
        String[] value = {bookId};
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }
    /**
     * 	<p>
     * 	Updates the book reading conditions with the data present in the
     * 	data_book_cond object.
     *
     * 	@param newCond the data_book_cond object which contains all the reading conditions to update to the
     * 		   database. It is supposed that this method is always invoked with non-null object.
     */
    public void updateConditions(data_book_cond newCond) {
        // Only the seven condition columns change. Bookmark, history, state and sound keep their
        // stored values.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SEX, newCond.getReading_conds().getSex().toString());
        cv.put(COLUMN_AGE, newCond.getReading_conds().getAge().toString());
        cv.put(COLUMN_WEATHER, newCond.getReading_conds().getWeather().toString());
        cv.put(COLUMN_LOCALIZATION, newCond.getReading_conds().getLocalization());
        cv.put(COLUMN_DAYTIME, newCond.getReading_conds().getDaytime().toString());
        cv.put(COLUMN_SEASON, newCond.getReading_conds().getSeason().toString());
        cv.put(COLUMN_TEMPERATURE, newCond.getReading_conds().getTemperature().toString());
        String where = "book_uniqueid=?";
        String[] value = {newCond.getBook_uniqueid()};
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }

    /**
     * Replaces the whole history array rather than appending to it.
     */
    public void updateHistory(String book_id, JSONArray newHistory) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_HISTORY, newHistory.toString());
        String where = "book_uniqueid=?";
        String[] value = {book_id};
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }

    /**
     * State and sound are left unchanged, unlike updateBookmarkFromTask.
     */
    public void updateBookmark(String book_id, int chapter_id, int location, JSONArray history, String timestamp) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CHAPTER_ID, chapter_id);
        cv.put(COLUMN_LOCATION, location);
        cv.put(COLUMN_HISTORY, history.toString());
        cv.put(COLUMN_TIMESTAMP, timestamp);
        String where = "book_uniqueid=?";
        String[] value = {book_id};
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }

    /**
     * Returns -1 when no row matches, which keeps it apart from chapter 0.
     */
    public int retrieveChId(String id) {
        int chId = -1;
        Cursor c = db.query(TABLE_SETTINGS, columns_s, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(id)}, null, null, null, null);
        c.moveToFirst();
        if(!c.isAfterLast()) {
            chId = c.getInt(8);
        }
        c.close();
        if(onClose) db.close();

        return chId;
    }

    public int retrieveBookSound(String id) {
        // Returns 1 when no row matches.
        int sound = 1;

        Cursor c = db.query(TABLE_SETTINGS, columns_s, COLUMN_BOOKUNIQUEID+" LIKE ?", new String[]{String.valueOf(id)}, null, null, null, null);
        c.moveToFirst();
        while(!c.isAfterLast()) {
            sound = c.getInt(13);
            c.moveToNext();
        }
        c.close();
        if(onClose) db.close();
        return sound;
    }

    public void updateBookSound(String book_id, int sound) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SOUND, sound);
        String where = COLUMN_BOOKUNIQUEID+"=?";
        String[] value = {book_id};
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }

    public void updateBookTimestamp(String book_id, String timestamp) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TIMESTAMP, timestamp);
        String where = COLUMN_BOOKUNIQUEID+"=?";
        String[] value = {book_id};
        // reopen the db if it has been closed in the meantime
        if(!db.isOpen()) {
            // This is the only method that reopens a closed db by itself.
            db = this.getWritableDatabase();
        }
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }

    /**
     * updateBookmarkFromTask writes 0 for chapter 0 and 1 otherwise.
     */
    public void setState(String book_id, int state) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_STATE, 	state);
        String where = COLUMN_BOOKUNIQUEID+"=?";
        String[] value = {book_id};
        db.update(TABLE_SETTINGS, cv, where, value);
        if(onClose) db.close();
    }

    /**
     * Must be called before any query or update, and again after each operation when onClose is
     * true.
     */
    public void open() {
        db = this.getWritableDatabase();
    }
    public void close() {
        // After this, every method except updateBackgroundConditionsFromTask and
        // updateBookTimestamp needs open() first.
        db.close();
    }

    public void setOnClose(boolean onClose) {
        this.onClose = onClose;
    }

    public SQLiteDatabase getDb() {
        return db;
    }
}
