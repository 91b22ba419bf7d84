package com.lorrero.rfb;

/**
 * Taking care of picture display
 * 
 */
public interface RfbDisplay {
	/** Play sound */
	void beep();

	/**
	 * Update server frame buffer size
	 * 
	 * @param width
	 *            new width
	 * @param height
	 *            new height
	 */
	void updateFrameBufferSize(int width, int height);

	/**
	 * Update display. e.g. canvas drawing
	 * @param x 
	 * @param y 
	 * @param w 
	 * @param h 
	 */
	void drawArea(int x, int y, int w, int h);

	/**
	 * Write image on screen
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param pixels the bytes representing the image            
	 * @throws Exception
	 */
	void drawImage(int x, int y, int w, int h, byte[] pixels) throws Exception;
	
	/**
	 * Move the soft cursor
	 * @param x 
	 * @param y 
	 */
 
	void softCursorMove(int x, int y);

	/**
	 * Draw cursor on the screen
	 * @param x 
	 * @param y 
	 * @param width 
	 * @param height 
	 * @param pixels cursor pixels
	 */
	void handleCursorShapeUpdate(int x, int y, int width, int height, int[] pixels);

	/**
	 * Set a pixel on the screen
	 * @param i
	 * @param currentWidth 
	 * @param color 
	 */
	void setPixel(int i, int currentWidth, int color);

	/**
	 * Copies a source area of X,Y,W,H to an X,Y 
	 * @param x 
	 * @param y 
	 * @param w 
	 * @param h 
	 * @param destX
	 * @param destY
	 */
	void copyArea(int x, int y, int w, int h, int destX, int destY);

	/**
	 * Fill an area with the same colour on the screen
	 * @param x 
	 * @param y 
	 * @param width 
	 * @param height 
	 * @param color 
	 */
	void fillRectangle(int x, int y, int width, int height, int color);

	/**
	 * Returns the pixel bit map of the frame buffer
	 * @return the bit map
	 */
	PixelBitMap getBitMap();

	/**
	 * @param pixels
	 * @return the colour of the pixel
	 */
	int getPixelColor(byte[] pixels);

	/**
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	void handleUpdatedPixels(int x, int y, int w, int h);
}
