/*
 * Turns one voice-message payload into a VoiceMessagingWallItem for this event and its subclasses.
 * The constructor calls parseItem, which calls populateItem, and the sender is resolved through
 * OnParticipantMgrEvent.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;

import org.json.JSONException;

public class OnVoiceMessagingMgrEvent extends OnMiddlewareMgrEvent {
	
	static final  String ID = "id";
	static final  String DATE = "date";
	static final  String SENDER = "sender";
	static final  String LENGTH = "length";
	static final  String CALLABLE = "callable";
	static final  String UN_READ = "unRead";
	static final  String MS_SINCE_FIRST_OF_1970 = "msSinceFirstOf1970";	
	
	private VoiceMessagingWallItem voiceMessage;
	
	/**
	 * A null payload still returns a new empty item, so getVoiceMessage never returns null after
	 * construction.
	 */
	private VoiceMessagingWallItem parseItem(OtcJsonObject data) {
		VoiceMessagingWallItem jItem = new VoiceMessagingWallItem();
		if (data != null) {
			populateItem(jItem, data);
		}
		return jItem;
	}
	
	private void populateItem(VoiceMessagingWallItem item, OtcJsonObject data) {
		// These reads use the lenient OtcJsonObject getters, so a missing field becomes an empty
		// string or false.
		item.setId(data.getString(ID));
		item.setDate(data.getString(DATE));
		item.setLength(data.getString(LENGTH));
		item.setCallable(data.getBoolean(CALLABLE));
		item.setUnRead(data.getBoolean(UN_READ));
		item.setMsSinceFirstOf1970(data.getString(MS_SINCE_FIRST_OF_1970));
		try {
			// The sender is parsed again from its text form, and only its first contact is used.
			OnParticipantMgrEvent delegateItem = new OnParticipantMgrEvent(new OtcJsonObject(data.getString(SENDER)));
			Contact contact = delegateItem.getContacts().get(0);
			item.setSender(contact);
		} catch (JSONException e) {
			// On a parse error the sender stays unset while the other fields keep their values.
			OLog.getLogger().error(TAG,  e.toString());
		}		
	}
	
	public OnVoiceMessagingMgrEvent(OtcJsonObject data) {
		voiceMessage = parseItem(data);
	}
	
	public VoiceMessagingWallItem getVoiceMessage() {
		return voiceMessage;
	}
	
	/**
	 * Replaces the parsed item outright; the payload is not read again.
	 */
	public void setVoiceMessage(VoiceMessagingWallItem item) {
		voiceMessage = item;
	}
 }
