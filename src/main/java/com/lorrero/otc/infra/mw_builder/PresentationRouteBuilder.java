/*
 * Builds the JSON for a PresentationRoute: each destination from getDestinations is converted by
 * DestinationBuilder and placed, in order, in a "destination" array read through getJson.
 */
package com.lorrero.otc.infra.mw_builder;

import com.lorrero.otc.infra.data_model.PresentationRoute;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.mw_parser.OnRoutingMgrEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentationRouteBuilder extends OnRoutingMgrEvent {

	JSONObject json = new JSONObject();

	public PresentationRouteBuilder(PresentationRoute route) throws JSONException {

		JSONArray dest = new JSONArray();

		int i = 0;
		for (RoutingDestination rd : route.getDestinations()) {
			// i keeps each array index equal to the loop position.
			dest.put(i++, new DestinationBuilder(rd).getJson());
		}

		json.put("destination", dest);

	}

	public JSONObject getJson() {
		return json;
	}

}
