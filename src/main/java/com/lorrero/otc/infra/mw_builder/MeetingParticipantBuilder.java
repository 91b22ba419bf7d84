/*
 * Extends the participant JSON built by ParticipantBuilder from the wrapped contact with an
 * isLeader flag taken from the MeetingContact.
 */
package com.lorrero.otc.infra.mw_builder;

import com.lorrero.otc.infra.data_model.MeetingContact;

import org.json.JSONException;

public class MeetingParticipantBuilder extends ParticipantBuilder {

	private String TAG = "MeetingParticipantBuilder";

	public MeetingParticipantBuilder(MeetingContact meetingContact)
			throws JSONException {
		super(meetingContact.getContact());

		// json is the parent's field, already filled by super, so the flag joins the same object.
		json.put("isLeader", meetingContact.isLeader());

	}

}
