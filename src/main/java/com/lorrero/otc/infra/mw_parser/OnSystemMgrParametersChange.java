/*
 * Reads a system-parameters payload into one SystemParameters object. Timezones, the default
 * timezone and the instant-message length limit are read in order. The audio rules, the web
 * password rules and the invitation phone numbers each go to their own private helper. Absent keys
 * leave the object's defaults in place.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.SystemParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnSystemMgrParametersChange extends OnMiddlewareMgrEvent {

	/**
	 * A single instance is filled by the constructor and every helper, and getSystemParameter
	 * returns this same instance.
	 */
	SystemParameters systemParameters = new SystemParameters();

	public OnSystemMgrParametersChange(JSONObject data) throws JSONException {

		if (data.has("timezones")) {
			JSONArray timezones = data.getJSONArray("timezones");
			for (int i = 0; i < timezones.length(); i++) {
				// Timezones are appended to the existing list in array order, with duplicates
				// kept.
				systemParameters.getTimezones().add(timezones.getString(i));
			}
		}

		if (data.has("defaultTimezone")) {
			systemParameters.setDefaultTimeZone(data.getString("defaultTimezone"));
		}

		if (data.has("max_im_length")) {
		    String value = data.getString("max_im_length");
		    // A value that Integer.valueOf cannot parse, such as "abc", is only logged, and the
		    // limit stays at its previous value.
		    try{
		        systemParameters.setMax_im_length(Integer.valueOf(value));
		    }
		    catch(Exception ex){
		        OLog.getLogger().error(TAG, "Exception in IM Length" +  ex.toString());
		    }
		}

		if (data.has("conf_audio_password_rules")) {
			parseAudioPasswordRules(data.getJSONObject("conf_audio_password_rules"));
		}

		if (data.has("conf_web_password_rules")) {
			parseWebPasswordRules(data.getJSONObject("conf_web_password_rules"));
		}

		if (data.has("invitationPhones")) {
			parseInvitationPhones(data.getJSONArray("invitationPhones"));			
		}
	}

	private void parseWebPasswordRules(JSONObject data) throws JSONException {
		if (data.has("min_length")) {
			systemParameters.setWebPasswordMinLength(data.getInt("min_length"));
		}

		if (data.has("digit")) {
			// Each boolean rule becomes an int flag: true gives 1 and false gives 0.
			systemParameters.setWebPasswordDigitNeeded(data.getBoolean("digit") ? 1 : 0);
		}

		if (data.has("lowercase")) {
			systemParameters.setWebPasswordLowerCaseNeeded(data.getBoolean("lowercase") ? 1 : 0);
		}

		if (data.has("uppercase")) {
			systemParameters.setWebPasswordUpperCaseNeeded(data.getBoolean("uppercase") ? 1 : 0);
		}

		if (data.has("special")) {
			systemParameters.setWebPasswordSpecialCharNeeded(data.getBoolean("special") ? 1 : 0);
		}
	}

	private void parseAudioPasswordRules(JSONObject data) throws JSONException {
		if (data.has("min_length")) {
			systemParameters.setAudioPasswordMinLength(data.getInt("min_length"));
		}
	}

	/**
	 * Each array element must be an object or getJSONObject throws.
	 */
	private void parseInvitationPhones(JSONArray data)  throws JSONException {
		for (int i=0; i<data.length(); i++) {
			JSONObject jsonObject = data.getJSONObject(i);
			// Entries without a phone are skipped. A missing name, language or format is passed as
			// an empty string by optString.
			if (jsonObject.has("phone")) {
				systemParameters.addInvitation(
						jsonObject.optString("phone"),
						jsonObject.optString("name"),
						jsonObject.optString("language"),
						jsonObject.optString("format"));
			}
		}
	}

	public SystemParameters getSystemParameter() {
		return systemParameters;
	}
}
