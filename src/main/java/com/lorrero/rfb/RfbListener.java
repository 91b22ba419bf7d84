/*
 * Contract for a receiver of RFB state: rectangle updates, pixel format and colour map changes,
 * encoding lists and clipboard text. It also has queries on whether a key or pointer event can be
 * handled and whether the receiver is connected.
 */
package com.lorrero.rfb;

import java.io.IOException;

public interface RfbListener {

	abstract void updateRect(int x, int y, int w, int h, boolean draw)
			throws IOException;

	abstract void setPixelFormat(int bpp, int depth, boolean bigEndian,
			boolean trueColour, int redMask, int greenMask, int blueMask,
			int redShift, int greenShift, int blueShift) throws IOException;

	abstract void setColourMap(int first, int nColors, int[] reds, int[] greens,
			int[] blues) throws IOException;

	abstract void setEncodings(int e[], int n) throws IOException;

	boolean canHandle(RfbKeyEvent evt);

	boolean canHandleEvent(RfbPointerEvent evt);

	abstract void setClipboard(String text) throws IOException;

	boolean isConnected();

}
