/*
 * Turns a sharing-viewer event payload into plain fields that keep their defaults when a key is
 * absent. The owner entry is handed to OnParticipantMgrEvent, which yields the owner contact.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnSharingMgrViewerEvent  {

	/**
	 * Every field starts as an empty string or a blank Contact, so getters never return null even
	 * when the payload lacks the key.
	 */
	private String callId = "";
	private String sessionId = "";
	private String applicationName = "";
	private Contact owner = new Contact();
	private String mediaUrl = "";
		
	public OnSharingMgrViewerEvent(OtcJsonObject data) throws JSONException {
		
		if (data.has("callId")) {
			callId = data.getString("callId");
		}
		
		if (data.has("sessionId")) {
			sessionId = data.getString("sessionId");
		}
		
		if (data.has("applicationName")) {
			applicationName = data.getString("applicationName");
		}
		
		if (data.has("owner")) {
			// The owner value is read as text and parsed again as its own object, so it must hold
			// valid JSON or a JSONException leaves the constructor.
			OtcJsonObject ownerObject = new OtcJsonObject(data.getString("owner"));
			OnParticipantMgrEvent ownerParticipantEvent = new OnParticipantMgrEvent(ownerObject);
			// Only the first parsed contact is kept as the owner.
			owner = ownerParticipantEvent.getContacts().get(0);
		}
		
		if (data.has("mediaUrl")) {
			mediaUrl = data.getString("mediaUrl");
		}	
	}

	public String getCallId() {
		return callId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getApplicationName() {
		return applicationName;
	}
	
	public Contact getOwner() {
		return owner;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}
}
