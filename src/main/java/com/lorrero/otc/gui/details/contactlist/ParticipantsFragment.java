/*
 * Shows the participants of a wall item, handled as a Conversation, in a multi-select list, and
 * runs the chosen actions on the selected contacts. update() swaps the observed wall item, refills
 * the shared participants list of header strings and Contact objects, and hands that list to the
 * adapter. A participant-change callback repeats the same rebuild. The fragment observes the wall
 * item while attached, so onAttach, onDetach and update must keep registration paired.
 * getAllowedMsActions decides which action ids a selection offers, and onMsActionClicked carries
 * them out through the communication manager, re-checking each contact's state.
 */
package com.lorrero.otc.gui.details.contactlist;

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
import com.lorrero.otc.gui.contact.ContactEntry;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectContainer;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectListener;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.gui.conversation.im.ImSessionLauncher;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.StatusInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParticipantsFragment extends Fragment implements IMultiSelectContainer, IMultiSelectListener, WallItem.WallItemObserver  {

	// ****************
	// * OTC endpoint *
	// ****************

	private final String LOG_TAG = getClass().getSimpleName();


	// ****************
	// * GUI elements *
	// ****************

	private View rootView;
	private ListView listView;

	private ParticipantsMultiSelectAdapter adapter;

	/**
	 * Defaults to this fragment. setMsListener can replace it, and it only takes effect when
	 * onCreateView hands it to the adapter; a null here falls back to the on-screen display state
	 * context.
	 */
	private IMultiSelectListener listener = this;


	// ************
	// * Business *
	// ************

	private WallItem wallItem;
	/**
	 * A mixed list: String header rows followed by Contact rows. The adapter holds this same
	 * instance, and rebuildParticipantList clears and refills it in place.
	 */
	private final ArrayList<Object> participants = new ArrayList<Object>();


	// *************
	// * Lifecycle *
	// *************


	@Override
	public void onCreate(Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG,"<lc> onCreateView()");

		if (listener == null) {
			OLog.getLogger().warn(LOG_TAG, "msListener is null; using OnScreenDisplayStateContext as default listener");
			listener = OtcApplication.getOnScreenDisplayStateContext();
		}

		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.participants_fragment, container, false);
		listView = (ListView) rootView.findViewById(R.id.participants_list);
		// The adapter captures the participant list and the current wall item at this point.
		adapter = new ParticipantsMultiSelectAdapter(this, listener);
		listView.setAdapter(adapter);

		// Both long clicks and plain clicks go to the adapter, which drives the selection.
		adapter.setLongClickListener(listView);
		listView.setOnItemClickListener(adapter);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG,"<lc> onViewCreated()");

		// Any earlier update() skipped the rebuild because the adapter did not exist yet; calling
		// it again here fills the list and re-registers the observer.
		update(wallItem);
	}

	public void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A null item is ignored and keeps the current one. The old item stops notifying before the
	 * switch, so only one item ever calls back. Registration happens here only if the fragment is
	 * added; otherwise onAttach does it.
	 */
	public void update(WallItem wallItem) {
		if(wallItem != null) {
			if (this.wallItem != null)
				this.wallItem.deleteObserver(this);
			this.wallItem = wallItem;
			if (this.isAdded())
				this.wallItem.addObserver(this);

			// The rebuild needs the adapter and an attached Activity, since getString reads
			// resources.
			if (adapter != null && this.getActivity() != null) {
				rebuildParticipantList();
				adapter.updateParticipantsList(participants);
			}
		}
	}
	
	/**
	 * Fill the participants list with the conversation participants.
	 * With conference, participants are grouped by leaders/contributors
	 * (with the corresponding headers in the adapter)
	 */
	private void rebuildParticipantList() {
		// Clearing first means a null wall item leaves an empty list.
		participants.clear();

		if (this.wallItem == null)
			return;
		
		// The wall item must be a Conversation; the cast throws ClassCastException otherwise.
		Conversation conversation = (Conversation) wallItem;
		List<Contact> leaders = new ArrayList<>();
		List<Contact> contributors = new ArrayList<>();
		for(Contact contact : wallItem.getContacts()) {
			if(contact != null) {
				StatusInformation statusInfo = conversation.getStatusInformationFromContact(contact);
				// Leaders are split out only in conferences. Contacts without status information,
				// and everyone in a non-conference, count as contributors. Null contacts are
				// skipped.
				if (conversation.isConference() && statusInfo != null && statusInfo.isLeader()) {
					leaders.add(contact);
				} else {
					contributors.add(contact);
				}
			}
		}

		// For a conference with 2 leaders and 3 others, the result is [leaders header "(2)", L1,
		// L2, participants header "(3)", C1, C2, C3].
		if (leaders.size() > 0) {
			participants.add(getString(R.string.leaders) + " (" + leaders.size() + ")");
			for (Contact item : leaders) {
				participants.add(item);
			}
		}

		// The participants header also appears when there are no leaders at all, so an empty
		// conversation still shows one header with count 0. With leaders but no contributors, it
		// is left out.
		if (contributors.size() > 0 || leaders.size() == 0) {
			participants.add(getString(R.string.details_meeting_participants) + " (" + contributors.size() + ")");
			for (Contact item : contributors) {
				participants.add(item);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// Re-registers after reattachment because onDetach removed the observer.
		if(wallItem != null)
			wallItem.addObserver(this);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		if(wallItem != null)
			wallItem.deleteObserver(this);
		super.onDetach();
	}



	// ****************************
	// * WallItemObserver methods *
	// ****************************

	@Override
	public boolean equals(OtcObserver observer) {
		// Identity comparison, so deleteObserver removes exactly this fragment.
		return this == observer;
	}

	@Override
	public void onPendingStateChanged(boolean isPending) {
	}

	@Override
	public void onCommunicationCapabilitiesChanged(Conversation conversation) {
	}

	@Override
	public void onCallStateChanged(Conversation.CallState newCallState) {
	}

	@Override
	public void onMediaStatusChanged(Conversation conv) {
	}

	@Override
	public void onConversationDurationChanged(Conversation conv) {
	}

	/**
	 * The passed list is ignored; the rows are rebuilt from the wall item's own contacts.
	 */
	@Override
	public void onParticipantListChanged(List<Contact> contactList) {
		if (adapter != null && this.getActivity() != null) {
			rebuildParticipantList();
			adapter.updateParticipantsList(participants);
		}
	}

	@Override
	public void onLogListChanged() {
	}

	@Override
	public void onReadCall() {
	}

	@Override
	public void onIMLoaded() {
	}

	@Override
	public void onParticipantStatusUpdate (Contact contact, StatusInformation status) {
		ContactEntry item = null;
		try {
			// indexOf gives the contact's position in the adapter list, headers included, and
			// subtracting the first visible position gives the ListView child index. For example,
			// index 5 with first visible 2 gives child 3. Off-screen or missing contacts give
			// out-of-range indexes, and getChildAt then returns null; thrown exceptions are only
			// logged.
			item = (ContactEntry) listView.getChildAt(participants.indexOf(contact) - listView.getFirstVisiblePosition());
		} catch (Exception e) {
			OLog.getLogger().warn(LOG_TAG, "onParticipantStatusUpdate() exception " + e.toString());;
		}

		if (item != null) {
			item.updateParticipantStatus(status);
		}

		// A full rebuild follows, so a change in leader status moves the contact between groups.
		onParticipantListChanged(null);
	}

	@Override
	public void onDocumentUploadStatusChanged(boolean isUploading) {}

	@Override
	public void onImRead(Conversation conv) {	}

	// *********************************
	// * Multi-Selection methods *
	// *********************************

	/**
	 * Delegates events to listener
	 */
	@Override
	public void setMsListener(IMultiSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPause() {
		if (adapter != null)
			adapter.reset();
		super.onPause();
	}

	@Override
	public boolean onMsItemClicked(IMultiSelectable wallElm, boolean isLongPressed) {
		return false;
	}

	@Override
	public boolean hasActionsOnMultipleSelection(Object item) {
		// Only Contact rows are selectable; header strings are not.
		return item instanceof Contact;
	}

	@Override
	public boolean isMultiSelectAllowed() {
		return true;
	}

	@Override
	public Class<?> getSelectableItemType(Object item) {
		Class<?> result = null;
		if(item instanceof Contact) {
			result = Contact.class;
		}
		return result;
	}

	@Override
	public List<Integer> getAllowedMsActions(List<IMultiSelectable> selectedItems) {
		// Results for an empty selection, or one starting with a non-Contact, are empty. IM is
		// always offered; every other action requires the local user to be leader. For a leader in
		// a conference who selects one muted and one unmuted contact, both with active audio and
		// both capabilities granted: IM, delete, promote (if either is not a leader), mute and
		// unmute.
		Conversation conversation = (Conversation) this.wallItem;

		boolean isMuteActionAllowed = false;
		boolean isUnMuteActionAllowed = false;
		boolean isPromoteActionAllowed = false;
		ArrayList<Integer> multiSelectActions = new ArrayList<>();
		
		if (selectedItems.size() > 0 && selectedItems.get(0) instanceof Contact) {
			multiSelectActions.add(R.id.contact_action_im);

			if (conversation.isLeader()) {
				multiSelectActions.add(R.id.ms_action_delete);

				// Promote is offered if at least one selected contact has status information and
				// is not yet a leader.
				for (IMultiSelectable item : selectedItems) {
					if(item instanceof Contact) {
						Contact contact = (Contact) item;
						StatusInformation statusInfo = conversation.getStatusInformationFromContact(contact);
						if (null != statusInfo && !statusInfo.isLeader()) {
							isPromoteActionAllowed = true;
						}
					}
				}
				if(isPromoteActionAllowed) {
					multiSelectActions.add(R.id.contact_action_promote);
				}

				if (conversation.isConference()) {
					for (IMultiSelectable item : selectedItems) {
						if(item instanceof Contact) {
							Contact contact = (Contact) item;
							StatusInformation statusInfo = conversation.getStatusInformationFromContact(contact);
							// Only contacts with active audio count, and each direction also needs
							// the local participant's matching capability.
							if (statusInfo != null && statusInfo.hasActiveAudio()) {
								if (statusInfo.isAudioMuted() && conversation.getLocalParticipantCapabilities().isAbleToUnMuteParticipant()) {
									isUnMuteActionAllowed = true;
								}

								if (!statusInfo.isAudioMuted() && conversation.getLocalParticipantCapabilities().isAbleToMuteParticipant()) {
									isMuteActionAllowed = true;
								}
							}
						}
					}
				}

				if(isMuteActionAllowed) {
					multiSelectActions.add(R.id.contact_action_mute);
				}

				if(isUnMuteActionAllowed) {
					multiSelectActions.add(R.id.contact_action_unmute);
				}

				// Staging works on one contact, so it is offered only for a single selection.
				if (selectedItems.size() == 1) {
					multiSelectActions.add(R.id.contact_action_stage);
				}
			}
		}

		return multiSelectActions;
	}

	@Override
	public void onMsActionClicked(List<IMultiSelectable> selectedItems, int actionId) {
		// An empty selection does nothing, and action id 0 is ignored.
		if(selectedItems.size() > 0) {
			Conversation conversation = (Conversation) this.wallItem;
			switch (actionId) {
				case 0:
					break;
				case R.id.ms_action_delete:
					OLog.getLogger().info(LOG_TAG, "<From GUI> remove participant from conversation");
					if (conversation.isLeader()) {
						for (IMultiSelectable item : selectedItems) {
							if(item instanceof Contact) {
								Contact contact = (Contact) item;
								OtcApplication.getCommunicationMgr().removeParticipant(conversation, contact);
							}
						}
					}

					break;
				case R.id.contact_action_im:
					OLog.getLogger().info(LOG_TAG, "<From GUI> start IM session");
					new ImSessionLauncher(this.getActivity(), selectedItems);
					break;
				case R.id.contact_action_mute:
					OLog.getLogger().info(LOG_TAG, "<From GUI> mute participant(s)");
					// Conditions are re-checked per contact, so a mixed selection affects only
					// suitable contacts: mute with one muted and one unmuted contact mutes only
					// the unmuted one.
					if (conversation.isConference() && conversation.isLeader()) {
						for (IMultiSelectable item : selectedItems) {
							if(item instanceof Contact) {
								Contact contact = (Contact) item;
								StatusInformation statusInfo = conversation.getStatusInformationFromContact(contact);
								if (null != statusInfo
									&& !statusInfo.isAudioMuted()) {
									OtcApplication.getCommunicationMgr().muteParticipant(conversation, contact);
								}
							}
						}
					}
					break;
				case R.id.contact_action_unmute:
					OLog.getLogger().info(LOG_TAG, "<From GUI> unmute participant(s)");
					if (conversation.isConference() && conversation.isLeader()) {
						for (IMultiSelectable item : selectedItems) {
							if(item instanceof Contact) {
								Contact contact = (Contact) item;
								StatusInformation statusInfo = conversation.getStatusInformationFromContact(contact);
								if (null != statusInfo
									&& statusInfo.isAudioMuted()) {
									OtcApplication.getCommunicationMgr().unMuteParticipant(conversation, contact);
								}
							}
						}
					}
					break;
				case R.id.contact_action_promote:
					OLog.getLogger().info(LOG_TAG, "<From GUI> promote participant");
					if (conversation.isLeader()) {
						for (IMultiSelectable item : selectedItems) {
							if(item instanceof Contact) {
								Contact contact = (Contact) item;
								StatusInformation statusInfo = conversation.getStatusInformationFromContact(contact);
								if (null != statusInfo
									&& !statusInfo.isLeader()) {
									OtcApplication.getCommunicationMgr().promoteToLeader(conversation, contact);
								}
							}
						}
					}
					break;
				case R.id.contact_action_stage:
					OLog.getLogger().info(LOG_TAG, "<From GUI> put contact on stage");
					// Only the first selected item is staged. It is resolved through the contact
					// manager and wrapped in a new CallWallItem with an empty string and the
					// current time for both dates, then passed on as a wall selection.
					if (selectedItems.get(0) instanceof Contact) {
						List<Contact> contacts = new ArrayList<Contact>();
						contacts.add(OtcApplication.getContactMgr().resolveContact((Contact) selectedItems.get(0)));
						CallWallItem call = new CallWallItem("", new Date(), new Date(), contacts);
						OtcApplication.getOnScreenDisplayStateContext().onWallEntrySelected(call);
					}
					break;
				default:
					OLog.getLogger().warn(LOG_TAG, "onMsActionClicked() unexpected actionId:" + actionId);
					break;
			}
		}
	}

	// *****************
	// * Simple access *
	// *****************
	public ArrayList<Object> getParticipants () {
		// Returns the live list that is refilled in place, which is what the adapter reads.
		return participants;
	}

	public WallItem getWallItem() {
		return wallItem;
	}
}
