/*
 * Parses a full meeting body, then sets the state given by the caller, since the parser does not
 * read a state from the body, and logs the id and state.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MeetingItem;

public class OnMeetingMgr_meetingActiveStatusChanged extends
		OnMeetingMgrEvent {

	public OnMeetingMgr_meetingActiveStatusChanged (String state,  OtcJsonObject body) {
		super(body);
		super.getMeetingItem().setState(state);
		OLog.getLogger().verbose(TAG,"OnMeetingMgr_meetingActiveStatusChanged(id:"+super.getMeetingItem().getId()+" state:"+ state+" )");
	}
	
	/**
	 * The overrides exist to make the package-private base accessors public.
	 */
	@Override
	public MeetingItem getMeetingItem() {
		return super.getMeetingItem();
	}
	
	@Override
	public void setMeetingItem(MeetingItem meetingItem) {
		super.setMeetingItem(meetingItem);
	}

}
