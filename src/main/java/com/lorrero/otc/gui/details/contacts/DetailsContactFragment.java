/*
 * Shows one contact's history and detail fields in a single ListView with multi-select support.
 * setContact and the observer callbacks all lead to refresh, which rebuilds the shared items list
 * through fillList2 and then tells the adapter to redraw. The adapter holds the same list object,
 * so any change to items must be followed by notifyDataSetChanged. The fragment listens to the
 * current contact and to the history manager only between onResume and onPause. The host activity
 * must implement IDetailsListener. A multi-select listener may be supplied before the view is
 * created; otherwise a default one is taken from the application.
 */
package com.lorrero.otc.gui.details.contacts;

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
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.details.IDetailsListener;
import com.lorrero.otc.gui.details.contacts.data_model.ContactDetailsEntryDataModel;
import com.lorrero.otc.gui.details.contacts.data_model.HistoryDetailsEntryDataModel;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.AddressType;
import com.lorrero.otc.infra.data_model.Contact.EmailType;
import com.lorrero.otc.infra.data_model.Contact.ImType;
import com.lorrero.otc.infra.data_model.Contact.MiscType;
import com.lorrero.otc.infra.data_model.Contact.PhoneType;
import com.lorrero.otc.infra.data_model.Contact.WebType;
import com.lorrero.otc.infra.data_model.Presence;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.HistoryMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.MultiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DetailsContactFragment extends Fragment implements IMultiSelectContainer, Contact.ContactObserver, HistoryMgr.HistoryMgrObserver
{
	private DetailsContactMultiSelectAdapter adapter;
	private static final String LOG_TAG = "DetailsContactFragment";
	private Contact contact;
	private final String title;
	private ListView listView;
	private View rootView;
	private IDetailsListener detailsListener;
	private IMultiSelectListener msListener;
	/**
	 * Row objects in display order: header Strings, HistoryDetailsEntryDataModel and
	 * ContactDetailsEntryDataModel instances. The same list instance is handed to the adapter, so
	 * it is cleared and refilled in place and never replaced.
	 */
	private final ArrayList<Object> items = new ArrayList<Object>();

	public DetailsContactFragment()
	{
		title = "";
		OLog.getLogger().verbose(LOG_TAG, "<lc> DetailsContactFragment constructor " + this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView() " + this);

		rootView = inflater.inflate(R.layout.details_contact_fragment, container, false);
		listView = (ListView) rootView.findViewById(R.id.detail_contact);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		OLog.getLogger().verbose(LOG_TAG, "<lc> onViewCreated() " + this);
		super.onViewCreated(view, savedInstanceState);

		Activity activity = getActivity();

		// The adapter is built only when the fragment has an activity. With no activity, adapter
		// stays null and refresh fills items without notifying any view.
		if (activity != null)
		{
			// A custom listener must be set through setMsListener before this point. A later call
			// only changes the field and does not reach the adapter already built with it.
			if (msListener == null)
			{
				OLog.getLogger().warn(LOG_TAG,
						"msListener is null; using OnScreenDisplayStateContext as default listener");
				msListener = OtcApplication.getOnScreenDisplayStateContext();
			}

			adapter = new DetailsContactMultiSelectAdapter(items, activity, msListener);

			listView.setAdapter(adapter);
			adapter.setLongClickListener(listView);
			listView.setOnItemClickListener(adapter);
		}
	}

	public void hide()
	{
		if(rootView != null)
		{
			OLog.getLogger().verbose(LOG_TAG, "<u> hide() hiding rootView " + rootView + " ... for info:getView() returns " + getView());
			rootView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroyView()
	{
		OLog.getLogger().verbose(LOG_TAG, "<lc> onDestroyView() " + this);
		super.onDestroyView();
	}

	public Contact getContact()
	{
		return contact;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			detailsListener = (IDetailsListener) activity;
		}
		catch (ClassCastException e)
		{
			// The rethrown exception names the offending activity in its message.
			throw new ClassCastException(activity.toString() + " must implement IDetailsListener");
		}
	}

	@Override
	public void onResume()
	{
		OLog.getLogger().verbose(LOG_TAG, "<u> onResume() " + this);
		// Passing the current contact back through setContact re-registers this fragment as its
		// observer after onPause removed it. It also rebuilds the list with any changes made while
		// paused.
		setContact(contact);
		OtcApplication.getHistoryMgr().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Both subscriptions are dropped here so the contact and the history manager stop calling
		// into a paused fragment; onResume adds both back.
		if (contact != null)
			contact.deleteObserver(this);

		if (adapter != null)
			adapter.reset();

		OtcApplication.getHistoryMgr().deleteObserver(this);

		super.onPause();
	}

	public void setContact(Contact c)
	{
		if(c == null)
			OLog.getLogger().verbose(LOG_TAG, "<u> setContact(NULL) " + this);
		else
			OLog.getLogger().verbose(LOG_TAG, "<u> setContact(" + ((Contact) c).getDisplayName() + ") " + this);

		// The old contact is unsubscribed only when it is a different object; setting the same
		// contact again keeps its subscription.
		if (this.contact != null && this.contact != c)
			this.contact.deleteObserver(this);

		this.contact = c;

		// Subscription waits until the fragment is added. Before that, onResume subscribes when it
		// replays setContact.
		if (c != null && isAdded())
			c.addObserver(this);

		refresh();
	}

	public void update()
	{
		OLog.getLogger().verbose(LOG_TAG, "<u> updateDetails() " + this);

		refresh();
	}

	private void refresh()
	{
		// Nothing is rebuilt for a null or empty contact, or while the fragment is not added, and
		// the previous rows stay. The isAdded check matters because fillList2 calls getString,
		// which needs an attached fragment.
		if (contact == null || contact.isEmpty() || !isAdded())
			return;

		fillList2(items);

		if (adapter != null)
		{
			adapter.notifyDataSetChanged();

			// Finds the history row whose wall item is the very object the voice-message player
			// currently holds, compared by identity rather than equals. If several rows match, the
			// last one wins; if none does, null is passed on.
			VoiceMessagingWallItem playingWi = OtcApplication.getVmPlayer().getContent();
			IMultiSelectable ims = null;

			for(Object item : items)
			{
				if(item instanceof HistoryDetailsEntryDataModel
						&& ((HistoryDetailsEntryDataModel)item).getWallItem() == playingWi)
					ims = (IMultiSelectable) item;
			}

			adapter.selectFirstSelectableItem(ims);
		}
	}

	/**
	 * Rebuilds items in place in this order: a history header, the wall items for the current
	 * spinner state, a details header, then company, job title, phones, work IM addresses, emails,
	 * postal addresses and web sites. Empty fields add nothing. For example, a contact with a
	 * company name, two phone numbers and nothing else, in a state with three wall items, gives 2
	 * headers + 3 history rows + 3 detail rows = 8 items.
	 */
	private void fillList2(ArrayList<Object> items)
	{
		ArrayList<WallItem> wallItems;
		Map<Object, Object> previousHistoryDataModel = new HashMap<Object, Object>();

		OLog.getLogger().verbose(LOG_TAG, "fillList()");

		// Reuse the existing history data models for wall items that are still listed
		for(Object o : items)
		{
			if(o instanceof HistoryDetailsEntryDataModel)
			{
				HistoryDetailsEntryDataModel hdedm = (HistoryDetailsEntryDataModel)o;
				// Keyed by wall item, so a history row keeps its data model object across
				// refreshes. If two rows share a wall item, only the last one is kept.
				previousHistoryDataModel.put(hdedm.getWallItem(), hdedm);
			}
		}

		items.clear();
		items.add(getString(R.string.contact_history));

		// The spinner state picks the slice of history. States 3, 4 and 2 ask the history manager
		// for call, IM and voice-message items respectively, 1 gives an empty history section, and
		// any other value falls back to all past items.
		switch (OtcApplication.getOnScreenDisplayStateContext().getSpinnerState())
		{
			case 3:
			wallItems = OtcApplication.getHistoryMgr().getCallWallItemsOfContact(contact);
			break;
			case 4:
			wallItems = OtcApplication.getHistoryMgr().getIMWallItemsOfContact(contact);
			break;
			case 2:
			wallItems = OtcApplication.getHistoryMgr().getVmWallItemsOfContact(contact);
			break;
			case 1:
			wallItems = new ArrayList<WallItem>();
			break;
			default:
				wallItems = OtcApplication.getHistoryMgr().getPastWallItemsOfContact(contact);
		}

		for (WallItem wi : wallItems)
		{
			// A wall item that is still present reuses its old model and a new one gets a fresh
			// model. Models for items no longer listed are dropped with the map.
			if(previousHistoryDataModel.containsKey(wi))
				items.add(previousHistoryDataModel.get(wi));
			else
				items.add(new HistoryDetailsEntryDataModel(wi));
		}

		items.add(getString(R.string.contact_detail));

		// Company and job title are read without a null check; an empty string skips the row.
		if (!contact.getCompanyName().isEmpty())
			items.add(new ContactDetailsEntryDataModel(contact.getCompanyName(), MiscType.COMPANY, getActivity()));
		if (!contact.getJobTitle().isEmpty())
			items.add(new ContactDetailsEntryDataModel(contact.getJobTitle(), MiscType.JOB, getActivity()));

		for (PhoneType key : contact.getPhoneNumbers().keySet())
		{
			for (String value : contact.getPhoneNumbers().get(key))
				items.add(new ContactDetailsEntryDataModel(value, key, getActivity()));
		}

		// Only WORK IM addresses are listed. The null check covers a contact with no WORK entry.
		if (contact.getImAddresses().get(ImType.WORK) != null)
		{
			for (String value : contact.getImAddresses().get(ImType.WORK))
				items.add(new ContactDetailsEntryDataModel(value, ImType.WORK, getActivity()));
		}

		for (EmailType key : contact.getEmailAddresses().keySet())
		{
			for (String value : contact.getEmailAddresses().get(key))
				items.add(new ContactDetailsEntryDataModel(value, key, getActivity()));
		}

		for (AddressType key : contact.getPostalAddresses().keySet())
		{
			for (String value : contact.getPostalAddresses().get(key))
				items.add(new ContactDetailsEntryDataModel(value, key, getActivity()));
		}


		for (WebType key : contact.getNativeWebSites().keySet())
		{
			for (String value : contact.getNativeWebSites().get(key))
				items.add(new ContactDetailsEntryDataModel(value, key, getActivity()));
		}
	}

	/**
	 * Only stores the listener; it takes effect when onViewCreated builds the adapter.
	 */
	@Override
	public void setMsListener(IMultiSelectListener ctrl)
	{
		OLog.getLogger().verbose(LOG_TAG, "<lc> setListener(MultiSelectController)");

		msListener = ctrl;
	}

	/**
	 * Identity comparison, so no other observer instance ever counts as this fragment.
	 */
	@Override
	public boolean equals(OtcObserver o)
	{
		return (o == this);
	}

	///// Contact.ContactObserver
	@Override
	public void onPhotoChanged()
	{
	}

	@Override
	public void onIsFavouriteChanged(boolean isFavourite)
	{
	}

	/**
	 * Only local-status, miscellaneous and phone-number changes rebuild the list; the other
	 * contact callbacks do nothing.
	 */
	@Override
	public void onIsLocalChanged(boolean isLocal)
	{
		update();
	}


	@Override
	public void onPresenceChanged(Presence presence)
	{
	}

	@Override
	public void onNbrVMsNotReadChanged(int nbrVMs)
	{
	}

	@Override
	public void onNbrMissedCallsNotReadChanged(int nbrMissedCalls)
	{
	}

	@Override
	public void onNbrMissedIMsNotReadChanged(int nbrMissedIMs)
	{
	}

	@Override
	public void onMiscContactChange()
	{
		update();
	}

	@Override
	public void addToFavouriteFailed()
	{
	}

	@Override
	public void deleteFromFavouriteFailed()
	{
	}

	@Override
	public void onOtPhoneNumbersChanged(MultiMap<com.lorrero.otc.infra.data_model.Contact.PhoneType, String> otPhoneNumbers)
	{
		// Merges the new numbers into the contact's own map before rebuilding, so the refilled
		// rows and later reads of getOtPhoneNumbers see them.
		contact.getOtPhoneNumbers().putAll(otPhoneNumbers);
		update();
	}

	///// HistoryMgr.HistoryMgrObserver
	@Override
	public void onWallUpdated()
	{
	}

	@Override
	public void onWallItemUpdated(WallItem wallItem)
	{
	}

	@Override
	public void onWallItemDeleted(WallItem wallItem)
	{
		// Only deletions of single-participant wall items are considered; items with several
		// participants are ignored.
		if(!wallItem.isSingleParticipants())
			return;

		// Rebuilds only when that single participant is the contact on display.
		if(contact != null && contact.equals(wallItem.getContacts().get(0)))
			update();
	}

	@Override
	public void onHistoryMgrErrorOccured(String msg)
	{
	}

	@Override
	public void onWallComplete()
	{
	}
}
