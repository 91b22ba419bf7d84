/*
 * Builds the JSON for a ForwardRoute: each destination is converted by DestinationBuilder and
 * placed in a "destination" array, in the order the route returns them, and the result is read
 * through getJson.
 */
package com.lorrero.otc.infra.mw_builder;

import com.lorrero.otc.infra.data_model.ForwardRoute;
import com.lorrero.otc.infra.data_model.RoutingDestination;
import com.lorrero.otc.infra.mw_parser.OnRoutingMgrEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardRouteBuilder extends OnRoutingMgrEvent {

	JSONObject json = new JSONObject();

	public ForwardRouteBuilder(ForwardRoute route) throws JSONException {

		JSONArray dest = new JSONArray();

		int i = 0;
		for (RoutingDestination rd : route.getDestination()) {
			// i keeps each array index equal to the loop position, so the first destination lands
			// at index 0.
			dest.put(i++, new DestinationBuilder(rd).getJson());
		}

		json.put("destination", dest);

	}

	public JSONObject getJson() {
		return json;
	}

}
