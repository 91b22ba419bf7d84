/*
 * Unwraps the object under the "group" key and passes it to the inherited group parser.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;
import org.json.JSONObject;

public class OnHuntingGroupMgrGroupCreated extends OnHuntingGroupMgrEvent {
	
	public OnHuntingGroupMgrGroupCreated(JSONObject jsonObject) throws JSONException {
		
		super(jsonObject.getJSONObject(GROUP_KEY));		
	}
}
