/*
 * Parses a presence-change message. The parent parses the participant field into one contact, and
 * the top-level presence string is mapped separately through getPresence(String) and kept in its
 * own field, which the no-argument getPresence returns.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;

import org.json.JSONException;

public class OnParticipantMgrPresenceChanged extends OnParticipantMgrParticipantUpdate {

	Presence presence;
	
	public OnParticipantMgrPresenceChanged( OtcJsonObject json) throws JSONException {
		super( json);
		this.presence = getPresence( json.getString( PRESENCE));
	}
	
	@Override
	public Contact getContact() {
		return super.getContacts().get(0);
	}

	public Presence getPresence() {
		return presence;
	}

}
