package com.cyrero.squale.api.receivers;

import android.content.Context;

/**
 * A receiver manager can register, unregister, and init the broadcast receiver
 * related to its own category of intent filter
 */
public interface IReceiverManager {
	
	/**
	 * Inits the receiver manager.
	 * 
	 * @param context
	 *            the context
	 */
	public void init(Context context);

	/**
	 * Register receiver.
	 */
	public void registerReceiver();

	/**
	 * Unregister receiver.
	 */
	public void unregisterReceiver();


}
