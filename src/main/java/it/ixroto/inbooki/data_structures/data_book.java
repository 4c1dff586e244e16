package it.ixroto.inbooki.data_structures;

import java.io.Serializable;

/**
 * One book of the library: a row of the BOOKS table (or of the BOOK table of a book's
 * Chapters.sqlite). The row's timestamp is not carried. downloaded is 1 when the book's files are
 * on the device, 0 otherwise.
 */
public class data_book implements Serializable{
	private String book_uniqueid;
	private String title;
	private String author_name;
	private int category_id;
	private String category_name;
	private String features;
	private String lang;
	private int version;
	private String options;
	private int downloaded;

	public data_book(String book_uniqueid, String title, String author_name,
			int category_id, String category_name, String features, String lang,
			int version, String options, int downloaded) {
		super();
		this.book_uniqueid = book_uniqueid;
		this.title = title;
		this.author_name = author_name;
		this.category_id = category_id;
		this.category_name = category_name;
		this.features = features;
		this.lang = lang;
		this.version = version;
		this.options = options;
		this.downloaded = downloaded;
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
	 * @return the author_name
	 */
	public String getAuthor_name() {
		return author_name;
	}
	/**
	 * @return the category_id
	 */
	public int getCategory_id() {
		return category_id;
	}
	/**
	 * @return the category_name
	 */
	public String getCategory_name() {
		return category_name;
	}
	/**
	 * @return the features
	 */
	public String getFeatures() {
		return features;
	}
	/**
	 * @return the lang
	 */
	public String getLang() {
		return lang;
	}
	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}
	/**
	 * @return the options
	 */
	public String getOptions() {
		return options;
	}
	/**
	 * @return the downloaded flag, 1 or 0
	 */
	public int getDownloaded() {
		return downloaded;
	}
}
