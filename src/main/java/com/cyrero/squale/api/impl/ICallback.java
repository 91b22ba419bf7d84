/*
 * Two string callbacks, for call events and sipphone information, implemented by
 * SqualeCallManager.
 */
package com.cyrero.squale.api.impl;

public interface ICallback {

    void onCallEvent(String s);

    void onSipphoneInformation(String s);
}
