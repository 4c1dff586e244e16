/*
 * Builds the market list: each row shows the title, the author, a price button, a star-rating
 * image and a cover decoded from Base64. Tapping the price button calls the owning Act_market's
 * buyBookFromList with the book's unique id, price and in-app purchase code. Rows are recycled
 * through a ViewHolder, so each branch resets the visibility and enabled state it relies on.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.activities.Act_market;
import it.ixroto.inbooki.data_structures.data_market_book;

import java.util.ArrayList;

public class Item_market_adapter extends ArrayAdapter<data_market_book> {
	private ArrayList<data_market_book> books;
	private Context context;
	/**
	 * Receives purchase requests from the price buttons.
	 */
	private Act_market father;
	
	static class ViewHolder
	{
		public TextView title;
		public TextView author;
		public Button price;
		public ImageView image;
		public ImageView rating;
		public TextView no_rating;
	}
	
	public Item_market_adapter(Act_market father, Context context, ArrayList<data_market_book> books) {
		super(context, R.xml.market_list_row, books);
		this.context=context;
		this.books=books;
		this.father=father;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView=convertView;
		// reuse views...
		if (rowView == null)
		{
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView=inflater.inflate(R.xml.market_list_row, null);
			// configure view holder
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.title=(TextView)rowView.findViewById(R.id.item_title);
			viewHolder.author=(TextView)rowView.findViewById(R.id.item_author);
			viewHolder.price=(Button)rowView.findViewById(R.id.item_price);
			viewHolder.image=(ImageView)rowView.findViewById(R.id.item_cover);
			viewHolder.rating=(ImageView) rowView.findViewById(R.id.item_rating);
			viewHolder.no_rating=(TextView)rowView.findViewById(R.id.item_no_rating);
			rowView.setTag(viewHolder);
		}
		
		// fill data
		final ViewHolder holder=(ViewHolder) rowView.getTag();
		// Formats non-zero prices for the button label.
		Translator tr=new Translator(context);
		
		// Declared final so the anonymous click listeners below use this position's book.
		final data_market_book book=books.get(position);
		final String title=book.getTitle();
		final String author=book.getAuthor();
		final String b64cover=book.getB64Cover();
		final float rating=book.getRating();
		
		holder.title.setText(title);
		holder.author.setText(author);
		
		// A focusable button inside a list row takes focus from the row and stops the list's own
		// item clicks. Turning focus off keeps the row clickable while the button still receives
		// taps.
		holder.price.setFocusable(false);
		
		// A price of 0 means free and -1 means already purchased; any other value is formatted by
		// translatePrice. Free and paid books both go through buyBookFromList.
		if(book.getPrice()==0){
			
			holder.price.setText(context.getString(R.string.free));
			holder.price.setEnabled(true);
			holder.price.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					father.buyBookFromList(book.getBook_uniqueid(), book.getPrice(), book.getIap_code());	
				}	
			});
		}
		
		
		else if(book.getPrice()==-1){
			
			holder.price.setText(context.getString(R.string.al_purchased));
			// Disabled, so the button ignores taps; no listener is set here, and a recycled row's
			// old listener cannot fire while the button is disabled.
			holder.price.setEnabled(false);
		}
		
		else{
			
			holder.price.setEnabled(true);

			holder.price.setText(tr.translatePrice(book.getPrice()));
			holder.price.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
					father.buyBookFromList(book.getBook_uniqueid(), book.getPrice(), book.getIap_code());	
				}
			});
		}
		
		/*
		 * SETTING THE RATING
		 */
		
		if(rating!=0){
			
			holder.no_rating.setVisibility(View.GONE);
			holder.rating.setVisibility(View.VISIBLE);
			
			// Ratings map to images by threshold: exactly 5 gives five stars, 4.5 gives four, and
			// 1.2 or any other value below 2 gives one. A rating of 0 counts as unrated and shows
			// the no-rating text instead.
			if (rating == 5)
				holder.rating.setImageResource(R.drawable.s_5_5);
			else if (rating >= 4)
				holder.rating.setImageResource(R.drawable.s_4_5);
			else if (rating >= 3)
				holder.rating.setImageResource(R.drawable.s_3_5);
			else if (rating >= 2)
				holder.rating.setImageResource(R.drawable.s_2_5);
			else
				holder.rating.setImageResource(R.drawable.s_1_5);
			
		 }
		
		else{
			holder.rating.setVisibility(View.GONE);
			holder.no_rating.setVisibility(View.VISIBLE);
		}
		
		/*
		 * SETTING COVER
		 */
		
		if(b64cover!=null){
			
			// The Base64 text is decoded to bytes, which are then decoded as an image; a null
			// cover falls back to no_cover.
			byte[] decodedString = Base64.decode(b64cover, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			holder.image.setImageBitmap(decodedByte);
		}
		
		else{
			holder.image.setImageResource(R.drawable.no_cover);
		}
		
		return rowView;
	}
}
