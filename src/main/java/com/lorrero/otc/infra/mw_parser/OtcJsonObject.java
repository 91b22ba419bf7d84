/*
 * A JSONObject whose getString and getBoolean return defaults instead of throwing, so the parsers
 * above can read optional keys without try blocks.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;
import org.json.JSONObject;

public class OtcJsonObject extends JSONObject {

	public OtcJsonObject(String jsonString) throws JSONException {
		super(jsonString);
	}

	@Override
	public String getString(String name) {
		String value;
		try {
			// A missing key, or a value that JSONObject.getString rejects, gives a new empty
			// string.
			value = super.getString(name);
		} catch (JSONException e) {
			value = new String();
		}
		return value;
	}

	@Override
	public boolean getBoolean(String name) {
		boolean value = false;
		try {
			// JSONObject.getBoolean also accepts the strings "true" and "false"; anything else, or
			// a missing key, gives false.
			value = super.getBoolean(name);
		} catch (JSONException e) {
			// missing or non-boolean value: keep false
		}
		return value;
	}
}
