package com.lorrero.rfb;

/**
 * The significance of the 'bits per pixel' and 'depth' of the pixel is somewhat
 * tricky. 'depth' seems to refer to the number of bits in the pixel value which
 * actually determine its colour but it is frequently unclear which bits are
 * really used. 'bits per pixel' represents how many bits are used within the
 * VNC stream for the displayed pixel each time it is sent
 * 
 * So, there is not a direct relationship between the width of the data used by
 * the underlying window system and the value in 'bits per pixel'.
 * 
 * The VNC protocol provides for communication between clients and servers with
 * differing architectures, so the storage of pixels in the protocol is
 * specified in the pixel format. The display characteristics of this format -
 * RGB (red, blue and green) levels are meanings, relative positions,
 * endianness, etc. A pixel has to be packed into 1, 2 or 4 bytes.
 * 
 */
public interface PixelBitMap {
    public int getWidth();

    public void setWidth(int width);

    public int getHeight();

    public void setHeight(int height);

    public boolean isBigEndian();

    public void setBigEndian(boolean bigEndian);

    public boolean isTrueColour();

    public void setTrueColour(boolean trueColour);

    public int getRedShift();

    public void setRedShift(int redShift);

    public int getGreenShift();

    public void setGreenShift(int greenShift);

    public int getBlueShift();

    public void setBlueShift(int blueShift);

    public int getRedMax();

    public void setRedMax(int redMax);

    public int getGreenMax();

    public void setGreenMax(int greenMax);

    public int getBlueMax();

    public void setBlueMax(int blueMax);

    /**
     * No setter. RfbClient sizes rich-cursor buffers with this value; 1 selects palette decoding.
     */
    public int getBytesPerPixel();

    public int getBitsPerPixel();

    /**
     * RfbClient sets this only after sending the matching pixel format to the server.
     */
    public void setBitsPerPixel(int bitsPerPixel);

    public int getDepth();

    public void setDepth(int depth);

    public void resize(int width, int height);

    public void setPixel(int offset, int fbWidth, int color);

    /**
     * RfbClient passes a raw signed byte here, so the argument can range from -128 to 127.
     */
    public int getRGB(int colorOffset);

    public int getPixelColor(byte[] pixels);
}
