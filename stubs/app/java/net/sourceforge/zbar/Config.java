/*
 * Stand-in for the ZBar bar-code reader's Android binding (net.sourceforge.zbar.Config): the
 * names of the scanner settings CameraScanActivity sets. Decoding is done by ZXing (see
 * ImageScanner).
 */
package net.sourceforge.zbar;

public class Config {

    /** How many columns apart the scanner looks. */
    public static final int X_DENSITY = 256;

    /** How many rows apart the scanner looks. */
    public static final int Y_DENSITY = 257;
}
