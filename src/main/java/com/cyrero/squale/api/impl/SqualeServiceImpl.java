/*
 * Sets up a native engine on Android and routes the public API to one manager per area: calls,
 * audio, subscriptions and stats. The call and stat managers are built in the constructor, so
 * listeners can be attached before start(). start() then builds the audio manager, picks a storage
 * folder, fills it with config and sound files from assets, gives the folder to native code and
 * passes the three managers to init(). stop() clears calls, destroys the native side, unregisters
 * receivers, stops the managers and clears the singleton, while the static storageDir and
 * cfgFileName keep their values.
 */
package com.cyrero.squale.api.impl;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.util.Log;

import com.cyrero.squale.api.ISqualeAudioListener;
import com.cyrero.squale.api.ISqualeCallListener;
import com.cyrero.squale.api.ISqualeService;
import com.cyrero.squale.api.ISqualeSubscribeNotifyListener;
import com.cyrero.squale.api.ISqualeVoipStatListener;
import com.cyrero.squale.api.SqualeNotificationSettings;
import com.cyrero.squale.api.SqualeService;
import com.cyrero.squale.api.listeners.NetworkReceiverNotifier;
import com.cyrero.squale.api.receivers.ReceiversManager;
import com.cyrero.squale.api.utils.Utils;

import java.io.File;

public class SqualeServiceImpl extends SqualeNativeInterface implements ISqualeService {

	public static final String	TAG					= "Squale Interface";
	private SqualeCallManager	callManager			= null;
	private SqualeAudioManager	audioManager		= null;
	private SqualeSubscribeManager subscribeManager	= null;
	private SqualeVoipStatManager voipStatManager   = null;
	private ReceiversManager	receiversManager	= null;
	/**
	 * Static, so the chosen folder outlives stop() and later instances. Once it is set,
	 * initNativeFiles skips the folder search. initNativeFiles also adds a trailing separator, and
	 * removeCfgFiles relies on that when it appends bare file names.
	 */
	private static String		storageDir			= null;
	/**
	 * When null, the default config asset is copied. When set through setCfgFileName before
	 * start(), the named asset is copied instead, under the same destination name.
	 */
	private static String		cfgFileName			= null;
	private Context				appContext			= null; // context


	/**
	 * Created lazily by getInstance() and cleared by stop().
	 */
	private static SqualeServiceImpl instance = null;
	/**
	 * Guards start() and stop(), so each only acts once per cycle.
	 */
	private boolean started = false;
	private NetworkReceiverNotifier networkReceiverNotifier = null; // register, unregister network receivers
	
	/**
	 * Returns the same object until stop() sets instance to null; the next call then builds a new
	 * object with fresh call and stat managers.
	 */
	public static ISqualeService getInstance() {
		if (instance == null) {
			instance = new SqualeServiceImpl();
		}
		return instance;
	}

	/**
	 * Only the call and stat managers are built here. The audio, subscribe and receiver managers
	 * stay null until start(), so their API methods do nothing before then.
	 */
	public SqualeServiceImpl() {
		callManager = new SqualeCallManager();
		voipStatManager = new SqualeVoipStatManager();
	}

	static {
		// Runs once when the class loads, before the constructor or any native call in this class,
		// including the static getSqualeVersion().
		SqualeNative.initNative(); // initialize loading library
	}

	/**
	 * Resolves storageDir, copies any missing asset files into it, then wires up native code. If
	 * the result is not a directory, only an error is logged, and neither the config path nor
	 * init() is set.
	 */
	private void initNativeFiles(Context context, SqualeCallManager CallManager, SqualeAudioManager AudioManager, SqualeVoipStatManager VoipStatManager) {
		if (storageDir == null) {
			File fData = Environment.getDataDirectory();
			Log.d(TAG, "fData=" + fData.getAbsolutePath());
			File fExt = Environment.getExternalStorageDirectory();
			String state = Environment.getExternalStorageState();
			Log.d(TAG, "fExt=" + fExt.getAbsolutePath() + ",ExternalStorageState=" + state);
			// Mounted external storage gets a subfolder created on it. Otherwise the app-private
			// folder from context.getDir is used.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				storageDir = fExt.getAbsolutePath() + File.separator + "squale";
				File folder = new File(storageDir);
				// The mkdirs result is not checked here; a failure shows up in the isDirectory
				// test below.
				folder.mkdirs();
			} else {
				File fExtAs = context.getDir("squale", Context.MODE_PRIVATE);
				Log.d(TAG, "Internal directory=" + fExtAs.getAbsolutePath());
				storageDir = fExtAs.getAbsolutePath();
			}
		}

