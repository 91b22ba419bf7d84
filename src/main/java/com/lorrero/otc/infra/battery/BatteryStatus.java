/*
 * Reads the battery extras out of a battery-changed intent once, at construction, and exposes them
 * through getters and a one-line summary used for logging.
 */
package com.lorrero.otc.infra.battery;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryStatus {
	private static final String TAG = "BatteryMgr";
	
	/**
	 * The constructor always overwrites these initial values and stores -1 for any extra the
	 * intent lacks.
	 */
	int level = 0;
	int scale = 100;
	int voltage = 0;
	int temperature = 0;
	int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
	int plugged = 0;
	
	public BatteryStatus(Intent aIntent) {
		level = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		scale = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		temperature = aIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		voltage = aIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		status = aIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		plugged = aIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	}
	
	@Override
	public String toString() {
		// FULL counts as charging here, but the text below tests FULL first, so it prints "full"
		// rather than "charging".
		boolean lIsChargingStatus =
    			status == BatteryManager.BATTERY_STATUS_CHARGING
    			|| status == BatteryManager.BATTERY_STATUS_FULL;
		// Temperature arrives in tenths of a degree and voltage in millivolts. For example, 253
		// and 3850 print as 25°C and 3.85V, because integer division drops the fraction.
		String lStatusTxt = "level=" + level + "/" + scale
    			+ ", temperature=" + (temperature / 10) + "\u00B0C"
    			+ ", voltage=" + (voltage / 1000.0) + "V"
    			+ " " + (status == BatteryManager.BATTERY_STATUS_FULL ? "full"
    					: lIsChargingStatus ? "charging" : "not charging");
		
		// How are we charging?
		switch (plugged) {
		case BatteryManager.BATTERY_PLUGGED_AC:
			lStatusTxt += " (Power source is an AC charger.)";
			break;
		case BatteryManager.BATTERY_PLUGGED_USB:
			lStatusTxt += " (Power source is a USB port)";
			break;
		case BatteryManager.BATTERY_PLUGGED_WIRELESS:
			lStatusTxt += " (Power source is wireless)";
			break;
		// Reached for 0 (running on battery), for -1 when the extra is missing, and for any other
		// code.
		default:
			lStatusTxt += " (no Power source)";
			break;
		}
		
		return lStatusTxt;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	public int getScale() {
		return this.scale;
	}
	
	public int getVoltage() {
		return this.voltage;
	}
	
	public int getTemp() {
		return this.temperature;
	}
	
	public int getStatus() {
		return this.status;
	}
	
	public int getChargePlug() {
		return this.plugged;
	}
}
