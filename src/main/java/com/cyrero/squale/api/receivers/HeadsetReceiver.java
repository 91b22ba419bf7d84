/*
 * Receives wired-headset, Bluetooth link, headset profile, A2DP and SCO broadcasts. It logs each
 * intent and all of its extras through the service, then picks one branch by action and passes the
 * decoded state to SqualeAudioManager. Wired plug events set the wired-headset flag, and ACL
 * connect or disconnect maps to headset connected or disconnected. Headset and A2DP connection
 * changes forward the state, the device and the profile, and SCO updates forward the new SCO
 * state. Audio-state, A2DP playing and becoming-noisy actions are only logged, and actions with no
 * branch go no further than the extras dump.
 */
package com.cyrero.squale.api.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.cyrero.squale.api.impl.SqualeAudioManager;
import com.cyrero.squale.api.impl.SqualeServiceImpl;
import com.cyrero.squale.api.utils.LogUtils;

/**
 * The Class HeadsetReceiver is a broadcast receiver receiving
 * headset related events (Bluetooth, Wired headset, Bluetooth A2DP)
 */
public class HeadsetReceiver extends BroadcastReceiver {
	
	private static final String TAG = "Squale "+HeadsetReceiver.class.getSimpleName();
	/** The audio manager. */
	private SqualeAudioManager audioManager;
	
	/** The service. */
	private SqualeServiceImpl service;
	
	/**
	 * Instantiates a new headset receiver.
	 * 
	 * @param service
	 *            the service
	 * @param audioManager
	 *            the audio manager
	 */
	public HeadsetReceiver(SqualeServiceImpl service,SqualeAudioManager audioManager) {
		// The service is used for every log line, and the audio manager receives each state
		// change.
		this.audioManager = audioManager;
		this.service = service;
	}
		
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public synchronized void onReceive(Context context, Intent intent) {

			// The action string selects at most one branch of the if-else chain below, compared by
			// equals against framework constants.
			String action = intent.getAction();
			
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"--------HeadsetReceiver:onReceive-------------------------");
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"--------HeadsetReceiver:onReceive-------------------------");
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "intent:"+intent.toString());
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "action:"+action.toString());
			
			// debug purpose to check all keys of the intent
			Bundle bundle = intent.getExtras();
			// Prints every extra as "key: value", so the log shows the raw state extras that the
			// branches below read; the loop only logs.
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
							"[HeadsetReceiver:onReceive] : key [" + key + "]: " + bundle.get(key));
				}
			} else {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[HeadsetReceiver:onReceive] : no extras");
			}
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "---------------------------------");
			
			// -1 means no state has been read; each branch that needs a state overwrites it with
			// its own extra and default.
			int extraState = -1;
			
			if (AudioManager.ACTION_HEADSET_PLUG.equals(action)) {
				

				// Wired headset
				switch (intent.getIntExtra("state", -1)) {
				case 0:
					service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
							"[HeadsetReceiver:onReceive] Headset is unplugged");
					audioManager.setWiredHeadsetOn(false);
					break;
				case 1:
					service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
							"[HeadsetReceiver:onReceive] Headset is plugged");
					audioManager.setWiredHeadsetOn(true);
					break;
				default:
					service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
							"[HeadsetReceiver:onReceive] Headset in undefined state");
					break;
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

				//Bluetooth Headset
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"[HeadsetReceiver:onReceive] Bluetooth Headset is unplugged");
				// A link drop from any Bluetooth device counts as a headset disconnect, because
				// the intent's device extra is not examined here.
				audioManager.changeBluetoothHeadsetState(BluetoothHeadset.STATE_DISCONNECTED);
				
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"[HeadsetReceiver:onReceive] Bluetooth Headset is plugged");
				audioManager.changeBluetoothHeadsetState(BluetoothHeadset.STATE_CONNECTED);

				
			} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "ACTION_AUDIO_BECOMING_NOISY");
			} else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
				// A missing extra reads as audio-disconnected; the value is used only to build the
				// log text.
				extraState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"ACTION_AUDIO_STATE_CHANGED : " + audioManager.getAudioStateString(extraState));

			} else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				// A missing extra reads as STATE_DISCONNECTED, so such an intent reaches the audio
				// manager as a disconnect.
				extraState = intent.getIntExtra(
						BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_DISCONNECTED);
				// The device is passed on exactly as read from the intent, so it may be null when
				// the extra is absent.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"ACTION_CONNECTION_STATE_CHANGED :" + audioManager.getConnexionStateString(extraState));
				// The profile constant tells the audio manager which profile the state belongs to;
				// the A2DP branch below calls the same method with BluetoothProfile.A2DP.
				audioManager.updateBluetoothHeadsetProfile(extraState, device, BluetoothProfile.HEADSET);

			} else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				
				extraState = intent.getIntExtra(
						BluetoothA2dp.EXTRA_STATE,
						BluetoothA2dp.STATE_DISCONNECTED);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"A2DP ACTION_CONNECTION_STATE_CHANGED :" + audioManager.getConnexionStateString(extraState));
				
				audioManager.updateBluetoothHeadsetProfile(extraState, device, BluetoothProfile.A2DP);
			} else if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
				
				// The playing state is only logged and is not forwarded.
				extraState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);

				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"A2DP ACTION_PLAYING_STATE_CHANGED : " + audioManager.getA2dpAudioPlayingStateString(extraState));
				

			}else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				
				// Both values default to -1 when absent. Only newState is forwarded, and oldState
				// appears only in the logs.
				int oldState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
				int newState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[HeadsetReceiver:onReceive] ACTION_SCO_AUDIO_STATE_UPDATED oldState="+audioManager.getSCOStateString(oldState)+" newState="+audioManager.getSCOStateString(newState));
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, " ****** OLD BLUETOOTH STATE " +audioManager.getSCOStateString(oldState)+"********");
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, " ****** NEW BLUETOOTH STATE " +audioManager.getSCOStateString(newState)+"********");
				
				// The new SCO state goes to the audio manager, which keeps its own view of the SCO
				// link.
				audioManager.updateScoAudioState(newState);
				

			}
		}
	}
