/*
 * Adapts the fragment's mixed entry list to list rows, choosing a row view from the runtime class
 * of each entry: time info, contact, document, meeting details, SIP number, language label, or a
 * String header otherwise. It reads the same ArrayList the fragment fills, so it only needs
 * notifying after changes. Rows are recycled per view type and rebound on every getView, after
 * which the base class applies its multi-select state. The adapter also redraws whenever WallMgr
 * reports a wall update.
 */
package com.lorrero.otc.gui.details.meeting;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.gui.contact.data_model.ContactEntryModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.gui.conversation.data_sharing.DocumentEntry;
import com.lorrero.otc.gui.wall.ListHeaderElement;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.SystemParameters;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public class DetailsMeetingMultiSelectAdapter extends MultiSelectAdapter implements WallMgr.WallMgrObserver {

	/**
	 * Gives the base MultiSelectAdapter the live entries list.
	 */
	@Override
	protected List getAdapterItems() {
		return getEntries();
	}

	/**
	 * View-type ids must stay within 0 to viewTypeCount minus one, because ListView uses them to
	 * index its recycled views.
	 */
	public static final int ITEM_VIEW_TYPE_CONTACT_ELEMENT = 0;
	public static final int ITEM_VIEW_TYPE_LIST_HEADER_ELEMENT = 1;
	public static final int ITEM_VIEW_TYPE_TIME_INFO_ELEMENT = 2;
	public static final int ITEM_VIEW_TYPE_DOCUMENT_ELEMENT =3;
	public static final int ITEM_VIEW_TYPE_DETAILS = 4;
	public static final int ITEM_VIEW_TYPE_SIPURI_ELEMENT = 5;
	public static final int ITEM_VIEW_TYPE_SIPURI_ELEMENT_LANGUAGE = 6;
	/**
	 * Must equal the number of view-type constants above, which is seven.
	 */
	private static final int viewTypeCount = 7;

	private final ArrayList<Object> entries;
	private final SystemParameters systemParam;
	public DetailsMeetingMultiSelectAdapter(
			Activity activity, ArrayList<Object> entries, IMultiSelectListener listener) {
		super(activity, listener);
		// We are observing part of the Wall for changes
		OtcApplication.getWallMgr().addObserver(this);
		// Keeps the caller's list reference, not a copy, so later changes by the fragment show
		// after notifyDataSetChanged.
		this.entries = entries;
		// System parameters are read once, when the adapter is created.
		systemParam = OtcApplication.getInstance().getUser_2().getSystemParameters();
	}
	
	protected ArrayList<?> getEntries() {
		return entries;
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the entries are rebuilt.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		// An entry of any other class, including each String title, falls through to the header
		// type, and getView then casts it to String.
		return entries.get(position) instanceof MeetingWallItem ?
				ITEM_VIEW_TYPE_TIME_INFO_ELEMENT
				: entries.get(position) instanceof Contact ?
						ITEM_VIEW_TYPE_CONTACT_ELEMENT
						: entries.get(position) instanceof Document ? 
								ITEM_VIEW_TYPE_DOCUMENT_ELEMENT 
								: entries.get(position) instanceof MeetingItem ? ITEM_VIEW_TYPE_DETAILS 
										: entries.get(position) instanceof SipUri ? ITEM_VIEW_TYPE_SIPURI_ELEMENT 
												: entries.get(position) instanceof SipUriLanguage ? ITEM_VIEW_TYPE_SIPURI_ELEMENT_LANGUAGE
														: ITEM_VIEW_TYPE_LIST_HEADER_ELEMENT;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Only document, contact, details and time rows can be clicked or selected, subject to the
		// base class; headers, language labels and SIP rows are never enabled.
		switch (getItemViewType(position)) {
		case ITEM_VIEW_TYPE_DOCUMENT_ELEMENT:
		case ITEM_VIEW_TYPE_CONTACT_ELEMENT:
		case ITEM_VIEW_TYPE_DETAILS:
		case ITEM_VIEW_TYPE_TIME_INFO_ELEMENT:
			return super.isEnabled(position);
		default:
			return false;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int viewType = getItemViewType(position);

		// A recycled view already matches this position's type, because ListView reuses views per
		// getItemViewType, so a view is created here only when none was passed in.
		if (view == null) {
			if (viewType == ITEM_VIEW_TYPE_CONTACT_ELEMENT) {
				view = new ContactEntry(activity, null);
			} 
			else if (viewType == ITEM_VIEW_TYPE_DOCUMENT_ELEMENT) {
				view = new DocumentEntry(activity, null);
			} 
			else if (viewType == ITEM_VIEW_TYPE_TIME_INFO_ELEMENT) {
				view = new DetailsMeetingTimeInfoElement(activity, null);
			}
			else if (viewType == ITEM_VIEW_TYPE_DETAILS) {
				view = new DetailsMeetingDetails(activity, null);
			}
			else if (viewType == ITEM_VIEW_TYPE_SIPURI_ELEMENT) {
				view = new SipUriElement(activity, null);
			}
			else if (viewType == ITEM_VIEW_TYPE_SIPURI_ELEMENT_LANGUAGE) {
				view = new SipUriElementLanguage(activity, null);
			}
			else {
				view = new ListHeaderElement(activity, null);
			}
		}
		
		if (viewType == ITEM_VIEW_TYPE_CONTACT_ELEMENT) {
			ContactEntry ce = (ContactEntry)view;
			// A contact row gets its model on first bind, and later binds update that model with
			// the contact at this position.
			if (ce.getContactModel() == null) {
				ce.setContactModel(new ContactEntryModel(ce, (Contact)entries.get(position)));
			}
			else {
				ce.updateModel((Contact)entries.get(position));
			}
		}
		else if (viewType == ITEM_VIEW_TYPE_DOCUMENT_ELEMENT) {
			((DocumentEntry)view).update(null, (Document)entries.get(position));
		}
		else if (viewType == ITEM_VIEW_TYPE_TIME_INFO_ELEMENT) {
			((DetailsMeetingTimeInfoElement)view).update((MeetingWallItem)entries.get(position));
		}
		else if (viewType == ITEM_VIEW_TYPE_DETAILS) {
			((DetailsMeetingDetails)view).update((MeetingItem)entries.get(position));
		}
		else if (viewType == ITEM_VIEW_TYPE_SIPURI_ELEMENT) {
			((SipUriElement)view).update((SipUri)entries.get(position));
		}
		else if (viewType == ITEM_VIEW_TYPE_SIPURI_ELEMENT_LANGUAGE) {
			((SipUriElementLanguage)view).update((SipUriLanguage)entries.get(position));
		}
		else {
			((ListHeaderElement)view).update((String)entries.get(position));
		}
		
		// The base class applies its per-position state after every bind.
		updateItemViewState(view, position);
		
		return view;
	}

	// ------------------------ WallMgrObserver methods ---------------------------------------
	@Override
	public void onWallUpdated(final WallItem item) {
		// Any wall update redraws the list from the current entries without rebuilding them.
		notifyDataSetChanged();
	}
	@Override
	public void onWallLoaded() {
	}
	@Override
	public void onWallErrorOccured(final String errorMessage) {
	}
	@Override
	public boolean equals(OtcObserver obs) {
		// Identity comparison, matching only this adapter.
		return this == obs;
	}
	@Override
	public void onWallComplete() {
	}
}
