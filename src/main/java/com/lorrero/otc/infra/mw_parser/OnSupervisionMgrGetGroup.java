/*
 * Builds one SupervisionGroup from a group payload. Identifier, name and type are copied when
 * present. Each member entry goes through the inherited parseMemberInfo and is appended in array
 * order.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.SupervisionGroup;

import org.json.JSONArray;
import org.json.JSONException;

public class OnSupervisionMgrGetGroup extends OnSupervisionMgrEvent {
    
	/**
	 * The group is created up front, so getGroup returns it even when no key matched.
	 */
	SupervisionGroup group = new SupervisionGroup();

	public OnSupervisionMgrGetGroup(OtcJsonObject data) throws JSONException {
		
		if (data.has("identifier")) {
			group.setId(data.getString("identifier"));
		}
		
		if (data.has("name")) {
			group.setName(data.getString("name"));
		}
		
		if (data.has("type")) {
			group.setType(data.getString("type"));
		}
		
		if (data.has("members")) {
			JSONArray members = data.getJSONArray("members");
			for (int i = 0; i < members.length(); i++) {
				// Each array element is read as a string and parsed again, so an element that is
				// not valid JSON stops the whole constructor.
				OtcJsonObject fromMemberInfo = new OtcJsonObject(members.getString(i));
				group.getMembersInfo().add(parseMemberInfo(fromMemberInfo));
			}
		}	
		
	}

	public SupervisionGroup getGroup() {
		return group;
	}	
}
