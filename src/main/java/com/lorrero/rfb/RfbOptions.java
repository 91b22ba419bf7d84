package com.lorrero.rfb;

/**
 * Supported options associated to the RFB server
 */
public interface RfbOptions {

    public int[] getEncodings();

    public boolean isViewOnly();

    public boolean isCursorToBeIgnored();

    public int getBitsPerPixel();

    public int getBytesPerPixel();

    /**
     * Called by RfbClient with the server's depth and bits per pixel when 0 was requested.
     */
    public void adjustBitsPerPixel(int depth, int d);

}
