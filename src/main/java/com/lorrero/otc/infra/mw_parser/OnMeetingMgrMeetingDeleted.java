/*
 * Parses a deleted-meeting body with the full meeting parser and exposes the result publicly.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.MeetingItem;

public class OnMeetingMgrMeetingDeleted extends OnMeetingMgrEvent {

	public OnMeetingMgrMeetingDeleted(OtcJsonObject body) {
		super(body);
	}
	
	/**
	 * The overrides only widen the package-private base accessors to public.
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
