/*
 * Reads voicemail system information: a type, a number and two capability flags. The capabilities
 * come as nested JSON text, which is parsed again and passed to parseCapabilities. Every value
 * falls back to an empty string or false.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;

import org.json.JSONException;

public class OnVoiceMessagingMgrSystemInformation extends OnMiddlewareMgrEvent {
	static final String TYPE = "type";
	static final String NUMBER = "number";
	static final String CAPABILITIES = "capabilities";
	static final String LOAD_MESSAGES = "loadMessages";
	static final String NOTIFICATION = "notification";
	/**
	 * This log tag names the update-item event, not this class.
	 */
	static final String TAG = "OnVoiceMessagingMgrUpdateItem";
	
	
	private String type;
	private String number;
	private boolean ableToLoad;
	private boolean ableToBeNotified;
	
	public OnVoiceMessagingMgrSystemInformation(OtcJsonObject data) {
		// The defaults are set before any key is read, so a payload with no keys still gives empty
		// strings and false flags.
		type = "";
		number = "";
		ableToLoad = false;
		ableToBeNotified = false;
		
		if (data.has(TYPE)) {
			type = data.getString(TYPE);
		}
		if (data.has(NUMBER)) {
			number = data.getString(NUMBER);			
		}
		if (data.has(CAPABILITIES)) {
			try {
				// Invalid capabilities text is logged as a warning, and both flags stay false.
				OtcJsonObject jCapabilities = new OtcJsonObject(data.getString(CAPABILITIES));
				parseCapabilities(jCapabilities);
			} catch (JSONException e) {
				OLog.getLogger().warn(TAG, e.toString());
			}
			
		}
	}
	
	private void parseCapabilities(OtcJsonObject data) {
		if (data.has(LOAD_MESSAGES)) {
			// The lenient getBoolean turns a value it cannot read as a boolean into false.
			ableToLoad = data.getBoolean(LOAD_MESSAGES);
		}
		if (data.has(NOTIFICATION)) {
			ableToBeNotified = data.getBoolean(NOTIFICATION);
		}
		
	}

	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}

	public boolean isAbleToLoad() {
		return ableToLoad;
	}

	public boolean isAbleToBeNotified() {
		return ableToBeNotified;
	}

}
