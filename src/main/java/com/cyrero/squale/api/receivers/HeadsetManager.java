/*
 * Owns one HeadsetReceiver and the two intent filters that route wired-headset, Bluetooth link,
 * headset profile, SCO and A2DP broadcasts to it, and adds or removes it on the given Context.
 * init must run first: it stores the context, builds a receiver bound to the service and audio
 * manager given to the constructor, and clears the registered flag. Until then context is null, so
 * registering and unregistering do nothing. The synchronized registered flag turns a repeated
 * register or unregister call into a no-op.
 */
package com.cyrero.squale.api.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.cyrero.squale.api.impl.SqualeAudioManager;
import com.cyrero.squale.api.impl.SqualeServiceImpl;

/**
 * The Class HeadsetManager.
 */
public class HeadsetManager implements IReceiverManager{
	
	/** The audio manager. */
	private SqualeAudioManager audioManager;
	
	/** The service. */
	private SqualeServiceImpl service;
	
	/** The headset receiver. */
	private HeadsetReceiver headsetReceiver;
	
	/** The headset filter. */
	private IntentFilter headsetFilter;
	
	/** The a2dp filter. */
	private IntentFilter a2dpFilter;
	
	/** The context. */
	private Context context;
	
	/** The registered. */
	private boolean registered = false;
	
	/**
	 * Instantiates a new headset manager.
	 *
	 * @param service the service
	 * @param audioManager the audio manager
	 */
	public HeadsetManager(SqualeServiceImpl service,SqualeAudioManager audioManager){
		// Both references are only held here and passed on to the receiver that init creates.
		this.audioManager = audioManager;
		this.service = service;
	}
	
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#init(android.content.Context)
	 */
	@Override
	public void init(Context context) {
		
		this.context = context;
		// The flag describes the receiver built on the next line, which starts out unregistered.
		this.registered = false;
		
		headsetReceiver = new HeadsetReceiver(service,audioManager);
		
    	// Wired plug, ACL link, becoming-noisy and SCO actions share one filter; HeadsetReceiver
    	// picks its branch from whichever action arrives.
    	headsetFilter= new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
    	headsetFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    	headsetFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    	headsetFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    	headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    	headsetFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    	
    	headsetFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
    	headsetFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    	headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		
    	// A2DP and adapter-level actions go into a second filter that targets the same receiver.
    	a2dpFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    	a2dpFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
    	a2dpFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    	a2dpFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
}
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#registerReceiver()
	 */
	@Override
	synchronized public void registerReceiver() {

		
		if (context != null && !registered) {
			// Registering one receiver under two filters lets it get both sets of actions.
			context.registerReceiver(headsetReceiver, headsetFilter);
			context.registerReceiver(headsetReceiver, a2dpFilter);
			registered = true;
			Log.d("Squale Interface", "[HeadsetManager:registerReceiver]");
		}
		
	}
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#unregisterReceiver()
	 */
	@Override
	synchronized public void unregisterReceiver() {
		
		if (context != null && registered) {
			// Android removes every filter registered for this receiver, so this single call
			// undoes both registrations made in registerReceiver.
			context.unregisterReceiver(headsetReceiver);
			registered = false;
			Log.d("Squale Interface", "[HeadsetManager:unregisterReceiver]");
		}
		
	}

	
}
