/*
 * Controls call audio on Android. It sets the system audio mode and audio focus for ringing,
 * active and ended calls, and routes sound between the earpiece, the loudspeaker, a wired headset
 * and a Bluetooth SCO link. It also owns one microphone recorder that several callers share, each
 * caller identified by an integer key, plus an optional echo canceller tied to that recorder's
 * session. Boolean flags for headset connected, headset activated, SCO connected and call running
 * are changed by system events and by commands such as enableLoudSpeaker, headsetWakeUp and
 * headsetRelease, and routing changes are reported to registered listeners. Microphone gain,
 * sample rate and low-latency buffer size are static, so every instance shares them.
 */
package com.cyrero.squale.api.impl;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.util.Log;

import com.cyrero.squale.api.ISqualeAudioListener;
import com.cyrero.squale.api.ISqualeAudioManager;
import com.cyrero.squale.api.impl.aec.EchoCancellerService15;
import com.cyrero.squale.api.impl.aec.EchoCancellerService16;
import com.cyrero.squale.api.impl.aec.IEchoCanceller;
import com.cyrero.squale.api.impl.aec.IEchoCancellerService;
import com.cyrero.squale.api.impl.audio.AudioRecorderLowLatencyImp;
import com.cyrero.squale.api.impl.audio.AudioRecorderSimpleImp;
import com.cyrero.squale.api.impl.audio.IAudioRecorder;
import com.cyrero.squale.api.listeners.SqualeAudioListener;
import com.cyrero.squale.api.utils.LogUtils;
import com.cyrero.squale.api.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Some methods lock the instance (the recorder stop and buffer read, SCO switching, and listener
 * registration and notification), while the others run without a lock.
 */
public class SqualeAudioManager implements ISqualeAudioManager {

	/**
	 * Tag for the direct Log calls; the rest of the logging goes through service.print.
	 */
	private static final String TAG = SqualeAudioManager.class.getSimpleName();
	/**
	 * Every routing query and command goes through this system manager; only getAudioInfo checks
	 * it for null.
	 */
	private AudioManager audioManager = null;
	/**
	 * The default adapter, which is null on a device without Bluetooth; stop() also nulls it, and
	 * headsetWakeUp and headsetRelease check for that.
	 */
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * The last mode this class asked for; getAudioMode reads the live mode from the system
	 * instead.
	 */
	private int audioMode = AudioManager.MODE_NORMAL;

	/**
	 * Set by setBluetoothSCOOn, and cleared on an SCO disconnect, a headset disconnect or stop().
	 * setBluetoothSCOOn compares against it to skip repeated audio manager calls, and isAecNeeded
	 * reads it.
	 */
	private boolean bluetoothHeadsetActivated = false;
	/**
	 * Set by headsetWakeUp or changeBluetoothHeadsetState. It decides the ringing mode, whether
	 * enableLoudSpeaker switches SCO, and whether a focus gain reopens SCO.
	 */
	private boolean bluetoothHeadsetConnected = false;
	/**
	 * Mirrors the SCO audio state reported to updateScoAudioState, where a connecting link already
	 * counts as connected.
	 */
	private boolean bluetoothScoConnected = false;
	/**
	 * Set when enableLoudSpeaker turns SCO off and cleared when it turns SCO back on; read only
	 * when an SCO disconnect arrives.
	 */
	private boolean loudspeakerOnWhenScoDisconnected = false; // specify if the loudspeaker should be switched on when sco is disconnected

	/**
	 * True from headsetWakeUp until headsetRelease or stop(); profile and focus events reopen SCO
	 * only while it is set.
	 */
	private boolean callRunning = false;

	// audio listener implementation
	private SqualeAudioListener listeners = new SqualeAudioListener();

	/**
	 * One recorder serves every registered key; it is null until initRecorder runs and again after
	 * forceStopRecorder.
	 */
	private IAudioRecorder audioRecorder;
	/**
	 * Together with sampleRate, holds the parameters of the current recorder, or 0 when there is
	 * none; initRecorder compares them to decide whether to reuse the recorder.
	 */
	private int frameSize = 0;
	private int sampleRate = 0;
	/**
	 * Keys of callers that called initRecorder and have not yet stopped. Duplicates are kept:
	 * initialising key 5 twice gives [5, 5], and one stopRecorder(5) then leaves [5] with the
	 * recorder still running.
	 */
	private volatile List<Integer> recorderKeys = new ArrayList<Integer>();
	/**
	 * Changed by setAecAllowed, setWiredHeadsetOn and enableLoudSpeaker, but it reaches the
	 * canceller only when enableAEC runs, which happens as a new recorder is built.
	 */
	private boolean aecAllowed = true;
	private IEchoCancellerService echoCancellerService;
	/**
	 * Bound to the current recorder's session; forceStopRecorder releases it before stopping the
	 * recorder.
	 */
	private IEchoCanceller echoCanceller = null;
	/**
	 * The last status seen for each profile in updateBluetoothHeadsetProfile, where both are
	 * needed to decide whether SCO can be reopened.
	 */
	private int headsetProfileStatus = BluetoothProfile.STATE_DISCONNECTED;
	private int a2dpProfileStatus = BluetoothProfile.STATE_DISCONNECTED;

	private SqualeServiceImpl service = null;

	/*
	 * Microphone section
	 */
	public static final int MIN_GAIN_FOR_MIC = 0;
	/**
	 * With MIN_GAIN_FOR_MIC at 0, the allowed gain runs from 0 to 4 inclusive, which is five
	 * steps.
	 */
	public static final int MAX_GAIN_FOR_GAIN = 4;
	/**
	 * Read once, when the constructor passes it to the native layer.
	 */
	public static int SAMPLE_RATE_FOR_MIC = 16000;
	/**
	 * -1 makes initRecorder build the simple recorder; any other value selects the low-latency
	 * recorder.
	 */
	public static int LOW_LATENCY_BUFFER_SIZE_FOR_MIC = -1;
	/**
	 * The current microphone gain, starting at 1; being static, it is shared by all instances.
	 */
	public static int GAIN_FOR_MIC = 1;

