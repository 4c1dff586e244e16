/*
 * Lists market categories with their book counts, fetched once through Contr_getCategories_task,
 * which reports back through getResultFromCategories. Three lists are kept parallel by position:
 * the category JSON objects, the display strings and the counts. The adapter is built from the
 * last two. Clicking a category that has books passes its category_id to the hosting Act_market;
 * an empty category opens a warning dialog instead.
 */
package it.ixroto.inbooki.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Contr_getCategories_task;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.controllers.Item_category_adapter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Frag_categories extends ListFragment implements AdapterView.OnItemClickListener{

	/**
	 * Null until the first successful fetch, which is what onActivityCreated tests to avoid
	 * fetching again.
	 */
	private ArrayList<JSONObject> categories;
	private Contr_getCategories_task getCategoriesTask;
	/**
	 * Entry i reads as "name (books_count)" for categories entry i, for example "Fiction (12)".
	 */
	private ArrayList<String> strings_categories=new ArrayList<String>();
	private ArrayList<Integer> books_cat_num=new ArrayList<Integer>();
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.frag_categories, container, false);
	}
	
	
	/**
	 * Called by the task with a map holding "result" and, when that is "OK", the "categories"
	 * list.
	 */
	public void getResultFromCategories(Map<String,Object> results) {
		
		// A failed request brings no "result" and counts as an error.
		if("OK".equals(results.get("result"))){
			categories=(ArrayList<JSONObject>)results.get("categories");
			updateList(categories);
			refreshList();
		}else if(getActivity()!=null){
			Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * The string on the next line is fully built before it is added, so a missing name or count
	 * adds nothing to either list before the entry is dropped.
	 */
	public void updateList(ArrayList<JSONObject> cats){
		for(int i=0;i<cats.size();i++){
			try {
				strings_categories.add(cats.get(i).getString("name")+" ("+Integer.toString(cats.get(i).getInt("books_count"))+")");
				books_cat_num.add(cats.get(i).getInt("books_count"));
			} catch (JSONException e) {
				e.printStackTrace();
				// The bad entry leaves categories too, so that positions stay the same in all three lists.
				cats.remove(i--);
			}
		}
		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Fetches only when nothing is loaded yet and the device is online; offline, the list
		// stays empty.
		if(categories==null&&Custom_functions.isOnline(getActivity().getApplicationContext())){
			getCategoriesTask=new Contr_getCategories_task(this);
			getCategoriesTask.execute();
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onStart() {

		super.onStart();
		getListView().setCacheColorHint(Color.TRANSPARENT);
		getListView().setOnItemClickListener(this);
	}



	public void refreshList(){
		if(getActivity()!=null){
			// A new adapter on each call, skipped while detached because it needs the activity as
			// context.
			Item_category_adapter adapter=new Item_category_adapter(getActivity(), strings_categories, books_cat_num);
					
			setListAdapter(adapter);
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		try{
			// pos indexes all three parallel lists; a count of zero shows the dialog instead of
			// selecting.
			if(books_cat_num.get(pos)!=0){
				((Act_market)getActivity()).setCategory_id(categories.get(pos).getInt("category_id"));
			}else{
				alertNothingFound();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	
	public void alertNothingFound(){
		
		// Not cancelable, so only the OK button closes the dialog.
		final AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder.setMessage(getString(R.string.no_cat_books))
		.setCancelable(false).setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface d, int which) {
		    	d.dismiss();
		    }
		});
		AlertDialog alertDialog=alertDialogBuilder.create();
		
		alertDialog.show();
	}
	

}
