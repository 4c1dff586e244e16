/*
 * Builds the purchased-books list, showing each book's title and author plus an icon that tells
 * whether it is already downloaded. Row views are recycled through a ViewHolder holding the two
 * TextViews and the ImageView.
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
import it.ixroto.inbooki.data_structures.data_book;

import java.util.ArrayList;

public class Item_pur_adapter extends ArrayAdapter<data_book> {
	private ArrayList<data_book> books;
	private Context context;

	static class ViewHolder {
		public TextView title;
		public TextView author;
		public ImageView image;
	}

	public Item_pur_adapter(Context context, ArrayList<data_book> books) {
		super(context, R.xml.pur_list_row, books);
		this.context=context;
		this.books=books;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView=convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView=inflater.inflate(R.xml.pur_list_row, null);
			// configure view holder
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.title=(TextView)rowView.findViewById(R.id.item_pur_title);
			viewHolder.author=(TextView)rowView.findViewById(R.id.item_pur_author);
			viewHolder.image=(ImageView)rowView.findViewById(R.id.item_pur_image);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder=(ViewHolder) rowView.getTag();

		String title=books.get(position).getTitle();
		String author=books.get(position).getAuthor_name();

		int downloaded=books.get(position).getDownloaded();

		holder.title.setText(title);
		holder.author.setText(author);
		// Only the value 1 counts as downloaded, and 0 or any other number shows the download
		// icon. Both branches set an image, so a recycled row never keeps the previous book's
		// icon.
		if(downloaded==1){
			holder.image.setImageResource(R.drawable.downloaded_book);
		}
		else{
			holder.image.setImageResource(R.drawable.download_book);
		}

		return rowView;
	}
}
