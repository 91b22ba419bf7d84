/*
 * Parses the event object itself as the group, then checks the membersModified and membersRemoved
 * arrays for the current user. A match in the modified array sets the logged flag from its role; a
 * match in the removed array sets toBeRemoved. Each scan stops at its first match, and the removed
 * scan runs last, so its contact wins when the user appears in both.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnHuntingGroupMgrGroupModified extends OnHuntingGroupMgrEvent {
	
	private boolean toBeRemoved = false;
	
	public OnHuntingGroupMgrGroupModified(JSONObject jsonObject) throws JSONException{
		super(jsonObject) ;
		
		if(jsonObject.has(MEMBERS_MODIFIED_KEY)) {
			JSONArray members = jsonObject.getJSONArray(MEMBERS_MODIFIED_KEY);
			int length = members.length();
			User me = OtcApplication.getInstance().getUser_2();
			
			for(int i = 0; i < length; i++) {
				JSONObject member = members.getJSONObject(i);
				Contact contact = new OnParticipantMgrEvent(new OtcJsonObject(member.getString(PARTICIPANT))).getContacts().get(0);
				if(me.equals(contact)) {
					contactToResolve = contact;
					// huntingGroup is not null here because super parsed a non-null object.
					huntingGroup.setLogged(member.getString(ROLES_KEY).equals(AGENT_ROLE));
					break;
				}
			}
		}
		
		if(jsonObject.has(MEMBERS_REMOVED_KEY)) {
			JSONArray members = jsonObject.getJSONArray(MEMBERS_REMOVED_KEY);
			int length = members.length();
			User me = OtcApplication.getInstance().getUser_2();
			
			for(int i = 0; i < length; i++) {
				JSONObject member = members.getJSONObject(i);
				Contact contact = new OnParticipantMgrEvent(new OtcJsonObject(member.getString(PARTICIPANT))).getContacts().get(0);
				if(me.equals(contact)) {
					contactToResolve = contact;
					toBeRemoved = true;
					break;
				}
			}
		}
	}
	
	public boolean hasToBeRemoved() {
		return toBeRemoved;
	}
}