	/**
	 * Instantiates a new squale audio manager.
	 * 
	 * @param audioManager
	 *            the audio manager
	 * @param service
	 *            the service used for logging
	 */
	public SqualeAudioManager(AudioManager audioManager, SqualeServiceImpl service) {
		this.audioManager = audioManager;
		this.service = service;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// API 16 and above get EchoCancellerService16, older releases get EchoCancellerService15.
		if (Utils.isApiCompatible(android.os.Build.VERSION_CODES.JELLY_BEAN)) {
			echoCancellerService = new EchoCancellerService16();
		} else {
			echoCancellerService = new EchoCancellerService15();
		}

		// Low latency audio
		if (Utils.isApiCompatible(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			// Low-latency setup runs only from API 17 onward.
			LowLatencyAudio17.init(audioManager);
		}
		/*
		 * Init the sampling rate for microphone
		 */
		SqualeNative.setSampleRateForMicAndroid(SAMPLE_RATE_FOR_MIC);
		headsetProfileStatus = BluetoothProfile.STATE_DISCONNECTED;
		a2dpProfileStatus = BluetoothProfile.STATE_DISCONNECTED;
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO, "[" + "SqualeAudioManager:"
				+ "SqualeAudioManager" + "]");
	}

	/**
	 * Stop behavior of the SqualeAudioManager
	 */
	public void stop() {
		// Flags are cleared and listeners notified before the listeners are removed, so each
		// listener hears the final false headset states.
		callRunning = false;
		bluetoothHeadsetActivated = false;
		bluetoothHeadsetConnected = false;
		notifyBluetoothHeadsetActivated(bluetoothHeadsetActivated);
		notifyBluetoothHeadsetConnected(bluetoothHeadsetConnected);

		headsetProfileStatus = BluetoothProfile.STATE_DISCONNECTED;
		a2dpProfileStatus = BluetoothProfile.STATE_DISCONNECTED;
		// After this, notifications reach nobody until listeners are added again.
		listeners.removeAllListener();
		// The recorder is stopped and the key list cleared. The next initRecorder sees no
		// registered keys and creates a new recorder.
		forceStopRecorder();
		removeAllRecorder();
		// With the adapter gone, headsetWakeUp no longer detects a headset, and headsetRelease
		// leaves SCO alone.
		bluetoothAdapter = null;
	}

