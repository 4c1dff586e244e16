/*
 * Shows one stored book image full screen on a black background, inside a pinch-zoom view that
 * closes on a tap. onCreate reads the "image" and "book_id" extras, builds the file path, and asks
 * setImageSampleSize for a downsampling factor. That method reads only the image bounds. onCreate
 * then decodes the bitmap with that factor into an ImageView placed in a ZoomView. Without extras,
 * only the empty layout is shown.
 */
package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixroto.inbooki.R;

import pl.polidea.view.ZoomView;

public class Act_zoomable_image extends Activity{
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoomable_image);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	String image=extras.getString("image");
        	String bookId=extras.getString("book_id");
            
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//no status bar. Full screen
        	
        	// Action bar calls need API 11. On API 14 and up the logo icon replaces the title
        	// text, but the bar is hidden right after either way.
        	if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
    			ActionBar actionbar=getActionBar();
    			// Looks up the platform's own title view by resource name, which may not exist,
    			// hence the null check.
    			TextView tv = (TextView) findViewById(Resources.getSystem().getIdentifier("action_bar_title", "id", "android"));
    			if (tv != null) tv.setTextColor(Color.WHITE);
    			actionbar.setTitle("Inbooki");
    			if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    				actionbar.setHomeButtonEnabled(true);
    				actionbar.setIcon(R.drawable.abar_logo);
    				actionbar.setTitle("");
    			}
    			actionbar.hide();//no action bar. Full screen
    		}
            if(!getResources().getBoolean(R.bool.isTablet)){//if it's a tablet, support landscape mode
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//portrait only
            }
        	FrameLayout layout=(FrameLayout)findViewById(R.id.layout);
        	layout.setBackgroundColor(Color.parseColor("#000000"));
        	
        	ZoomView zoomView=new ZoomView(this);
        	ImageView img=new ImageView(this);
            
            zoomView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		            finish();
				}
			});
            
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            BitmapFactory.Options options=new BitmapFactory.Options();
            // The file sits under <external
            // storage>/Android/data/it.ixroto.inbooki/files/<bookId>/images/<image>. A missing
            // extra becomes the text "null" in the path.
            String imgPath=Environment.getExternalStorageDirectory().getPath()+"/Android/data/it.ixroto.inbooki/files/"+bookId+"/images/"+image;
    		// setImageSampleSize leaves inJustDecodeBounds true, so it must be reset before the
    		// real decode, or decodeFile would return no bitmap.
    		options.inSampleSize=setImageSampleSize(options, imgPath);
			options.inJustDecodeBounds=false;
            // decodeFile returns null for a missing or undecodable file, and the ImageView then
            // shows nothing.
            Bitmap bm=BitmapFactory.decodeFile(imgPath, options);
            img.setImageBitmap(bm);
            zoomView.addView(img);
            // Allows zooming in up to seven times the fitted size.
            zoomView.setMaxZoom(7f);
            layout.addView(zoomView);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	
	/**
	 * Returns 2 when the image is more than twice the screen in either dimension, otherwise 1; a
	 * factor of 2 halves each side when decoding. On an 800x1280 screen, a 2000x1000 image gives
	 * 2000>1600, so 2, decoding to about 1000x500. A 1600x2560 image is not strictly larger, so 1.
	 * As a side effect it fills outWidth/outHeight in the caller's options and leaves
	 * inJustDecodeBounds set.
	 */
	public int setImageSampleSize(BitmapFactory.Options options, String imgPath){
		
		// Display size in pixels for the current orientation, which is portrait only on phones.
		Display display= getWindowManager().getDefaultDisplay();
		int sWidth=display.getWidth();
		int sHeight=display.getHeight();
		
		options.inJustDecodeBounds=true;
		
		// only reads the image bounds into options
		BitmapFactory.decodeFile(imgPath, options);
		int width=options.outWidth;
		int height=options.outHeight;
		
		int sampleSize=1;
		if(width>sWidth*2 || height>sHeight*2){
			sampleSize=2;
		}
		
		return sampleSize;
	}
	
}
