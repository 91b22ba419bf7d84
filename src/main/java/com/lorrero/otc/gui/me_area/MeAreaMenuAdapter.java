/*
 * Supplies menu rows for a list, showing each string in the me_area_menu_entry layout in bold
 * Roboto. Row views are recycled, and a holder stored in each row's tag avoids repeated view
 * lookups.
 */
package com.lorrero.otc.gui.me_area;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrero.otc.R;

import java.util.List;

public class MeAreaMenuAdapter extends ArrayAdapter<String> {
	List<String> items = null;
	Activity activity;

	public MeAreaMenuAdapter(Activity activity, List<String> items) {
		super(activity, R.layout.me_area_menu_entry, items);
		this.activity = activity;
		this.items = items;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// A row is inflated, and its font loaded, only when no recycled view is offered. Recycled
		// rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.me_area_menu_entry, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.me_area_menu_entry);
			viewHolder.label.setTypeface(Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.roboto_bold)));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Reads from the same list given to the superclass, so both always see the same entries.
		viewHolder.label.setText(items.get(position));

		return convertView;
	}

	static class ViewHolder {
		TextView label;
	}

}
