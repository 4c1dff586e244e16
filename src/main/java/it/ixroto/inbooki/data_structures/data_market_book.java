package it.ixroto.inbooki.data_structures;

import java.io.Serializable;

/**
 * One book as the market shows it. b64Cover is a Base64 image, null when the book has no cover.
 * price is 0 for a free book, a credit tier (n > 0) for a paid one, and -1 once the book is
 * known to be owned. The list answers carry no publish_date, category or description (null) and
 * 0 votes; the sheet answer fills them.
 */
public class data_market_book implements Serializable{
	private String book_uniqueid;
	private String title;
	private String author;
	private String lang;
	private int version;
	private String b64Cover;
	private String publish_date;
	private String category;
	private String description;
	private float rating;
	private int votes;
	private int price;
	private String iap_code;

	public data_market_book(String book_uniqueid, String title, String author,
			String lang, int version, String b64Cover, String publish_date,
			String category, String description, float rating, int votes,
			int price, String iap_code) {
		super();
		this.book_uniqueid = book_uniqueid;
		this.title = title;
		this.author = author;
		this.lang = lang;
		this.version = version;
		this.b64Cover = b64Cover;
		this.publish_date = publish_date;
		this.category = category;
		this.description = description;
		this.rating = rating;
		this.votes = votes;
		this.price = price;
		this.iap_code = iap_code;
	}
	/**
	 * @return the book_uniqueid
	 */
	public String getBook_uniqueid() {
		return book_uniqueid;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}
	/**
	 * @return the lang
	 */
	public String getLang() {
		return lang;
	}
	/**
	 * @return the b64Cover, null when there is no cover
	 */
	public String getB64Cover() {
		return b64Cover;
	}
	/**
	 * @return the publish_date ("yyyy-MM-dd")
	 */
	public String getPublish_date() {
		return publish_date;
	}
	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @return the average rating
	 */
	public float getRating() {
		return rating;
	}
	/**
	 * @return the votes
	 */
	public int getVotes() {
		return votes;
	}
	/**
	 * @return the price
	 */
	public int getPrice() {
		return price;
	}
	/**
	 * @param price the price to set (-1 marks an owned book)
	 */
	public void setPrice(int price) {
		this.price = price;
	}
	/**
	 * @return the iap_code
	 */
	public String getIap_code() {
		return iap_code;
	}
}
