/*
 * Renders a mixed list of history models, Contacts and header strings as three row kinds, using a
 * different view class for each. getItemViewType sorts each entry by its runtime type, and getView
 * creates a view of the matching class only when none is given for recycling, then binds the entry
 * into it. After binding, each row's state is updated by the MultiSelectAdapter base class, which
 * gets the item list through getAdapterItems. updateDetails swaps the list and refreshes the rows
 * in one step.
 */
package com.lorrero.otc.gui.details.conference;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.gui.contact.data_model.ContactEntryModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.gui.details.contacts.DetailsEntry;
import com.lorrero.otc.gui.details.contacts.DetailsHistoryEntry;
import com.lorrero.otc.gui.details.contacts.data_model.HistoryDetailsEntryDataModel;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

public class DetailsConferenceMultiSelectAdapter extends MultiSelectAdapter {
		
		public final static int ITEM_VIEW_TYPE_HISTORY = 0;
		public final static int ITEM_VIEW_TYPE_CONTACT = 1;
		public final static int ITEM_VIEW_TYPE_HEADER = 2;
		
		/**
		 * Must equal the number of distinct values getItemViewType can return, so the ListView
		 * keeps a separate recycling pool for each row kind.
		 */
		private final static int VIEW_TYPE_COUNT = 3;
		
		private List<Object> detailItems;
	 
		@Override
	    protected List getAdapterItems(){
	    	// Gives the base class the same list this adapter renders.
	    	return getDetailItems();
	    }
	   
		public DetailsConferenceMultiSelectAdapter(Activity activity, List<Object> detailItems, IMultiSelectListener multiSelectListener){
			super(activity, multiSelectListener);
			
			this.detailItems = detailItems;
		}
		
		
		@Override
		public int getCount() {
			return detailItems.size();
		}
		
		
		public void updateDetails(List<Object> detailItems) {
			// Unlike DashboardAdapter.update, this also refreshes the rows, so callers need no
			// further call.
			this.detailItems = detailItems; 
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return detailItems.get(position);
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
			// Anything that is neither a history model nor a Contact counts as a header, and
			// getView then casts it to String. In the conference fragment's list, position 0 (a
			// string) gives 2, position 1 gives 0 and every contact gives 1.
			return detailItems.get(position) instanceof HistoryDetailsEntryDataModel ? ITEM_VIEW_TYPE_HISTORY :
					detailItems.get(position) instanceof Contact ? ITEM_VIEW_TYPE_CONTACT : ITEM_VIEW_TYPE_HEADER;
		}

		@Override
		public View getView(int position, View entryView, ViewGroup parent) {
			
			int itemViewType = getItemViewType(position);

			// A recycled view always comes from the pool for the same view type, so the casts in
			// the switch below match the view's class.
			if (entryView == null) {
				if(itemViewType == ITEM_VIEW_TYPE_CONTACT){
					entryView = new ContactEntry(activity,null);
				}	
				else if(itemViewType == ITEM_VIEW_TYPE_HISTORY){
					entryView = new DetailsHistoryEntry(activity,null);
				}	
				else if(itemViewType == ITEM_VIEW_TYPE_HEADER){
					entryView = new ListHeaderElement(activity,null);				
				}
			}
		
			switch (itemViewType) {
			
			case ITEM_VIEW_TYPE_CONTACT:
				ContactEntry contactEntry = (ContactEntry) entryView;
				// A new ContactEntry gets its model once; after that the same model is reused and
				// pointed at the new contact.
				if ( contactEntry.getContactModel() == null )
					contactEntry.setContactModel( new ContactEntryModel(contactEntry, (Contact)detailItems.get(position)));
				else {
					contactEntry.getContactModel().updateContactModel( (Contact)detailItems.get(position));
				}
				break;
				
			case ITEM_VIEW_TYPE_HISTORY:
				DetailsEntry historyEntry = (DetailsEntry) entryView;
				HistoryDetailsEntryDataModel historyDetailsEntryDataModel = 
					(HistoryDetailsEntryDataModel) detailItems.get(position);
				// Model and view are linked in both directions.
				historyDetailsEntryDataModel.setDetailsEntry(historyEntry);
				historyEntry.setDetailsEntryDataModel(historyDetailsEntryDataModel);
				break;
				
			case ITEM_VIEW_TYPE_HEADER:
				ListHeaderElement listHeaderElement = (ListHeaderElement) entryView;
    			listHeaderElement.update((String)detailItems.get(position));
				break;
			} 
			
			// Done after binding so that the base class's per-position state is applied to this
			// row's current content.
			updateItemViewState(entryView,position);

			return entryView;
		}
		protected ArrayList<Object> getDetailItems() {
			// The cast holds only if the list passed in is an ArrayList, as the fragment's list
			// is.
			return (ArrayList<Object>) detailItems;
		}
	
	}
