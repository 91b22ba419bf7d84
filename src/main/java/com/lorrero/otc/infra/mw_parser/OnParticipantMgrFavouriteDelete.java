/*
 * Parses a favourite-deleted message: the parent parses the serialized participant field into one
 * contact, and requestId is read from the same top-level object.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnParticipantMgrFavouriteDelete extends OnParticipantMgrEvent {

    String requestId = "";
    
	public OnParticipantMgrFavouriteDelete(OtcJsonObject json) throws JSONException {
		super(new OtcJsonObject(json.getString( "participant")));
        requestId = json.getString( "requestId");
	}

	public Contact getContact() {
		return super.getContacts().get(0);
	}
	
    public String getRequestId() {
        return requestId;
    }


}
