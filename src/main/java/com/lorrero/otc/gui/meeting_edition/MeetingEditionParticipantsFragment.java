package com.lorrero.otc.gui.meeting_edition;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contact.ContactsListAdapter;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.directory.DirectorySearchFragment;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MeetingContact;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.manager.ContactMgr;
import com.lorrero.otc.utils.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the invited contacts of one meeting. meetingContacts is the only list that is edited; the
 * leader and participant lists are rebuilt from it after each change. Nothing is written to the db
 * here.
 */
public class MeetingEditionParticipantsFragment extends Fragment implements IMultiSelectContainer {
	// Debug
	private final String		LOG_TAG				= getClass().getSimpleName();

	// GUI
	IMultiSelectListener		msListener;

	private View				rootView;

	private ListView			leadersList;
	private ListView			participantsList;

	private Button				addLeaderButton;
	private Button				addParticipantsButton;

	private ContactsListAdapter	leadersAdapter;
	private ContactsListAdapter	participantsAdapter;

	private List<MeetingContact> meetingContacts; // consider this the master list of contacts on meeting

	private MeetingWallItem			meetingWallItem;

	// Contents shown by the leader and participant adapters, rebuilt from meetingContacts
	private final List<Contact>			leaderContacts			= new ArrayList<Contact>();
	/**
	 * Both lists are final and refilled in place because the adapters are built over these exact
	 * instances. Assigning new lists would leave the adapters showing old ones.
	 */
	private final ArrayList<Contact>	participantContacts		= new ArrayList<Contact>();

	private MeetingEditionMsListener	leadersMsListener		= null;
	private MeetingEditionMsListener	participantsMsListener	= null;
	private MeetingEditionMsListener	searchMsListener		= null;

	/**
	 * Controls whether new contacts are added to participant or leader list.
	 *
	 * Set by the "add leader" button and cleared by the "add participants" button.
	 * Defaults to 'false' (add participant).
	 */
	private boolean             addAsLeader             = false;

	/**
	 * Empty constructor
	 */
	public MeetingEditionParticipantsFragment ()
	{
		super();
	}

