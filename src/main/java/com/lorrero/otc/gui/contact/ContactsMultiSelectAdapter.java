/*
 * Keeps the caller's contact list together with a separate copy that every adapter query reads
 * from. notifyDataSetChanged refills that copy from the source before passing the notification on.
 * Between onResume and onPause the adapter is a ContactMgr observer; a favourites change refreshes
 * the list and all search callbacks are ignored.
 */
package com.lorrero.otc.gui.contact;

import android.app.Activity;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.manager.ContactMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactsMultiSelectAdapter extends MultiSelectAdapter implements ContactMgr.DirectoryMgrObserver {

  private static final String TAG = ContactsMultiSelectAdapter.class.getSimpleName();

  protected List<Contact> contacts;
  /**
   * Count, item and multi-select queries see the source only as it stood at the last
   * notifyDataSetChanged.
   */
  protected List<Contact> displayedContacts;

  public ContactsMultiSelectAdapter(Activity activity, List<Contact> contacts, IMultiSelectListener listener) {
    super(activity, listener);
    // The source list is kept by reference, so edits the caller makes show up after the next
    // refresh.
    this.contacts = contacts;
    displayedContacts = new ArrayList<Contact>();
    displayedContacts.addAll(contacts);
  }

  @Override
  protected List<?> getAdapterItems() {
    return displayedContacts;
  }

  public void onResume() {
    OtcApplication.getContactMgr().addObserver(this);
  }

  public void onPause() {
    OtcApplication.getContactMgr().deleteObserver(this);
  }

  @Override
  public int getCount() {
    return displayedContacts.size();
  }

  @Override
  public Object getItem(int position) {
    return displayedContacts.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is simply the position, so ids do not follow a contact when the list is refilled.
    return position;
  }

  @Override
  public void onFavouritesListChanged() {
    notifyDataSetChanged();
  }

  @Override
  public void onLocalSearchComplete(ArrayList<Contact> contactList) {
  }

  @Override
  public void onServerSearchComplete(ArrayList<Contact> contactList) {
  }

  @Override
  public void onSearchTooManyResults() {
  }

  @Override
  public void onSearchError() {
  }

  @Override
  public void notifyDataSetChanged() {

    // Clearing first keeps contacts that were removed from the source from lingering in the
    // displayed copy.
    displayedContacts.clear();
    displayedContacts.addAll(contacts);

    super.notifyDataSetChanged();
  }

  @Override
  public boolean equals(OtcObserver o) {
    // Identity comparison means deleteObserver removes only this exact adapter instance.
    return this == o;
  }
}
