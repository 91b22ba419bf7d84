/*
 * Parses meeting participants into MeetingContact objects, each a contact plus its leader flag,
 * and collects them in one list. Contact fields come from the inherited parseContact; this class
 * adds only isLeader.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MeetingContact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnParticipantMeetingMgrEvent extends OnParticipantMgrEvent {
	protected static final String IS_LEADER = "isLeader";

	List<MeetingContact> meetingContacts;

	public OnParticipantMeetingMgrEvent(){
		meetingContacts = new ArrayList<MeetingContact>();
	}
	
	OnParticipantMeetingMgrEvent(OtcJsonObject body) throws JSONException {
		meetingContacts = new ArrayList<MeetingContact>();
		parseMeetingContact(body);
	}

	/**
	 * Array form used for invited lists. An entry that fails is logged and skipped, unlike the
	 * single-object constructor, which lets JSONException reach the caller.
	 */
	OnParticipantMeetingMgrEvent(JSONArray body) {
		meetingContacts = new ArrayList<MeetingContact>();
		parseArray(body);
	}
	
	public List<MeetingContact> getMeetingContacts() {
		return meetingContacts;
	}
	
	/* Fill contact per contact */
	private  void parseArray(JSONArray participants){
		for (int i=0; i<participants.length(); i++) {
			try {
				parseMeetingContact(new OtcJsonObject(participants.getString(i)));
			} catch (JSONException e) {
				OLog.getLogger().error(TAG,e.toString());
			}
		}
	}	
		
	private void parseMeetingContact(OtcJsonObject participant) throws JSONException {
		if (participant != null) {
			// The leader flag is read after the contact is parsed, so a missing flag throws before
			// anything is added.
			Contact contact = parseContact(new Contact(), participant);
			meetingContacts.add(new MeetingContact(contact, participant.getBoolean(IS_LEADER)));
		}
	}	
}
