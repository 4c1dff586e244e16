package it.ixroto.inbooki.data_structures;

import java.io.Serializable;

/**
 * One review of a book: the reviewer's nickname, the stars given, the comment and the date-time
 * it was added.
 */
public class data_rate implements Serializable{
	private String nickname;
	private int rating;
	private String comment;
	private String date;

	public data_rate(String nickname, int rating, String comment, String date) {
		super();
		this.nickname = nickname;
		this.rating = rating;
		this.comment = comment;
		this.date = date;
	}
	/**
	 * @return the nickname
	 */
	public String getNickname() {
		return nickname;
	}
	/**
	 * @return the rating
	 */
	public int getRating() {
		return rating;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}
	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}
}
