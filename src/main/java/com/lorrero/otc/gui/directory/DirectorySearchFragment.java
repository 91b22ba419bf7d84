/*
 * Dialog fragment for searching the contact directory. Typing starts a local search, and
 * submitting starts a server search or shows a lone contact for an email address. Results return
 * through the contact manager's observer callbacks, which switch the display between the progress
 * bar, the result list and a message text. The fragment observes the manager only between onResume
 * and onPause. fillQuery can store a query, results and search type before the view exists;
 * onViewCreated then builds the adapter on the stored contacts, which are the favourites by
 * default, and replays the stored query.
 */
package com.lorrero.otc.gui.directory;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.cyrero.common.numbering.AlcNumberingRules;
import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Contact.EmailType;
import com.lorrero.otc.infra.data_model.Contact.PhoneType;
import com.lorrero.otc.infra.manager.ContactMgr.DirectoryMgrObserver;
import com.lorrero.otc.infra.manager.ContactMgr.DirectorySearchType;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.StringsUtil;

import java.util.ArrayList;

public class DirectorySearchFragment extends DialogFragment implements OnQueryTextListener, IMultiSelectContainer,
    DirectoryMgrObserver {
  private static final String LOG_TAG = "DirectorySearchFragment";

  private DirectoryMultiSelectAdapter mAdapter;
  private IMultiSelectListener mMsListener;
  private AbsListView mResultList;
  private TextView mTextMessage;
  private View mOverlayView;
  private ProgressBar mProgressBar;
  private SearchView mSearchView;
  /**
   * Set by loadKeyboard but read only in onViewCreated, so loadKeyboard takes effect only if
   * called before the view is created.
   */
  private boolean mRequestKeyboard = false;
  /**
   * Evaluated when the fragment is constructed, so the contact manager must already exist; the
   * favourites are shown until a search or fillQuery replaces them.
   */
  private ArrayList<Contact> mContacts = OtcApplication.getContactMgr().getFavourites();
  DirectorySearchType mSearchType;
  String mQuerySearch;
  private DirectorySearchListener mListener;

  public void hide() {
    if (mOverlayView != null) {
      mOverlayView.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onResume() {
    // The fragment observes only while resumed, so search callbacks that arrive while it is paused
    // are not received and the display keeps its last state.
    OtcApplication.getContactMgr().addObserver(this);
    super.onResume();

  }

  @Override
  public void onPause() {
    OtcApplication.getContactMgr().deleteObserver(this);
    if (mAdapter != null) {
      mAdapter.reset();
    }
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.directory_search_fragment, container, false);
    mSearchView = (SearchView) view.findViewById(R.id.directory_search_view);
    mProgressBar = (ProgressBar) view.findViewById(R.id.directory_search_progressbar);
    mTextMessage = (TextView) view.findViewById(R.id.directory_search_text);
    mResultList = (AbsListView) view.findViewById(R.id.directory_search_list);

    if (null != mSearchView) {
      // setIconified(false) expands the field, and the clearFocus that follows keeps it from
      // taking focus as soon as the view is created.
      mSearchView.setIconified(false);
      mSearchView.setOnQueryTextListener(this);
      mSearchView.clearFocus();

      // The close button and the text plate are platform views found by resource name; the null
      // checks skip the styling when either cannot be found.
      int searchCloseId = mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
      View v = mSearchView.findViewById(searchCloseId);
      if (null != v) {
        v.setBackgroundColor(getResources().getColor(R.color.White));
      }

      int plateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
      v = mSearchView.findViewById(plateId);
      if (v != null) {
        v.setBackgroundResource(R.drawable.otcpurple_textfield_searchview_holo_light);
      }
    } else {
      OLog.getLogger().error(LOG_TAG, "< onCreateView() searchView is null");
    }
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final Activity activity = getActivity();
    if (activity != null) {
      // If setMsListener was not called before view creation, the on-screen display state context
      // becomes the listener.
      if (mMsListener == null) {
        OLog.getLogger().warn(LOG_TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
        mMsListener = OtcApplication.getOnScreenDisplayStateContext();
      }
      // The adapter gets this fragment's list object, either the favourites or the results passed
      // earlier to fillQuery.
      mAdapter = new DirectoryMultiSelectAdapter(activity, mContacts, mMsListener);

      // Init ListView
      mResultList.setAdapter(mAdapter);
      mAdapter.setLongClickListener(mResultList);
      // The adapter handles item clicks itself, which is where it hides the keyboard before
      // selecting.
      mResultList.setOnItemClickListener(mAdapter);

      if (mRequestKeyboard) {
        final InputMethodManager inputManager = (InputMethodManager) activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 1 is InputMethodManager.SHOW_IMPLICIT; because this toggles, it hides a keyboard
        // that is already shown.
        inputManager.toggleSoftInput(1, 0);
      } else {
        // Without a keyboard request, the field is emptied without submitting and left unfocused.
        mSearchView.setQuery("", false);
        mSearchView.clearFocus();
      }
      mSearchView.requestFocus();
      // Replays a query that fillQuery stored before the view existed, now that the adapter is
      // available.
      if (mQuerySearch != null && !mQuerySearch.isEmpty()) {
        applyQuery();
      }
    }
  }

  @Override
  public void setMsListener(IMultiSelectListener listener) {
    mMsListener = listener;
  }

  public void setListener(DirectorySearchListener listener) {
    mListener = listener;
  }

  public void loadKeyboard() {
    mRequestKeyboard = true;
  }

  public void unselectItem() {
    if (mAdapter != null) {
      mAdapter.clearSelection();
      mAdapter.highlightItem(null);
    }
  }

  /**
   * If the view exists, the query is shown at once. Otherwise it is only stored, and onViewCreated
   * applies it when the query is non-empty.
   */
  public void fillQuery(String query, ArrayList<Contact> results, DirectorySearchType searchType) {
    OLog.getLogger().verbose(LOG_TAG, "fillQuery(" + query + searchType);

    mQuerySearch = query;
    mContacts = results;
    mSearchType = searchType;
    if (null != mSearchView) {
      applyQuery();
    }
  }

  private void applyQuery() {
    // The query is set as the hint, not as the text, so it does not trigger onQueryTextChange.
    mSearchView.setQueryHint(mQuerySearch);
    // mSearchType must be set here, since a null value makes the switch throw
    // NullPointerException; every type other than REMOTE is treated as a local result.
    switch (mSearchType) {
    case REMOTE:
      // Stored results go through the same callbacks as live searches, so for REMOTE an empty list
      // can still become a phone-number contact.
      onServerSearchComplete(mContacts);
      break;
    default:
      onLocalSearchComplete(mContacts);
      break;
    }
  }

  public DirectoryMultiSelectAdapter getAdapter() {
    return mAdapter;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
   */
  @Override
  public boolean onQueryTextChange(String newText) {
    OLog.getLogger().verbose(LOG_TAG, "< onQueryTextChange(" + newText + ")");

    if (null != OtcApplication.getContactMgr()) {
      // Empty text shows the favourites again. Any other text hides the list behind the progress
      // bar until a search callback arrives.
      if (newText.isEmpty()) {
        mTextMessage.setVisibility(View.GONE);
        mResultList.setVisibility(View.VISIBLE);

        mProgressBar.setVisibility(View.GONE);
        mContacts = OtcApplication.getContactMgr().getFavourites();
        // mQuerySearch is the value last set by fillQuery, or null, not the text currently typed.
        mAdapter.updateResultList(mContacts, mQuerySearch);
      }
      else {
        mTextMessage.setVisibility(View.GONE);
        mResultList.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

      }
      // startLocalSearch is called for empty text as well as for typed text.
      OtcApplication.getContactMgr().startLocalSearch(newText);
    }

    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
   */
  @Override
  public boolean onQueryTextSubmit(String newText) {
    if (null != OtcApplication.getContactMgr()) {
      // An email address is checked first. It becomes a single contact with a WORK email, shown at
      // once without any server search.
      if (StringsUtil.isValidEmailAddress(newText)) {
        OLog.getLogger().verbose(LOG_TAG, "onQueryTextSubmit(" + newText + ") : search an email");
        Contact contact = new Contact();
        contact.addNativeEmailAddress(newText, EmailType.WORK);
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(contact);
        mTextMessage.setVisibility(View.GONE);
        mResultList.setVisibility(View.VISIBLE);
        mAdapter.updateResultList(contacts, "");
      }
      else if (newText.length() >= 2) {
        OLog.getLogger().verbose(LOG_TAG, "< onQueryTextSubmit(" + newText + ")");
        mTextMessage.setVisibility(View.GONE);
        mResultList.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        OtcApplication.getContactMgr().startServerSearch(newText);
        if (mListener != null) {
          mListener.onSearchTextQuerySubmit(newText);
        }
      }
      else {
        mProgressBar.setVisibility(View.GONE);
        mResultList.setVisibility(View.GONE);
        mTextMessage.setVisibility(View.VISIBLE);
        mTextMessage.setText(R.string.search_hint_2_char_required);
      }
    }
    return false;
  }

  @Override
  public boolean equals(OtcObserver observer) {
    return this == observer;
  }

  @Override
  public void onServerSearchComplete(ArrayList<Contact> contactList) {
    mProgressBar.setVisibility(View.GONE);
    if (contactList.size() > 0) {
      mTextMessage.setVisibility(View.GONE);
      mResultList.setVisibility(View.VISIBLE);
      // Results are shown with the manager's current query, not with mQuerySearch.
      mAdapter.updateResultList(contactList, OtcApplication.getContactMgr().getQuery());
    }
    else {
      // With no results, the query is tried as a phone number under the application's dialing
      // rule. An IllegalArgumentException or a null return both leave no fallback.
      String query = OtcApplication.getContactMgr().getQuery();
      String possiblePN = null;
      try {
        possiblePN = AlcNumberingRules.getInstance()
            .makePhoneNumber(OtcApplication.getInstance().getDialingRule(), query);
      }
      catch (IllegalArgumentException e) {
        // not a phone number
      }
      if (null != possiblePN) {
        OLog.getLogger().verbose(LOG_TAG,
            "onServerSearchComplete() no result but the search string is a valid phone number :'" + query + "' -> '"
                + possiblePN + "' ");
        Contact contact = new Contact();
        // The raw query is stored as a WORK number, not the converted possiblePN. It is added to
        // the callback's own list, which is empty at this point.
        contact.addOtPhoneNumber(query, PhoneType.WORK);
        contactList.add(contact);
        mTextMessage.setVisibility(View.GONE);
        mResultList.setVisibility(View.VISIBLE);
        mAdapter.updateResultList(contactList, "");
      }
      else {
        mResultList.setVisibility(View.GONE);
        mTextMessage.setVisibility(View.VISIBLE);
        mTextMessage.setText(R.string.no_server_results_found);
      }
    }
  }

  @Override
  public void onLocalSearchComplete(ArrayList<Contact> contactList) {
    mProgressBar.setVisibility(View.GONE);
    if (contactList.size() > 0) {
      mTextMessage.setVisibility(View.GONE);
      mResultList.setVisibility(View.VISIBLE);
      mAdapter.updateResultList(contactList, OtcApplication.getContactMgr().getQuery());
    }
    else {
      mResultList.setVisibility(View.GONE);
      mTextMessage.setVisibility(View.VISIBLE);
      mTextMessage.setText(R.string.no_local_results_found);
    }
  }

  @Override
  public void onSearchTooManyResults() {
    mProgressBar.setVisibility(View.GONE);
    mResultList.setVisibility(View.GONE);
    mTextMessage.setVisibility(View.VISIBLE);
    mTextMessage.setText(R.string.too_many_results);
  }

  @Override
  public void onSearchError() {
    mProgressBar.setVisibility(View.GONE);
    mResultList.setVisibility(View.GONE);
    mTextMessage.setVisibility(View.VISIBLE);
    mTextMessage.setText(R.string.server_error);
  }

  @Override
  public void onFavouritesListChanged() {
    // Only the adapter's current list is redrawn; the favourites are not fetched again here.
    mAdapter.notifyDataSetChanged();

  }

  /**
   * Notified when a search query is submitted for a server search.
   * 
   */
  public interface DirectorySearchListener {
    void onSearchTextQuerySubmit(String text);
  }
}
