package it.ixroto.inbooki.data_structures;

import java.util.ArrayList;

/**
 * One block of a chapter: its type ("text", "title", "image" or "video") and its items. The
 * items list is stored by reference, so changes made through getItems() reach the block.
 */
public class data_chapter_block {
	private String type;
	private ArrayList<data_block_item> items;

	public data_chapter_block(String type, ArrayList<data_block_item> items) {
		super();
		this.type = type;
		this.items = items;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @return the items, the stored list itself
	 */
	public ArrayList<data_block_item> getItems() {
		return items;
	}
}
