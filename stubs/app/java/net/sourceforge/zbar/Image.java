/*
 * Stand-in for the ZBar bar-code reader's Android binding (net.sourceforge.zbar.Image): a
 * camera frame handed to ImageScanner. Only the "Y800" format is read: 8-bit grey pixels, one
 * byte each, row after row; longer data (a camera preview in NV21, whose grey plane comes
 * first) is read as its first width x height bytes.
 */
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
