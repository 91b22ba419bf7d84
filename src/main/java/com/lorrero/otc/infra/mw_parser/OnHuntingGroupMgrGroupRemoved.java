/*
 * Parses no group: it looks up an already known group by the event's identifier through the
 * application's hunting group manager, and leaves it null when there is no identifier.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.application.OtcApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class OnHuntingGroupMgrGroupRemoved extends OnHuntingGroupMgrEvent {
	
	public OnHuntingGroupMgrGroupRemoved(JSONObject jsonObject) throws JSONException {
		if (jsonObject.has(IDENTIFIER_KEY)) {
			huntingGroup = OtcApplication.getHuntingGroupMgr().getHuntingGroupById(jsonObject.getString(IDENTIFIER_KEY));
		}
	}
}
