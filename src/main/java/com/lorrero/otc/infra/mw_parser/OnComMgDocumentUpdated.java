/*
 * Parses a document-updated event the same way: call identifiers through the shared helper, and
 * the "document" string through fillMeetingDocument with null as its second argument, with any
 * JSONException going to the caller.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Document;

import org.json.JSONException;

public class OnComMgDocumentUpdated extends OnComMgEvent {

	private final CallIdentifiers callIdentifiers;
	private final Document document;

	public OnComMgDocumentUpdated(OtcJsonObject json) throws JSONException {
		callIdentifiers = parseCallIdentifiers(json);
		document = new OnPresentationMgrEvent().fillMeetingDocument(new OtcJsonObject(json.getString("document")), null);
	}

	public CallIdentifiers getIds() {
		return this.callIdentifiers;
	}

	public Document getDocument() {
		return document;
	}

}
