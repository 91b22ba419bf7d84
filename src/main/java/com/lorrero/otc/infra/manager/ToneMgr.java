/*
 * Plays ringing and busy tones through a single SipRinger, guarded by one toneActive flag so only
 * one tone starts at a time and repeated start or stop calls do nothing.
 */
package com.lorrero.otc.infra.manager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.mw_proxy.SipProxy;
import com.lorrero.otc.utils.SipRinger;

/**
 * Main class of Tone Manager.
 */
public class ToneMgr {
						
	private static String TAG = "ToneManager";
	/**
	 * Shared by both tones: while either plays, both start methods are ignored.
	 */
	boolean							toneActive;
	private final SipRinger			ringer;

	public ToneMgr() {
		OLog.getLogger().verbose(TAG, "<lc> ToneManager constructor");
		ringer = new SipRinger(OtcApplication.getInstance().getApplicationContext());	
		init();
	}
	
	public void reset() {
		// Both stops are called because the flag does not record which tone is playing.
		if(toneActive){
			ringer.stopUserNotification();
			ringer.stopBusyTone();
		}
		init();
	}

	/**
	 * The proxy is ignored; tones are driven only by direct calls.
	 */
	public void setProxy(SipProxy proxy) {
	}
	
	private void init() {
		toneActive = false;
	}

	/**
	 * Start user ringing tone
	 */
	public void startUserRingingNotification() {
		if(!toneActive){
			toneActive = true;
			ringer.startUserNotification();
		}
	}
	
	/**
	 * stop ringing tone
	 */
	public void stopUserRingingNotification() {
		if(toneActive){
			toneActive = false;
			ringer.stopUserNotification();
		}
	}

	public void startBusyTone() {
		if(!toneActive){
			toneActive = true;
			ringer.startBusyTone();		
		}
	}

	public void stopBusyTone() {
		if(toneActive){
			toneActive = false;
			ringer.stopBusyTone();
		}
	}

}
