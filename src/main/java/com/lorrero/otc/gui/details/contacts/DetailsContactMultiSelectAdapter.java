/*
 * List adapter for the contact details screen that maps each entry of a shared items list to one
 * of three row views. The fragment owns the list and changes it; the adapter reads it on every
 * call, so counts and positions follow what the list holds. The row type comes from the item's
 * class: history models, contact detail models, and everything else as a String header. getView
 * reuses a convertView only if it has the exact expected class, binds model and view to each
 * other, then lets the base class apply the row state.
 */
package com.lorrero.otc.gui.details.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.gui.details.contacts.data_model.ContactDetailsEntryDataModel;
import com.lorrero.otc.gui.details.contacts.data_model.HistoryDetailsEntryDataModel;
import com.lorrero.otc.gui.wall.ListHeaderElement;

import java.util.ArrayList;
import java.util.List;

public class DetailsContactMultiSelectAdapter extends MultiSelectAdapter
{
	private static final int VIEW_TYPE_COUNT = 3;
	public static final int ITEM_VIEW_TYPE_HISTORY_DETAILS_ENTRY = 0;
	public static final int ITEM_VIEW_TYPE_CONTACT_DETAILS_ENTRY = 1;
	public static final int ITEM_VIEW_TYPE_HEADER = 2;
	/**
	 * Same list instance as the fragment's items, not a copy.
	 */
	private final ArrayList<Object> items;

	@Override
	protected List getAdapterItems()
	{
		return getItemList();
	}

	public DetailsContactMultiSelectAdapter(ArrayList<Object> items, Activity activity, IMultiSelectListener msListener)
	{
		super(activity, msListener);
		this.items = items;
	}

	protected ArrayList<?> getItemList()
	{
		return items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Any item that is neither model type counts as a header, and getView then casts it to
		// String. So only Strings may be added besides the two model types.
		return (items.get(position) instanceof HistoryDetailsEntryDataModel) ? ITEM_VIEW_TYPE_HISTORY_DETAILS_ENTRY
				: (items.get(position) instanceof ContactDetailsEntryDataModel) ? ITEM_VIEW_TYPE_CONTACT_DETAILS_ENTRY
				: ITEM_VIEW_TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v;
		int type2 = getItemViewType(position);

		if(type2 == ITEM_VIEW_TYPE_HISTORY_DETAILS_ENTRY)
		{
			// Exact class comparison: a recycled view of another row class is discarded and a new
			// one is built.
			if(convertView == null || convertView.getClass() != DetailsHistoryEntry.class)
			{
				OLog.getLogger().verbose("DetailsContactMultiSelectAdapter", "<t> getView() position=" + position + " convertView is null or wrong type => instanciate a new DetailsHistoryEntry");
				v = new DetailsHistoryEntry(activity, null);
			}
			else
				v = convertView;
		}
		else if(type2 == ITEM_VIEW_TYPE_CONTACT_DETAILS_ENTRY)
		{
			if(convertView == null || convertView.getClass() != DetailsContactEntry.class)
				v = new DetailsContactEntry(activity, null);
			else
				v = convertView;
		}
		else
		{
			if(convertView == null || convertView.getClass() != ListHeaderElement.class)
				v = new ListHeaderElement(activity, null);
			else
				v = convertView;
		}

		if(type2 == ITEM_VIEW_TYPE_HISTORY_DETAILS_ENTRY)
		{
			DetailsEntry detailsEntry = (DetailsEntry) v;
			HistoryDetailsEntryDataModel hdedm = (HistoryDetailsEntryDataModel) items.get(position);

			// The binding goes both ways: the model records its view and the view takes the model.
			// When the view is attached, this also moves its observers onto the new model.
			hdedm.setDetailsEntry(detailsEntry);
			OLog.getLogger().verbose("DetailsContactMultiSelectAdapter", "<t> getView() position=" + position + " detailsEntry " + detailsEntry.hashCode() + " .setDetailsEntryDataModel( " + hdedm.hashCode() + " )");
			detailsEntry.setDetailsEntryDataModel(hdedm);
		}
		else if(type2 == ITEM_VIEW_TYPE_CONTACT_DETAILS_ENTRY)
		{
			DetailsEntry detailsEntry = (DetailsEntry) v;
			ContactDetailsEntryDataModel cdedm = ((ContactDetailsEntryDataModel) items.get(position));

			cdedm.setDetailsEntry(detailsEntry);
			detailsEntry.setDetailsEntryDataModel(cdedm);
		}
		else
		{
			ListHeaderElement header = (ListHeaderElement) v;

			header.update((String) items.get(position));
		}

		// Applied after binding, with the position, so the base class can set the multi-select
		// state on the freshly bound view.
		updateItemViewState(v, position);

		return v;
	}
}
