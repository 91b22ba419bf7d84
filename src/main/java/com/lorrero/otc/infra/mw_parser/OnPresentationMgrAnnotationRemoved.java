/*
 * Calls the inherited readers for call id, document id and page number, then passes the draw
 * field, parsed into an OtcJsonObject, to fillAnnotation.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

public class OnPresentationMgrAnnotationRemoved extends OnPresentationMgrEvent {

	public OnPresentationMgrAnnotationRemoved(OtcJsonObject json) throws JSONException {
		super();
		readCallId(json);
		readDocId(json);
		readPageNumber(json);
		fillAnnotation( new OtcJsonObject( json.getString( "draw")));
	}

}