	protected int getAudioMode() {
		// Queries the system, so the result can differ from the audioMode field if something else
		// changed the mode.
		int mod = audioManager.getMode();
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO, "[" + "SqualeAudioManager:"
				+ "getCurrentAudioMode" + "] current audio mode : " + mod);
		return mod;
	}

	public void setAudioModeRinging() {
		// Example: with a headset connected the mode becomes MODE_IN_COMMUNICATION, otherwise
		// MODE_RINGTONE.
		audioMode = bluetoothHeadsetConnected ? AudioManager.MODE_IN_COMMUNICATION
				: AudioManager.MODE_RINGTONE;
		audioManager.setMode(audioMode);
		service.print(
				LogUtils.SECTION_VOIP_ABERS_BT,
				LogUtils.LOG_INFO,
				"[" + "SqualeAudioManager:" + "setAudioModeRinging" + "] audio mode : " + getAudioMode()
						+ " current:" + audioMode + " in_comm: 3 ring:1");
		// Focus is asked for on the ring stream through the shared listener; a denial is only
		// logged, and the mode set above stays.
		if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_RING,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"AudioManager.AUDIOFOCUS_REQUEST_GRANTED for ringing");
		} else {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"AudioManager.AUDIOFOCUS REQUEST DENIED for ringing");
		}
	}

	public void setAudioModeActive() {
		audioMode = AudioManager.MODE_IN_COMMUNICATION;
		audioManager.setMode(audioMode);
		service.print(
				LogUtils.SECTION_VOIP_ABERS_BT,
				LogUtils.LOG_INFO,
				"[" + "SqualeAudioManager:" + "setAudioModeActive" + "] audio mode : " + getAudioMode());
		// Uses the same listener as for ringing, so a later focus gain during a Bluetooth call can
		// reopen SCO.
		if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"AudioManager.AUDIOFOCUS_REQUEST_GRANTED for voice");
		} else {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"AudioManager.AUDIOFOCUS REQUEST DENIED");
		}
	}

	public void setAudioModeNormal() {
		audioMode = AudioManager.MODE_NORMAL;
		audioManager.setMode(audioMode);
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
				"EventCall end received "
				+ " set the audio manager to mode MODE_NORMAL");
		// Abandons focus with the same listener object that made the requests, which is how the
		// system matches the request to release.
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * Init the recorder to allow audio capturing.
	 * 
	 * @param sampleRateInHz
	 *            the sample rate in hz
	 * @param frameSize
	 *            the frame size
	 * @param recorderKey
	 *            the key of the requesting recorder
	 */
	public void initRecorder(int sampleRateInHz, int frameSize, int recorderKey) {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO, "[" + "SqualeAudioManager:"
				+ "initRecorder" + "] LOW_LATENCY_BUFFER_SIZE_FOR_MIC : "
				+ LOW_LATENCY_BUFFER_SIZE_FOR_MIC + " recorderKey:" + recorderKey
				+ " sampleRateInHz:" + sampleRateInHz + " framesize:" + frameSize);
		// Update the new key
		int index = recorderKeys.size();
		// The key is registered before the reuse check, so it counts even when the recorder is
		// reused. The index is the count before the add. Example: keys [3], a recorder at 16000 Hz
		// with 320 frames, and initRecorder(16000, 320, 7) give index 1, reuse, and keys [3, 7].
		recorderKeys.add(recorderKey);
		/**
		 * Other recorder keys already registered: keep the current recorder unless its parameters differ,
		 * in which case stop it and start again with the new parameters
		 */
		if (index > 0) {

			// With other keys registered, the existing recorder is kept when the rate and frame
			// size match. If no recorder exists at this point, a new one is created. A different
			// rate or frame size, for example 8000 Hz after 16000 Hz, stops the
			// shared recorder and rebuilds it for every key.
			if (audioRecorder != null
					&& (sampleRateInHz == sampleRate && frameSize == this.frameSize)) {
				// The reuse path returns without touching the echo canceller, which keeps the
				// state it had when the recorder was built.
				displayAudioRecorderTable();
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
						+ "initRecorder" + "] audioRecorder already initialized : " + audioRecorder);
				return;
			} else {
				// Releases the canceller and zeroes the stored parameters but keeps the keys, so
				// the new recorder below serves them all.
				forceStopRecorder();
			}
		}

		if (LOW_LATENCY_BUFFER_SIZE_FOR_MIC == -1) {
			audioRecorder = new AudioRecorderSimpleImp();
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "initRecorder" + "] new audio recorder : " + audioRecorder);
		} else {
			audioRecorder = new AudioRecorderLowLatencyImp();
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "initRecorder" + "] new audio recorder low latency : " + audioRecorder);
		}

		if (audioRecorder != null) {

			// The rate and frame size are stored only after the recorder is initialised, and they
			// are what the next initRecorder compares against.
			audioRecorder.initRecorder(sampleRateInHz, frameSize);
			sampleRate = sampleRateInHz;
			this.frameSize = frameSize;

			/**
			 * Echo Canceller
			 */
			if (echoCancellerService.isAvailable()) {

				// The session id ties the canceller to this recorder's capture session.
				int sessionId = audioRecorder.getAudioSessionId();
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"initRecorder AEC is available session id =" + sessionId);
				echoCanceller = echoCancellerService.createEchoCanceller(sessionId);
				// isAecNeeded is ANDed with aecAllowed again inside enableAEC. Example: with a
				// wired headset on, isAecNeeded is false and the canceller is created but
				// disabled.
				enableAEC(echoCanceller, isAecNeeded());

			} else {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
						+ "initRecorder" + "] echoCancellerService AEC not available : ");
			}

		}

	}

	/**
	 * Start the Recorder
	 */
	public void startRecorder(int recorderKey) {

		// Calling this twice is harmless. recorderKey is only logged, and a null recorder (no
		// initRecorder yet, or force-stopped) also falls through to the log.
		if (audioRecorder != null && audioRecorder.isRecording() == false) {
			audioRecorder.startRecorder();
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "startRecorder" + "] start audio recorder." + " recorderKey:" + recorderKey
					+ " recorder:" + audioRecorder);
		} else {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "startRecorder" + "] audio recorder already started:" + audioRecorder);
		}

	}

	/**
	 * Finalize the recorder capture
	 */
	public void stopRecorder(int recorderKey) {

		// The count is taken before this caller's key is removed, so the caller counts itself.
		// Example: keys [3, 7]; stopRecorder(7) sees 2 and keeps recording, leaving [3];
		// stopRecorder(3) then sees 1 and stops the recorder, leaving [].
		int nbRecorder = recorderKeys.size();
		displayAudioRecorderTable();

		if (nbRecorder <= 1) {
			forceStopRecorder();
		} else {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "stopRecorder" + "] one audio recorder still running:" + audioRecorder
					+ " nbrecorder :" + nbRecorder + " recorderKey:" + recorderKey);

		}

		if (recorderKeys.contains(recorderKey)) {
			// The Object cast selects List.remove(Object); without it the int would be taken as a
			// position. Only the first matching entry is removed.
			recorderKeys.remove((Object) recorderKey);
		}
	}

	/**
	 * Force stop recorder
	 */
	public synchronized void forceStopRecorder() {
		// This shares the instance lock with getRecordedBuffer, so a read never sees the recorder
		// nulled halfway through. The canceller is released before the recorder it is attached to
		// is stopped.
		if (audioRecorder != null) {

			if (echoCanceller != null) {
				echoCanceller.release();
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
						+ "forceStopRecorder" + "] echoCanceler released forced");
				echoCanceller = null;
			}

			audioRecorder.stopRecorder();
			// Zeroed parameters can never match a real request, so the next initRecorder builds a
			// fresh recorder.
			sampleRate = 0;
			frameSize = 0;
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "forceStopRecorder"
					+ "] stop audioRecorder stopped and removed forced . recorder:" + audioRecorder);
			// A null recorder makes startRecorder do nothing and getRecordedBuffer return null.
			audioRecorder = null;
		}
	}

	/**
	 * Get the buffer content saved. Could return a null value if the buffer is not set
	 * 
	 * @return the buffer
	 */
	public synchronized short[] getRecordedBuffer(int recorderKey) {
		// The key is not used, so every caller reads from the same shared recorder.
		if (audioRecorder != null) {
			return audioRecorder.getRecordedBuffer();

		} else {
			return null;
		}

	}

	/**
	 * Debug purpose only
	 */
	public void displayAudioRecorderTable() {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
				+ "displayAudioRecorderTable" + "]");

		// Lists keys in registration order, duplicates included.
		for (Integer recorderKey : recorderKeys) {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
					+ "displayAudioRecorderTable" + "] recorderKey: " + recorderKey);
		}

	}

	/**
	 * Remove all recorder from the tab
	 */
	public void removeAllRecorder() {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[" + "SqualeAudioManager:"
				+ "removeAllRecorder" + "]");
		// Clears the keys only; the recorder keeps running unless forceStopRecorder is called, as
		// stop() does first.
		recorderKeys.clear();
	}

	private boolean isAecNeeded() {
		// Example: allowed, available, no Bluetooth SCO requested and no wired headset gives true;
		// any single one of these failing gives false.
		return aecAllowed && echoCancellerService.isAvailable() && !bluetoothHeadsetActivated
				&& !audioManager.isWiredHeadsetOn();
	}

	/**
	 * Enable AEC
	 * 
	 * @param enabled
	 *            AEC state
	 */
	public void enableAEC(IEchoCanceller echoCanceller, boolean enabled) {
		// The extra AND means a caller cannot enable echo cancelling while it is disallowed. A
		// null canceller (service unavailable or no recorder) is only logged.
		boolean wantedState = enabled && aecAllowed;
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO, "enableAEC(" + enabled
				+ ") && aecAllowed(" + aecAllowed + ") => " + wantedState);

		if (echoCanceller != null) {
			echoCanceller.setEnabled(wantedState);
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "enableAEC=" + wantedState);
		}

	}

	@Override
	public boolean isAecAllowed() {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO, "isAecAllowed=" + aecAllowed);
		return aecAllowed;
	}

	/**
	 * Changes nothing in an existing canceller; the new value takes effect at the next enableAEC,
	 * for example when a new recorder is built.
	 */
	@Override
	public void setAecAllowed(boolean enabled) {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO, "setAecAllowed=" + enabled);
		aecAllowed = enabled;
	}

	/**
	 * Update bluetooth SCO status
	 * 
	 * @param status
	 *            the SCO audio state
	 */
	public void updateScoAudioState(int status) {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
				"[SqualeAudioManager:updateScoAudioState] BT SCO changed status=" + status
				+ ",isBluetoothHeadsetActivated=" + bluetoothHeadsetActivated
				+ ",isBluetoothScoOn=" + audioManager.isBluetoothScoOn()
				+ ",isBluetoothHeadsetConnected=" + bluetoothHeadsetConnected
				+ " isBluetoothSCOAlreadyConnected=" + bluetoothScoConnected);

		switch (status) {
		// A connecting link already counts as connected, so enableLoudSpeaker can turn off an SCO
		// link that is still being set up.
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
		case AudioManager.SCO_AUDIO_STATE_CONNECTING:
			bluetoothScoConnected = true;
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
					"[SqualeAudioManager:updateScoAudioState] SCO_AUDIO_STATE_CONNECTED"
					+ " :" + "isBluetoothSCOAlreadyConnected="
					+ bluetoothScoConnected);

			break;
		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			// Clearing the activated flag too means the next setBluetoothSCOOn(true) reaches the
			// audio manager again instead of being skipped.
			bluetoothScoConnected = false;
			bluetoothHeadsetActivated = false;
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
					"[SqualeAudioManager:updateScoAudioState] SCO_AUDIO_STATE_DISCONNECTED :"
					+ " isBluetoothSCOAlreadyConnected=false,"
					+ " isBluetoothHeadsetConnected=false," + " isBluetoothHeadsetActivated=false");
			// The speaker is switched on only when enableLoudSpeaker turned SCO off for it,
			// completing that switch once the link is really down.
			if (loudspeakerOnWhenScoDisconnected) {
				audioManager.setSpeakerphoneOn(true);

				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
						"[SqualeAudioManager:updateScoAudioState] louspeaker activated : "
						+ audioManager.isSpeakerphoneOn());

			} else {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
						"[SqualeAudioManager:updateScoAudioState] do NOT activate louspeaker");
			}
			// Only the activated state is notified; bluetoothHeadsetConnected keeps its value
			// here.
			notifyBluetoothHeadsetActivated(bluetoothHeadsetActivated);
			break;
		default:
			break;
		}
	}

	/**
	 * Set Wired Headset status
	 * 
	 * @param wiredHeadsetConnected
	 *            if wired headset in on
	 */
	public void setWiredHeadsetOn(boolean wiredHeadsetConnected) {
		// This sets aecAllowed from the wired state. When a headset is connected,
		// enableLoudSpeaker(false) then recomputes aecAllowed from the audio manager's own wired
		// state and the Bluetooth flag, and may turn SCO on.
		setAecAllowed(!wiredHeadsetConnected);

		notifyWiredHeadsetConnected(wiredHeadsetConnected);

		if (wiredHeadsetConnected) {
			enableLoudSpeaker(false);
		}

		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
				"[SqualeAudioManager:setWiredHeadsetOn] "
				+ "Call notifyWiredHeadsetConnected with wiredHeadsetConnected="
				+ wiredHeadsetConnected);
		Log.v(TAG, "[SqualeAudioManager:setWiredHeadsetOn] audiomanager " + audioManager.toString());
	}

	/**
	 * Set Bluetooth SCO on/off
	 * 
	 * @param on
	 *            bluetooth sco on/off
	 */
	public synchronized void setBluetoothSCOOn(boolean on) {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
				"[SqualeAudioManager:setBluetoothSCOOn] isBluetoothSCOAlreadyConnected="
				+ bluetoothScoConnected + " and on=" + on);

		// Only a change from the activated flag reaches the audio manager; the flag is still
		// assigned and listeners notified on every call.
		if (on != bluetoothHeadsetActivated) {
			if (on) {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"[SqualeAudioManager:setBluetoothSCOOn] setBluetoothSCOOn BT SCO on >>>");
				// The routing flag is set before the SCO link is started.
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
				// Listeners are told the speaker is off, but speakerphone is not changed here.
				notifyLoudspeakerActivated(false);
			}

			else {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"[SqualeAudioManager:setBluetoothSCOOn] setBluetoothSCOOn BT SCO off >>>");
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
		} else {
			service.print(
					LogUtils.SECTION_VOIP_ABERS_BT,
					LogUtils.LOG_DEBUG,
					"[SqualeAudioManager:setBluetoothSCOOn] BluetoothSCO is AlreadyConnected or ongoing AND BluetoothHeadset is Activated -> nothing to do.");
		}

		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
				"[SqualeAudioManager:setBluetoothSCOOn] isBluetoothHeadsetActivated changed from "
				+ bluetoothHeadsetActivated + " to " + on);

		// The SCO connected flag is not touched here; it changes only when updateScoAudioState
		// reports the link state.
		this.bluetoothHeadsetActivated = on;
		notifyBluetoothHeadsetActivated(bluetoothHeadsetActivated);

		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
				+ "setBluetoothSCOOn" + "] on=" + on + ",isBluetoothHeadsetActivated="
				+ bluetoothHeadsetActivated + "," + "isBluetoothScoOn="
				+ audioManager.isBluetoothScoOn() + " " + "isBluetoothSCOAlreadyConnected:"
				+ bluetoothScoConnected);
	}

	@Override
	public boolean isBluetoothEnabled() {
		// Returns the requested SCO state, not whether the adapter is on or the link is up.
		return bluetoothHeadsetActivated;
	}

	@Override
	public boolean isLoudSpeakerEnabled() {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
				"[SqualeAudioManager:isLoudSpeakerEnabled] isLoudSpeakerEnabled="
				+ audioManager.isSpeakerphoneOn());
		// Read from the system each time rather than cached.
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * Enable LoudSpeaker
	 * 
	 * @param enabled
	 *            loudSpeaker status
	 */
	public void enableLoudSpeaker(boolean enabled) {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
				"[SqualeAudioManager:enableLoudSpeaker" + "] enableLoudSpeaker=" + enabled
				+ "," + "isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn() + ","
				+ "isBluetoothHeadsetConnected=" + bluetoothHeadsetConnected);

		audioManager.setSpeakerphoneOn(enabled);
		// Examples: speaker on gives true; speaker off with a Bluetooth headset gives false;
		// speaker off with no headset of either kind gives true.
		setAecAllowed(enabled || (!bluetoothHeadsetConnected && !audioManager.isWiredHeadsetOn()));
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
				"[SqualeAudioManager:enableLoudSpeaker" + "] enableLoudSpeaker=" + enabled + " "
				+ "isBluetoothHeadsetConnected=" + bluetoothHeadsetConnected + " "
				+ "isBluetoothScoOn:" + audioManager.isBluetoothScoOn() + " "
				+ "isBluetoothSCOAlreadyConnected:" + bluetoothScoConnected);

		if (bluetoothHeadsetConnected) {
			// Example: headset connected, SCO up, speaker requested. The flag is set, SCO is
			// stopped, and when the disconnect reaches updateScoAudioState the speaker is switched
			// on again.
			if (enabled && bluetoothScoConnected) {
				loudspeakerOnWhenScoDisconnected = true;
				setBluetoothSCOOn(false);
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"[SqualeAudioManager:" + "enableLoudSpeaker" + "] BT SCO off >>>");
			}

			// Skips the restart when SCO is already requested, and clears the flag so a later SCO
			// drop does not turn the speaker on.
			if (!enabled && !bluetoothHeadsetActivated) {
				loudspeakerOnWhenScoDisconnected = false;
				setBluetoothSCOOn(true);
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
						"[SqualeAudioManager:" + "enableLoudSpeaker" + "] BT SCO on >>>");
			}
		} else {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"[SqualeAudioManager:enableLoudSpeaker] ");
		}
		// Listeners receive the requested state whether or not Bluetooth routing changed.
		notifyLoudspeakerActivated(enabled);
	}

	/**
	 * get SCO connection state
	 * 
	 * @param status
	 *            status code
	 * @return SCO connection state
	 */
	public String getSCOStateString(int status) {
		// Codes not listed return an empty string; each label ends with a tab.
		String rc = "";
		switch (status) {
		case 0:
			rc = " BlueTooth SCO DISCONNECTED " + "\t";
			break;
		case 2:
			rc = " BlueTooth SCO CONNECTING " + "\t";
			break;
		case 1:
			rc = " BlueTooth SCO CONNECTED " + "\t";
			break;
		case -1:
			rc = " BlueTooth SCO ERROR !!!!  " + "\t";
			break;
		default:
			break;
		}
		return rc;
	}

	/**
	 * Get bluetooth headset profile state
	 * 
	 * @param status
	 *            BluetoothProfile status
	 * @return profile state
	 */
	public String getConnexionStateString(int status) {
		// A status not listed returns an empty string.
		String rc = "";
		switch (status) {
		case BluetoothProfile.STATE_CONNECTED:
			rc = "[" + "SqualeAudioManager:" + "getConnexionStateString"
					+ "] STATE_CONNECTED";
			break;
		case BluetoothProfile.STATE_CONNECTING:
			rc = "[" + "SqualeAudioManager:" + "getConnexionStateString"
					+ "] STATE_CONNECTING";
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			rc = "[" + "SqualeAudioManager:" + "getConnexionStateString"
					+ "] STATE_DISCONNECTED";
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			rc = "[" + "SqualeAudioManager:" + "getConnexionStateString"
					+ "] STATE_DISCONNECTING";
			break;
		default:
			break;
		}

		return rc;
	}

	/**
	 * Get A2DP audio playing state
	 * 
	 * @param status
	 *            BluetoothA2DP status
	 * @return a2dp profile state
	 */
	public String getA2dpAudioPlayingStateString(int status) {
		// A status not listed returns an empty string.
		String rc = "";
		switch (status) {
		case BluetoothA2dp.STATE_NOT_PLAYING:
			rc = "[" + "SqualeAudioManager:" + "getA2dpAudioPlayingStateString"
					+ "] STATE_NOT_PLAYING";
			break;
		case BluetoothA2dp.STATE_PLAYING:
			rc = "[" + "SqualeAudioManager:" + "getA2dpAudioPlayingStateString"
					+ "] STATE_PLAYING";
			break;
		default:
			break;
		}

		return rc;
	}

	/**
	 * Get bluetooth audio state
	 * 
	 * @param status
	 *            bluetooth headset audio status
	 * @return audio state
	 */
	public String getAudioStateString(int status) {
		// A status not listed returns an empty string.
		String rc = "";
		switch (status) {
		case BluetoothHeadset.STATE_AUDIO_CONNECTED:
			rc = "[" + "SqualeAudioManager:" + "getAudioStateString"
					+ "] STATE_AUDIO_CONNECTED";
			break;
		case BluetoothHeadset.STATE_AUDIO_CONNECTING:
			rc = "[" + "SqualeAudioManager:" + "getAudioStateString"
					+ "] STATE_AUDIO_CONNECTING";
			break;
		case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
			rc = "[" + "SqualeAudioManager:" + "getAudioStateString"
					+ "] STATE_AUDIO_DISCONNECTED";
			break;

		default:
			break;
		}

		return rc;
	}

	/**
	 * Wake up the headset
	 */
	public void headsetWakeUp() {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:headsetWakeUp] debut");

		// Starts as STATE_DISCONNECTED and becomes HEADSET only when the adapter reports the
		// headset profile connected; a null adapter leaves it unchanged, so the default branch
		// runs.
		int currentProfile = BluetoothProfile.STATE_DISCONNECTED;

		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
				currentProfile = BluetoothProfile.HEADSET;
			}
		}

		// Set before SCO is opened, so profile and focus events during the call can reopen SCO
		// later.
		callRunning = true;

		// The A2DP state is only logged and does not affect routing.
		if (audioManager.isBluetoothA2dpOn()) {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"[SqualeAudioManager:headsetWakeUp] isBluetoothA2dpOn true");
		} else {
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG,
					"[SqualeAudioManager:headsetWakeUp] isBluetoothA2dpOn false");
		}

		switch (currentProfile) {
		case BluetoothProfile.HEADSET:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:headsetWakeUp] "
					+ "headsetProfile=1, isBluetoothHeadsetConnected=true");
			// Marks the headset connected and notifies before opening SCO, so listeners see the
			// connection first.
			bluetoothHeadsetConnected = true;
			notifyBluetoothHeadsetConnected(bluetoothHeadsetConnected);
			// Activate bluetooth headset sco
			setBluetoothSCOOn(true);
			break;
		case BluetoothProfile.A2DP:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:headsetWakeUp] "
					+ "a2dpProfile=2, isBluetoothHeadsetConnected=true");
			bluetoothHeadsetConnected = true;
			notifyBluetoothHeadsetConnected(bluetoothHeadsetConnected);
			// Activate bluetooth headset sco
			setBluetoothSCOOn(true);
			break;
		default:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:headsetWakeUp] "
					+ "do nothing!");
			break;
		}

		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:headsetWakeUp] "
				+ "profile:" + currentProfile);
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:headsetWakeUp] fin");

	}

	/**
	 * Release behavior for the headset
	 */
	public void headsetRelease() {
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:" + "headsetRelease"
				+ "] debut");

		// With a null adapter this stays STATE_DISCONNECTED, which matches neither case below, so
		// SCO is left as it is.
		int currentProfile = BluetoothProfile.STATE_DISCONNECTED;

		if (bluetoothAdapter != null) {
			currentProfile = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
		}

		switch (currentProfile) {
		case BluetoothProfile.HEADSET:
			setBluetoothSCOOn(false);
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:" + "headsetRelease"
					+ "] headsetProfile:" + BluetoothProfile.HEADSET);
			break;
		case BluetoothProfile.A2DP:
			setBluetoothSCOOn(false);
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:" + "headsetRelease"
					+ "] a2dpProfile:" + BluetoothProfile.A2DP);
			break;
		default:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:" + "headsetRelease"
					+ "] " + "do nothing!");
			break;
		}

		// Cleared on every path, so later profile and focus events stop reopening SCO.
		callRunning = false;
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:" + "headsetRelease"
				+ "] fin");
	}

	/**
	 * Update bluetooth headset profile
	 * 
	 * @param status
	 *            bluetooth profile status
	 * @param device
	 *            bluetooth device
	 * @param profile
	 *            bluetooth profile
	 */
	public void updateBluetoothHeadsetProfile(int status, BluetoothDevice device, int profile) {
		Log.d(TAG,
				"[SqualeAudioManager:" + "updateBluetoothHeadsetProfile"
						+ "] isBluetoothHeadsetConnected:" + bluetoothHeadsetConnected
						+ " " + "isBluetoothSCOAlreadyConnected:" + bluetoothScoConnected
						+ " " + "isBluetoothHeadsetActivated:" + bluetoothHeadsetActivated);

		// Profiles other than headset and A2DP are ignored, but the status switch below still
		// runs.
		switch (profile) {
		case BluetoothProfile.HEADSET:
			headsetProfileStatus = status;
			break;
		case BluetoothProfile.A2DP:
			a2dpProfileStatus = status;
			break;
		default:
			break;
		}

		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
				+ "updateBluetoothHeadsetProfile" + "] " + "profile connexion state. "
				+ "headsetProfileConnexionStatus:" + headsetProfileStatus + " "
				+ "a2dpProfileConnexionStatus:" + a2dpProfileStatus);

		switch (status) {
		case BluetoothProfile.STATE_CONNECTED:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
					+ "updateBluetoothHeadsetProfile" + "] STATE_CONNECTED");
			// Example: headset profile connected, A2DP disconnected and a call running turns SCO
			// on; if A2DP is still connecting, nothing happens until a later event.
			if ((a2dpProfileStatus != BluetoothProfile.STATE_CONNECTING)
					&& (headsetProfileStatus == BluetoothProfile.STATE_CONNECTED) && callRunning) {
				service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
						+ "updateBluetoothHeadsetProfile" + "] STATE_CONNECTED + call running");
				setBluetoothSCOOn(true); // reopen sco only after actual profile state is connected
			}
			break;
		case BluetoothProfile.STATE_CONNECTING:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
					+ "updateBluetoothHeadsetProfile" + "] STATE_CONNECTING");
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
					+ "updateBluetoothHeadsetProfile" + "] STATE_DISCONNECTED");
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
					+ "updateBluetoothHeadsetProfile" + "] STATE_DISCONNECTING");
			break;
		default:
			break;

		}

	}

	/**
	 * Returns the live listener set, not a copy made here.
	 */
	public SqualeAudioListener getListeners() {

		return listeners;
	}

	/**
	 * Register listener for AudioManager events
	 * 
	 * @param l
	 *            the listener to register
	 */
	@Override
	public synchronized void addAudioListener(ISqualeAudioListener l) {
		// Locks the instance, like the notify methods, so a listener is not added during a
		// notification sent through them.
		getListeners().addListener(l);
	}

	/**
	 * Remove the listener
	 * 
	 * @param l
	 *            the listener to remove
	 */
	@Override
	public synchronized void removeAudioListener(ISqualeAudioListener l) {
		getListeners().removeListener(l);
	}

	/**
	 * Remove all the listeners
	 */
	@Override
	public synchronized void removeAllAudioListener() {
		getListeners().removeAllListener();
	}

	/**
	 * Display all registered audio listeners
	 */
	@Override
	public synchronized void displayAudioListener() {
		getListeners().displayListener();
	}

	/**
	 * Notify to application wiredHeadsetConnected event
	 * 
	 * @param wiredHeadsetConnected
	 *            wired headset connected
	 */
	private synchronized void notifyWiredHeadsetConnected(boolean wiredHeadsetConnected) {
		// Reports only to listeners; the wired state is not stored in this class.
		service.print(
				LogUtils.SECTION_VOIP_ABERS_BT,
				LogUtils.LOG_INFO,
				"[SqualeAudioManager:notifyWiredHeadsetConnected] Send event onWiredHeadsetConnected to app with headsetConnected="
						+ wiredHeadsetConnected);
		listeners.notifyListenerOnWiredHeadsetConnected(wiredHeadsetConnected);
	}

	/**
	 * Notify that Bluetooth headset is activated
	 * 
	 * @param bluetoothHeadsetActivated
	 *            bluetooth sco connected state
	 */
	private synchronized void notifyBluetoothHeadsetActivated(boolean bluetoothHeadsetActivated) {
		// The log shows the field, while listeners get the parameter; every call in this class
		// passes the field, so the two agree.
		service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_INFO,
				"[SqualeAudioManager:notifyBluetoothHeadsetActivated] Send event "
				+ "onBluetoothHeadsetActivated to app with isBluetoothHeadsetActivated="
				+ this.bluetoothHeadsetActivated);
		listeners.notifyListenerOnBluetoothHeadsetActivated(bluetoothHeadsetActivated);

	}

	/**
	 * Notify that loudspeaker is activated
	 * 
	 * @param loudspeakerActivated
	 *            speaker connect state
	 */
	private synchronized void notifyLoudspeakerActivated(boolean loudspeakerActivated) {
		service.print(
				LogUtils.SECTION_VOIP_ABERS_BT,
				LogUtils.LOG_INFO,
				"[SqualeAudioManager:notifyLoudspeakerActivated] Send event onLoudspeakerActivated to app with loudspeakerActivated="
						+ loudspeakerActivated);
		listeners.notifyListenerOnLoudspeakerActivated(loudspeakerActivated);
	}

	/**
	 * Notify that bluetooth headset is connected
	 * 
	 * @param bluetoothHeadsetConnected
	 *            headset connected state
	 */
	private synchronized void notifyBluetoothHeadsetConnected(boolean bluetoothHeadsetConnected) {

		// As in notifyBluetoothHeadsetActivated, the log shows the field and listeners get the
		// parameter, which every caller here sets from the field.
		service.print(
				LogUtils.SECTION_VOIP_ABERS_BT,
				LogUtils.LOG_INFO,
				"[SqualeAudioManager:notifyBluetoothHeadsetConnected] Send event "
						+ "notifyBluetoothHeadsetConnected to app with isBluetoothHeadsetConnected="
						+ this.bluetoothHeadsetConnected);
		listeners.notifyListenerOnBluetoothHeadsetConnected(bluetoothHeadsetConnected);

	}

	@Override
	public void setMicrophoneVolume(int gain) {
		// Out-of-range values are ignored silently. Example: 5 leaves the gain unchanged, while 0
		// is accepted.
		if (gain >= MIN_GAIN_FOR_MIC && gain <= MAX_GAIN_FOR_GAIN) {
			GAIN_FOR_MIC = gain;
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "setMicrophoneVolume gain="
					+ GAIN_FOR_MIC);
		}

	}

	@Override
	public void increaseMicrophoneVolume() {
		// Stops at the top of the range. Example: at 4 nothing happens, while at 3 the gain
		// becomes 4.
		if (GAIN_FOR_MIC < MAX_GAIN_FOR_GAIN) {
			GAIN_FOR_MIC++;
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "increaseMicrophoneVolume gain="
					+ GAIN_FOR_MIC);
		}

	}

	@Override
	public void decreaseMicrophoneVolume() {
		// Stops at 0, so the gain never goes below the lower limit.
		if (GAIN_FOR_MIC > MIN_GAIN_FOR_MIC) {
			GAIN_FOR_MIC--;
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "decreaseMicrophoneVolume gain="
					+ GAIN_FOR_MIC);
		}

	}

	@Override
	public void getAudioInfo() {
		boolean hp = false;
		// Without an audio manager nothing is logged.
		if (audioManager != null) {
			Log.v(TAG, "--------------audio info----------------------");
			Log.v(TAG, "Sound system volume "
					+ String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) + "/"
							+ String.valueOf(audioManager
									.getStreamMaxVolume(AudioManager.STREAM_SYSTEM))));
			Log.v(TAG, "Sound music volume "
					+ String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "/"
							+ String.valueOf(audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC))));
			Log.v(TAG, "Sound alarm volume "
					+ String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_ALARM) + "/"
							+ String.valueOf(audioManager
									.getStreamMaxVolume(AudioManager.STREAM_ALARM))));
			Log.v(TAG, "Sound ring volume "
					+ String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_RING) + "/"
							+ String.valueOf(audioManager
									.getStreamMaxVolume(AudioManager.STREAM_RING))));
			Log.v(TAG,
					"Sound voice call volume "
							+ String
									.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
											+ "/"
											+ String.valueOf(audioManager
													.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL))));
			Log.v(TAG,
					"Sound notification volume "
							+ String
									.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
											+ "/"
											+ String.valueOf(audioManager
													.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION))));
			Log.v(TAG, "Sound DTMF volume "
					+ String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_DTMF) + "/"
							+ String.valueOf(audioManager
									.getStreamMaxVolume(AudioManager.STREAM_DTMF))));
			// getAudioMode also writes its own line through service.print.
			switch (getAudioMode()) {
			case AudioManager.MODE_NORMAL:
				Log.v(TAG, "Audio mode Normal");
				break;
			case AudioManager.MODE_RINGTONE:
				Log.v(TAG, "Audio mode Ringtone");
				break;
			case AudioManager.MODE_IN_CALL:
				Log.v(TAG, "Audio mode In call");
				break;
			case AudioManager.MODE_IN_COMMUNICATION:
				Log.v(TAG, "Audio mode In communication");
				break;
			case AudioManager.MODE_INVALID:
				Log.v(TAG, "Audio mode Invalid");
				break;
			default:
				break;
			}
			Log.v(TAG, "Wired headsets " + String.valueOf(audioManager.isWiredHeadsetOn()));
			Log.v(TAG, "Bluetooth Sco " + String.valueOf(audioManager.isBluetoothScoOn()));
			Log.v(TAG, "Bluetooth Sco available off call "
					+ String.valueOf(audioManager.isBluetoothScoAvailableOffCall()));
			Log.v(TAG, "Microphone muted " + String.valueOf(audioManager.isMicrophoneMute()));
			Log.v(TAG, "Music active " + String.valueOf(audioManager.isMusicActive()));
			Log.v(TAG, "Speaker phone " + String.valueOf(audioManager.isSpeakerphoneOn()));
			Log.v(TAG, "Bluetooth A2dp speaker " + String.valueOf(audioManager.isBluetoothA2dpOn()));
			Log.v(TAG, "--------------end audio info----------------------");
			// Speaker on gives true; otherwise a wired headset gives false; otherwise active music
			// gives true, and anything else gives false.
			hp = audioManager.isSpeakerphoneOn() ? true
					: audioManager.isWiredHeadsetOn() ? false
							: audioManager.isMusicActive() ? true : false;
			Log.v(TAG, "is HP on : " + hp);

			Log.v(TAG,
					"SqualeAudioManager->" + "isBluetoothHeadsetConnected "
							+ String.valueOf(bluetoothHeadsetConnected));
			Log.v(TAG,
					"SqualeAudioManager->" + "isBluetoothHeadsetActivated "
							+ String.valueOf(bluetoothHeadsetActivated));
			Log.v(TAG,
					"SqualeAudioManager->" + "isBluetoothSCOAlreadyConnected "
							+ String.valueOf(bluetoothScoConnected));
			Log.v(TAG,
					"SqualeAudioManager->" + "setLoudspeakerOnWhenScoDisconnected "
							+ String.valueOf(loudspeakerOnWhenScoDisconnected));
			Log.v(TAG, "SqualeAudioManager->aecAllowed " + String.valueOf(aecAllowed));
			Log.v(TAG, "SqualeAudioManager->isAecNeeded " + String.valueOf(isAecNeeded()));
			Log.v(TAG, "SqualeAudioManager->isHPOn " + String.valueOf(hp));
			Log.v(TAG, "--------------end audio info----------------------");

		}

	}

	public void changeBluetoothHeadsetState(int onChangeAction) {

		switch (onChangeAction) {
		case BluetoothHeadset.STATE_CONNECTED:
			Log.d(TAG,
					"[SqualeAudioManager:changeBluetoothHeadsetState] onChangeAction=STATE_CONNECTED");

			bluetoothHeadsetConnected = true;

			break;
		case BluetoothHeadset.STATE_DISCONNECTED:
			// bluetooth disconnected, reset the state.
			Log.d(TAG,
					"[SqualeAudioManager:changeBluetoothHeadsetState] onChangeAction=STATE_DISCONNECTED");
			// A disconnect clears both headset flags, while the SCO flag is left to
			// updateScoAudioState.
			bluetoothHeadsetConnected = false;
			bluetoothHeadsetActivated = false;
			notifyBluetoothHeadsetActivated(bluetoothHeadsetActivated);

			break;
		default:
			break;
		}
		Log.d(TAG, "[SqualeAudioManager:changeBluetoothHeadsetState] Set isBluetoothHeadsetConnected="
				+ bluetoothHeadsetConnected + ", isBluetoothHeadsetActivated="
				+ bluetoothHeadsetActivated);
		// The connected state is sent for every action, including those not listed above, carrying
		// the current value.
		notifyBluetoothHeadsetConnected(bluetoothHeadsetConnected);

	}

	/**
	 * Audio Focus Change Listener.
	 */

	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		// Created with the instance; the same object is passed to each focus request and to the
		// abandon call.
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Transient and permanent losses are only logged and do not change routing.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				Log.d(TAG, "*************************");
				Log.d(TAG, "*AUDIOFOCUS_LOSS_TRANSIENT*");
				Log.d(TAG, "*************************");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

				Log.d(TAG, "*************************");
				Log.d(TAG, "******AUDIOFOCUS_GAIN****");
				Log.d(TAG, "*************************");
				Log.d(TAG, "[SqualeAudioManager:" + "afChangeListener"
						+ "]" + "****** isBluetoothHeadsetConnected= "
						+ bluetoothHeadsetConnected + " isScoOn "
						+ audioManager.isBluetoothScoOn());
				// Focus regained during a call with a bluetooth headset: restore sco
				if (bluetoothHeadsetConnected && callRunning) {
					service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
							+ "afChangeListener" + "] STATE_CONNECTED + call running");
					// If the activated flag is already true, setBluetoothSCOOn skips the audio
					// manager and only notifies listeners again.
					setBluetoothSCOOn(true); // restart sco connection
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				Log.d(TAG, "*************************");
				Log.d(TAG, "******AUDIOFOCUS_LOSS****");
				Log.d(TAG, "*************************");
			}
			service.print(LogUtils.SECTION_VOIP_ABERS_BT, LogUtils.LOG_DEBUG, "[SqualeAudioManager:"
					+ "afChangeListener" + "] focusChange : " + focusChange);
		}
	};

}
