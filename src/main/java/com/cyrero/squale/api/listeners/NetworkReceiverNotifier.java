/*
 * Tells every registered INetworkReceiverNotifier whether the network receiver should be active.
 */
package com.cyrero.squale.api.listeners;

import android.util.Log;

import com.cyrero.squale.api.impl.INetworkReceiverNotifier;

public class NetworkReceiverNotifier extends GenericListener<INetworkReceiverNotifier> {

  private static final String TAG = "Squale" +  NetworkReceiverNotifier.class.getSimpleName();

  public synchronized void notifyListenerActivateNetworkReceiver(boolean activated) {
    for (INetworkReceiverNotifier cb : callbacks) {
      // A Throwable from one callback is caught and logged, so one failing listener does not stop
      // delivery to the rest.
      try {
        cb.activateNetworkReceiver(activated);
      } catch (Throwable e) {
        Log.e(TAG, "[SqualeDisableCellularListener:notifyListenerActivateNetworkReceiver] " +
                "received failed. cb = " + cb.toString(), e);
      }
    }
  }
}
