/*
 * Calls the inherited readers for call id, document id and page number; unlike the other
 * annotation events, it reads no draw field.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

public class OnPresentationMgrAnnotationsCleared extends OnPresentationMgrEvent {

	public OnPresentationMgrAnnotationsCleared( OtcJsonObject json) throws JSONException {
		super();
		readCallId( json);
		readDocId( json);
		readPageNumber( json);
	}
}
