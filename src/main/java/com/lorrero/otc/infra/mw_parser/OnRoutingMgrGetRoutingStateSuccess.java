/*
 * Extracts only the name of the applied profile from a message.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

public class OnRoutingMgrGetRoutingStateSuccess extends OnRoutingMgrEvent {

	String appliedProfileName;

	public String getAppliedProfileName() {
		return appliedProfileName;
	}

	/**
	 * Constructor for the routingState success
	 */
	public OnRoutingMgrGetRoutingStateSuccess(OtcJsonObject json) throws JSONException {
		// appliedProfile and its name are both read unguarded, so each must be present.
		OtcJsonObject applied = new OtcJsonObject(json.getString(APPLIED_PROFILE));
		this.appliedProfileName = applied.getString("name");
	}

}
