/*
 * Lays out one block of book content (text, title, image or video) into the height left on a page.
 * getView builds a view that fits that height and reports back in a map: whether the block fits,
 * where text stopped, how many characters were shown, the height still left, the view and the
 * sound. Text is fitted word by word by measuring a TextView at each candidate break. Images are
 * read from the book's folder on external storage, downsampled via setImageSampleSize, and
 * full-page images are turned by rotate to match the screen. conditions and show are only stored
 * here for callers.
 */
package it.ixroto.inbooki.data_structures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_book;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class data_block_item {
	/**
	 * Holds the text for text and title blocks and the image file name for image blocks.
	 */
	private CharSequence content;
	private String sound;
	private JSONArray conditions;
	/**
	 * For images this is the size, "fullpage", "halfpage" or "quarterpage"; for video it is the
	 * thumbnail file name.
	 */
	private String param;
	/**
	 * Starts at 1 in both constructors and is otherwise only read and set through its accessors.
	 */
	private int show;
	
	/**
	 * Leaves sound null, so the map getView returns holds a null "sound".
	 */
	public data_block_item(CharSequence content, JSONArray conditions, String param){
		super();
		this.content=content;
		this.conditions=conditions;
		this.param=param;
		this.show=1;
	}
	
	public data_block_item(CharSequence content, JSONArray conditions, String param, String sound){
		super();
		this.content=content;
		this.conditions=conditions;
		this.param=param;
		this.show=1;
		this.sound=sound;
	}
	
	/**
	 * remainedHeight is the pixel height still free and lastCharInd is the text index to resume
	 * from. The returned map has the keys "fits", "lastCharInd", "pIChars", "view",
	 * "remainedHeigh" and "sound". An image or video that fits gives lastCharInd 0; one that does
	 * not gives remainedHeight 0 and lastCharInd -1. A type that matches none of the branches
	 * returns an empty map.
	 */
	@SuppressWarnings("deprecation")
	
	public Map<String, Object> getView(int remainedHeight, Act_book father, int lastCharInd, int scrWidth, int scrHeight, String type, String book_id, int font) {
		Map<String,Object> map=new HashMap<String,Object>();
		boolean fits=true;
		//if text
		if (type.equals("text") || type.equals("title")) {
			//get textview
			TextView t= new TextView(father);
			
			//set properties for textview
			t.setMovementMethod(LinkMovementMethod.getInstance());
			t.setFocusable(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			
			lp.setMargins(0, 0, 0, 0);
			
			t.setLayoutParams(lp);
			
			// Tablets get 40 pixels of horizontal padding and other devices 20.
			boolean isTablet=father.getResources().getBoolean(R.bool.isTablet);
			if (isTablet){
				t.setPadding(40, 0, 40, 0);
			}
			else{
				t.setPadding(20, 0, 20, 0);
			}
			t.setTypeface(Typeface.SERIF);
			if (type.equals("title")){
				t.setGravity(Gravity.CENTER_HORIZONTAL);
				t.setTextSize(font+6);
				// Reassigns the content field itself, so later calls see the bold Spanned text.
				content="<b>"+content+"</b>";
				content= Html.fromHtml(content.toString());
				// The 3-pixel bottom margin is taken from the height before any measuring, so the
				// text is fitted into what is left after it.
				lp.setMargins(0, 0, 0, 3);
				remainedHeight=remainedHeight-3;
			}
			else{
				t.setTextSize(font);
				t.setLineSpacing(0, 1.3f);
			}

			//calculation variables
			int lineHeight = t.getLineHeight();
			// Keeps the starting height as the fixed measuring limit, because remainedHeight is
			// changed inside the loop.
			int oldRemnHeigh = remainedHeight;
			t.setMaxHeight(oldRemnHeigh);
			t.setMaxWidth(scrWidth);
			// pntr never moves, so every measurement covers the whole run from lastCharInd to the
			// candidate break, not just the newest word.
			int pntr = lastCharInd;
			int heightUsed=0;
			boolean end = false;
			int nextWord = lastCharInd;
			//measure
			int widthMeasureSpec= View.MeasureSpec.makeMeasureSpec(scrWidth, View.MeasureSpec.EXACTLY);
			// AT_MOST caps the measured height at the free height, so a result equal to that cap
			// means the text has filled or overflowed the space.
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(oldRemnHeigh, View.MeasureSpec.AT_MOST);
			
			
			// add words one at a time until the text fills the remaining height
			while (remainedHeight >= lineHeight && nextWord < content.length()) {

				int startWord = nextWord;
				String c;
				int spInd, brInd;

				c = content.toString().substring(startWord);
				brInd = c.indexOf("\n");
				spInd = c.indexOf(" ");

				// The next break is whichever of space or newline comes first. If neither
				// remains, the rest of the text is taken and end is set. For example "ab cd\nef"
				// from 0 gives nextWord 3.
				if (spInd != -1 && brInd == -1) {
					nextWord = startWord + spInd + 1;
				} else if (spInd == -1 && brInd == -1) {
					nextWord = content.length();
					end = true;
				} else {
					if (spInd < brInd && spInd != -1) {
						nextWord = startWord + spInd + 1;
					} else {
						nextWord = startWord + brInd + 1;
					}
				}
				CharSequence toAppend =
						content.subSequence(pntr, nextWord);
				t.setText(toAppend);
				t.measure(widthMeasureSpec, heightMeasureSpec);
				heightUsed = t.getMeasuredHeight();
				// At the cap the last word is backed out. For a newline break (spInd>brInd) the
				// run is first remeasured without its final character and falls back to startWord
				// if it is still full. For a space break, or for the final word of the text,
				// nextWord returns to startWord; so "ab cd" that overflows at "cd" shows "ab " and
				// the next page starts at "cd". Setting remainedHeight to 0 ends the loop.
				if (heightUsed == remainedHeight) {
					if (spInd>brInd) {
						// retry without the trailing line break
						nextWord--;
						toAppend = content.subSequence(
								pntr, nextWord);
						
						t.setText(toAppend);
						t.measure(widthMeasureSpec, heightMeasureSpec);
						heightUsed = t.getMeasuredHeight();
						if (heightUsed == remainedHeight) {
							nextWord = startWord;
						}
					}
					if ((spInd<brInd || brInd==-1) && !end || spInd==brInd) {
						nextWord = startWord;
					}
					remainedHeight=0;
					t.setText(content.subSequence(pntr, nextWord));
				}
			}
			// The block fits only when every character was placed. Only then is the last measured
			// height subtracted; if lastCharInd was already at the end, nothing is measured and 0
			// is subtracted.
			if (nextWord==content.length()) {
				fits=true;
				remainedHeight-=heightUsed;
			}
			else {
				fits=false;
			}

			// The index of the first character that was not shown, for the caller to pass back on
			// the next page.
			lastCharInd=nextWord;
			map.put("sound", sound);
			map.put("fits", fits);
			map.put("lastCharInd", lastCharInd);
			map.put("pIChars", t.getText().length());
			map.put("view", t);
			map.put("remainedHeigh", remainedHeight);
		}
		//if image
		if (type.equals("image")) {
			//get imageview
			ImageView i= new ImageView(father);
			i.setMaxWidth(scrWidth);

			//prepare parameter
			if (param.equals("fullpage")) {
				//check if it fits
				if (remainedHeight>=scrHeight) {
					//set properties for view
					i.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,17.0f));
					i.setMaxHeight(scrHeight);
					
					fits=true;
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Image files sit under the app's external files folder, in
					// <book_id>/images/<content>.
					String imgPath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/it.ixroto.inbooki/files/"+book_id+ "/images/" + content;
					// The first, bounds-only decode sets the sample size; clearing
					// inJustDecodeBounds makes the second decode return pixels.
					options.inSampleSize = setImageSampleSize(options, imgPath, scrWidth, scrHeight);
					options.inJustDecodeBounds = false;
					
					Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
					// A file that is missing or cannot be decoded leaves the page blank, as the
					// smaller sizes do.
					if (bm != null) {
						int pHeight=bm.getHeight();
						int pWidth=bm.getWidth();
						
						i.setImageBitmap(bm);
						
						// A square bitmap counts as portrait.
						if (pHeight>=pWidth) {
							i = rotate(scrWidth, scrHeight, i, bm, true);
						} else {
							i = rotate(scrWidth, scrHeight, i, bm, false);
						}
					}
					
					remainedHeight=0;
					lastCharInd=0;
				}
				else{
					fits=false;
					remainedHeight=0;
					lastCharInd=-1;
				}
			}
			
			// Half and quarter sizes use integer division, so a 1281-pixel screen reserves 640
			// pixels for a half page.
			if (param.equals("halfpage")){
				if (remainedHeight>=scrHeight/2) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scrHeight/2);
					
							i.setLayoutParams(lp);
					fits=true;
					BitmapFactory.Options options = new BitmapFactory.Options();
					String imgPath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/it.ixroto.inbooki/files/"+book_id+ "/images/" + content;
					options.inSampleSize = setImageSampleSize(options, imgPath, scrWidth, scrHeight);
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
	
					i.setImageBitmap(bm);
					
					remainedHeight-=scrHeight/2;
					lastCharInd=0;
				}
				else {
					fits=false;
					remainedHeight=0;
					lastCharInd=-1;
				}
			}
			if (param.equals("quarterpage")){
				if (remainedHeight>=scrHeight/4) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scrHeight/4);
					i.setLayoutParams(lp);
					//add bottom padding
					i.setPadding(i.getPaddingLeft(), i.getPaddingLeft(), i.getPaddingLeft(), father.getResources().getDimensionPixelSize(R.dimen.padding_small));
					
					fits=true;
					BitmapFactory.Options options = new BitmapFactory.Options();
					String imgPath = Environment.getExternalStorageDirectory().getPath()+"/Android/data/it.ixroto.inbooki/files/"+book_id+ "/images/" + content;
					options.inSampleSize = setImageSampleSize(options, imgPath, scrWidth, scrHeight);
					options.inJustDecodeBounds = false;
					Bitmap bm = BitmapFactory.decodeFile(imgPath, options);
					
					i.setImageBitmap(bm);

					remainedHeight-=scrHeight/4;
					lastCharInd=0;
				}
				else {
					fits=false;
					remainedHeight=0;
					lastCharInd=-1;
				}
			}
			// Images add no characters. If param matches none of the three sizes, fits stays true
			// and the height and index come back unchanged with an empty view.
			map.put("sound", sound);
			map.put("fits", fits);
			map.put("lastCharInd", lastCharInd);
			map.put("pIChars", 0);
			map.put("view", i);
			map.put("remainedHeigh", remainedHeight);
		}
		//if video
		if (type.equals("video")) {
			//get view
			ImageView i= new ImageView(father);
			i.setMaxWidth(scrWidth);
			//prepare parameter
			if (remainedHeight>=scrHeight/2) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, scrHeight/2);
				i.setLayoutParams(lp);
				fits=true;
				// The video thumbnail is named by param, not content, and is decoded at full size
				// with no sampling.
				Bitmap bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath()+"/Android/data/it.ixroto.inbooki/files/"+book_id+ "/images/" + param);
				i.setImageBitmap(bm);
				remainedHeight-=scrHeight/2;
				lastCharInd=0;
			}
			else {
				fits=false;
				remainedHeight=0;
				lastCharInd=-1;
			}
			map.put("sound", sound);
			map.put("fits", fits);
			map.put("lastCharInd", lastCharInd);
			map.put("pIChars", 0);
			map.put("view", i);
			map.put("remainedHeigh", remainedHeight);
		}
		
		return map;
	}

	/**
	 * Rotates by 90 degrees only when the bitmap and the screen disagree: a portrait or square
	 * bitmap on a wider-than-tall screen, or a landscape bitmap on a taller-than-wide screen. It
	 * always sets FIT_CENTER and returns the same view.
	 */
	public ImageView rotate(int scrWidth, int scrHeight, ImageView i, Bitmap bitmap, boolean portrait) {
		Matrix matrix = new Matrix();
		
		if(portrait) {
			if (scrWidth > scrHeight) {
				matrix.postRotate(90);
				Bitmap rotated = 
						Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				i.setImageBitmap(rotated);
			}
		} else{
			if (scrWidth < scrHeight) {
				matrix.postRotate(90);
				Bitmap rotated = 
						Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				i.setImageBitmap(rotated);
			}
		}
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		return i;
	}

	/**
	 * Reads only the image's dimensions and returns 2 when either side is more than twice the
	 * screen's, otherwise 1. A 2000x1000 image on a 720x1280 screen gives 2, since 2000 > 1440. It
	 * leaves inJustDecodeBounds true, so the caller must clear it before decoding the pixels.
	 */
	public int setImageSampleSize(BitmapFactory.Options options, String imgPath, int scrWidth, int scrHeight) {
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		int width = options.outWidth;
		int height = options.outHeight;
		int sampleSize = 1;
		if (width > scrWidth*2 || height > scrHeight*2) {
			sampleSize = 2;
		}
		return sampleSize;
	}

	public CharSequence getContent() {
		return content;
	}
	
	public void setContent(CharSequence content) {
		this.content = content;
	}
	
	public String getSound() {
		return sound;
	}
	
	public void setSound(String sound) {
		this.sound = sound;
	}
	
	public JSONArray getConditions() {
		return conditions;
	}
	
	public void setConditions(JSONArray conditions) {
		this.conditions = conditions;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public int getShow() {
		return show;
	}

	public void setShow(int show) {
		this.show = show;
	}
}
