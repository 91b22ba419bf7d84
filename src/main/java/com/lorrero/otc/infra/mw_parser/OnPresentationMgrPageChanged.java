/*
 * Reads the call and document ids of an event and a Document filled from its meetingDoc object and
 * pagesUrls array.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

public class OnPresentationMgrPageChanged extends OnPresentationMgrEvent {

	public OnPresentationMgrPageChanged(OtcJsonObject json) throws JSONException {

		this.readCallId(json);
		this.readDocId(json);
		// get meetingDocument
		OtcJsonObject docJson = new OtcJsonObject(json.getString(MEETING_DOC));
		meetingDocument = this.fillMeetingDocument(docJson, json.getJSONArray(PAGES_URLS));
		// Needs readDocId to have run first; otherwise the Document gets the initial empty docId.
		meetingDocument.setDocId(docId);
	}	
}
