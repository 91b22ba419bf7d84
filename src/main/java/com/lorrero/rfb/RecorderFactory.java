package com.lorrero.rfb;

/**
 * Factory to instanciate an object responsible for recording VNC
 * communications.
 * 
 */
public class RecorderFactory {

    /**
     * Always returns null, so callers must accept having no recorder.
     */
    public static RfbRecorder createRecorder() {
        // Per default recorder not used.
        return null;
    }
}
