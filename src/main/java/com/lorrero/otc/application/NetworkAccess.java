package com.lorrero.otc.application;

/**
 *  Class to manage the access to the network resources
 */
public class NetworkAccess {

    private static String TAG = "NetworkAccess";

    private boolean networkEnabled = false;
    private boolean networkBlocked = false;
    private boolean networkAvailable = true;

    /**
     * For API to enable connectivity
     */
    public void enableNetworkAccess() {
    }

    /**
     * For API to disable connectivity
     */
    public void disableNetworkAccess() {
    }

    public void seNetworkAvailable(boolean enable) {
        networkAvailable = enable;
        if(enable) enableNetworkAccess();
        else disableNetworkAccess();
    }

    public boolean getNetworkAvailable() {
        return networkAvailable;
    }
}
