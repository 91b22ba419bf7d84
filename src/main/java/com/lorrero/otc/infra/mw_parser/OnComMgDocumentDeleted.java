/*
 * Parses a document-deleted event into its call identifiers and a Document. The "document" value
 * is a JSON string parsed through OnPresentationMgrEvent.fillMeetingDocument with null as its
 * second argument, and a JSONException from that parse goes to the caller.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Document;

import org.json.JSONException;

public class OnComMgDocumentDeleted extends OnComMgEvent {

	private final CallIdentifiers callIdentifiers;
	private final Document document;

	public OnComMgDocumentDeleted(OtcJsonObject json) throws JSONException {
		callIdentifiers = parseCallIdentifiers(json);
		document = new OnPresentationMgrEvent().fillMeetingDocument(new OtcJsonObject(json.getString("document")), null);
	}

	public CallIdentifiers getIds() {
		return this.callIdentifiers;
	}

	public Document getDocument() {
		return this.document;
	}

}
