/*
 * Builds a list of chapter blocks from SAX events. Each block element's items are collected with
 * their text content, optional JSON conditions, a sound and a type-dependent parameter, and the
 * block is stored when it closes. startElement sets flags and captures attributes, characters
 * gathers text only while a content or conditions flag is set, and endElement turns the gathered
 * strings into objects and clears them for the next item. The handler is filled by a SAX parse and
 * read afterwards through returnBlocks.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;

import it.ixroto.inbooki.data_structures.data_block_item;
import it.ixroto.inbooki.data_structures.data_chapter_block;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Contr_parser_content extends DefaultHandler{
	
	private Context context;
	/**
	 * Finished blocks in document order; each keeps the item list that was current when its block
	 * closed.
	 */
	private ArrayList<data_chapter_block> blocks;
	/**
	 * Items of the block being parsed; a fresh list replaces it after each block closes, so stored
	 * blocks never share a list.
	 */
	private ArrayList<data_block_item> temp_block_items;
	
	// xml
	
	private boolean inBlock = false;
	private boolean inItem = false;
	private boolean inItemContent = false;
	private boolean inItemConditions = false;
	
	private String tempBlockType = "";
	private String tempItemContent = "";
	private String tempItemConditions = "";
	private String tempItemParam = "";
	private String tempItemSound = "";
	
	public Contr_parser_content(Context act){
		
		this.context = act;
		
		this.blocks = new ArrayList<data_chapter_block>();
		this.temp_block_items = new ArrayList<data_block_item>();

	}
	
	public void startElement(String namespaceURI, String localName, String qName, 
			 Attributes atts) throws SAXException {
		
		if (qName.equalsIgnoreCase("block")){
			this.inBlock = true;
			this.tempBlockType = atts.getValue("type");
		}
		
		if (qName.equalsIgnoreCase("item") && inBlock){
			this.inItem = true;
			this.tempItemSound = atts.getValue("sound");
			// The block type picks which item attribute becomes the parameter: style for image,
			// thumb for video; any other type leaves the parameter as the empty string from the
			// last reset.
			if (this.tempBlockType.equals("image")){
				this.tempItemParam = atts.getValue("style");
			} else if (this.tempBlockType.equals("video")){
				this.tempItemParam = atts.getValue("thumb");
			}
		}
		
		if (qName.equalsIgnoreCase("itemContent") && inItem){
			this.inItemContent = true;
		}
		
		// Conditions that open inside itemContent are ignored, so their text stays part of the
		// content.
		if (qName.equalsIgnoreCase("itemConditions") && inItem && !this.inItemContent){
			this.inItemConditions = true;
		}
		
	}
	
	/**
	 * SAX may split one text node across several calls, so text is appended rather than assigned.
	 */
	public void characters(char ch[], int start, int length) {
		
		if (this.inItemContent){
			this.tempItemContent = this.tempItemContent + new String(ch, start, length);
			System.out.println("");
		}
		if (this.inItemConditions){
			this.tempItemConditions = this.tempItemConditions + new String(ch, start, length);
			System.out.println("");
		}		
	}
	
	public void endElement(String namespaceURI, String localName,
            String qName) throws SAXException {
		
		if (qName.equalsIgnoreCase("itemConditions")){
			this.inItemConditions = false;
		}
		
		if (qName.equalsIgnoreCase("itemContent")){
			this.inItemContent = false;
		}
		
		if (qName.equalsIgnoreCase("item")){
			this.inItem = false;
			
			try {
				// An empty conditions string means the item has none and null is passed; otherwise
				// the text must parse as a JSON array.
				if (this.tempItemConditions.equals("")){
					// Line breaks become HTML breaks, e.g. a line break between a and b is stored
					// as a<br>b.
					if (this.tempItemContent.contains("\n")){
						this.tempItemContent = this.tempItemContent.replace("\n", "<br>");
					}
					String content = this.tempItemContent;
					// A missing sound attribute comes back as null and selects the constructor
					// without a sound.
					if (this.tempItemSound == null){
						temp_block_items.add(new data_block_item(content, null, tempItemParam));
					} else {
						temp_block_items.add(new data_block_item(content, null, tempItemParam, this.tempItemSound));
					}
				} else {
					if (this.tempItemContent.contains("\n")){
						this.tempItemContent = this.tempItemContent.replace("\n", "<br>");
					}
					String content = this.tempItemContent;
					if (this.tempItemSound == null){
						temp_block_items.add(new data_block_item(content, new JSONArray(this.tempItemConditions), tempItemParam));
					} else {
						temp_block_items.add(new data_block_item(content, new JSONArray(this.tempItemConditions), tempItemParam, this.tempItemSound));
					}
				}
			} catch (JSONException e) {
				// Invalid conditions JSON drops the item, but the fields below are still cleared
				// for the next one.
				e.printStackTrace();
			}
			
			this.tempItemSound = "";
			this.tempItemContent = "";
			this.tempItemConditions = "";
			this.tempItemParam = "";
		}
		
		if (qName.equalsIgnoreCase("block")){
			this.inBlock = false;
			// The current list is handed to the block and then replaced, so the next block starts
			// empty.
			blocks.add(new data_chapter_block(this.tempBlockType, temp_block_items));
			this.tempBlockType = "";
			this.temp_block_items = new ArrayList<data_block_item>();
		}
		
		if (qName.equalsIgnoreCase("chapter")){
			System.out.println();
		}
		
	}
	
	public ArrayList<data_chapter_block> returnBlocks(){
		// Returns the live list, not a copy; read it after parsing has finished.
		return this.blocks;
	}
	
}
