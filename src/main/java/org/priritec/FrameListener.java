/*
 * Listener whose onFrame does nothing unless overridden.
 */
package org.priritec;

public class FrameListener  {

    public void onFrame(SslHandshake bus, HttpResponse message) {
    }
}