	@Override
	public View onCreateView (final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");

		rootView = inflater.inflate(R.layout.meeting_edition_participants_fragment, container,
				false);

		rootView = inflater.inflate(R.layout.meeting_edition_participants_fragment, container,
				false);

		leadersList = (ListView) rootView.findViewById(R.id.meeting_leaders_list);
		participantsList = (ListView) rootView.findViewById(R.id.meeting_participants_list);

		addLeaderButton = (Button) rootView.findViewById(R.id.btnAddLeader);
		addParticipantsButton = (Button) rootView.findViewById(R.id.btnAddParticipants);

		addLeaderButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View v) {
				// Set before the panel opens so the highlight and the target list follow the
				// button that was pressed.
				addAsLeader = true;
				// Show right panel
				OtcApplication.getOnScreenDisplayStateContext().onShowRightPanel();
			}
		});

		addParticipantsButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick (View v) {
				addAsLeader = false;
				// Show right panel
				OtcApplication.getOnScreenDisplayStateContext().onShowRightPanel();
			}
		});

		// This runs before the adapters exist, so refreshLists only fills the lists. The adapters
		// created below then start out with that content. meetingWallItem may have been set by
		// setContent before the view was created.
		setContent(meetingWallItem);

		final Activity activity = getActivity();
		if (activity != null) {

			if (msListener == null) {
				OLog.getLogger().warn(LOG_TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
				msListener = OtcApplication.getOnScreenDisplayStateContext();
			}

			// Each list offers only the actions that make sense for it: leaders can be demoted or
			// deleted, and participants can be promoted or deleted.
			leadersMsListener = new MeetingEditionMsListener(this, Arrays.asList(
					R.id.contact_action_demote, R.id.ms_action_delete));

			participantsMsListener = new MeetingEditionMsListener(this, Arrays.asList(
					R.id.contact_action_promote, R.id.ms_action_delete));

			leadersAdapter =
					new ContactsListAdapter(activity, leaderContacts, leadersMsListener );

			participantsAdapter =
					new ContactsListAdapter(activity, participantContacts, participantsMsListener );

			leadersList.setAdapter(leadersAdapter);
			leadersAdapter.setLongClickListener(leadersList);
			leadersList.setOnItemClickListener(leadersAdapter);

			participantsList.setAdapter(participantsAdapter);
			participantsAdapter.setLongClickListener(participantsList);
			participantsList.setOnItemClickListener(participantsAdapter);
		}


		return rootView;
	}

	/**
	 * Sets the meeting content. Will loose any unsaved contacts that were added to fragment.
	 *
	 * @param meetingWallItem
	 */
	public void setContent (final MeetingWallItem meetingWallItem) {

		this.meetingWallItem = meetingWallItem;

		// A null meeting gives an empty list, so later adds and refreshes still work.
		if (meetingWallItem != null)		meetingContacts = meetingWallItem.getMeetingItem().getListInvited();
		else								meetingContacts = new ArrayList<MeetingContact>();

		refreshLists();
	}

	/**
	 * Null entries are skipped. Adapters are notified only once they exist.
	 */
	private void refreshLists () {

		leaderContacts.clear();
		participantContacts.clear();

		for (final MeetingContact mc : meetingContacts)
			if (mc != null) {

				if (mc.isLeader())
					leaderContacts.add(mc.getContact());
				else
					participantContacts.add(mc.getContact());

			}

		// update the UI
		if (leadersAdapter != null)
			leadersAdapter.notifyDataSetChanged();
		if (participantsAdapter != null)
			participantsAdapter.notifyDataSetChanged();

	}

	@Override
	public void setMsListener(final IMultiSelectListener msListener) {
		this.msListener = msListener;
	}


	/**
	 * Add contact to fragment, but don't commit to db yet. Editing of contacts on a meeting is
	 * a deferred operation.
	 *
	 * @param contact
	 */
	public void addContact (final Contact contact) {

		final boolean contactAdded = addIfHasEmail(contact);

		// update the UI; visual feedback that the add was successful
		if (contactAdded)
			refreshLists();
		else
			showNoEmailDialog();
	}


	/**
	 * Add contacts from search back to fragment, but don't commit to db yet.
	 * Editing of contacts on a meeting is a deferred operation.
	 *
	 * @param selectedItemList
	 */
	public void addContacts (final List<IMultiSelectable> selectedItemList) {

		boolean allSuccessful = true;

		for ( final IMultiSelectable item : selectedItemList )
			if ( item instanceof Contact ) {

				// '&=' still calls addIfHasEmail for every item after a failure, so the other
				// contacts are still added and the dialog is shown only once.
				allSuccessful &= addIfHasEmail( (Contact) item );

			}

		// Lists are refreshed even when some contacts failed, because others may have been added.
		// Items that are not Contacts are ignored, and an empty selection only refreshes.
		if (!allSuccessful) showNoEmailDialog();

		// update the UI; visual feedback that the add was successful
		refreshLists();
	}


	/**
	 * Adds to list if contact has email. A contact already on the list is not added again.
	 *
	 * @param contact
	 * @return false if the contact has no email address
	 */
	private boolean addIfHasEmail (final Contact contact) {
		// This contact must have an email address:
		final MultiMap<Contact.EmailType, String> emailAddresses = contact.getEmailAddresses();

		// A contact that is already on the meeting counts as success and keeps its current leader
		// flag, even when the add is meant for the other list.
		if (!emailAddresses.isEmpty()) {

			// don't add if already here
			if ( indexOfContact(meetingContacts, contact) < 0 )
				if (addAsLeader) //   -add to leaderList
					meetingContacts.add(new MeetingContact(contact, true));
				else //               -add to participantList
					meetingContacts.add(new MeetingContact(contact, false));

			return true;
		}

		return false;
	}


	private void showNoEmailDialog () {

		final AlertDialog.Builder builder = new OtcAlertDialog.Builder(getActivity());
		builder.setMessage(R.string.meeting_people_empty_email)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick (final DialogInterface dialog, final int id) {
			}
		});
		builder.create();
		builder.show();
	}


	/**
	 * Some contacts have been selected for removing from meeting. This only changes the
	 * fragment's list until the meeting is saved.
	 *
	 * @param selectedItemList
	 */
	void removeSelected (final List<IMultiSelectable> selectedItemList) {

		for ( final IMultiSelectable item : selectedItemList ) {

			if ( item instanceof Contact) {
				final Contact selectedContact = (Contact) item;

				final int rr = indexOfContact(meetingContacts, selectedContact);
				if ( rr >= 0 ) {
					meetingContacts.remove( rr );
					OLog.getLogger().verbose(LOG_TAG, "mmmm removing " + selectedContact.toShortString() );
				}


			}
		}

		refreshLists();
	}


	/**
	 * Marks the selected contacts as leaders.
	 *
	 * @param selectedItemList
	 */
	void promoteSelected ( final List<IMultiSelectable> selectedItemList ) {
		for ( final IMultiSelectable item : selectedItemList ) {

			if ( item instanceof Contact) {
				final Contact selectedContact = (Contact) item;

				final int rr = indexOfContact(meetingContacts, selectedContact);
				if ( rr >= 0 ) {

					meetingContacts.get( rr ).setLeader(true);
					OLog.getLogger().verbose(LOG_TAG, "mmmm promoting " + selectedContact.toShortString() );
				}
			}
		}

		refreshLists();
	}

	/**
	 * Clears the leader flag on the selected contacts. Contacts not on the meeting are ignored.
	 */
	void demoteSelected ( final List<IMultiSelectable> selectedItemList ) {
		for ( final IMultiSelectable item : selectedItemList ) {

			if ( item instanceof Contact) {
				final Contact selectedContact = (Contact) item;

				final int rr = indexOfContact(meetingContacts, selectedContact);
				if ( rr >= 0 ) {
					meetingContacts.get( rr ).setLeader(false);
					OLog.getLogger().verbose(LOG_TAG, "mmmm demoting " + selectedContact.toShortString() );
				}
			}
		}

		refreshLists();
	}


	/**
	 * Returns -1 if not found, position if found.
	 *
	 * @param contactList
	 * @param theContact
	 * @return
	 */
	private int indexOfContact (final List<MeetingContact> contactList, final Contact theContact) {
		// Matches by Contact.equals and returns the last match. Entries and their contacts must be
		// non-null here, unlike in refreshLists, which skips null entries.
		for (int r = contactList.size() -1; r >= 0; r--)
			if ( contactList.get(r).getContact().equals(theContact) )
				return r;

		return -1;
	}


	/**
	 * Shows the directory search in the right pane so contacts can be added to the meeting.
	 */
	public void showSearchView () {

		// Runs pending transactions so that a search fragment committed just before can be found
		// by its tag.
		final FragmentManager fm = getActivity().getFragmentManager();
		fm.executePendingTransactions();

		// This tag must be the same as the one used in replace() below and in hideSearchView.
		DirectorySearchFragment searchFragment = (DirectorySearchFragment)
				fm.findFragmentByTag( DirectorySearchFragment.class.toString() );

		if ( searchFragment == null )
			searchFragment = new DirectorySearchFragment();

		if (! searchFragment.isAdded()) {

			final FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(R.id.rightPane, searchFragment, DirectorySearchFragment.class.toString() );


			final ContactMgr cMgr = com.lorrero.otc.application.OtcApplication.getContactMgr();
			// Fills the new search view with the last query, results and search type kept by
			// ContactMgr before it is shown.
			searchFragment.fillQuery( cMgr.getQuery(), cMgr.getSearchResults(), cMgr.getSearchType() );

			OLog.getLogger().verbose(LOG_TAG, "< commit FragmentTransaction: replace(R.id.rightPane, new DirectorySearchFragment()" );

			fragmentTransaction.commit();

		}


		// Search results allow only "add". Selections made there come back through this listener.
		searchMsListener = new MeetingEditionMsListener( this, Arrays.asList(
				R.id.contact_action_add  ) );


		searchFragment.setMsListener(searchMsListener);
		// Highlights the list that will receive added contacts, as chosen by addAsLeader.
		updateListBackgrounds(true);	// show selected...
	}

	/**
	 * Clears the list highlighting and detaches the directory search from this fragment.
	 */
	public void hideSearchView () {
		updateListBackgrounds(false);
		final FragmentManager fm = getActivity().getFragmentManager();
		final DirectorySearchFragment searchFragment = (DirectorySearchFragment)
				fm.findFragmentByTag(DirectorySearchFragment.class.toString());
		// Only detaches the listener, so search selections stop reaching this fragment. The search
		// fragment stays in the right pane.
		if ( searchFragment != null )
			searchFragment.setMsListener( null );
	}


	/**
	 * Utility to update list view backgrounds for effect.
	 *
	 * @param editing   if true will highlight lists according to which one is currently selected for editing
	 */
	private void updateListBackgrounds( boolean editing ) {
		// The lists are null before onCreateView. getActivity() must still be non-null here.
		if (leadersList != null) {
			if ( editing && addAsLeader )
				leadersList.setBackgroundColor(getActivity().getResources().getColor(R.color.wall_light_Purple));
			else
				leadersList.setBackgroundColor(getActivity().getResources().getColor(R.color.Transparent));
		}
		if (participantsList != null) {
			if ( editing && !addAsLeader )
				participantsList.setBackgroundColor(getActivity().getResources().getColor(R.color.wall_light_Purple));
			else
				participantsList.setBackgroundColor(getActivity().getResources().getColor(R.color.Transparent));
		}

	}


}
