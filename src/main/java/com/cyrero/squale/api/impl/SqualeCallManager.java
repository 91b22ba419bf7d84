/*
 * Receives call events as XML strings and reacts to incoming, active and removed calls by
 * switching audio modes, changing headset state and holding a screen wake lock. It then forwards
 * each event to the registered listeners. start must run before events arrive, because
 * handleCallEvent uses the stored SqualeAudioManager and Context; without it, the branches that
 * touch audio throw NullPointerException. The public event and listener methods are synchronized
 * on the instance, so normally one event at a time changes wakeLock, but handleCallEvent itself is
 * public and unsynchronized.
 */
package com.cyrero.squale.api.impl;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.cyrero.squale.api.CallContext;
import com.cyrero.squale.api.EventCall;
import com.cyrero.squale.api.ISqualeCallListener;
import com.cyrero.squale.api.ISqualeCallManager;
import com.cyrero.squale.api.listeners.SqualeCallListener;
import com.cyrero.squale.api.utils.EventCallParser;

public class SqualeCallManager implements ISqualeCallManager, ICallback {
    private static final String TAG = SqualeCallManager.class.getSimpleName();

    private Context context = null;
    private SqualeCallListener listeners = null;
    private SqualeAudioManager audioManager = null;
    /**
     * Holds the lock taken when a call rings in; it is released and cleared once the call turns
     * ACTIVE or is removed.
     */
    private android.os.PowerManager.WakeLock wakeLock = null;

    public SqualeCallManager() {
        listeners = new SqualeCallListener();
        wakeLock = null;
    }

    public void start(Context ctx, SqualeAudioManager aManager) {
        context = ctx;
        audioManager = aManager;
    }

    /**
     * stop only drops the listeners; the context, the audio manager and any held wake lock stay as
     * they are.
     */
    public void stop() {
        listeners.removeAllListener();
    }

    public SqualeCallListener getListeners() {
        return listeners;
    }

    public synchronized void addCallListener(ISqualeCallListener listener) {
        getListeners().addListener(listener);
    }

    public synchronized void removeCallListener(ISqualeCallListener listener) {
        getListeners().removeListener(listener);
    }

    public synchronized void removeAllCallListener() {
        getListeners().removeAllListener();
    }

    public synchronized void displayCallListener() {
        getListeners().displayListener();
    }

    public synchronized void onNetworkConnectivityChange(String networkName, boolean isConnected) {
        Log.d("Squale Interface", "onNetworkConnectivityChange send");
        listeners.notifyListenerOnNetworkConnectivityChange(networkName, isConnected);
    }

    /**
     * Local handling runs before listeners are notified, so audio mode and wake lock are already
     * updated when listeners see the event; the parsed result is discarded here.
     */
    public synchronized void onCallEvent(String xml) {
        handleCallEvent(xml);
        listeners.notifyListenerOnCallEvent(xml);
    }

    public synchronized void onSipphoneInformation(String xml) {
        listeners.notifyListenerOnSipphoneInformation(xml);
    }
    
    /**
     * Any lock still held is released before a new one is created, so repeated RINGING_INCOMING
     * events hold at most one lock. FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on at acquire, and acquire() with no timeout holds the lock until handleCallEvent
     * releases it. Every failure is logged and swallowed, so ringing handling continues.
     */
    private void wakeUpScreen() {
		try {
			if(context != null) {
			    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			    if (pm != null) {
			    	if(wakeLock != null && wakeLock.isHeld()) {
			    		wakeLock.release();
			    	}
			    	wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Squale Interface");
			    	if(wakeLock != null) {
			    		wakeLock.acquire();
			    		Log.d("Squale Interface", "WAKE UP SCREEN : wakelock is activated");
			    	} else {
			    		Log.e("Squale Interface" , "WAKE UP SCREEN wl is null");
			    	}
		    	} else {
		    		Log.e("Squale Interface" , "WAKE UP SCREEN pm is null");
		    	}
		    } else {
		    	Log.e("Squale Interface", "WAKE UP SCREEN context is null");
		    }
		} catch (Exception e) {
			Log.e("Squale Interface", "WAKE UP SCREEN exception=" + e.getMessage());
		}
    }

