/*
 * Logs the battery state at most about once every ten seconds: the constructor registers an
 * anonymous receiver for battery-changed broadcasts on the given context, and each broadcast is
 * parsed by BatteryStatus and logged verbosely when the throttle allows.
 */
package com.lorrero.otc.infra.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorrero.otc.common.tool.log.OLog;

public class BatteryMgr {
	
	private static final String TAG = "BatteryMgr";
	
	private final int logIntervalMs = 10000;
	private long lastLogTime = 0;
	
	public BatteryMgr(Context aContext) {
		aContext.registerReceiver(new BroadcastReceiver() {
			
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  long lTime = System.currentTimeMillis();
	    	  // The comparison is strict, so a broadcast exactly 10000 ms after the last log is
	    	  // skipped.
	    	  if (lTime - lastLogTime > logIntervalMs) {
	    		  OLog.getLogger().verbose(TAG, new BatteryStatus(intent).toString());
	    		  lastLogTime = lTime;
	    	  }
	      }
	    }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
