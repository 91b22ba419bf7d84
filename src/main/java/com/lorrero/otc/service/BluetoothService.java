/*
 * Bound service that keeps a flag for whether a Bluetooth link is up and exposes it to clients
 * through the binder returned by onBind. The receiver sets the flag on any ACL connection,
 * whatever the device, and clears it on an ACL disconnection or any adapter state change. The flag
 * starts false, so a link already up when the service is created is not seen until a later event.
 */
package com.lorrero.otc.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.lorrero.otc.common.tool.log.OLog;

public class BluetoothService extends Service {
	
	private boolean headsetConnected = false;
	private MyBluetoothServiceBinder binder = new MyBluetoothServiceBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		OLog.getLogger().debug("MyIC", "BluetoothService; >>>onCreate()");
		
		// The same receiver is registered with three filters; the single unregisterReceiver in
		// onDestroy removes all of them.
		registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(stateReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		
	}

	@Override
	public void onDestroy() {
		OLog.getLogger().debug("MyIC", "BluetoothService; >>>onDestroy()");
		unregisterReceiver(stateReceiver);
		super.onDestroy();
	}
	
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			OLog.getLogger().info("MyIC", "BluetoothService; >>onReceive");

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				OLog.getLogger().debug("MyIC", "BluetoothService; ACTION_ACL_CONNECTED");
				headsetConnected = true;
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				OLog.getLogger().debug("MyIC", "BluetoothService; ACTION_ACL_DISCONNECTED");
				headsetConnected = false;
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				OLog.getLogger().debug("MyIC", "BluetoothService; ACTION_STATE_CHANGED");
				// Both turning the adapter on and off clear the flag, since no link can be assumed
				// across the change.
				headsetConnected = false;
			}

		}
	};

	/**
	 * Lets bound clients read the outer service's flag, which the receiver updates on the main
	 * thread.
	 */
	public class MyBluetoothServiceBinder extends Binder {
		public boolean isHeadsetConnected() {
			return headsetConnected;
		}
	}

	public boolean isHeadsetConnected() {
		return headsetConnected;
	}

}
