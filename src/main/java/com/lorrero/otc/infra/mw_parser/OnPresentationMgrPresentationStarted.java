/*
 * Reads the ids of an event and builds a Document from its meetingDoc object and pagesUrls array.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

/**
 * MW JSON parser for presentation started messages
 */
public class OnPresentationMgrPresentationStarted extends OnPresentationMgrEvent {

	public OnPresentationMgrPresentationStarted(OtcJsonObject json) throws JSONException {
		this.readCallId(json);
		this.readDocId(json);
		OtcJsonObject docJson = new OtcJsonObject(json.getString(MEETING_DOC));
		meetingDocument = this.fillMeetingDocument(docJson, json.getJSONArray(PAGES_URLS));
		// Stamps the event's docId, read earlier by readDocId, onto the Document.
		meetingDocument.setDocId(docId);
	}
}
