/*
 * Receives native notify events through ISubscribeNotifyCallback, logs each one and passes all
 * four values unchanged to the wrapped listener. With no listener set, the event is only logged.
 */
package com.cyrero.squale.api.impl;

import android.util.Log;

import com.cyrero.squale.api.ISqualeSubscribeNotifyListener;

public class SqualeSubscribeNotifyCallback implements ISubscribeNotifyCallback {
	private static final String TAG = SqualeSubscribeNotifyCallback.class.getSimpleName();
	private ISqualeSubscribeNotifyListener listener = null;
	
	public ISqualeSubscribeNotifyListener getListener() {
		return listener;
	}

	public void setListener(ISqualeSubscribeNotifyListener listener) {
		this.listener = listener;
	}

	@Override
	public void onEventNotify(String filter, String event, String fromDN, String toDN) {
		Log.d(TAG, "[SqualeSubcribeNotifyCallback:onEventNotify] " + this.toString() + ": onEventNotify received: " + filter);
		if (listener != null) {
			listener.onEventNotify(filter, event, fromDN,toDN);
		}
	}

}
