/*
 * Turns the system phone-state broadcast into ringing, off-hook and idle callbacks for native
 * observers. The constructor registers a broadcast receiver with the application right away, so
 * listening starts as soon as the proxy exists. Each broadcast whose state extra matches one of
 * the three TelephonyManager states notifies every registered observer through a runnable posted
 * on the UI thread.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

public class NativePhoneProxy extends OtcObservable {
    private static String TAG = NativePhoneProxy.class.getSimpleName();

    private BroadcastReceiver telephonyReceiver;
    private TelephonyManager telephonyManager;

    //-------------------------------------------------------------------------------
    /** Notifications types : */

    public interface NativePhoneProxyObserver extends OtcObserver {
        public void onNativePhoneRinging();
        public void onNativePhoneOffhook();
        public void onNativePhoneIdle();
    }

    //-------------------------------------------------------------------------------

    public NativePhoneProxy(OTCDroidGap gap) {
        super();

        OLog.getLogger().verbose(TAG, "<lc> NativePhoneProxy constructor");

        initTelephonyReceiver();
    }

    //--------------------------------------------------------

    public void proxyChanged(OTCDroidGap newGap) {
    }

    //--------------------------------------------------------

    private void initTelephonyReceiver() {
        IntentFilter filter = new IntentFilter();
        // Receiving this broadcast needs the READ_PHONE_STATE permission.
        filter.addAction("android.intent.action.PHONE_STATE");

        telephonyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                    // Broadcasts without a state extra are ignored, as are states other than the
                    // three matched below.
                    if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            OLog.getLogger().verbose(TAG, "Phone RINGING");
                            notifyPhoneRinging();

                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            OLog.getLogger().verbose(TAG, "Phone OFFHOOK");
                            notifyPhoneOffhook();

                        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            OLog.getLogger().verbose(TAG, "Phone IDLE");
                            notifyPhoneIdle();
                        }
                    }
                }
            }
        };

        OtcApplication.getInstance().registerReceiver(telephonyReceiver, filter);
    }

    //---------------------
    // Notify stuff
    //---------------------

    private void notifyPhoneRinging() {
        // Each observer is cast to NativePhoneProxyObserver inside its own runnable posted through
        // the application's runOnUiThread; the other two notify methods work the same way.
        for (final OtcObserver observer:getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    ((NativePhoneProxyObserver)observer).onNativePhoneRinging();
                }
            });
        }
    }

    private void notifyPhoneOffhook() {
        for (final OtcObserver observer:getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    ((NativePhoneProxyObserver)observer).onNativePhoneOffhook();
                }
            });
        }
    }

    private void notifyPhoneIdle() {
        for (final OtcObserver observer:getObservers()) {
            OtcApplication.getInstance().runOnUiThread(new Runnable() {
                public void run() {
                    ((NativePhoneProxyObserver)observer).onNativePhoneIdle();
                }
            });
        }
    }

    //--------------------------------------------------------------

}
