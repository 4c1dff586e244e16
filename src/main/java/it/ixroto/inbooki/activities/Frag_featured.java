/*
 * Shows featured market books in a list, or in a grid when the inflated layout has no lstFtrd.
 * Act_market runs the featured search through startFeaturedSearch and delivers the outcome to
 * refreshList. refreshListFromSaved only stores a list, which onCreateView binds when the view is
 * built. Tapping a book opens Act_market_sheet with its id and price.
 */
package it.ixroto.inbooki.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Custom_functions;
import it.ixroto.inbooki.controllers.Item_market_adapter;
import it.ixroto.inbooki.data_structures.data_market_book;

import java.util.ArrayList;

public class Frag_featured extends Fragment implements AdapterView.OnItemClickListener{

	/**
	 * Only one of featured_list and featured_grid is set, depending on which layout variant was
	 * inflated.
	 */
	private ListView featured_list;
	private GridView featured_grid;
	private Item_market_adapter adapter;
	private ArrayList<data_market_book> books;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.frag_featured, container, false);
	    
	    featured_list=(ListView)view.findViewById(R.id.lstFtrd);
		if(featured_list==null){
			featured_grid=(GridView)view.findViewById(R.id.gridFtrd);
			featured_grid.setOnItemClickListener(this);
		}else{
			featured_list.setCacheColorHint(Color.TRANSPARENT);
			featured_list.setOnItemClickListener(this);
		}
		
		// Books kept from an earlier result or a saved state are bound again without a new search.
		if(books!=null){
			adapter=new Item_market_adapter((Act_market)getActivity(),getActivity(), books);
			if (featured_list != null) {
	            featured_list.setAdapter(adapter);
	        } else {
	            featured_grid.setAdapter(adapter);
	        }
		}
		
		return view;
	}
	
	
	@Override
	public void onPause() {

		super.onPause();
	}



	@Override
	public void onStop() {
	
		super.onStop();
	}


	@Override
	public void onDestroyView() {
	
		super.onDestroyView();
	}


	@Override
	public void onDestroy() {
	
		super.onDestroy();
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
		// Searches only when no books are held and the device is online; offline, the screen stays
		// empty.
		if(books==null&&Custom_functions.isOnline(getActivity().getApplicationContext())){
			((Act_market)getActivity()).startFeaturedSearch();
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		Intent intent=new Intent(getActivity(), Act_market_sheet.class);
		((Act_market)getActivity()).setHasChild(1);
		intent.putExtra("id", books.get(pos).getBook_uniqueid());
		intent.putExtra("price", books.get(pos).getPrice());
		// Started from the fragment, so the result comes back to this fragment's onActivityResult
		// with request code 2.
		startActivityForResult(intent, 2);
	}
	

	public void refreshList(ArrayList<data_market_book> books){
		
		this.books=books;
		// A null list shows "Error" instead. A result arriving while detached is dropped, as there
		// is no screen to show it on.
		if(books!=null&&getActivity()!=null){
			adapter = new Item_market_adapter((Act_market)getActivity(),getActivity(), books);
	        if (featured_list != null) {
	            featured_list.setAdapter(adapter);
	        } else {
	            featured_grid.setAdapter(adapter);
	        }
		}else if(getActivity()!=null){
			Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	/**
	 * Only stores the list, touching no views, so it can be called before onCreateView, which then
	 * binds it.
	 */
	public void refreshListFromSaved(ArrayList<data_market_book> books){
		this.books=books;
	}
}
