/*
 * Reads an error reply for a meeting request into a MeetingError, copying each of four optional
 * values only when it is present.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.MeetingError;

import org.json.JSONException;

public class OnMeetingMgrGetMeetingError extends OnMeetingMgrEvent {

	MeetingError meetingError;
	
	/**
	 * Uses the inherited no-argument constructor, so the inherited meeting item stays null and
	 * only getMeetingError carries data.
	 */
	public OnMeetingMgrGetMeetingError(OtcJsonObject body) throws JSONException {
		meetingError = new MeetingError();
		parseError(body);
	}

	private void parseError(OtcJsonObject body) throws JSONException {
		if(body.has(CATEGORY_ERROR_KEY)){
			meetingError.setErrorKey(body.getString(CATEGORY_ERROR_KEY));
		}
		if(body.has(CAUSE)){
			meetingError.setCause(body.getString(CAUSE));
		}
		if(body.has(REQUEST_ID)){
			meetingError.setRequestId(body.getString(REQUEST_ID));
		}		
		// The comment is taken from inside the middleWareInfo object, and only when that object
		// has one.
		if(body.has(MIDDLEWARE_INFO) && body.getJSONObject(MIDDLEWARE_INFO).has(COMMENT)){
			meetingError.setComment(body.getJSONObject(MIDDLEWARE_INFO).getString(COMMENT));
		}		
	}
	public MeetingError getMeetingError() {
		return meetingError;
	}
}
