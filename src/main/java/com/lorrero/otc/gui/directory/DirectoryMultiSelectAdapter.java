/*
 * Backs a multi-select contact list. It holds the current contacts and search query, and builds or
 * reuses ContactEntry rows whose model is created once and then rebound to the contact at each
 * position. getAdapterItems exposes that same list to the base class. Item clicks and selection
 * toggles first hide the soft keyboard and then defer to the base behaviour. updateResultList
 * swaps in a new list and query and refreshes the view.
 */
package com.lorrero.otc.gui.directory;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.gui.contact.data_model.ContactEntryModel;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

public class DirectoryMultiSelectAdapter extends MultiSelectAdapter {
  public static final int ITEM_VIEW_TYPE_DIRECTORY_ENTRY = 0;

  private ArrayList<Contact> mContacts;

  private final LayoutInflater mInflater;

  /**
   * Query handed to each row model along with its contact; it stays null until updateResultList is
   * first called.
   */
  private String mQuery;

  /*
   * (non-Javadoc)
   * 
   * @see com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter#getAdapterItems()
   */
  @Override
  protected List getAdapterItems() {
    return getContacts();
  }

  /**
   * Constructor
   * 
   * @param activity
   *          the activity
   * @param contacts
   *          the list of contacts to display
   */
  public DirectoryMultiSelectAdapter(Activity activity, ArrayList<Contact> contacts, IMultiSelectListener listener) {
    super(activity, listener);
    mContacts = contacts;
    mInflater = LayoutInflater.from(activity);
  }

  /**
   * Getter for the list of contacts to display
   * 
   * @return an {@link ArrayList} of contacts
   */
  protected ArrayList<?> getContacts() {
    return mContacts;
  }

  @Override
  public int getCount() {
    return mContacts.size();
  }

  @Override
  public Object getItem(int position) {
    return mContacts.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are plain positions, so the same id can mean another contact after updateResultList
    // replaces the list.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // A row is built only when there is no recycled view; the cast below requires every recycled
      // view to be a ContactEntry.
      view = new ContactEntry(activity, null);

    }
    final ContactEntry entry = (ContactEntry) view;
    // A fresh row has no model yet, so one is created; a recycled row keeps its model and only
    // receives the new contact and query.
    if (entry.getContactModel() == null) {
      entry.setContactModel(new ContactEntryModel(entry, mContacts.get(position), mQuery));
    }
    else {
      entry.getContactModel().updateContactModel(mContacts.get(position), mQuery);
    }
    // Runs after the model is bound, so the row's view state is applied for this position.
    updateItemViewState(view, position);
    return view;
  }

  /**
   * Update the list of results according to the new search using the specified query string
   * 
   * @param results
   *          the new list of results
   * @param query
   *          the string query
   */
  public void updateResultList(ArrayList<Contact> results, String query) {
    // The list is assigned, not copied, so later changes the caller makes to results appear here
    // on the next refresh.
    mContacts = results;
    mQuery = query;
    notifyDataSetChanged();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    hideKeyboard();
    super.onItemClick(arg0, arg1, arg2, arg3);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lorrero.otc.gui.contextual_action_bar.MultiSelectAdapter#toggleMultiSelection(com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable)
   */
  @Override
  protected void toggleMultiSelection(IMultiSelectable item) {
    hideKeyboard();
    super.toggleMultiSelection(item);
  }

  private void hideKeyboard() {
    // activity comes from the base class; with no activity or no focused view there is no window
    // token, so nothing is hidden.
    if (activity != null) {
      final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      final View focus = activity.getCurrentFocus();
      if (focus != null) {
        inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
      }
    }
  }
}
