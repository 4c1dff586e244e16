/*
 * Shows category names in a list, drawing a category in gray when its book count is zero and in
 * black otherwise. Each row view is inflated once and then recycled, with its TextView cached in a
 * ViewHolder tag.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ixroto.inbooki.R;

import java.util.ArrayList;

public class Item_category_adapter extends ArrayAdapter<String> {
	
	private ArrayList<String> cats;
	/**
	 * Parallel to cats: the count at index i belongs to the category at index i, so both lists
	 * must be the same length.
	 */
	private ArrayList<Integer> n_books;
	private Context context;

	static class ViewHolder {
		public TextView cat;
	}
	
	public Item_category_adapter(Context context, ArrayList<String> cats, ArrayList<Integer> n_books) {
		super(context, R.xml.force_list_row, cats);
		this.context=context;
		this.cats=cats;
		this.n_books=n_books;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView=convertView;
		
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView=inflater.inflate(R.xml.categories_list_row, null);
			// configure view holder
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.cat=(TextView) rowView.findViewById(R.id.item_cat_txt);
			rowView.setTag(viewHolder);
		}
		
		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		String cat=cats.get(position);
		int cat_books=n_books.get(position);
		
		// Both branches set the color, because a recycled row may still carry the other one.
		if(cat_books==0){
			holder.cat.setTextColor(Color.GRAY);
			holder.cat.setText(cat);
		}
		else{
			holder.cat.setTextColor(Color.BLACK);
			holder.cat.setText(cat);
		}
		
		return rowView;
	}
}
