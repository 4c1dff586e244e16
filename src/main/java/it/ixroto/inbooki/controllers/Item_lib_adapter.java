/*
 * Builds the local library list. Each row shows a book's title and author, a cover read from the
 * app's external files folder, a reading-state icon, and an alternating background in portrait.
 * The Application passed in is cast to Db_library_global to reach the library database helper, so
 * it must be that type.
 */
package it.ixroto.inbooki.controllers;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.Db_library_global;
import it.ixroto.inbooki.data_structures.data_book;

import java.io.File;
import java.util.ArrayList;

public class Item_lib_adapter extends ArrayAdapter<data_book> {
	private ArrayList<data_book> books;
	private Context context;
	/**
	 * Must be a Db_library_global instance, because getView casts it on every row.
	 */
	private Application app;

	static class ViewHolder {
		public RelativeLayout layout;
		public TextView title;
		public TextView author;
		public ImageView cover;
		public ImageView state;
	}

	public Item_lib_adapter(Context context, ArrayList<data_book> books, Application app) {
		super(context, R.xml.lib_list_row, books);
		this.context=context;
		this.books=books;
		this.app=app;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView=convertView;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView=inflater.inflate(R.xml.lib_list_row, null);
			// configure view holder
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.layout=(RelativeLayout) rowView.findViewById(R.id.item_lib_layout);
			viewHolder.title=(TextView)rowView.findViewById(R.id.item_lib_title);
			viewHolder.author=(TextView)rowView.findViewById(R.id.item_lib_author);
			viewHolder.cover=(ImageView)rowView.findViewById(R.id.item_lib_cover);
			viewHolder.state=(ImageView)rowView.findViewById(R.id.item_lib_state);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder=(ViewHolder)rowView.getTag();

		String title=books.get(position).getTitle();
		String author=books.get(position).getAuthor_name();

		holder.title.setText(title);
		holder.author.setText(author);

		/*
		 * LOADING THE CORRECT COVER
		 */

		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize=2;

		String path="cover.png";
		// The cover is expected at <external storage>/Android/data/it.ixroto.inbooki/files/<book
		// unique id>/cover.png; book_start is shown when that file does not exist.
		path=Environment.getExternalStorageDirectory().getPath()+"/Android/data/it.ixroto.inbooki/files/"+books.get(position).getBook_uniqueid()+"/"+path;

		File f=new File(path);
		if(f.exists()){
			Bitmap bm=BitmapFactory.decodeFile(path);
			holder.cover.setImageBitmap(bm);
		}
		else{
			holder.cover.setImageResource(R.drawable.book_start);
		}

		/*
		 * SETTING 'READING ICON' TO BOOKS THAT AREN'T READ FROM START
		 */
		if(((Db_library_global)app).getLibDBHelper().retrieveChId(books.get(position).getBook_uniqueid())!=-1){
			//aggiunge icona
			holder.state.setImageResource(R.drawable.book_in_reading);
		}
		else{
			// retrieveChId returning -1 means no chapter is stored for the book, and any other
			// value gets the in-reading icon. This branch clears the icon so a recycled row does
			// not keep it.
			holder.state.setImageDrawable(null);
		}

		/*
		 * SETTING BACKGROUND COLOR TO ODD ELEMENTS IF IN THE PORTRAIT MODE
		 */
		if (position % 2 == 1 && context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
			// Only odd positions in portrait are tinted, for example 1, 3 and 5; in landscape
			// every row is plain.
			holder.layout.setBackgroundColor(context.getResources().getColor(R.color.brown_lib));
		}
		else{
			// Resource 0 removes the background, which is needed when a tinted row is reused at an
			// even position or after rotation.
			holder.layout.setBackgroundResource(0);
		}

		return rowView;
	}
}
