/*
 * Supplies the wall's multi-selection behaviour: a delete action whenever something is selected,
 * deletion of the selected items, and forwarding of a single-item click to the hosting activity as
 * a WallListener. Deletion splits the selection. Meeting items are deleted only after the user
 * confirms a dialog, while history logs for the other wall items are deleted straight away.
 */
package com.lorrero.otc.gui.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.ArrayList;
import java.util.List;

public class WallMsListener implements IMultiSelectListener {
	private final String LOG_TAG = WallMsListener.class.getSimpleName();

	private WallFragment fragment;

	public WallMsListener(WallFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public List<Integer> getAllowedMsActions(List<IMultiSelectable> selectedItems) {
		List<Integer> actions = new ArrayList<Integer>();
		// An empty selection offers no actions.
		if (selectedItems.size() > 0) {
			actions.add(R.id.ms_action_delete);
		}
		return actions;
	}

	@Override
	public void onMsActionClicked(List<IMultiSelectable> selectedItems, int actionId) {
		if (selectedItems.size() > 0) {
			switch (actionId) {
			case 0:
				break;

			case R.id.ms_action_delete:
				OLog.getLogger().info(LOG_TAG, "<From GUI> delete wall entries (multiselection)");
				List<MeetingWallItem> meetingWallItemList = new ArrayList<MeetingWallItem>();
				List<WallItem> wallItemList = new ArrayList<WallItem>();
				// MeetingWallItem is tested first, so an item matching both types goes only to the
				// meeting list; items of neither type are dropped.
				for (IMultiSelectable item : selectedItems) {
					if (item instanceof MeetingWallItem) {
						meetingWallItemList.add((MeetingWallItem) item);
					} else if (item instanceof WallItem) {
						wallItemList.add((WallItem) item);
					}
				}
				int numberOfScheduledMeetings = meetingWallItemList.size();
				// The dialog title is formatted with the meeting count. Meetings are deleted one
				// by one in the OK handler, and nothing is deleted on cancel.
				if (numberOfScheduledMeetings > 0) {
					// Display alert to confirm deletion of a meeting
					Activity activity = fragment.getActivity();
					AlertDialog.Builder builder = new OtcAlertDialog.Builder(activity);
					builder.setTitle(String.format(activity.getResources().getString(
							R.string.delete_multiple_meeting_text), numberOfScheduledMeetings));
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							OLog.getLogger().info(LOG_TAG, "<From GUI> Ack multiple meeting deletion");

							for (MeetingWallItem meetingToDelete : meetingWallItemList)

								OtcApplication.getMeetingMgr().deleteMeeting(meetingToDelete.getMeetingItem());
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							OLog.getLogger().info(LOG_TAG, "<From GUI> multiple cancel meeting deletion");

							dialog.cancel();
						}
					});
					builder.show();
				}
				// Runs as soon as the dialog is shown, not when it is answered, so the other
				// items' logs are deleted whatever the meeting choice, and also when there are no
				// meetings.
				OtcApplication.getHistoryMgr().deleteAlllogsForContactList(wallItemList);
				break;

			default:
				OLog.getLogger().warn(LOG_TAG, "onMsActionClicked() unexpected actionId:" + actionId);
			}
		}
	}

	@Override
	public boolean onMsItemClicked(IMultiSelectable item, boolean isSelected) {
		boolean handled = false;

		if (item instanceof WallItem) {
			WallItem wallItem = (WallItem) item;
			((WallFragment.WallListener) fragment.getActivity()).onWallEntrySelected(wallItem, 0);
			handled = true;
		}

		return handled;
	}

	@Override
	public Class<?> getSelectableItemType(Object itemObject) {
		// Returns null for anything that is not a WallItem.
		Class<?> klass = null;
		if (itemObject instanceof WallItem) {
			klass = WallItem.class;
		}
		return klass;
	}

	@Override
	public boolean isMultiSelectAllowed() {
		return true;
	}

	@Override
	public boolean hasActionsOnMultipleSelection(Object container) {
		return (container instanceof WallItem);
	}

}
