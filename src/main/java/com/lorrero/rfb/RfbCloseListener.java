package com.lorrero.rfb;

/**
 * RfbClient calls this once whenever its message loop ends by an exception.
 */
public interface RfbCloseListener {
    /**
     * Take care of the messages broadcast when a session is in the process of
     * closing.This method is called each time a session is closed. It is
     * responsible for the subsequent treatment required. It is called by an
     * instance of RFB client, which is going to close.
     */
    public void onClose();
}
