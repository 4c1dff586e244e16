/*
 * Lists data_text_cond entries, where each row is either a separator or a description paired with
 * its condition answer. getView recycles row views through a ViewHolder and switches which of the
 * three TextViews is visible for each entry.
 */
package it.ixroto.inbooki.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.ixroto.inbooki.R;
import it.ixroto.inbooki.data_structures.data_text_cond;

import java.util.ArrayList;

public class Item_fork_adapter extends ArrayAdapter<data_text_cond> {

	private ArrayList<data_text_cond> conds;
	private Context context;

	static class ViewHolder {
		public TextView separator;
		public TextView desc;
		public TextView cond;
	}

	public Item_fork_adapter(Context context, ArrayList<data_text_cond> conds) {
		super(context, R.xml.fork_list_row, conds);
		this.context = context;
		this.conds = conds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView=convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater =
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView=inflater.inflate(R.xml.fork_list_row, null);
			// configure view holder
			ViewHolder viewHolder=new ViewHolder();
			viewHolder.separator=(TextView) rowView.findViewById(R.id.item_fork_separator);
			viewHolder.desc=(TextView)rowView.findViewById(R.id.item_fork_desc);
			viewHolder.cond=(TextView)rowView.findViewById(R.id.item_fork_cond);
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		String desc=conds.get(position).getType();
		String cond=conds.get(position).getCond_answer();
		boolean separator=conds.get(position).isSeparator();

		// Visibility is set in both branches, because a recycled row may have been the other kind.
		// Separator rows keep whatever text their separator view has, and desc and cond are not
		// written for them.
		if(separator){
			holder.separator.setVisibility(View.VISIBLE);
			holder.desc.setVisibility(View.GONE);
			holder.cond.setVisibility(View.GONE);
		}
		else{
			holder.separator.setVisibility(View.GONE);
			holder.desc.setVisibility(View.VISIBLE);
			holder.cond.setVisibility(View.VISIBLE);
			holder.desc.setText(desc);
			holder.cond.setText(cond);
		}

		return rowView;
	}
}