		if (!new File(storageDir).isDirectory()) {
			Log.e(TAG, "File " + storageDir + " doesn't exist or is not a directory");
		} else {
			// For example, a folder path without a trailing slash gets one here, so storageDir +
			// "ua.cnf" becomes a file inside the folder and not a sibling name.
			if (!storageDir.endsWith("/")) {
				storageDir += File.separator;
			}

			String destinationFile = storageDir + "ua.cnf";
			Log.d(TAG, "destinationFile=" + destinationFile);
			// Existing files are never overwritten, so a config already on disk is kept across
			// starts. cfgFileName only matters when no file exists yet.
			if (!new File(destinationFile).exists()) {
				if (cfgFileName == null) {
					// Both branches write to the same destination name, so native code always
					// reads one fixed file, whichever asset it came from.
					Utils.copyFromAssetsToStorage(context, "squale" + File.separator + "ua.cnf", destinationFile);
				} else {
					Utils.copyFromAssetsToStorage(context, "squale" + File.separator + cfgFileName, destinationFile);
				}

			} else {
				Log.i(TAG, "destinationFile= " + destinationFile + " already exists. not overwritten");
			}

			destinationFile = storageDir + "ring.wav";
			if (!new File(destinationFile).exists()) {
				Utils.copyFromAssetsToStorage(context, "squale" + File.separator + "ring.wav", destinationFile);
			} else {
				Log.i(TAG, "destinationFile= " + destinationFile + " already exists. not overwritten");
			}

			destinationFile = storageDir + "amusic.wav";
			if (!new File(destinationFile).exists()) {
				Utils.copyFromAssetsToStorage(context, "squale" + File.separator + "amusic.wav", destinationFile);
			} else {
				Log.i(TAG, "destinationFile= " + destinationFile + " already exists. not overwritten");
			}

			destinationFile = storageDir + "bip.wav";
			if (!new File(destinationFile).exists()) {
				Utils.copyFromAssetsToStorage(context, "squale" + File.separator + "bip.wav", destinationFile);
			} else {
				Log.i(TAG, "destinationFile= " + destinationFile + " already exists. not overwritten");
			}

			destinationFile = storageDir + "CLASSIC3.wav";
			if (!new File(destinationFile).exists()) {
				Utils.copyFromAssetsToStorage(context, "squale" + File.separator + "CLASSIC3.wav", destinationFile);
			} else {
				Log.i(TAG, "destinationFile= " + destinationFile + " already exists. not overwritten");
			}

			destinationFile = storageDir + "log4cxx.xml";
			if (!new File(destinationFile).exists()) {
				Utils.copyFromAssetsToStorage(context, "squale" + File.separator + "log4cxx.xml", destinationFile);
			} else {
				Log.i(TAG, "destinationFile= " + destinationFile + " already exists. not overwritten");
			}

			// init breakpad crash handler
			SqualeNative.initBreakpad(storageDir);

			// setCfgFilePath
			setCfgFilePath(storageDir);

			// Runs after the files exist and the config path is set. It hands native code the same
			// manager objects that this class keeps, so the listeners registered on them are the
			// ones these managers hold.
			init(CallManager, AudioManager, VoipStatManager);
			Log.d(TAG, "native implemented");
		}
	}

	@Override
	public void start(Context context) {

		// A second start() while running is ignored.
		if (!started) {
			started = true;

			// saving context
			appContext = context;

			// Taken from the context passed to start() and handed only to the audio manager.
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// creating sub managers
			networkReceiverNotifier = new NetworkReceiverNotifier();
			// Gets this service as a back reference.
			audioManager = new SqualeAudioManager(am, this);

			// Native init receives the instance created in the constructor, so listeners added before start() are kept.
			if (voipStatManager == null) {
				// This only happens after stop() has nulled the manager, so a restart begins with
				// no stat listeners.
				voipStatManager = new SqualeVoipStatManager();
			}

			// init native files
			initNativeFiles(context, callManager, audioManager, voipStatManager);

			// starting managers
			callManager.start(context, audioManager);

			// init and register broadcast receivers
			initBroadcastReceivers(context);

			// init and start manager for subscribe mechanism
			subscribeManager = new SqualeSubscribeManager();
		}
	}

	@Override
	public void stop() {
		// Does nothing unless start() ran. Calls are cleared and the native side destroyed before
		// receivers are unregistered and the managers stopped.
		if (started) {
			started = false;
			// release calls
			clearAllCalls();
			// destroy native interface
			destroy();
			// unregister broadcast receivers
			unregisterBroadcastReceivers();

			// stop managers
			networkReceiverNotifier = null;
			callManager.stop();
			audioManager.stop();
			subscribeManager.stop();
			subscribeManager=null;
			voipStatManager.stop();
			// From here on, the stat listener methods do nothing on this object until another
			// start() creates a new manager.
			voipStatManager = null;
			// The next getInstance() builds a new object; storageDir and cfgFileName stay as they
			// are.
			instance = null;
			appContext = null;

			Log.d(TAG, "[SqualeServiceImpl:stop]");
		}
	}

	// interfaces for call APIs
	@Override
	public void addCallListener(ISqualeCallListener listener) {
		// callManager exists from construction, so call listeners can be added before start().
		if (callManager != null) {
			callManager.getListeners().addListener(listener);
		}
	}

	@Override
	public void removeCallListener(ISqualeCallListener listener) {
		if (callManager != null) {
			callManager.getListeners().removeListener(listener);
		}
	}

	@Override
	public void displayCallListener() {
		if (callManager != null) {
			callManager.getListeners().displayListener();
		}
	}

	@Override
	public void removeAllCallListener() {
		if (callManager != null) {
			callManager.getListeners().removeAllListener();
		}
	}

	// interfaces for audio APIs
	@Override
	public void addAudioListener(ISqualeAudioListener listener) {
		// audioManager is null until start(), so this and the other audio methods do nothing
		// before it.
		if (audioManager != null) {
			audioManager.getListeners().addListener(listener);
		}
	}

	@Override
	public void removeAudioListener(ISqualeAudioListener listener) {
		if (audioManager != null) {
			audioManager.getListeners().removeListener(listener);
		}
	}

	@Override
	public void displayAudioListener() {
		if (audioManager != null) {
			audioManager.getListeners().displayListener();
		}
	}

	@Override
	public void removeAllAudioListener() {
		if (audioManager != null) {
			audioManager.getListeners().removeAllListener();
		}
	}

	@Override
	public void getAudioInfo() {
		if (audioManager != null) {
			audioManager.getAudioInfo();
		}
	}

	/**
	 * Binds the receivers to the current audio and call managers, so start() calls it only after
	 * both exist, then registers them at once.
	 */
	public void initBroadcastReceivers(Context context) {
		// creating broadcast receivers
		receiversManager = new ReceiversManager(audioManager, callManager);
		receiversManager.initReceivers(context);
		registerBroadcastReceivers();
	}

	@Override
	public synchronized void unregisterBroadcastReceivers() {
		if (receiversManager != null) {
			receiversManager.unregisterReceivers();
		}
	}

	@Override
	public synchronized void registerBroadcastReceivers() {
		if (receiversManager != null) {
			receiversManager.registerReceivers();
		}
	}

	@Override
	public Context getApplicationContext() {
		return appContext;
	}

	@Override
	public void setAecAllowed(boolean allowed) {
		if (audioManager != null) {
			audioManager.setAecAllowed(allowed);
		}
	}

	@Override
	public boolean isAecAllowed() {
		// Reports false before start(), when there is no audio manager.
		boolean isAecAllowed = false;
		if (audioManager != null) {
			isAecAllowed = audioManager.isAecAllowed();
		}
		return isAecAllowed;
	}

	@Override
	public void setCfgFilePath(String cfgFilePath) {
		// Also overwrites storageDir. Called before start(), this makes initNativeFiles use the
		// given folder instead of searching for one.
		storageDir = cfgFilePath;
		SqualeNative.Squale_SetCfgFilePath(cfgFilePath, "");
	}

	public void setClientOTC(boolean bool) {
		SqualeNative.Squale_SetClientOTC(bool);
	}	
	
	@Override
	public void setLogFilePath(String path) {
		SqualeNative.Squale_SetLogFilePath(path);
	}

	@Override
	public void setCfgFileName(String cfgName) {
		// Stored so that the first start() copies this asset. It has no effect if a config file is
		// already on disk.
		cfgFileName = cfgName;
		SqualeNative.Squale_SetCfgFileName(cfgName);
	}

	@Override
	public void setApplyConfig() {
		SqualeNative.Squale_SetApplyConfig();
		// Relies on start() having created the notifier. Native config is applied first, then
		// network receiving is switched on.
		networkReceiverNotifier.notifyListenerActivateNetworkReceiver(true);
	}

	public static String getSqualeVersion() {
		// Static and usable without an instance, because the native library is loaded in the
		// static block.
		return SqualeNative.Squale_GetSqualeVersion();
	}

	@Override
	public boolean isLoudSpeakerEnabled() {
		boolean bLoudSpeaker = false;
		if (audioManager != null) {
			bLoudSpeaker = audioManager.isLoudSpeakerEnabled();
		}
		return bLoudSpeaker;
	}

	@Override
	public boolean isBluetoothEnabled() {
		boolean bluetoothEnabled = false;
		if (audioManager != null) {
			bluetoothEnabled = audioManager.isBluetoothEnabled();
		}
		return bluetoothEnabled;
	}

	@Override
	public void increaseMicrophoneVolume() {
		if (audioManager != null)
			audioManager.increaseMicrophoneVolume();
	}

	@Override
	public void decreaseMicrophoneVolume() {
		if (audioManager != null) {
			audioManager.decreaseMicrophoneVolume();
		}
	}

	@Override
	public void setMicrophoneVolume(int volume) {
		if (audioManager != null) {
			audioManager.setMicrophoneVolume(volume);
		}
	}

	@Override
	public void registerNotification() {
		// Uses the service-wide settings and context from SqualeService, not appContext. It does
		// nothing if either is missing.
		SqualeNotificationSettings notificationSettings = SqualeService.getNotificationInstance();
		Context appContext = SqualeService.getServiceContext();
		if (appContext != null && notificationSettings != null) {
			notificationSettings.registerNotification(appContext);
		}
	}

	@Override
	public void unregisterNotification() {
		SqualeNotificationSettings notificationSettings = SqualeService.getNotificationInstance();
		Context appContext = SqualeService.getServiceContext();
		if (appContext != null && notificationSettings != null) {
			notificationSettings.unregisterNotification(appContext);
		}
	}

	// Removes the configuration file and some wave files from the storage directory
	public void removeCfgFiles() {
		File file = null;
		// Assumes storageDir already ends with a separator, as initNativeFiles leaves it. Only
		// these four names are deleted; the other copied sounds stay on disk.
		String destinationFile = storageDir + "ua.cnf";
		file = new File(destinationFile);
		if (file.exists()) {
			file.delete();
			Log.i(TAG, "destinationFile= " + destinationFile + " removed");
		}

		destinationFile = storageDir + "ring.wav";
		file = new File(destinationFile);
		if (file.exists()) {
			file.delete();
			Log.i(TAG, "destinationFile= " + destinationFile + " removed");
		}

		destinationFile = storageDir + "amusic.wav";
		file = new File(destinationFile);
		if (file.exists()) {
			file.delete();
			Log.i(TAG, "destinationFile= " + destinationFile + " removed");
		}

		destinationFile = storageDir + "log4cxx-android.xml";
		file = new File(destinationFile);
		if (file.exists()) {
			file.delete();
			Log.i(TAG, "destinationFile= " + destinationFile + " removed");
		}
	}
	
	public NetworkReceiverNotifier getNetworkReceiverNotifier() {
		return networkReceiverNotifier;
	}

	@Override
	public void subscribePackage(String filter,
			String param1, String param2, String param3,
			ISqualeSubscribeNotifyListener listener, String cb_string) {
		// Does nothing before start() or with a null key. cb_string is the key for the
		// subscription, and a key already in use, or a null listener, makes add return false, so
		// native subscribe only runs for a new entry.
		if (subscribeManager != null && cb_string != null) {
			boolean add = subscribeManager.addSubscribePackage(cb_string, listener);
			if (add) {
				// The stored wrapper, not the caller's listener, is the object handed to native
				// code and called back.
				ISubscribeNotifyCallback cb = subscribeManager.getSqualeCallbackFromListener(cb_string);
				if (cb != null) {
					nativeBridge.Squale_SubscribePackage(filter, 
							param1, param2, param3, cb);
					Log.d(TAG,"[SqualeServiceImpl:subscribePackage] cb:" + cb);
				}
			}
			subscribeManager.displaySubscribePackage();
		}
	}

	@Override
	public void unsubscribePackage(String filter, String cb_string) {
		if (subscribeManager != null && cb_string != null) {
			// Native unsubscribe runs only if the key was registered. The filter passed here is
			// not checked against the one used when subscribing.
			boolean remove = subscribeManager.removeSubscribePackage(cb_string);
			if (remove) {
				nativeBridge.Squale_UnsubscribePackage(filter);
				Log.d(TAG,"[SqualeServiceImpl:unsubscribePackage] eventpkg:" + filter);
			}
			subscribeManager.displaySubscribePackage();
		}
	}

	@Override
	public void print(String ID, int level, String message) {
		// Goes straight to native code and does not need start().
		nativeBridge.Squale_Print(ID, level, message);
	}		

	// interfaces for voip stat APIs
	@Override
	public void addVoipStatListener(ISqualeVoipStatListener listener) {
		// Works before start(), but after stop() the manager is null and this does nothing.
		if (voipStatManager != null) {
			voipStatManager.getListeners().addListener(listener);
		}
	}

	@Override
	public void removeVoipStatListener(ISqualeVoipStatListener listener) {
		if (voipStatManager != null) {
			voipStatManager.getListeners().removeListener(listener);
		}
	}

	@Override
	public void displayVoipStatListener() {
		if (voipStatManager != null) {
			voipStatManager.getListeners().displayListener();
		}
	}

	@Override
	public void removeAllVoipStatListener() {
		if (voipStatManager != null) {
			voipStatManager.getListeners().removeAllListener();
		}
	}
	
}
