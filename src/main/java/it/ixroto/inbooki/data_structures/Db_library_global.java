/*
 * Application subclass that holds one shared library database helper. initialize must run before
 * getLibDBHelper, which returns null until then; a second call replaces the helper.
 */
package it.ixroto.inbooki.data_structures;

import android.app.Application;
import android.content.Context;

import it.ixroto.inbooki.controllers.Contr_library_db;

public class Db_library_global extends Application {
	private Context context;
	private Contr_library_db dbHelper;
	
	
	
	public void initialize(Context context) {
		this.context=context;
		dbHelper = new Contr_library_db(context);
	}

	public Contr_library_db getLibDBHelper() {
		return dbHelper;
	}
	
}
