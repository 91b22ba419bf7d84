/*
 * Pulls a message id and the first playback URL out of a voice-message URL response. A missing or
 * malformed URL array is logged, and the URL is left unset.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;

import org.json.JSONArray;
import org.json.JSONException;

public class OnVoiceMessagingMgrUrlResponse extends OnMiddlewareMgrEvent {

	static final String MESSAGE_ID = "messageId";
	static final String URLS = "urls";
	static final String ERROR = "error";
	
	private String messageId;
	/**
	 * messageUrl stays null when urls is absent, empty or cannot be read.
	 */
	private String messageUrl;
	
	public String getMessageId() {
		return messageId;
	}

	public String getMessageUrl() {
		return messageUrl;
	}

	public OnVoiceMessagingMgrUrlResponse(OtcJsonObject data) {
		// The lenient getString gives an empty id when the key is missing.
		messageId = data.getString(MESSAGE_ID);
		if (data.has(URLS)) {
			JSONArray urls;
			try {
				urls = data.getJSONArray(URLS);
				if (urls.length() > 0) {
					// Only index 0 is kept. Example: ["a","b"] gives "a".
					messageUrl = urls.getString(0);
				}
			} catch (JSONException e) {
				OLog.getLogger().error("OnVoiceMessagingMgrUrlResponse", e.toString());
			}			
		}
	}
}
