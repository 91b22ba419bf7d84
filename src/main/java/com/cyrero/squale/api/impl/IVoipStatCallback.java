/*
 * A single callback that receives each statistics event as one string.
 */
package com.cyrero.squale.api.impl;

public interface IVoipStatCallback {
    void onStatEvent(String statEvent);
}
