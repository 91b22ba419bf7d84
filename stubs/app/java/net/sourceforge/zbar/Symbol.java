/*
 * Stand-in for the ZBar bar-code reader's Android binding (net.sourceforge.zbar.Symbol): one
 * decoded code, here a QR code read by ZXing.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    /** The text the code holds. */
    public String getData() {
        return data;
    }
}
