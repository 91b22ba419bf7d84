/*
 * Forwards subscription notifications to every registered ISqualeSubscribeNotifyListener; each
 * notification is given as an event name, an account, an event type and a payload.
 */
package com.cyrero.squale.api.listeners;

import android.util.Log;

import com.cyrero.squale.api.ISqualeSubscribeNotifyListener;

public class SqualeSubscribeNotifyListener extends GenericListener<ISqualeSubscribeNotifyListener> {

  private static final String TAG = SqualeSubscribeNotifyListener.class.getSimpleName();

  public synchronized void notifyListenerOnEventNotify(String eventName,
                                                       String account,
                                                       String eventType,
                                                       String eventPayload) {
    for (ISqualeSubscribeNotifyListener cb: callbacks) {
      // The four strings are passed unchanged. A Throwable from one callback is logged, and the
      // loop continues.
      try {
        cb.onEventNotify(eventName, account, eventType, eventPayload);
      } catch (Throwable e) {
        Log.e(TAG, "[SqualeSubscribeNotifyListener:notifyListenerOnEventNotify] onEventNotify received failed. cb = " + cb.toString(), e);
      }
    }
  }
}
