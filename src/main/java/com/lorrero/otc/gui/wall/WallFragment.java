/*
 * Shows the wall list. The constructor picks the item list from the wall manager, copying it into
 * snapshotItems when the spinner state is 3. onViewCreated builds a WallMsAdapter over that list
 * with the multi-select listener and wires it to the ListView. Highlight requests made before the
 * view exists are kept in highlightedPosition and replayed in onViewCreated on multi-pane layouts.
 * onResume and onPause pass lifecycle to the adapter, onDestroyView drops it, and update re-reads
 * the manager's list and hands it to the adapter. The hosting activity must implement
 * WallListener.
 */
package com.lorrero.otc.gui.wall;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.me_area.MeArea;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WallFragment extends Fragment implements IMultiSelectContainer {
	private static final String TAG = WallFragment.class.getSimpleName();

	WallMsAdapter adapter;
	ListView listView;
	WallListener wallListener;
	/**
	 * Pending highlight, where -1 means none; set by highlightSelectedItem and reset once the
	 * highlight has been applied.
	 */
	int highlightedPosition;
	List<Object> items;
	/**
	 * This fragment's own ArrayList copy of the manager's items, so adding to or removing from the
	 * list the manager returned does not change what is shown; it is null after update runs
	 * outside state 3.
	 */
	List<Object> snapshotItems;
	private IMultiSelectListener multiSelectListener;

	public WallFragment() {
		super();

		snapshotItems = new ArrayList<Object>();

		// In spinner state 3 the wall shows a snapshot copy of the wall items
		if (OtcApplication.getOnScreenDisplayStateContext().getSpinnerState() == 3) {
			snapshotItems.clear();
			snapshotItems.addAll(OtcApplication.getWallMgr().getAllWallItems());
			items = snapshotItems;

		} else {
			items = OtcApplication.getWallMgr().getAllWallItems();
		}
		highlightedPosition = -1;
		multiSelectListener = new WallMsListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.wall_fragment, container, false);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Activity activity = getActivity();
		// The adapter is built only while the fragment is attached; otherwise adapter and listView
		// stay null, and most methods below then do nothing.
		if (activity != null) {
			MeArea meArea = (MeArea) view.findViewById(R.id.meArea);
			meArea.updateMeArea(OtcApplication.getInstance().getUser_2());

			listView = (ListView) view.findViewById(R.id.wall_entry_list);

			// The constructor always sets a WallMsListener, so this fallback applies only after
			// setMsListener(null).
			if (multiSelectListener == null) {
				OLog.getLogger().warn(TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
				multiSelectListener = OtcApplication.getOnScreenDisplayStateContext();
			}
			adapter = new WallMsAdapter(activity, items, multiSelectListener);
			OLog.getLogger()
					.verbose(TAG,
							"<leak-test> " + hashCode() + " onViewCreated() create msAdapter" + adapter.hashCode()
									+ " ");
			listView.setAdapter(adapter);
			// One adapter object handles both long clicks and item clicks on the list.
			adapter.setLongClickListener(listView);
			listView.setOnItemClickListener(adapter);
			if (((MainActivity) activity).ismMultiPane()) {
				listView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
				// Replays a highlight that was requested before the view existed; this happens
				// only in multi-pane mode.
				if (highlightedPosition != -1) {
					highlightSelectedItem(highlightedPosition);
				}
			}

			
		}
	}

	@Override
	public void onDestroyView() {
		if (adapter != null) {
			OLog.getLogger().verbose(TAG, "<leak-test> " + hashCode() + " onDestroyView() remove msAdapter" + adapter.hashCode() + " ");
			adapter = null;
		}

		// Detaching the adapter also removes the ListView's reference to it, on top of the
		// fragment's own reference being cleared.
		if (listView != null)
			listView.setAdapter(null);

		super.onDestroyView();
	}

	/** Scroll to the first item that begins before now */
	public void scrollToNow() {
		if (adapter != null) {
			final Date now = new Date();
			int position;
			// Stops at the first WallItem whose begin date is before now; separators throw
			// ClassCastException and are skipped. If nothing matches, position ends at getCount().
			for (position = 0; position < adapter.getCount(); position++) {
				try {
					if (((WallItem) adapter.getItem(position)).getBeginDate().before(now)) {
						break;
					}
				} catch (ClassCastException e) {
					// Skip a separator
				}
			}
			scrollToPosition(position);
		}
	}

	/**
	 * Scrolls only when the target is at or beyond a visible edge, overshooting by half the
	 * visible span so the target lands near the middle. With rows 10 to 16 visible (span 6),
	 * position 20 scrolls to 23 and position 4 scrolls to max(0, 1) = 1, while position 12 causes
	 * no scroll. A span of 0 or less returns early.
	 */
	private void scrollToPosition(int position) {
		if (listView != null) {
			int firstVisible = listView.getFirstVisiblePosition();
			int lastVisible = listView.getLastVisiblePosition();

			int scrollRange = lastVisible - firstVisible;
			if (scrollRange <= 0)
				return;

			if (position >= lastVisible) {
				// Scroll down: center item
				int pos = Math.max(0, position + (scrollRange / 2));
				listView.smoothScrollToPosition(pos);
			} else if (position <= firstVisible) {
				int pos = Math.max(0, position - (scrollRange / 2));
				listView.smoothScrollToPosition(pos);
			}
		}
	}

	public void highlightSelectedItem(WallItem item) {
		// getItemPosition compares with equals, so an item not in the current list gives -1 and is
		// ignored.
		if (getItemPosition(item) != -1) {
			highlightSelectedItem(getItemPosition(item));
		}
	}

	public void highlightSelectedItem(int position) {
		// The position is stored first so that a request made before the view exists can be
		// replayed later; it is reset to -1 once applied.
		highlightedPosition = position;
		if (adapter != null && listView != null) {
			adapter.highlightItem(position);
			// Scroll only when highlighting selected item
			scrollToPosition(position);
			highlightedPosition = -1;
		}
	}

	/** Remove selected item */
	public void clearChoices() {
		// Needs the adapter built in onViewCreated.
		OLog.getLogger().verbose(TAG, "<h> wall clearChoices() (= remove selection) ");
		adapter.highlightItem(null);
	}

	public int getItemPosition(WallItem wallItem) {
		return items.indexOf(wallItem);
	}

	public List<Object> getList() {
		OLog.getLogger().verbose(TAG, "<u> getList()");
		return items;
	}

	// Interfaces to use when answering Wall events
	public interface WallListener {
		void onWallEntrySelected(WallItem wallItem, int scrollPosition);
	}

	// Set activity as 'WallListener' the object to answer wall events
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast fails at attach time when the activity does not implement WallListener, and
			// the exception is rethrown with a message naming the required callback.
			wallListener = (WallListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onWallEntrySelected");
		}

	}

	/**
	 * Needs the adapter built in onViewCreated, which only happens when the fragment had an
	 * activity.
	 */
	@Override
	public void onResume() {
		// The adapter registers itself as observer of the WallMgr
		adapter.onResume();
		super.onResume();
	}

	@Override
	public void onPause() {
		if (adapter != null) {
			OLog.getLogger()
					.verbose(TAG, "<leak-test> " + hashCode() + " onPause() reset msAdapter" + adapter.hashCode() + " ");
			adapter.reset();
		}
		super.onPause();
	}

	public void update() {
		// Rebuilds the list the same way as the constructor: in state 3 it reuses or creates the
		// snapshot list, otherwise it drops the snapshot. It then passes the new reference to the
		// adapter if one exists.
		if (OtcApplication.getOnScreenDisplayStateContext().getSpinnerState() == 3) {
			if (snapshotItems == null)
				snapshotItems = new ArrayList<Object>();
			else
				snapshotItems.clear();
			snapshotItems.addAll(OtcApplication.getWallMgr().getAllWallItems());
			items = snapshotItems;
		} else {
			snapshotItems = null;
			items = OtcApplication.getWallMgr().getAllWallItems();
		}

		if (adapter != null) {
			adapter.update(items);
		}
	}

	/**
	 * Affects only adapters created afterwards, because onViewCreated passes the listener when it
	 * builds the adapter.
	 */
	@Override
	public void setMsListener(IMultiSelectListener multiSelectListener) {
		this.multiSelectListener = multiSelectListener;
	}


}
