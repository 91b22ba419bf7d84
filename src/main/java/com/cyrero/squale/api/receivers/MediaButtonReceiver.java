/*
 * Logs media button broadcasts. It dumps the intent and its extras, then, for ACTION_MEDIA_BUTTON,
 * reads the KeyEvent and logs which of a fixed set of keys was released. Nothing is forwarded,
 * consumed or aborted, so the receiver only writes to the log.
 */
package com.cyrero.squale.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

/**
 * The Class MediaButtonReceiver.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
	
	/** The Constant TAG. */
	private static final String TAG = "Squale "+MediaButtonReceiver.class.getSimpleName();
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// This line goes under the "Squale Interface" tag, while the extras dump below uses TAG.
		Log.d("Squale Interface", "MediaButtonReceiver action="+action);
		
		//debug purpose to check all received event
			Log.d(TAG,"--------MediaButtonReceiver:onReceive-------------------------");
			Log.d(TAG,"intent:"+intent.toString());
			Log.d(TAG,"action:"+action.toString());
			Bundle bundle = intent.getExtras();
			if (bundle != null){		
				for (String key : bundle.keySet()) {
					// The extras are written at verbose level, so they show up only when verbose
					// logging is enabled for TAG.
					Log.v(TAG,"MediaButtonReceive:onReceive : key [" + key + "]: "+ bundle.get(key));
				}
			}
			else{
				Log.v(TAG,"MediaButtonReceive:onReceive : no extras");		
			}
			Log.d(TAG,"---------------------------------");
		
		 if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			// The key event travels as a Parcelable extra and must be cast back to KeyEvent.
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			
			Log.d("Squale Interface", "ACTION_MEDIA_BUTTON action="+event.getAction());
			
			// Only releases are examined, so each press is logged once on key-up and the key-down
			// events are skipped.
			if(event.getAction() == KeyEvent.ACTION_UP) {
				// The keycode is compared against the constants below in order. A code matching
				// none of them produces only this keycode line; for example, a KEYCODE_HEADSETHOOK
				// release logs "Head Set Hook pressed".
				int keycode = event.getKeyCode();
				Log.d("Squale Interface", "ACTION_MEDIA_BUTTON keycode="+keycode);
				
				//List all relevant received keycode
				if(keycode == KeyEvent.KEYCODE_MINUS ) {
					Log.d("Squale Interface", "- Pressed");
				} 
				else if(keycode == KeyEvent.KEYCODE_PLUS) {
					
					Log.d("Squale Interface", "+ pressed"); 
				} else if(keycode == KeyEvent.KEYCODE_HEADSETHOOK) {
					
					Log.d("Squale Interface", "Head Set Hook pressed"); 
				} 
				else if(keycode == KeyEvent.KEYCODE_MUTE) {
					
					// KEYCODE_MUTE is the microphone mute key, a separate key from
					// KEYCODE_VOLUME_MUTE handled below.
					Log.d("Squale Interface", "Mute pressed"); 
				}
				else if(keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					
					Log.d("Squale Interface", "Volume down pressed"); 
				}
				else if(keycode == KeyEvent.KEYCODE_VOLUME_UP) {
					
					Log.d("Squale Interface", "Volume up pressed"); 
				}else if(keycode == KeyEvent.KEYCODE_VOLUME_MUTE) {
					
					Log.d("Squale Interface", "Volume mute pressed"); 
				}
				else if(keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				
					Log.d("Squale Interface", "Media play pressed"); 
				}
				else if(keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				
					Log.d("Squale Interface", "Media play pause pressed"); 
				}
				else if(keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				
					Log.d("Squale Interface", "Media pause pressed"); 
				}
				else if(keycode == KeyEvent.KEYCODE_MEDIA_STOP) {
				
					Log.d("Squale Interface", "Media stop pressed"); 
				}
				
			}
			
		}
	}
}
