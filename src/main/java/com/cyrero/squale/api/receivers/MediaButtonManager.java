package com.cyrero.squale.api.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The Class MediaButtonManager.
 */
public class MediaButtonManager implements IReceiverManager{
	
	/** The media button filter. */
	private IntentFilter mediaButtonFilter;
	
	/** The media button receiver. */
	private MediaButtonReceiver mediaButtonReceiver;
	
	/** The context. */
	private Context context;
	
	/** The registered. */
	private boolean registered = false;
	
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#init(android.content.Context)
	 */
	@Override
	public void init(Context context) {
		
		// init must run before registerReceiver; until then the null context keeps registration a
		// no-op.
		this.context = context;
		this.registered = false;
		
		mediaButtonReceiver = new MediaButtonReceiver();
		
		//Listen to media button events
		mediaButtonFilter= new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		
		//Priority of receipt so that it arrives first
		mediaButtonFilter.setPriority(1100);
	}

	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#registerReceiver()
	 */
	@Override
	synchronized public void registerReceiver() {
		// The registered flag makes repeat calls no-ops.
		if (context != null && !registered) {
			context.registerReceiver(mediaButtonReceiver, mediaButtonFilter);
			registered = true;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#unregisterReceiver()
	 */
	@Override
	synchronized public void unregisterReceiver() {
		// The flag prevents the IllegalArgumentException Android throws for a receiver that is not
		// registered.
		if (context != null && registered) {
			context.unregisterReceiver(mediaButtonReceiver);
			registered = false;
		}
	}
}
