/*
 * Stores an RFB frame buffer as a row-major int array of ARGB pixels, together with the pixel
 * format the RFB code sets through the setters. Pixel writes force full alpha; getBitmap copies
 * the whole array, or a rectangle of it, into an Android Bitmap for drawing. resize is the only
 * method that replaces the array.
 */
package com.lorrero.otc.gui.conversation.app_desk_sharing;

import android.graphics.Bitmap;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.rfb.PixelBitMap;

/**
 * Implementation of the PixelBitMap interface in capacity of member of a separate library
 * 
 */
public class BitMapImpl implements PixelBitMap {

    /**
     * Class name for logs.
     */
    private final String TAG = this.getClass().getSimpleName(); 
    
    /**
     * The bit map pixel data.
     */
    private int pixels[];
    
    /**
     * The format fields are stored and read back as given; only bitsPerPixel also changes other
     * state (bytesPerPixel and pixelColor).
     */
    private boolean bigEndian;
    private boolean trueColour;
    private int bytesPerPixel = 4;
    private int bitsPerPixel = 32;
    private int depth = 32;

    private int redMax = 10;
    private int greenMax = 10;
    private int blueMax = 10;

    private int redShift = 10;
    private int greenShift = 10;
    private int blueShift = 10;

    /**
     * These defaults never last, because the only constructor sets both.
     */
    private int width = 800;
    private int height = 600;
    
    private BitmapColor pixelColor;

    public BitMapImpl(int width, int height) {
    	this.width = width;
    	this.height = height;
    	// New arrays are zero-filled, so the buffer starts fully transparent black.
    	pixels = new int[width * height];
    }

    @Override
    public boolean isBigEndian() {
        return bigEndian;
    }

    @Override
    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    @Override
    public boolean isTrueColour() {
        return trueColour;
    }

    @Override
    public void setTrueColour(boolean trueColour) {
        this.trueColour = trueColour;
    }

    @Override
    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    @Override
    public void setBitsPerPixel(int bitsPerPixel) {
        this.bitsPerPixel = bitsPerPixel;
        // Integer division; for example 16 bits gives 2 bytes, which makes getBitmap() use
        // RGB_565.
        this.bytesPerPixel = this.bitsPerPixel / 8;
        // pixelColor is created only here, so setBitsPerPixel must be called before getPixelColor.
        this.pixelColor = new BitmapColor(this);
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public int getRedMax() {
        return redMax;
    }

    @Override
    public void setRedMax(int redMax) {
        this.redMax = redMax;
    }

    @Override
    public int getGreenMax() {
        return greenMax;
    }

    @Override
    public void setGreenMax(int greenMax) {
        this.greenMax = greenMax;
    }

    @Override
    public int getBlueMax() {
        return blueMax;
    }

    @Override
    public void setBlueMax(int blueMax) {
        this.blueMax = blueMax;
    }

    @Override
    public int getRedShift() {
        return redShift;
    }

    @Override
    public void setRedShift(int redShift) {
        this.redShift = redShift;
    }

    @Override
    public int getGreenShift() {
        return greenShift;
    }

    @Override
    public void setGreenShift(int greenShift) {
        this.greenShift = greenShift;
    }

    @Override
    public int getBlueShift() {
        return blueShift;
    }

    @Override
    public void setBlueShift(int blueShift) {
        this.blueShift = blueShift;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        // Only the stored width changes; the array keeps its size, and setPixel and both getBitmap
        // methods then index rows with the new width.
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int getBytesPerPixel() {
        return bytesPerPixel;
    }

    @Override
    public void setPixel(int x, int y, int pixel) {
    	try {
    		// Index is row * width + column. ORing with 0xff000000 makes each pixel opaque; for
    		// example 0x123456 becomes 0xff123456. Only an index outside the whole array is caught
    		// and logged.
    		pixels[width * y + x] = 0xff000000 | pixel;
    	} catch (ArrayIndexOutOfBoundsException e) {
    	    OLog.getLogger().warn(TAG, "[BitMap]Array overflow : x=" + x + ",y=" + y);
    	}
    }
    
    @Override
    public int getRGB(int value) {
    	// Drops the alpha byte; for example 0xff123456 gives 0x123456.
    	return value & 0x00ffffff;
    }

    /**
     * Get the Bitmap object.
     * 
     * @throws IllegalArgumentException in case of pb with create bitmap
     * @return Bitmap
     */
    public android.graphics.Bitmap getBitmap() throws IllegalArgumentException {
         	
        OLog.getLogger().verbose(TAG, "[Bitmap]Bitmap (" + width + "x" + height + ")/(" + width + "x" + height + ")");
        // The full buffer is copied at its stored width and height, so the array must hold at
        // least width * height entries.
        return android.graphics.Bitmap.createBitmap(pixels,
                width,
                height,
                bytesPerPixel == 2 ? android.graphics.Bitmap.Config.RGB_565 : android.graphics.Bitmap.Config.ARGB_8888);
    }
    
    /**
     * Get a portion of the bitmap.
     * @param x             coordinate x
     * @param y             coordinate y
     * @param widthBitmap   width of the Bitmap
     * @param heightBitmap  height of the Bitmap
     * 
     * @return Bitmap
     */
    public android.graphics.Bitmap getBitmap(int x, int y, int widthBitmap, int heightBitmap) throws IllegalArgumentException {
        // The start offset is x + width * y, and the row stride is the full width; for example
        // width 800, x=10, y=2 starts at index 1610. This version always uses ARGB_8888.
        return android.graphics.Bitmap.createBitmap(pixels, x + this.width * y, this.width, widthBitmap, heightBitmap, android.graphics.Bitmap.Config.ARGB_8888);
    }
    
    public int[] getPixels(){
    	return pixels;
    }
    
    /**
     * Resize the bitmap with new size.
     * 
     * @param widthBitmap  new width
     * @param heightBitmap new height
     */
    @Override
    public void resize(int widthBitmap, int heightBitmap) {
    	// Sizes are checked before any field changes, so a rejected size leaves the old buffer in
    	// place; for example 70000 x 70000 is about 4.9 billion, which is above Integer.MAX_VALUE
    	// and throws.
    	if (widthBitmap < 0 || heightBitmap < 0
    	        || (long) widthBitmap * (long) heightBitmap > Integer.MAX_VALUE) {
    	    OLog.getLogger().warn(TAG, "[BitMap]Invalid size : " + widthBitmap + "x" + heightBitmap);
    	    throw new IllegalArgumentException("Invalid bitmap size " + widthBitmap + "x" + heightBitmap);
    	}
    	// The new buffer is zero-filled and the old contents are not copied, so the server has to
    	// send the image again.
    	int[] newPixels = new int[widthBitmap * heightBitmap];
    	width = widthBitmap;
    	height = heightBitmap;
    	pixels = newPixels;
	}

    /**
     * Get the colour of a pixel from its bytes.
     * @param buffer : byte[]
     * 
     * @return pixel colour
     */    
    @Override
    public int getPixelColor(byte[] buffer)
    {
        // Converts a pixel's raw bytes to a colour through the BitmapColor that setBitsPerPixel
        // created.
        return pixelColor.setPixelColor(buffer);
    }
}
