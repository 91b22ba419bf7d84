/*
 * Collects the maximum durations sent for three conference kinds into a map keyed by the payload
 * key names. It relies on an accessible no-argument constructor in OnMeetingMgrEvent.
 */
package com.lorrero.otc.infra.mw_parser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OnSystemMgrMaxConferenceDurationChange extends OnMeetingMgrEvent {

	/**
	 * The map holds only the keys present in the payload, so a missing kind gives null from get.
	 */
	private HashMap<String,Integer> maxConferenceDurations = new HashMap<String, Integer>();

	public OnSystemMgrMaxConferenceDurationChange(JSONObject data) throws JSONException {
		
		if (data.has("recurring")) {
			// getInt throws JSONException when the value cannot be read as a number.
			maxConferenceDurations.put("recurring", data.getInt("recurring"));
		}
		
		if (data.has("reservationless")) {
			maxConferenceDurations.put("reservationless", data.getInt("reservationless"));
		}		
		
		if (data.has("scheduled")) {
			maxConferenceDurations.put("scheduled", data.getInt("scheduled"));
		}
	}

	public HashMap<String, Integer> getMaxConferenceDurations() {
		return maxConferenceDurations;
	}
}
