/*
 * Stands for a newly arrived voice message; all parsing happens in the OnVoiceMessagingMgrEvent
 * constructor.
 */
package com.lorrero.otc.infra.mw_parser;

public class OnVoiceMessagingMgrNewItem extends OnVoiceMessagingMgrEvent {
	
	public OnVoiceMessagingMgrNewItem(OtcJsonObject data) {
		super(data);
	}
	
}
