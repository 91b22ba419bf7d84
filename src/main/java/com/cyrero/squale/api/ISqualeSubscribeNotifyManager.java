/*
 * Subscribes to a destination with expiry and identity, delivering notifies to the given listener.
 * Unsubscribes by destination.
 */
package com.cyrero.squale.api;

public interface ISqualeSubscribeNotifyManager {
	void subscribePackage(String dest, String expires, String displayName,
			String userName,
			ISqualeSubscribeNotifyListener listener, String timeExpires);

	void unsubscribePackage(String dest, String noRequestStr);
}
