package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * Raw: width * height pixels, row by row, each in the negotiated pixel format. Raw16Encoding and
 * Raw24Encoding read 2- and 4-byte pixels the same way.
 */
public class Raw8Encoding extends AbstractEncoding {

	private final int bytesPerPixel;

	public Raw8Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		this(reader, frameBuffer, 1);
	}

	protected Raw8Encoding(RfbConnection reader, RfbDisplay frameBuffer,
			int bytesPerPixel) {
		super(reader, frameBuffer);
		this.bytesPerPixel = bytesPerPixel;
	}

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {
		byte[] row = new byte[width * bytesPerPixel];
		byte[] pixel = new byte[bytesPerPixel];
		for (int j = y; j < y + height; j++) {
			reader.readFully(row);
			for (int i = 0; i < width; i++) {
				System.arraycopy(row, i * bytesPerPixel, pixel, 0, bytesPerPixel);
				frameBuffer.setPixel(x + i, j, frameBuffer.getPixelColor(pixel));
			}
		}
		frameBuffer.handleUpdatedPixels(x, y, width, height);
		// Hextile reads its raw tiles through here with draw false and draws the whole rectangle
		// itself.
		if (draw) {
			frameBuffer.drawArea(x, y, width, height);
		}
	}
}
