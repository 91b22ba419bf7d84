/*
 * Creates echo cancellers bound to an audio session using the platform AcousticEchoCanceler, and
 * wraps each one in EchoCanceller16.
 */
package com.cyrero.squale.api.impl.aec;

import android.annotation.TargetApi;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class EchoCancellerService16 implements IEchoCancellerService {

  private final String TAG = EchoCancellerService16.class.getSimpleName();


  @Override
  public boolean isAvailable() {
    boolean ret = false;
    // Asks the platform whether this device offers acoustic echo cancellation at all.
    ret = AcousticEchoCanceler.isAvailable();
    return ret;
  }

  /**
   *
   * @param id the audio session Id retrieve from {@code IAudioRecorder#getAudioSessionId()}
   * return null if the device does not implement AEC, a valid instance otherwise
   */
  @Override
  public IEchoCanceller createEchoCanceller(int id) {
    IEchoCanceller ret = null;
    // A null result leaves ret null and is returned as is, so callers must check for null before
    // using the canceller.
    AcousticEchoCanceler acousticEchoCanceler = AcousticEchoCanceler.create(id);
    if (acousticEchoCanceler != null) {
      Log.d(TAG, "[IEchoCanceller createEchoCanceller] acousticEchoCanceler Id = "
          + acousticEchoCanceler.toString());
      ret = new EchoCanceller16(acousticEchoCanceler);
    } else {
      Log.d(TAG, "[IEchoCanceller createEchoCanceller] acousticEchoCanceler = null "
          + "(null if the device does not implement AEC)");
    }

    return ret;
  }

}
