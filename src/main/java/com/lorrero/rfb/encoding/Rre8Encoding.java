package com.lorrero.rfb.encoding;

import java.io.IOException;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * RRE: a U32 subrectangle count, the background pixel, then per subrectangle its pixel and U16
 * x, y, width, height relative to the rectangle. Rre16Encoding and Rre24Encoding read 2- and
 * 4-byte pixels the same way.
 */
public class Rre8Encoding extends AbstractEncoding {

	private final int bytesPerPixel;

	public Rre8Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		this(reader, frameBuffer, 1);
	}

	protected Rre8Encoding(RfbConnection reader, RfbDisplay frameBuffer,
			int bytesPerPixel) {
		super(reader, frameBuffer);
		this.bytesPerPixel = bytesPerPixel;
	}

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {
		int subrectSize = bytesPerPixel + 8;
		int nSubrects = reader.readInt();
		// This cap keeps nSubrects * subrectSize within int range.
		if (nSubrects < 0 || nSubrects > Integer.MAX_VALUE / subrectSize) {
			throw new IOException("Invalid subrectangle count " + nSubrects);
		}

		byte[] pixel = new byte[bytesPerPixel];
		reader.readFully(pixel);
		// The background fills the whole rectangle first, and subrectangles are painted over it.
		frameBuffer.fillRectangle(frameBuffer.getPixelColor(pixel), x, y, width, height);

		byte[] buf = new byte[nSubrects * subrectSize];
		reader.readFully(buf);

		int offset = 0;
		for (int j = 0; j < nSubrects; j++) {
			System.arraycopy(buf, offset, pixel, 0, bytesPerPixel);
			offset += bytesPerPixel;
			int sx = x + ((buf[offset] & 0xFF) << 8 | (buf[offset + 1] & 0xFF));
			int sy = y + ((buf[offset + 2] & 0xFF) << 8 | (buf[offset + 3] & 0xFF));
			int sw = (buf[offset + 4] & 0xFF) << 8 | (buf[offset + 5] & 0xFF);
			int sh = (buf[offset + 6] & 0xFF) << 8 | (buf[offset + 7] & 0xFF);
			offset += 8;

			frameBuffer.fillRectangle(frameBuffer.getPixelColor(pixel), sx, sy, sw, sh);
		}

		if (draw) {
			frameBuffer.drawArea(x, y, width, height);
		}
	}
}
