/*
 * Sets a list view's layout height so it fits every adapter row and returns that height, or zero
 * when there is no adapter.
 */
package com.lorrero.otc.gui.utils;

import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorrero.otc.common.tool.log.OLog;

public class ListViewScrollHelper {

	static String TAG = "ListViewScrollHelper";

	public static int getListViewSize(ListView myListView) {
		int height = 0;
		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter != null) {
			myListView.measure(0, 0);
			height = myListView.getMeasuredHeight();
			int divider = myListView.getDividerHeight();

			ViewGroup.LayoutParams params = myListView.getLayoutParams();
			// Treats the unconstrained measured height as one row's height, so 3 rows of 50 with a
			// divider of 2 give 150 + 4 = 154.
			params.height = (height * myListAdapter.getCount())
					+ (Math.max(0, myListAdapter.getCount() - 1) * divider);
			myListView.setLayoutParams(params);

			OLog.getLogger().verbose(TAG,
					"height of listItem:" + String.valueOf(params.height));
			height = params.height;
		}
		return height;
	}
}
