/*
 * Fans out call-related events to registered ISqualeCallListener callbacks. These are sipphone
 * information and call events as JSON strings, and connectivity changes for a named network. Each
 * delivery runs under the instance lock, and a Throwable from one callback is logged so the rest
 * still get the event.
 */
package com.cyrero.squale.api.listeners;

import android.util.Log;

import com.cyrero.squale.api.ISqualeCallListener;

public class SqualeCallListener extends GenericListener<ISqualeCallListener> {

  private static final String TAG = "Squale" +  SqualeCallListener.class.getSimpleName();

  public synchronized void notifyListenerOnSipphoneInformation(String valueOfJson) {
    for (ISqualeCallListener cb: callbacks) {
      try {
        cb.onSipphoneInformation(valueOfJson);
      } catch (Throwable e) {
        Log.e(TAG, "[CallListener:notifyListener] onCallEvent received failed. cb = " + cb.toString(), e);
      }
    }
  }

  public synchronized void notifyListenerOnCallEvent(String json) {
    for (ISqualeCallListener cb: callbacks) {
      try {
        cb.onCallEvent(json);
      } catch (Throwable e) {
        Log.e(TAG, "[CallListener:notifyListener] onCallEvent received failed. cb = " + cb.toString(), e);
      }
    }
  }

  public synchronized void notifyListenerOnNetworkConnectivityChange(String networkAlias,
                                                                     boolean up) {
    // Every callback receives the same alias and up flag; no filtering by network is done here.
    for (ISqualeCallListener cb: callbacks) {
      try {
        cb.onNetworkConnectivityChange(networkAlias, up);
      } catch (Throwable e) {
        Log.e(TAG, "[CallListener:notifyListener] onCallEvent received failed. cb = " + cb.toString(), e);
      }
    }
  }
}
