/*
 * Checks echo cancellation support and creates a canceller for an audio session id.
 */
package com.cyrero.squale.api.impl.aec;

public interface IEchoCancellerService {
  public boolean isAvailable();
  public IEchoCanceller createEchoCanceller(int id);
}
