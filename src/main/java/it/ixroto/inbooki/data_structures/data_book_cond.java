package it.ixroto.inbooki.data_structures;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Saved reading state for one book: chapter, location, timestamp, history and state, with the
 * reader's condition choices. The history array and reading_conds are stored by reference, so
 * later changes to them show through the getters.
 */
public class data_book_cond implements Serializable{
	private String book_uniqueid;
	private int chapter_id;
	private int location;
	private String timestamp;
	private transient JSONArray history;
	private int state;
	private data_reading_conds reading_conds;

	public data_book_cond(String book_uniqueid, int chapter_id, int location,
			String timestamp, JSONArray history, int state, data_reading_conds reading_conds) {
		super();
		this.book_uniqueid = book_uniqueid;
		this.chapter_id = chapter_id;
		this.location = location;
		this.timestamp = timestamp;
		this.history = history;
		this.state = state;
		this.reading_conds = reading_conds;
	}
	/**
	 * @return the book_uniqueid
	 */
	public String getBook_uniqueid() {
		return book_uniqueid;
	}
	/**
	 * @param book_uniqueid the book_uniqueid to set
	 */
	public void setBook_uniqueid(String book_uniqueid) {
		this.book_uniqueid = book_uniqueid;
	}
	/**
	 * @return the chapter_id
	 */
	public int getChapter_id() {
		return chapter_id;
	}
	/**
	 * @param chapter_id the chapter_id to set
	 */
	public void setChapter_id(int chapter_id) {
		this.chapter_id = chapter_id;
	}
	/**
	 * @return the location
	 */
	public int getLocation() {
		return location;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(int location) {
		this.location = location;
	}
	/**
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	/**
	 * @return the history
	 */
	public JSONArray getHistory() {
		return history;
	}
	/**
	 * @param history the history to set
	 */
	public void setHistory(JSONArray history) {
		this.history = history;
	}

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return the reading_conds
	 */
	public data_reading_conds getReading_conds() {
		return reading_conds;
	}

	/**
	 * @param reading_conds the reading_conds to set
	 */
	public void setReading_conds(data_reading_conds reading_conds) {
		this.reading_conds = reading_conds;
	}

	/** A JSONArray is not Serializable, so the history is written as its JSON text. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(history == null ? null : history.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String text = (String) in.readObject();
		try {
			history = text == null ? null : new JSONArray(text);
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
