/*
 * Parses a participant-update message by giving the serialized participant field to the parent
 * parser. getContact returns the single contact that results.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnParticipantMgrParticipantUpdate extends OnParticipantMgrEvent {

	public OnParticipantMgrParticipantUpdate(OtcJsonObject json) throws JSONException  {
        super(new OtcJsonObject(json.getString( "participant")));
	}

	public Contact getContact() {
		return super.getContacts().get(0);
	}

}
