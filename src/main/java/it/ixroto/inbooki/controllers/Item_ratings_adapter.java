/*
 * Builds a book's ratings list, showing for each row the reviewer's nickname, the comment, the
 * date it was added and a star image. getView parses the stored date string and rebuilds it as
 * day/month/year after the localized "added" label, then leaves the stars to setImageRating.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.data_rate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Item_ratings_adapter extends ArrayAdapter<data_rate> {

	private ArrayList<data_rate> ratings;
	private Context context;

	static class ViewHolder {
		public View line;
		public TextView nick;
		public TextView date;
		public ImageView stars;
		public TextView comment;
	}

	public Item_ratings_adapter(Context context, ArrayList<data_rate> ratings) {
		super(context, R.xml.rate_el, ratings);
		this.context = context;
		this.ratings = ratings;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView=convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView=inflater.inflate(R.xml.rate_el, null);
			// configure view holder
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.line=rowView.findViewById(R.id.rating_book_line);
			viewHolder.nick=(TextView)rowView.findViewById(R.id.rating_book_nickname);
			viewHolder.date=(TextView)rowView.findViewById(R.id.rating_book_date);
			viewHolder.stars=(ImageView)rowView.findViewById(R.id.rating_book_rate);
			viewHolder.comment=(TextView)rowView.findViewById(R.id.rating_book_comment);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		// The divider line is hidden on every row.
		holder.line.setVisibility(View.GONE);

		data_rate rate=ratings.get(position);

		holder.nick.setText(rate.getNickname());
		holder.comment.setText(rate.getComment());

		SimpleDateFormat inputFormat=new SimpleDateFormat("yyyyy-MM-dd hh:mm:ss");

		try {
			Date date=inputFormat.parse(rate.getDate());
			// Date.getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900;
			// for example, month index 0 prints as 1. No leading zeros are added.
			holder.date.setText(context.getString(R.string.added)+" "+Integer.toString(date.getDate())+"/"+Integer.toString(date.getMonth()+1)+"/"+Integer.toString(date.getYear()+1900));

		} catch (ParseException e) {
			// If the string does not match the pattern, the exception is only printed and the date
			// text is not set.
			e.printStackTrace();
		}

		setImageRating(rate.getRating(), holder.stars);

		return rowView;
	}

	/**
	 * Uses the same thresholds as the market list: 5 gives five stars, 4 gives four, and 1 or any
	 * other value below 2 except 0 gives one. A rate of 0 sets no image and leaves the view as it
	 * was.
	 */
	public void setImageRating(int rate, ImageView v){

		if (rate != 0){

			if (rate == 5)
				v.setImageResource(R.drawable.s_5_5);
			else if (rate >= 4)
				v.setImageResource(R.drawable.s_4_5);
			else if (rate >= 3)
				v.setImageResource(R.drawable.s_3_5);
			else if (rate >= 2)
				v.setImageResource(R.drawable.s_2_5);
			else
				v.setImageResource(R.drawable.s_1_5);
		}
	}
}
