/*
 * Keeps a table from caller-chosen key strings to callback objects that wrap subscribe-notify
 * listeners, so the service registers each subscription once and gives native code a stable
 * callback. add creates and stores the wrapper, get looks it up by key, and remove or stop drops
 * entries.
 */
package com.cyrero.squale.api.impl;

import android.util.Log;

import com.cyrero.squale.api.ISqualeSubscribeNotifyListener;

import java.util.Hashtable;

public class SqualeSubscribeManager {
	private static final String TAG = SqualeSubscribeManager.class.getSimpleName();
	/**
	 * Non-null after construction; its keys are the cb_string values from the service.
	 */
	Hashtable<String, ISubscribeNotifyCallback> callbacks=null;


	public SqualeSubscribeManager() {

		callbacks = new Hashtable<String, ISubscribeNotifyCallback>();

	}
	public void stop() {
		removeAllSubscribePackage();
	}
	
	public boolean addSubscribePackage(String cb_string, ISqualeSubscribeNotifyListener listener) {
		boolean ret = false;
		// Refuses null input and duplicate keys, so a stored listener is never replaced. A false
		// result tells the service to skip the native subscribe.
		if (cb_string != null && listener != null && !callbacks.containsKey(cb_string)) {
			SqualeSubscribeNotifyCallback cb = new SqualeSubscribeNotifyCallback();
			if (cb != null) {
				cb.setListener(listener);
				callbacks.put(cb_string, cb);
				ret = true;
				Log.d(TAG,"[SqualeSubscribeManager:addSubscribePackage] callbacks added:" + cb_string);
			}
		}
		return ret;
	}

	public boolean removeSubscribePackage(String cb_string) {
		boolean ret = false;
		if (cb_string != null && callbacks.containsKey(cb_string)) {
			// True only when the key existed and mapped to a callback.
			SqualeSubscribeNotifyCallback evtcb = (SqualeSubscribeNotifyCallback)callbacks.remove(cb_string);
			if (evtcb != null) {
				ret = true;
				Log.d(TAG,"[SqualeSubscribeManager:removeSubscribePackage] callbacks removed:" + cb_string);
			}
		}
		return ret;
	}

	public void removeAllSubscribePackage() {
		callbacks.clear();
	}

	public void displaySubscribePackage() {
		String methodBuf="SqualeSubscribeManager:displayListener :";
		Log.d(TAG, methodBuf);
		if (callbacks.size() == 0) {
			Log.d(TAG,"[SqualeSubscribeManager:displaySubscribePackage] callbacks is empty");
		}
		for (String cb_string:callbacks.keySet()) {
			Log.d(TAG,"[SqualeSubscribeManager:displaySubscribePackage] cb_string:" + cb_string + " SqualeSubscribeNotifyCallback:" + callbacks.get(cb_string));

		}

	}

	/**
	 * Takes the key string, not a listener, and returns null for a null or unknown key.
	 */
	public ISubscribeNotifyCallback getSqualeCallbackFromListener(String listener) {
		ISubscribeNotifyCallback cb = null;
		if (listener != null) {
			Log.d(TAG,"[SqualeSubscribeManager:getSqualeCallbackFromListener] listener:" + listener + 
					" cb:" + callbacks.get(listener));
			cb = callbacks.get(listener);
		}
		return cb;
	}

}
