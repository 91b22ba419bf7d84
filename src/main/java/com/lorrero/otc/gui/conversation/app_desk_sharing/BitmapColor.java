package com.lorrero.otc.gui.conversation.app_desk_sharing;

import com.lorrero.rfb.PixelBitMap;

/**
 * Turns the bytes of one pixel, in the pixel format of a bit map, into its 0xRRGGBB colour.
 */
public class BitmapColor {

    private final PixelBitMap bitMap;

    public BitmapColor(PixelBitMap bitMap) {
        this.bitMap = bitMap;
    }

    /**
     * Reads getBytesPerPixel() bytes in the bit map's byte order. A true-colour value has each
     * channel, taken with its shift and max, scaled to 0..255; for example in RGB565 (max 31/63/31,
     * shift 11/5/0) 0xF800 gives 0xFF0000. Any other value is a colour-map entry, given to getRGB.
     */
    public int setPixelColor(byte[] pixelBytes) {
        int bytesPerPixel = bitMap.getBytesPerPixel();
        int value = 0;
        for (int i = 0; i < bytesPerPixel; i++) {
            int b = pixelBytes[bitMap.isBigEndian() ? i : bytesPerPixel - 1 - i] & 0xFF;
            value = (value << 8) | b;
        }
        if (!bitMap.isTrueColour()) {
            return bitMap.getRGB(value);
        }
        int red = ((value >> bitMap.getRedShift()) & bitMap.getRedMax()) * 255 / bitMap.getRedMax();
        int green = ((value >> bitMap.getGreenShift()) & bitMap.getGreenMax()) * 255 / bitMap.getGreenMax();
        int blue = ((value >> bitMap.getBlueShift()) & bitMap.getBlueMax()) * 255 / bitMap.getBlueMax();
        return (red << 16) | (green << 8) | blue;
    }
}
