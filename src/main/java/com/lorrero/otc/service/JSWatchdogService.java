/*
 * Started service that, on each start command, asks the notification manager to set up the app
 * connection notification and then makes sure a partial wake lock and a full-mode Wi-Fi lock are
 * held. The locks are created once and reused across start commands, and onDestroy releases both
 * and removes the foreground notification. Keeping the CPU and Wi-Fi awake thus lasts from the
 * first start until the service is destroyed.
 */
package com.lorrero.otc.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

/** 
 * Service that sets up the app connection notification and holds a wake lock
 * and a wifi lock while it is running.
 */
public class JSWatchdogService extends Service {
	private static final String TAG = "JSWatchdogService";
	
	private PowerManager.WakeLock wakeLock;
	private WifiManager.WifiLock wifiLock;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only used through start commands.
		return null;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(16)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		OLog.getLogger().debug(TAG, "onStartCommand "+ intent);
		OLog.getLogger().debug(TAG, "onCreate");
		
		OtcApplication.getNotificationMgr().initAppConnectionNotification(this);

		acquireLocks();
		// The base result decides whether the system restarts the service after killing it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		OLog.getLogger().debug(TAG, "onCreate");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		OLog.getLogger().debug(TAG, "onDestroy");
		releaseLocks();
		// Removes the notification tied to the foreground state, if one was set up by the
		// notification manager.
		stopForeground(true);
		super.onDestroy();
	}
	
	/**
	 * Acquire a partial wake lock and a wifi lock, if not already held.
	 */

	private void acquireLocks() {
		
		if (wakeLock == null) {
			PowerManager powermanager =  (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lorrero.otc.service");
		}
		// The wake lock is reference-counted by default, so acquiring only when not held keeps the
		// single release in releaseLocks sufficient.
		if (!wakeLock.isHeld())
			wakeLock.acquire();
		
		if (wifiLock == null) {
			WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock =  wifimanager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.lorrero.otc.service");
			// Not reference-counted, so one release frees the lock however many times it was
			// acquired.
			wifiLock.setReferenceCounted(false);
		}
		if (!wifiLock.isHeld())
			wifiLock.acquire();
	}
	
	/**
	 * Release the wifi and power locks.
	 */

	private void releaseLocks() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
}
