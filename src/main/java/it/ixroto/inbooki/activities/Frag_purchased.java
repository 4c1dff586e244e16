/*
 * Lists the user's purchased books as read from the local library database through
 * Db_library_global's helper. Books are loaded only when a login token is stored in "userPrefs";
 * otherwise the list stays empty and its empty view offers a button to Act_settings.
 * getBooksFromRefreshing, getBooksFromDeleting and setBookDownloaded each reload the full list
 * from the database and rebind it. Tapping a book while online hands it back as result code 4 with
 * its id and an update flag, then closes the host activity.
 */
package it.ixroto.inbooki.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.controllers.Item_pur_adapter;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;

import java.util.ArrayList;

public class Frag_purchased extends Fragment implements AdapterView.OnItemClickListener{
	
	private ListView pur_list;
	private ArrayAdapter<data_book> adapter;
	/**
	 * Kept in database order, so list positions match indices here for onItemClick.
	 */
	private ArrayList<data_book> books;
	private TextView txt_pur_hint;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.frag_purchased, container, false);
	    
	    pur_list=(ListView)view.findViewById(R.id.lstPur);
	    pur_list.setOnItemClickListener(this);
	    pur_list.setCacheColorHint(Color.TRANSPARENT);
	    
	    txt_pur_hint=(TextView)view.findViewById(R.id.txt_pur_hint);
	    
	    
	    RelativeLayout empty=(RelativeLayout)view.findViewById(R.id.empty_view);
	    // Started from the activity, so the result goes to the activity's onActivityResult with
	    // request code 0.
	    Button empty_layout_button=(Button)empty.findViewById(R.id.empty_list_view_button);//EMPTY VIEW BUTTON
	    empty_layout_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent(Frag_purchased.this.getActivity(), Act_settings.class);
				Frag_purchased.this.getActivity().startActivityForResult(i,0);
			}
		});
	    // The empty view appears whenever the adapter has no rows, both when logged out and when
	    // no books are stored.
	    pur_list.setEmptyView(empty);
	    
	    
		/*
		 * CHECK IF USER HAS ALREADY LOGGED IN OR HAS JUST SKIPPED LOGIN.
		 * IF HE HAS SKIPPED, NO TOKEN IS STORED IN THE SHARED PREFERENCES.
		 * IF HAS ALREADY LOGGED IN, THE TOKEN IN THE SHARED PREFERENCES EXISTS.
		 */
		SharedPreferences preferences=getActivity().getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
		String token=preferences.getString("authToken", "dummy");
		// A stored token that is literally "dummy" is also treated as logged out.
		if(!token.equals("dummy")){
			books=((Db_library_global)getActivity().getApplication()).getLibDBHelper().retrieveBooks();
			refreshList(books);
		}else{
			// Hides the hint and binds an empty adapter so that the empty view shows.
			txt_pur_hint.setVisibility(View.GONE);
			ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
			pur_list.setAdapter(adapter);
		}
		
		return view;
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
	}



	@Override
	public void onAttach(Activity activity) {
	
		super.onAttach(activity);
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}
	
	
	/**
	 * Checks attachment first; getBooksFromDeleting and setBookDownloaded have no such check and
	 * need the fragment attached.
	 */
	public void getBooksFromRefreshing(){
		if(getActivity()!=null){
			books=((Db_library_global)getActivity().getApplication()).getLibDBHelper().retrieveBooks();//get List from Db to display the Downloaded and last update values
			refreshList(books);
		}
	}
	
	
	public void getBooksFromDeleting(){
		books=((Db_library_global)getActivity().getApplication()).getLibDBHelper().retrieveBooks();
		refreshList(books);
	}
	
	
	public void refreshList(ArrayList<data_book> books){
		// Skipped for a null list or while detached; pur_list is null until onCreateView has run.
		if(books!=null&&getActivity()!=null){
			adapter=new Item_pur_adapter(getActivity(), books);
			if (pur_list != null) {
	            pur_list.setAdapter(adapter);
	        }
		}
	}
	

	/**
	 * Reloads the whole list instead of changing one row, so the downloaded flag shown comes from
	 * the database.
	 */
	public void setBookDownloaded(String bookId){
		books=((Db_library_global)getActivity().getApplication()).getLibDBHelper().retrieveBooks();
		refreshList(books);
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		
		if(Custom_functions.isOnline(getActivity().getApplicationContext())){
			int downloaded=books.get(pos).getDownloaded();
			String bookId=books.get(pos).getBook_uniqueid();
			Intent intent=new Intent(getActivity(),Act_lib.class);
			intent.putExtra("bookId", bookId);
			// A downloaded value of 1 sends update as true; any other value, for example 0, sends
			// false.
			intent.putExtra("update", downloaded == 1);
			// The result goes to whatever started the host activity for a result, after finish.
			getActivity().setResult(4, intent);
			getActivity().finish();
		} else {
			Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
		}
	}
	
	
	
}
