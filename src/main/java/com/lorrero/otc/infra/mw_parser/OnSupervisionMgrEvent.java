/*
 * Holds the shared member-parsing step for supervision events. Subclasses call parseMemberInfo on
 * each member entry, so a contact and its two roles are filled the same way for every event type.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.SupervisionMemberInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OnSupervisionMgrEvent {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Without a partyInfo key, an empty SupervisionMemberInfo is returned with no contact and no
	 * roles set.
	 */
	SupervisionMemberInfo parseMemberInfo(OtcJsonObject fromMemberInfo) throws JSONException {
		SupervisionMemberInfo toMemberInfo = new SupervisionMemberInfo();

		if (fromMemberInfo.has("partyInfo")) {
			JSONObject jMemberInfo = fromMemberInfo.getJSONObject("partyInfo");
			// jMemberInfo is a plain JSONObject, so a missing participant key throws JSONException
			// out of this method, unlike the lenient reads on fromMemberInfo.
			OtcJsonObject jOtcPartyInfo = new  OtcJsonObject(jMemberInfo.getString("participant")); 
			OnParticipantMgrEvent pOnParticipantMgrEvent = new OnParticipantMgrEvent(jOtcPartyInfo);
			Contact contact = pOnParticipantMgrEvent.getContacts().get(0);
			toMemberInfo.setContact(contact);

			// The lenient getString returns an empty string for a missing right, which sends it to
			// the BOTH branch.
			String right = fromMemberInfo.getString("right");
			if (!right.isEmpty()) {				
				toMemberInfo.setRightRole(right);
			} else {
				//Right Role empty -> contact can be both supervised and supervisor
				OLog.getLogger().info(TAG, "Right role of " + contact.getAbreviatedDisplayName() + " is empty : this contact is both supervised/supervisor.");
				toMemberInfo.setRightRole(SupervisionMemberInfo.SupervisionRole.BOTH);
			}
			
			// Example: right "" and role "" give right role BOTH, and the log role gets the raw
			// empty right string rather than BOTH.
			String role = fromMemberInfo.getString("role");
			if (!role.isEmpty()) {				
				toMemberInfo.setLogRole(role);
			} else {
				//Log Role empty -> set log role with its right role.
				OLog.getLogger().info(TAG, "Log role of " + contact.getAbreviatedDisplayName() + " is empty : use its right role instead: " + right);
				toMemberInfo.setLogRole(right);
			}
		}

		return toMemberInfo;
	}   
}
