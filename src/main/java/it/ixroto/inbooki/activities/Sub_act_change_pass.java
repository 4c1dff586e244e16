package it.ixroto.inbooki.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.ixroto.inbooki.R;

/**
 * Collects the old and new password and hands them back to the activity that started this one.
 * Nothing is checked or sent from here.
 */
public class Sub_act_change_pass extends Activity implements View.OnClickListener{
	
	private Button bSend;
	private EditText oldP;
	private EditText newP;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_change_pass);
		
		/* ACTION BAR */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar bar = getActionBar();
			
			bar.setTitle("Inbooki");
				
			/* Only on android 4.0+ */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				bar.setHomeButtonEnabled(true);
				bar.setIcon(R.drawable.abar_logo);
				bar.setTitle("");
			}
				
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			Drawable backgr=getResources().getDrawable(R.drawable.abar);
	    	bar.setBackgroundDrawable(backgr);
		}
		if(!getResources().getBoolean(R.bool.isTablet)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		bSend = (Button) findViewById(R.id.bSendPass);
		bSend.setOnClickListener(this);
		
		oldP = (EditText) findViewById(R.id.oldP);
		newP = (EditText) findViewById(R.id.newP);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled=false;	
		switch (item.getItemId()) {
			case android.R.id.home:
				// Finishing without setResult gives the caller RESULT_CANCELED and no extras.
				finish();
				handled=true;
				break;
			default:
				
		}
		
		// If the event was handled - return 'true', to tell the system that we have handled
        // the selection, and consume the event.
        // Otherwise, we return 'false' to tell the system that we then need to pass the 
        // selection to other callbacks in the hierarchy.
        return handled;
    }

	@Override
	public void onClick(View v){
		// Both fields are returned exactly as typed, even when empty. The Act_login component does
		// not route the result.
		if(v.getId() == bSend.getId()){
			Intent intent = new Intent(getApplicationContext(), Act_login.class);
			intent.putExtra("oldP", oldP.getText().toString());
			intent.putExtra("newP", newP.getText().toString());
			
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
