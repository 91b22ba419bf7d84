/*
 * Wraps a platform AcousticEchoCanceler behind IEchoCanceller and forwards the release and enable
 * calls to it.
 */
package com.cyrero.squale.api.impl.aec;

import android.annotation.TargetApi;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class EchoCanceller16 implements IEchoCanceller {
  private final String TAG = EchoCanceller16.class.getSimpleName();
  /**
   * Set once by the constructor. EchoCancellerService16 only passes a non-null instance.
   */
  private AcousticEchoCanceler canceler;

  public EchoCanceller16(final AcousticEchoCanceler innerCanceller) {
    canceler = innerCanceller;
  }

  @Override
  public void release() {
    canceler.release();
  }

  @Override
  public boolean getEnabled() {
    // getEnabled reports false instead of failing when no canceler was supplied. release and
    // setEnabled forward without that check.
    boolean ret = false;
    if (canceler != null) {
      ret = canceler.getEnabled();
    } else {
      Log.d(TAG, "[IEchoCanceller createEchoCanceller] acousticEchoCanceler = null "
          + "(null if the device does not implement AEC)");
    }
    return ret;
  }

  @Override
  public void setEnabled(boolean enabled) {
    canceler.setEnabled(enabled);
  }

}
