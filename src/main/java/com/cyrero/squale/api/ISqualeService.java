/*
 * Combines the call, audio, VoIP statistics, subscribe-notify and native-stack contracts into one
 * service, and adds lifecycle, config-file, notification and broadcast-receiver control.
 */
package com.cyrero.squale.api;

import android.content.Context;

public interface ISqualeService extends ISqualeCallManager,
		ISqualeAudioManager, ISqualeVoipStatManager,
		ISqualeSubscribeNotifyManager, ISqualeNativeInterface {

	Context getApplicationContext();

	void setCfgFileName(String cfgFileName);

	void setCfgFilePath(String cfgFilePath);

	void setLogFilePath(String logFilePath);

	void setApplyConfig();

	void start(Context context);

	void stop();

	void registerNotification();
	
	void unregisterNotification();
	
	void registerBroadcastReceivers();
	
	void unregisterBroadcastReceivers();

}
