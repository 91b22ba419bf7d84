/*
 * Hosts the meeting details list by flattening one MeetingWallItem into an ordered list of headers
 * and data objects, which DetailsMeetingMultiSelectAdapter draws by type. The same entries list is
 * handed to the adapter, so rebuildEntries mutates it in place and then notifies the adapter.
 * setContent and meetingUpdate drive rebuilds. The fragment listens to MeetingMgr only between
 * onResume and onPause, and onAttach requires the activity to implement IDetailsListener.
 */
package com.lorrero.otc.gui.details.meeting;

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
import com.lorrero.otc.gui.details.IDetailsListener;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingContact;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.SystemParameters;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DetailsMeetingFragment extends Fragment
						implements IMultiSelectContainer, MeetingMgr.MeetingMgrObserver {

	private static final String LOG_TAG = "DetailsMeetingFragment";
	
	private IMultiSelectListener multiSelectListener;
	
	private DetailsMeetingMultiSelectAdapter adapter;
	private ListView entryList;
	private MeetingWallItem meetingWall;
	/**
	 * Shared with the adapter by reference and only cleared and refilled, so the adapter always
	 * reads the current content.
	 */
	private final ArrayList<Object> entries = new ArrayList<Object>();
	private IDetailsListener detailsListener;
	private View rootView;
	private View.OnClickListener closeClickListener;
	
	public DetailsMeetingFragment() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				detailsListener.onCloseDetailSelected();
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
		rootView = inflater.inflate(R.layout.details_meeting_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		OLog.getLogger().verbose(LOG_TAG, "<lc> onViewCreated()");
		super.onViewCreated(view, savedInstanceState);
		
		Activity activity = getActivity();
		
		if (activity != null) {
			entryList = (ListView)view.findViewById(R.id.details_meeting_entry_list);
			// Entries are built before the adapter exists, so content passed earlier through
			// setContent appears on first display.
			rebuildEntries();

			// Falls back to the application's display-state context when no listener was supplied
			// through setMsListener before the view was created.
			if (multiSelectListener == null) {
				OLog.getLogger().warn(LOG_TAG,
						"msListener is null; using OnScreenDisplayStateContext as default listener");
				multiSelectListener = OtcApplication.getOnScreenDisplayStateContext();
			}
			
			adapter = new DetailsMeetingMultiSelectAdapter(
					activity, entries, multiSelectListener);
			entryList.setAdapter(adapter);
			adapter.setLongClickListener(entryList);
			entryList.setOnItemClickListener(adapter);
		}
	}
	
	public void hide() {
		if (rootView != null) {
			rootView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onAttach(Activity mainActivity) {
		super.onAttach(mainActivity);
		OLog.getLogger().verbose(LOG_TAG, "<lc> onAttach()");
		try {
			detailsListener = (IDetailsListener)mainActivity;
		} 
		catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host lacking IDetailsListener
			// fails at attach time.
			throw new ClassCastException(mainActivity.toString() + " must implement IDetailsListener");
		}
	}

	public void setContent(MeetingWallItem meetingWall) {
		this.meetingWall = meetingWall;
		rebuildEntries();
	}

	private void rebuildEntries() {
		// getString and getResources need an attached fragment, so before that the call returns
		// without touching entries; onViewCreated rebuilds them later.
		if (this.isAdded() == false) {
			return;
		}
		entries.clear();
		if (meetingWall != null) {
			ArrayList<Contact> listLeader = new ArrayList<Contact>();
			ArrayList<Contact> listParticipant = new ArrayList<Contact>();
			
			// The owner always heads the leaders, ahead of invited leaders, and null invitees are
			// skipped; with two invited leaders the header count reads 3.
			listLeader.add(meetingWall.getOwner());
			
			for (MeetingContact c : meetingWall.getListInvited()) {
				
				if (c == null) {
					continue;
				}
				
				if (c.isLeader()) {
					listLeader.add(c.getContact());
				} else {
					listParticipant.add(c.getContact());
				}
			}
			
			// Resulting order: time header, time row, leaders, participants if any, documents,
			// details header and MeetingItem row, then SIP numbers grouped by language.
			entries.add(getString(R.string.details_meeting_time_info));
			entries.add(meetingWall);
			entries.add(getString(R.string.leaders)+" ("+listLeader.size()+")");
			for (Contact leader : listLeader) {
				entries.add(leader);
			}
			if(listParticipant.size() > 0){
				entries.add(getString(R.string.details_meeting_participants)+" ("+listParticipant.size()+")");
				for (Contact Participant : listParticipant) {
					entries.add(Participant);
				}
			}
			// The documents header depends only on the ready list, so documents under creation are
			// appended without a header when that list is empty.
			if (!meetingWall.getMeetingItem().getListDocuments().isEmpty()) entries.add(getString(R.string.details_meeting_documents));
			
			for (Document d : meetingWall.getMeetingItem().getListDocuments()) {
				if (d != null) {
					// Every document in the meeting's main list is marked READY before it is
					// shown, unlike those still under creation.
					d.setStatus(Document.DocStatus.READY);
					entries.add(d);
				}
			}
			for (Document d : meetingWall.getMeetingItem().getDocumentsUnderCreation()) {
				if (d != null) {
					entries.add(d);
				}
			}
			entries.add(getString(R.string.details_meeting_details));
			entries.add(meetingWall.getMeetingItem());
			
			SystemParameters systemParam = OtcApplication.getInstance().getUser_2().getSystemParameters();
			// The SIP section is added only when the current user's system parameters list
			// invitation phones.
			if (!systemParam.getInvitationPhones().isEmpty()) {
				entries.add(getResources().getString(R.string.sipuri_title));
				// A null language would make the TreeMap lookup throw NullPointerException,
				// because the map uses natural ordering.
				Map<String, ArrayList<SipUri>> sortedList = new TreeMap<String, ArrayList<SipUri>>();
				for (SystemParameters.InvitationPhone IP : systemParam.getInvitationPhones()) {
					String language = IP.getLanguage();
					
					// create new language bucket if not already present
					if (sortedList.get(language) == null) {
						sortedList.put(language, new ArrayList<SipUri>());
					}
					
					// This local list shadows the entries field inside the loop; both scans below
					// work on the language bucket.
					ArrayList<SipUri> entries = sortedList.get(language);
					// SIP_URI phones scan from position 0: for the bucket [y (SIP), x (other)], a
					// new SIP "z" passes y, stops at x, and gives [y, z, x].
					int i = 0;
					
					// if SIP_URI we make sure all SIP_URI are listed first, (but still in alphabetic order)
					if (IP.getFormat().equals("SIP_URI") == false) {
						// Other formats start their search after the leading run of SIP_URI
						// entries. Example: bucket [y (SIP), x (other)], new other "a": skip y
						// (i=1), "a" < "x" stops, giving [y, a, x].
						while (i < entries.size() && sortedList.get(language).get(i).getInvitationPhone().getFormat().equals("SIP_URI")) {
							i++;
						}
					}
					
					// now we try to find a place based on alphabetical order, within the same format group
					while (i < entries.size() && sortedList.get(language).get(i).getInvitationPhone().getFormat().equals("SIP_URI") == IP.getFormat().equals("SIP_URI") && IP.getPhone().compareTo(sortedList.get(language).get(i).getInvitationPhone().getPhone()) > 0) {
						// String.compareTo is case-sensitive and lexicographic, and an equal phone
						// stops the scan, so a duplicate lands before the existing entry.
						i++;
					}
					
					// insert at the found position so every bucket stays sorted
					sortedList.get(language).add(i, new SipUri(IP));
				}
				
				// the map keeps languages in alphabetical order; add each bucket to our entries
				for (String key : sortedList.keySet()) {
					// Each language gets a SipUriLanguage entry rather than a String, so the
					// adapter draws it as a language row, not a section header.
					entries.add(new SipUriLanguage(key));
					for (SipUri sip : sortedList.get(key)) {
						entries.add(sip);
					}
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void setMsListener(IMultiSelectListener msListener) {
		this.multiSelectListener = msListener;
	}
	
	@Override
	public void onPause() {
		if (adapter != null) {
			adapter.reset();
		}
		// Meeting updates are received only while the fragment is resumed; changes made while it
		// is paused are not applied to this list.
		OtcApplication.getMeetingMgr().deleteObserver(this);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		OtcApplication.getMeetingMgr().addObserver(this);
		super.onResume();
	}

	@Override
	public void meetingDelete(MeetingWallItem meeting) {
	}

	@Override
	public void meetingUpdate(MeetingWallItem meeting) {
		// Only updates for the displayed meeting are applied, as judged by MeetingWallItem.equals.
		if (meetingWall != null && meetingWall.equals(meeting)) {
			
			// first, take care of contacts
			List<Contact> listContacts = meeting.getContacts();
			for (int i = 0; i < listContacts.size(); i++) {
				// Each contact in the incoming meeting is replaced by the contact manager's
				// resolved version before merging.
				Contact cResolved = OtcApplication.getContactMgr().resolveContact(listContacts.get(i));
				listContacts.set(i, cResolved);
			}
			
			// then update
			meetingWall.update(meeting);
			rebuildEntries();
		}
	}

	@Override
	public void onMeetingsLoadFinished() {
	}

	@Override
	public void onMeetingCreationInProgress(MeetingWallItem meetingWallItem) {
	}

	@Override
	public void onMeetingCreationDone(MeetingItem meeting) {
	}

	@Override
	public void onMeetingMgrErrorOccured(String message) {
	}

	@Override
	public boolean equals(OtcObserver obs) {
		return this == obs;
	}
}
