/*
 * Turns an array of server descriptions into a list of ServerLoaded objects, one for each element,
 * in array order. Type, subType and integrationMode are copied only when present.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.ServerLoaded;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnSystemMgrServerLoaded extends OnMiddlewareMgrEvent {

	List<ServerLoaded> servers = new ArrayList<ServerLoaded>();

	public OnSystemMgrServerLoaded(JSONArray data) throws JSONException {
		// An empty array gives an empty list and no error.
		int serverLength = data.length();

		for (int i=0; i<serverLength; i++) {
			// A non-object element makes getJSONObject throw, and the servers parsed before it are
			// kept in the partly built list.
			JSONObject jServer = data.getJSONObject(i);
			ServerLoaded server = new ServerLoaded();
			
			if (jServer.has("type")) {
				// optString yields an empty string instead of throwing when the value is null,
				// while the two getString reads below throw in that case.
				server.setType(jServer.optString("type"));
			}

			if (jServer.has("subType")) {
				server.setSubType(jServer.getString("subType"));
			}
			
			if (jServer.has("integrationMode")) {
				server.setIntegrationMode(jServer.getString("integrationMode"));
			}
			servers.add(server);
		}		
	}

	public List<ServerLoaded> getServers() {
		return servers;
	}
}
