/*
 * Builds a RoutingError from a message, copying the result code, cause, destination type and
 * comment when each key is present.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.RoutingError;

import org.json.JSONException;

/**
 * MW JSON parser for routing error messages.
 */
public class OnRoutingMgrGetRoutingError extends OnRoutingMgrEvent {

	/**
	 * Created fresh by the constructor; keys missing from the message leave this object's
	 * defaults.
	 */
	RoutingError routingError ;

	public RoutingError getRoutingError() {
		return routingError;
	}

	/**
	 * Constructor for the routing error
	 */
	public OnRoutingMgrGetRoutingError(OtcJsonObject json) throws JSONException {
		// Must exist before fillRoutingError runs, since that method only calls setters on it.
		routingError  = new RoutingError();
		this.fillRoutingError(json);
	}

	/**
	 * Fill the routing error data structure
	 */
	private void fillRoutingError(OtcJsonObject json) throws JSONException {
		if (json.has(RESULT_CODE))
			routingError.setResultCode(json.getString(RESULT_CODE));
		if (json.has(CAUSE))
			routingError.setCause(json.getString(CAUSE));
		if (json.has(DESTINATION_TYPE))
			routingError.setDestinationType(json.getString(DESTINATION_TYPE));
		if (json.has(COMMENT))
			routingError.setComment(json.getString(COMMENT));
	}

}
