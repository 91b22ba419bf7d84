/*
 * Decodes a CoRRE rectangle with 2-byte pixels. The data is a 4-byte subrectangle count, then a
 * background pixel that fills the whole rectangle. Each subrectangle follows as a pixel and one
 * unsigned byte each for x, y, width and height. Its x and y are offsets from the rectangle's
 * origin.
 */
package com.lorrero.rfb.encoding;

import java.io.IOException;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public class CoRre16Encoding extends AbstractEncoding {

	public CoRre16Encoding(RfbConnection reader,
			RfbDisplay frameBuffer) {
		super(reader, frameBuffer);
	}

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {
		int nSubrects = reader.readInt();
		// The upper bound keeps nSubrects * 6 from overflowing int when the buffer is sized.
		if (nSubrects < 0 || nSubrects > Integer.MAX_VALUE / 6) {
			throw new IOException("Invalid subrectangle count " + nSubrects);
		}

		byte[] bg_buf = new byte[2];
		reader.readFully(bg_buf);
		// Pixels are little-endian: bytes 34 12 give 0x1234.
		int pixel = ((bg_buf[1] & 0xFF) << 8) | (bg_buf[0] & 0xFF);

		frameBuffer.fillRectangle(pixel, x, y, width, height);

		byte[] buf = new byte[nSubrects * 6];
		reader.readFully(buf);

		int offset = 0;

		for (int j = 0; j < nSubrects; j++) {
			pixel = (((buf[offset + 1] & 0xFF) << 8) | (buf[offset] & 0xFF));
			offset += 2;

			int sx = x + (buf[offset] & 0xFF);
			offset += 1;
			int sy = y + (buf[offset] & 0xFF);
			offset += 1;
			int sw = buf[offset] & 0xFF;
			offset += 1;
			int sh = buf[offset] & 0xFF;
			offset += 1;

			frameBuffer.fillRectangle(pixel, sx, sy, sw, sh);
		}
		if (draw) {
			frameBuffer.drawArea(x, y, width, height);
		}
	}
}