    public EventCall handleCallEvent(String xml) {
        EventCall eventCall = EventCallParser.parseCallEvent(xml);

        // Only created/modified and removed events change audio or wake-lock state; every other
        // type is returned untouched.
        switch (eventCall.eventType) {
        case CET_MODIFIED:
        case CET_CREATED: {
            // The cast relies on the parser returning EventCallCreatedModified for both
            // CET_CREATED and CET_MODIFIED; any other subtype throws ClassCastException.
            EventCallParser.EventCallCreatedModified eventCCM = (EventCallParser.EventCallCreatedModified) eventCall;
            Log.d("Squale Interface", "EventCallCreatedModified received callId=" + eventCCM.callId + ",state=" + eventCCM.callState);

            // callContext is built, but only its callState is read below; it is neither stored nor
            // passed on.
            CallContext callContext = new CallContext();
            callContext.callId = eventCCM.callId;
            callContext.callState = eventCCM.callState;
            callContext.participantNumber = eventCCM.participantNumber;

            // For a ring the order is: wake the headset, light the screen, then set the ringing
            // audio mode. Any state string other than the three checked leaves audio and wake lock
            // unchanged.
            if ("RINGING_INCOMING".equals(callContext.callState)) {
            	audioManager.headsetWakeUp();
            	wakeUpScreen();
            	audioManager.setAudioModeRinging();
                Log.d(TAG, "[SqualeCallManager:handleCallEvent] RINGING_INCOMING");
            } else if ("RINGING_OUTGOING".equals(callContext.callState)) {
                Log.d(TAG, "[SqualeCallManager:handleCallEvent] RINGING_OUTGOING current mode :" + audioManager.getAudioMode() );
            } else if ("ACTIVE".equals(callContext.callState)) {
            	audioManager.setAudioModeActive();
            	// The null check covers calls that reach ACTIVE without ringing in, such as
            	// outgoing calls, which never take the lock.
            	if(wakeLock != null) {
            		wakeLock.release();
            		wakeLock = null;
            		Log.d(TAG, "[SqualeCallManager:handleCallEvent] wakelock is released");
            	}
                Log.d(TAG, "[SqualeCallManager:handleCallEvent] ACTIVE");
            }
            break;
        }
        case CET_REMOVED: {
            EventCallParser.EventCallRemoved eventCallRemoved = (EventCallParser.EventCallRemoved) eventCall;
            Log.d(TAG, "[SqualeCallManager:handleCallEvent] EventCallRemoved received  callId=" + eventCallRemoved.callId);
            // An empty reason means an ordinary removal: normal audio mode, lock released, headset
            // released. "CallToReplace" keeps ACTIVE mode and leaves the headset alone, and any
            // other reason changes nothing. A null reason throws here.
            if(eventCallRemoved.reason.isEmpty()) {
            	/* Case standard */
            	 audioManager.setAudioModeNormal();
            	 if(wakeLock != null) {
         			wakeLock.release();
             		wakeLock = null;
         			Log.d(TAG, "[SqualeCallManager:handleCallEvent] wakelock is released");
            	 }
            	Log.d(TAG, "[SqualeCallManager:handleCallEvent] event removed std -> audio mode -> NORMAL");
            	audioManager.headsetRelease();
            }
            else if("CallToReplace".equals(eventCallRemoved.reason)) {
            	/* Case spécifique of call transferring */
            	audioManager.setAudioModeActive();
            	if(wakeLock != null) {
         			wakeLock.release();
             		wakeLock = null;
         			Log.d(TAG, "[SqualeCallManager:handleCallEvent] wakelock is released");
            	}
            	Log.d(TAG, "[SqualeCallManager:handleCallEvent] event removed with CallToReplace -> audio mode -> ACTIVE");
            }
            break;
        }    
        default:
            break;
        }
        return eventCall;
    }
}
