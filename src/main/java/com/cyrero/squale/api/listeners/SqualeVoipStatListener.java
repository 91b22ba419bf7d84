/*
 * Delivers VoIP statistics JSON to every registered ISqualeVoipStatListener. It logs each
 * notification and any Throwable a callback raises, without stopping the loop.
 */
package com.cyrero.squale.api.listeners;

import android.util.Log;

import com.cyrero.squale.api.ISqualeVoipStatListener;

public class SqualeVoipStatListener extends GenericListener<ISqualeVoipStatListener> {

  private static final String TAG = "Squale" +  SqualeVoipStatListener.class.getSimpleName();

  public synchronized void notifyListenerOnStatEvent(String json) {
    Log.d("Squale Interface", "SqualeVoipStatListener notifyListenerOnStatEvent");
    for (ISqualeVoipStatListener cb: callbacks) {
      try {
        cb.onStatEvent(json);
      } catch (Throwable e) {
        Log.e(TAG, "[SqualeVoipStatListener] onStatEvent received failed. cb = " + cb.toString(), e);
      }
    }
  }
}
