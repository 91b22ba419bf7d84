package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

/**
 * MW JSON parser for presentation stopped messages
 */
public class OnPresentationMgrPresentationStopped extends OnPresentationMgrEvent {
	public OnPresentationMgrPresentationStopped(OtcJsonObject json) throws JSONException {
		// Only callId is read; docId stays "" and meetingDocument stays empty.
		this.readCallId(json);
	}
}
