/*
 * Records a sound tied to a page and a character position on that page. The toPlay flag starts
 * true in the constructor and can be changed through setToPlay.
 */
package it.ixroto.inbooki.data_structures;

public class data_block_item_sound {
	private int page;
	private int charAt;
	private String sound;
	private boolean toPlay;
	public data_block_item_sound(int page, int charAt, String sound) {
		super();
		this.page = page;
		this.charAt = charAt;
		this.sound = sound;
		this.toPlay= true;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getCharAt() {
		return charAt;
	}
	public void setCharAt(int charAt) {
		this.charAt = charAt;
	}
	public String getSound() {
		return sound;
	}
	public void setSound(String sound) {
		this.sound = sound;
	}
	/**
	 * Returns true unless setToPlay(false) has been called.
	 */
	public boolean isToPlay() {
		return toPlay;
	}
	public void setToPlay(boolean toPlay) {
		this.toPlay = toPlay;
	}
	
	
	
}
