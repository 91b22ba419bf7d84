/*
 * A fallback service that reports echo cancellation as unavailable and never creates a canceller,
 * so callers get null.
 */
package com.cyrero.squale.api.impl.aec;

public class EchoCancellerService15 implements IEchoCancellerService {

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  public IEchoCanceller createEchoCanceller(int audioSessionId) {
    return null;
  }
}
