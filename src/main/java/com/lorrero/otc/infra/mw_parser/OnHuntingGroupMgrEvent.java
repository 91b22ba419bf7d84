/*
 * Builds a HuntingGroup from a group JSON object, copying identifier, name and group type when
 * they are present. It then scans the members for the entry whose participant equals the
 * application's current user (getUser_2). For that member it keeps the contact as contactToResolve
 * and sets the group's logged flag to whether its roles string equals AGENT. The two fields are
 * package-visible so subclasses can fill them in other ways. A JSONException propagates to the
 * caller.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.HuntingGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnHuntingGroupMgrEvent {
	static final String NAME = "name";
	static final String IDENTIFIER_KEY = "identifier";
	static final String GROUP_TYPE_KEY = "groupType";
	static final String MEMBERS_ADDED_KEY = "membersAdded";
	static final String MEMBERS_MODIFIED_KEY = "membersModified";
	static final String MEMBERS_REMOVED_KEY = "membersRemoved";
	static final String ROLES_KEY = "roles";
	static final String AGENT_ROLE = "AGENT";
	static final String NONE_ROLE = "NONE";
	static final String GROUP_KEY = "group";
	static final String MEMBERS_KEY = "members";
	static final String PARTICIPANT = "participant";
	Contact contactToResolve;
	HuntingGroup huntingGroup;
	
	private HuntingGroup parseHuntingGroup(final JSONObject jsonGroup ) throws JSONException {
		HuntingGroup hg = null;
		// A null object gives a null group instead of an exception.
		if (jsonGroup != null) {
			hg = new HuntingGroup();
			if (jsonGroup.has(IDENTIFIER_KEY)) {
				hg.setId(jsonGroup.getString(IDENTIFIER_KEY));
			}
			
			if (jsonGroup.has(NAME)) {
				hg.setName(jsonGroup.getString(NAME));
			}
			
			if (jsonGroup.has(GROUP_TYPE_KEY)) {
				hg.setType(jsonGroup.getString(GROUP_TYPE_KEY));
			}
			
			if(jsonGroup.has(MEMBERS_KEY)) {
				JSONArray members = jsonGroup.getJSONArray(MEMBERS_KEY);
				int length = members.length();
				
				for(int i = 0; i < length; i++) {
					JSONObject member = members.getJSONObject(i);
					Contact contact = new OnParticipantMgrEvent(new OtcJsonObject(member.getString(PARTICIPANT))).getContacts().get(0);
					// The loop does not stop at a match, so if the user appears twice the last
					// entry decides.
					if(OtcApplication.getInstance().getUser_2().equals(contact)) {
						contactToResolve = contact;
						hg.setLogged(member.getString(ROLES_KEY).equals(AGENT_ROLE));
					}
				}
			}
		}
		return hg;
	}

	public OnHuntingGroupMgrEvent(JSONObject jsonObject) throws JSONException {
		this.huntingGroup=parseHuntingGroup(jsonObject);
	}
	
	/**
	 * Leaves both fields null for subclasses that set them themselves.
	 */
	public OnHuntingGroupMgrEvent() {
		
	}

	public HuntingGroup getHuntingGroup() {
		return huntingGroup;
	}

	public Contact getContactToResolve() {
		return contactToResolve;
	}
	
	
}
