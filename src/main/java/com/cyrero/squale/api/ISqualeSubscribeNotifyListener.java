/*
 * Receives each notify with its subscription, referrer type and value, and raw text.
 */
package com.cyrero.squale.api;

public interface ISqualeSubscribeNotifyListener {
	void onEventNotify(String subscribe, String eventReferrerType,
			String eventReferrerValue, String notifyEventRawString);
}
