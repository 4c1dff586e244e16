/*
 * Search screen for the market: the text field's search key and the button both pass the typed
 * text to Act_market.doSearch. The host delivers results to refreshList, which binds them in a
 * list or, when the layout has no lstSrc, a grid. When the count is a nonzero multiple of 50, it
 * also adds a "load more" footer button to the list. refreshListFromSaved only stores a list,
 * which onStart and the restore path then bind. Tapping a result opens Act_market_sheet with its
 * id and price, as in Frag_featured.
 */
package it.ixroto.inbooki.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.controllers.Item_market_adapter;
import it.ixroto.inbooki.data_structures.data_market_book;

import java.util.ArrayList;

public class Frag_search extends Fragment implements AdapterView.OnItemClickListener,View.OnClickListener{
	
	private GridView search_grid;
	private ListView search_list;
	private Item_market_adapter adapter;
	private ArrayList<data_market_book> books;
	private ImageButton sBut;
	private EditText sTxt;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.frag_search, container, false);
	    
	    sTxt=(EditText)view.findViewById(R.id.sTxt);
		// Only the IME search action is handled; other actions return false so the default
		// handling applies.
		sTxt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					((Act_market)getActivity()).doSearch(sTxt.getText().toString());
					return true;
				}
				return false;
			}
		});
		
		sBut=(ImageButton)view.findViewById(R.id.sBut);
		sBut.setOnClickListener(this);
	    
	    search_list=(ListView)view.findViewById(R.id.lstSrc);
	    if(search_list==null){
	    	search_grid=(GridView)view.findViewById(R.id.gridSrc);
	    	search_grid.setOnItemClickListener(this);
	    }else{
	    	search_list.setCacheColorHint(Color.TRANSPARENT);
	    	search_list.setOnItemClickListener(this);
	    }
		// On re-creation with books already stored, the results are bound again and the footer
		// rule is applied.
		if(savedInstanceState!=null){
			if(books!=null){
				adapter = new Item_market_adapter((Act_market)getActivity(),getActivity(), books);
			    if (search_list != null) {
			        search_list.setAdapter(adapter);
			    }else{
			    	search_grid.setAdapter(adapter);
			    }
			    
			    // For example, 100 results add the footer, while 0 or 73 do not.
			    if(books.size()!=0&&books.size()%50==0){
			    	Button btnLoadMore=new Button(getActivity());
			    	btnLoadMore.setText(getActivity().getString(R.string.load_more));
			    	// A GridView has no footer views, so only the list variant gets the button.
			    	if(search_list!=null)
			    		search_list.addFooterView(btnLoadMore);
		    		btnLoadMore.setOnClickListener(new View.OnClickListener(){
		    			public void onClick(View v){
		    			}
		    		});
			    }
			}    
		}
	    
		return view;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Binds the stored results again on each start, so they show after the view is rebuilt.
		if(books!=null){
			refreshList(books);
		}
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		Intent intent=new Intent(getActivity(), Act_market_sheet.class);
		((Act_market)getActivity()).setHasChild(1);
		intent.putExtra("id", books.get(pos).getBook_uniqueid());
		intent.putExtra("price", books.get(pos).getPrice());
		startActivityForResult(intent, 2);
	}


	/**
	 * Has no guards: it needs a non-null list, an attached fragment and a created view.
	 */
	public void refreshList(ArrayList<data_market_book> books){
		this.books=books;
        adapter = new Item_market_adapter((Act_market)getActivity(),getActivity(), books);
        if (search_list != null) {
            search_list.setAdapter(adapter);
        } else {
            search_grid.setAdapter(adapter);
        }
        
        // Same rule as on restore: a nonzero multiple of 50 results adds the footer, once.
        if(books.size()!=0&&books.size()%50==0){
	        Button btnLoadMore=new Button(getActivity());
	    	btnLoadMore.setText(getActivity().getString(R.string.load_more));
	    	if(search_list!=null&&search_list.getFooterViewsCount()==0)
	    		search_list.addFooterView(btnLoadMore);
			
			btnLoadMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
				}
			});
        }
	}
	
	
	public void refreshListFromSaved(ArrayList<data_market_book> books){
		this.books=books;
	}


	@Override
	public void onClick(View v) {
		// Only sBut is registered with this listener, so the id check matches only that button.
		if(v.getId()==sBut.getId()){
			((Act_market)getActivity()).doSearch(sTxt.getText().toString());
		}
	}

}
