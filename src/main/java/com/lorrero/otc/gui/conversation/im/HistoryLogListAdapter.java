package com.lorrero.otc.gui.conversation.im;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.conversation.im.widgets.HistoryLogEntry;
import com.lorrero.otc.gui.conversation.im.widgets.IMHistoryLogEntryLeft;
import com.lorrero.otc.gui.conversation.im.widgets.IMHistoryLogEntryRight;
import com.lorrero.otc.infra.data_model.IMHistoryLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list row is a group: consecutive IMs from the same sender merge into one row, and every
 * non-IM entry is a row of its own.
 */
public class HistoryLogListAdapter extends BaseAdapter {

	public static final int ITEM_VIEW_TYPE_IM_LEFT = 0;
	public static final int ITEM_VIEW_TYPE_IM_RIGHT = 1;
	public static final int ITEM_VIEW_TYPE_HISTORY_LOG = 2;

	private static final int ITEM_VIEW_TYPE_COUNT = 3;

	private Context context;

	/**
	 * Groups are never empty; getItemViewType and getView read get(0).
	 */
	private List<List<IMHistoryLog>> logGroups = new ArrayList<List<IMHistoryLog>>();

	public HistoryLogListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Example: IM from A, IM from A, event, IM from B, IM from A gives [A,A], [event], [B], [A].
	 * logs must be non-null, and IM senders must be non-null since they are compared with equals.
	 */
	public void updateLogs(List<IMHistoryLog> logs) {
		logGroups.clear();
		List<IMHistoryLog> logGroupLast = new ArrayList<IMHistoryLog>();
		IMHistoryLog lastLog = null;
		for (IMHistoryLog log : logs) {
			if (!log.isIM()) {
				// Case of non IM log entry
				// Add current group in group list if there were previous IM log
				// in the current loop
				if (lastLog != null) {
					if (lastLog.isIM()) {
						logGroups.add(logGroupLast);
						logGroupLast = new ArrayList<IMHistoryLog>();
					}
				}
				// Add current log in a new log group
				logGroupLast.add(log);
				// Add current group in group list
				logGroups.add(logGroupLast);
				// Create a new group
				logGroupLast = new ArrayList<IMHistoryLog>();
			} else {
				// Case of IM log entry
				if (lastLog != null) {
					if (lastLog.isIM()) {
						// If the last log is also an IM
						if (lastLog.getSender().equals(log.getSender())) {
							// Sender is the same as the last one, merge with
							// current group
							logGroupLast.add(log);
						} else {
							// Sender is different, create a new group
							logGroups.add(logGroupLast);
							// Create new group and add the new log
							logGroupLast = new ArrayList<IMHistoryLog>();
							logGroupLast.add(log);
						}
					} else {
						// Previous log is not an IM
						logGroupLast.add(log);
					}
				} else {
					// First loop case
					logGroupLast.add(log);
				}
			}
			lastLog = log;
		}
		// The open group is empty when the last entry was non-IM, because that entry's group was
		// already added.
		if (!logGroupLast.isEmpty()) {
			logGroups.add(logGroupLast);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return logGroups.size();
	}

	@Override
	public Object getItem(int position) {
		return logGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change after each updateLogs.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The row type comes from the group's first entry. IMs whose sender equals getUser_2() are
		// drawn on the right.
		if (logGroups.get(position).get(0).isIM()) {
			if (logGroups.get(position).get(0).getSender()
					.equals(OtcApplication.getInstance().getUser_2())) {
				return ITEM_VIEW_TYPE_IM_RIGHT;
			} else {
				return ITEM_VIEW_TYPE_IM_LEFT;
			}
		} else {
			return ITEM_VIEW_TYPE_HISTORY_LOG;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must cover type values 0 to 2 so the ListView recycles views per type. This keeps the
		// casts in getView valid.
		return ITEM_VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		int itemViewType = getItemViewType(position);
		View returnView = null;

		if (view == null) {
			if (itemViewType == ITEM_VIEW_TYPE_HISTORY_LOG) {
				returnView = new HistoryLogEntry(context, null);
			} else if (itemViewType == ITEM_VIEW_TYPE_IM_LEFT) {
				returnView = new IMHistoryLogEntryLeft(context, null);
			} else {
				returnView = new IMHistoryLogEntryRight(context, null);
			}
		} else {
			returnView = view;
		}
		// History rows show only their single entry.
		if (itemViewType == ITEM_VIEW_TYPE_HISTORY_LOG) {
			((HistoryLogEntry) returnView).update(logGroups.get(position).get(0));
		} else if (itemViewType == ITEM_VIEW_TYPE_IM_LEFT) {
			((IMHistoryLogEntryLeft) returnView)
					.update(logGroups.get(position));
		} else {
			((IMHistoryLogEntryRight) returnView).update(logGroups
					.get(position));
		}

		return returnView;
	}
}
