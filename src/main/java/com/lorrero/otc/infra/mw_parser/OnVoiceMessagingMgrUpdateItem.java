/*
 * Stands for an updated voice message; parsing is fully inherited from OnVoiceMessagingMgrEvent.
 */
package com.lorrero.otc.infra.mw_parser;

public class OnVoiceMessagingMgrUpdateItem extends OnVoiceMessagingMgrEvent {
	
	public OnVoiceMessagingMgrUpdateItem(OtcJsonObject data) {
		super(data);
	}
}
