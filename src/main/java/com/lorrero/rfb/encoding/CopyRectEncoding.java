/*
 * Decodes a CopyRect rectangle: it reads the source corner as two unsigned 16-bit values and
 * copies that area of the display to the target position.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public class CopyRectEncoding implements EncodingHandler {

	private RfbConnection reader;
	private RfbDisplay frameBuffer;

	protected CopyRectEncoding(RfbConnection reader,
			RfbDisplay frameBuffer) {
		this.reader = reader;
		this.frameBuffer = frameBuffer;
	}

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {
		int src_x = reader.readUnsignedShort();
		int src_y = reader.readUnsignedShort();

		// The last two arguments are offsets from source to target: source (10,20) and target
		// (30,25) give 20 and 5.
		frameBuffer.copyArea(src_x, src_y, width, height, x - src_x, y - src_y);
		// Draw the affected area
		if (draw) {
			frameBuffer.drawArea(x, y, width, height);
		}
	}
}
