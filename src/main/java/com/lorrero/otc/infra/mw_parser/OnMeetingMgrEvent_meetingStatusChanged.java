/*
 * Builds a MeetingItem from a state, call id and vanity passed in by the caller instead of parsing
 * JSON, and logs them at verbose level. The item carries only those three fields, so every other
 * field keeps the MeetingItem default.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MeetingItem;

public class OnMeetingMgrEvent_meetingStatusChanged extends OnMiddlewareMgrEvent {

	/**
	 * ID is callId and hides the inherited ID of id.
	 */
	static final String ID = "callId";
	static final String OWNER = "ownerParticipant";
	static final String LIST_INVITED = "listInvited";
	static final String TIME_INFO = "timeInfo";
	static final String PROFILE_ID = "profileId";
	static final String LIST_DOCUMENTS = "listDocuments";
	// Keys for TIME INFO
	static final String START_UTC = "start_utc";
	static final String END_UTC = "end_utc";
	static final String TIMEZONE_KEY = "timezone";
	static final String RECURRENCE = "recurrence";
	// Keys for Recurrence
	static final String TYPE_KEY = "type";
	static final String INTERVAL = "interval";
	static final String DURATION =  "duration";
	static final String DAYLIST = "daylist";
	static final String OCCURRENCES_KEY = "occurences";
	
	static final String STATE = "state";
	static final String SUBJECT = "subject";
	static final String TYPE = "type";
	static final String VANITY = "vanity";
	/**
	 * Static and private, it hides the inherited instance TAG; both give the simple class name.
	 */
	private static final String TAG = OnMeetingMgrEvent_meetingStatusChanged.class.getSimpleName();

	private MeetingItem meetingItem;
	
	public OnMeetingMgrEvent_meetingStatusChanged(String state, String id,
			String vanity) {
		this.meetingItem = new MeetingItem();
		meetingItem.setId(id);
		meetingItem.setVanity(vanity);
		meetingItem.setState(state);
		// The arguments are joined into the log text as they are, so a null argument shows as the
		// text null.
		OLog.getLogger().verbose(TAG,"OnMeetingMgrEvent_meetingStatusChanged (id:"+id +" state:"+ state+" vanity:"+vanity+")");
	}
	
	public MeetingItem getMeetingItem() {
		return meetingItem;
	}
	
	public void setMeetingItem(MeetingItem meetingItem) {
		this.meetingItem = meetingItem;
	}

}
