/*
 * Holds the result of a voice-message delete request as three optional strings: message id, result
 * code and comment.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

public class OnVoiceMessagingMgrDeleteItem extends OnMiddlewareMgrEvent {

	static final  String MESSAGE_ID = "messageId";
	static final  String RESULT_CODE = "resultCode";
	static final  String COMMENT = "comment";

	/**
	 * These fields have no defaults, so a key missing from the payload leaves its getter returning
	 * null.
	 */
	private String messageId;
	private String resultCode;
	private String comment;

	public OnVoiceMessagingMgrDeleteItem(OtcJsonObject data) throws JSONException {

		if (data.has(MESSAGE_ID)) {
			// OtcJsonObject.getString does not throw, so a present key with a value it cannot read
			// as a string gives an empty string.
			messageId = data.getString(MESSAGE_ID);
		}

		if (data.has(RESULT_CODE)) {
			resultCode = data.getString(RESULT_CODE);
		}

		if (data.has(COMMENT)) {
			comment = data.getString(COMMENT);
		}
	}

	public String getMessageId() {
		return messageId;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getComment() {
		return comment;
	}
}
