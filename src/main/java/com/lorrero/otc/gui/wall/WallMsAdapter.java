/*
 * Adapts a mixed list of WallItem and ListSeparator objects to a ListView with two view types. It
 * builds or recycles an OptimizedWallEntry for each item and a WallSeparatorEntry for each
 * separator. As a MultiSelectAdapter it exposes the current list through getAdapterItems and
 * routes clicks either to highlighting or, while an action mode is open, to multi-selection.
 * Registered as a WallMgr observer in onResume, it redraws whenever the manager reports an updated
 * item.
 */
package com.lorrero.otc.gui.wall;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.ListSeparator;

import java.util.List;

public class WallMsAdapter extends MultiSelectAdapter implements WallMgr.WallMgrObserver {
	public final static int ITEM_VIEW_TYPE_WALL_ENTRY = 0;
	public final static int ITEM_VIEW_TYPE_SEPARATOR = 1;
	// NB: Since the item view type starts at 0, the numeric value of ITEM_VIEW_TYPE_SEPARATOR should always be equal
	// to VIEW_TYPE_COUNT - 1 (the greatest view type).
	private final static int VIEW_TYPE_COUNT = 2;
	private final static int ITEM_VIEW_TYPE_SEPARATOR_VALUE = 1;
	private static final String TAG = WallMsAdapter.class.getSimpleName();
	private final Context context;
	/**
	 * Shared with WallFragment rather than copied; update swaps in a new reference.
	 */
	private List<Object> items;

	public WallMsAdapter(Activity activity, List<Object> wallItems, IMultiSelectListener multiSelectListener) {
		super(activity, multiSelectListener);
		this.items = wallItems;
		this.context = activity;
		LayoutInflater.from(activity);
	}

	public void update(List<Object> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void onResume() {
		OtcApplication.getWallMgr().addObserver(this);
		OtcApplication.getWallMgr().updateDisplayedItemsList();
		notifyDataSetChanged();
	}

	public void onPause() {
		OtcApplication.getWallMgr().deleteObserver(this);
	}

	@Override
	public int getCount() {
		return (items.size() * 1);
	}

	@Override
	public Object getItem(int position) {

		// Within getCount the modulo leaves the position unchanged, for example 3 % 10 is 3.
		return items.get(position % items.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Any object that is not a ListSeparator is treated as a wall entry and is cast to
		// WallItem in getView.
		return getItem(position) instanceof ListSeparator ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_WALL_ENTRY;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parent) {
		View retval;

		if (getItemViewType(position) == ITEM_VIEW_TYPE_WALL_ENTRY) {
			// Recycles only a view whose class is exactly OptimizedWallEntry; because getClass is
			// compared instead of using instanceof, subclasses are never reused.
			retval = (contentView != null && contentView.getClass() == OptimizedWallEntry.class) ? (OptimizedWallEntry) contentView
					: new OptimizedWallEntry(context);

			((OptimizedWallEntry) retval).updateContent((WallItem) getItem(position));
			// Separators skip this multi-select state update.
			updateItemViewState(retval, position);
		} else {
			retval = (contentView != null && contentView.getClass() == WallSeparatorEntry.class) ? (WallSeparatorEntry) contentView
					: new WallSeparatorEntry(context);

			((WallSeparatorEntry) retval).updateHolder((ListSeparator) getItem(position));
		}

		return retval;
	}

	@Override
	public boolean equals(OtcObserver oc) {
		// Identity comparison, so an observer equals only itself.
		return this == oc;
	}

	@Override
	public void onWallLoaded() {
	}

	@Override
	public void onWallUpdated(WallItem item) {
		// Any updated item redraws the whole list; the item argument is not used.
		notifyDataSetChanged();
	}

	@Override
	public void onWallComplete() {
	}

	@Override
	public void onWallErrorOccured(String message) {
	}

	@Override
	protected List<?> getAdapterItems() {
		return items;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		OLog.getLogger().verbose(TAG, "<ms> onItemClick(position#" + position + ")");
		Object selectedItem = getItem(position);

		// Rows that do not implement IMultiSelectable are ignored. Without an action mode a click
		// highlights the row; during one it toggles the row's selection.
		if (selectedItem != null && selectedItem instanceof IMultiSelectable) {
			if (actionMode == null) {
				updateHighlightedItem((IMultiSelectable) selectedItem, position, true);

			} else {
				toggleMultiSelection((IMultiSelectable) selectedItem); // Forward GUI event to MultiSelectAdapter
			}
		}
	}

}
