/*
 * Broadcasts audio route events to registered ISqualeAudioListener callbacks: wired and Bluetooth
 * headset connection, Bluetooth headset activation and loudspeaker activation. Each notify method
 * holds the instance lock while it iterates. It catches and logs any Throwable from one callback,
 * so the others still receive the event.
 */
package com.cyrero.squale.api.listeners;

import android.util.Log;

import com.cyrero.squale.api.ISqualeAudioListener;

public class SqualeAudioListener  extends GenericListener<ISqualeAudioListener> {

  private static final String TAG = "Squale" +  SqualeAudioListener.class.getSimpleName();

  public synchronized void notifyListenerOnWiredHeadsetConnected(boolean activated) {
    for (ISqualeAudioListener cb: callbacks) {
      // A failure is logged with the callback's toString, and the loop moves on.
      try {
        cb.onWiredHeadsetConnected(activated);
      } catch (Throwable e) {
        Log.e(TAG, "[AudioListener:notifyListener] onWiredHeadsetConnected received failed. cb = " + cb.toString(), e);
      }
    }
  }

  public synchronized void notifyListenerOnBluetoothHeadsetActivated(boolean inputReady) {
    for (ISqualeAudioListener cb: callbacks) {
      try {
        cb.onBluetoothHeadsetActivated(inputReady);
      } catch (Throwable e) {
        Log.e(TAG, "[AudioListener:notifyListener] OnBluetoothHeadsetActivated received failed. cb = " + cb.toString(), e);
      }
    }
  }

  public synchronized void notifyListenerOnLoudspeakerActivated(boolean inputReady) {
    for (ISqualeAudioListener cb: callbacks) {
      // The flag is passed through unchanged; this class attaches no meaning to it.
      try {
        cb.onLoudspeakerActivated(inputReady);
      } catch (Throwable e) {
        Log.e(TAG, "[AudioListener:notifyListener] OnLoudspeakerActivated received failed. cb = " + cb.toString(), e);
      }
    }
  }

  public synchronized void notifyListenerOnBluetoothHeadsetConnected(boolean activated) {
    for (ISqualeAudioListener cb: callbacks) {
      try {
        cb.onBluetoothHeadsetConnected(activated);
      } catch (Throwable e) {
        Log.e(TAG, "[AudioListener:notifyListener] onBluetoothHeadsetConnected received failed. cb = " + cb.toString(), e);
      }
    }
  }
}
