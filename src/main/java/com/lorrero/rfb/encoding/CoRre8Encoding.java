/*
 * Decodes a CoRRE rectangle with 1-byte pixels. The data is a 4-byte subrectangle count, then a
 * background pixel that fills the whole rectangle. Each subrectangle follows as 5 bytes: pixel, x,
 * y, width and height. Its x and y are offsets from the rectangle's origin.
 */
package com.lorrero.rfb.encoding;

import java.io.IOException;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public class CoRre8Encoding extends AbstractEncoding {

	public CoRre8Encoding(RfbConnection reader,
			RfbDisplay frameBuffer) {
		super(reader, frameBuffer);
	}

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {
		int nSubrects = reader.readInt();
		// The upper bound keeps nSubrects * 5 from overflowing int when the buffer is sized.
		if (nSubrects < 0 || nSubrects > Integer.MAX_VALUE / 5) {
			throw new IOException("Invalid subrectangle count " + nSubrects);
		}

		byte[] bg_buf = new byte[1];
		reader.readFully(bg_buf);
		int pixel = bg_buf[0] & 0xFF;

		frameBuffer.fillRectangle(pixel, x, y, width, height);

		byte[] buf = new byte[nSubrects * 5];
		reader.readFully(buf);

		int offset = 0;

		for (int j = 0; j < nSubrects; j++) {
			pixel = buf[offset] & 0xFF;
			offset += 1;
			// Each byte is read unsigned, so offsets and sizes range from 0 to 255.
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
