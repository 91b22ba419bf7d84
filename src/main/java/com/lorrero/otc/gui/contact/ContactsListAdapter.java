/*
 * Shows the displayed contacts as ContactEntry rows. Each row gets a FavouriteEntryModel the first
 * time it is built, and recycled rows are rebound to the contact at their new position.
 */
package com.lorrero.otc.gui.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.lorrero.otc.gui.contact.data_model.FavouriteEntryModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.List;

public class ContactsListAdapter extends ContactsMultiSelectAdapter {

  private static final String TAG = ContactsListAdapter.class.getSimpleName();

  public ContactsListAdapter(Activity activity, List<Contact> contacts, IMultiSelectListener listener) {
    super(activity, contacts, listener);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    View view = convertView;

    if (view == null) {
      view = new ContactEntry(activity, null);
    }

    ContactEntry contactEntry = (ContactEntry) view;

    // On recycled rows the existing model is reused, and updateContactModel(Contact) is dispatched
    // to the FavouriteEntryModel override, so the favourite and local icons stay hidden.
    if (contactEntry.getContactModel() == null) {
      FavouriteEntryModel aModel = new FavouriteEntryModel(contactEntry, displayedContacts.get(position));
      contactEntry.setContactModel(aModel);
    } else {
      contactEntry.getContactModel().updateContactModel(displayedContacts.get(position));
    }

    updateItemViewState(view, position);

    return view;
  }
}
