/*
 * A minimal control surface for an echo canceller: enable it, query it and release it.
 */
package com.cyrero.squale.api.impl.aec;

public interface IEchoCanceller {
  public void release();

  public boolean getEnabled();

  public void setEnabled(boolean enabled);
}
