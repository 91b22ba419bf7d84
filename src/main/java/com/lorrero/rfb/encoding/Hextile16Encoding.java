package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public class Hextile16Encoding extends HextileEncoding {

	private final int bytesPerPixel;

	public Hextile16Encoding(RfbConnection reader,
			RfbDisplay frameBuffer) {
		this(reader, frameBuffer, 2);
	}

	/** Hextile8Encoding and Hextile24Encoding decode the same way with their pixel size. */
	protected Hextile16Encoding(RfbConnection reader,
			RfbDisplay frameBuffer, int bytesPerPixel) {
		super(reader, frameBuffer);
		this.bytesPerPixel = bytesPerPixel;
	}

	@Override
	public void decodeTile(int x, int y, int width, int height)
			throws Exception {

		// read the tile's encoding type
		byte[] buf = new byte[bytesPerPixel];

		int offset = 0;

		// Header byte of HEXTILE_* flags. With HEXTILE_RAW set, the Raw handler reads the tile
		// without drawing and the other flags are ignored.
		int encodingMask = reader.readUnsignedByte();

		// if RAW, then just read it and we're done
		if ((encodingMask & HEXTILE_RAW) != 0) {
			// decode the tile with the raw encoding handler
			reader.getUpdater().getHandler(0)
					.decodeRect(x, y, width, height, false);
		} else {
			// otherwise extract the specific encoding parts

			// grab background if one was specified
			if ((encodingMask & HEXTILE_BACKGROUND_SPECIFIED) != 0) {
				reader.readFully(buf);
				// Without this flag the background from the previous tile is used.
				background = frameBuffer.getPixelColor(buf);
			}

			// fill the tile with the background colour
			frameBuffer.fillRectangle(background, x, y, width, height);

			// grab foreground if one was specified
			if ((encodingMask & HEXTILE_FOREGROUND_SPECIFIED) != 0) {
				reader.readFully(buf);
				foreground = frameBuffer.getPixelColor(buf);
			}

			// any subrects?
			if ((encodingMask & HEXTILE_ANY_SUBRECTS) != 0) {
				int sx, sy, sw, sh;
				// The count is one unsigned byte, so a tile has at most 255 subrectangles.
				int nSubs = reader.readUnsignedByte();

				// grab subrect data
				int nFactor = 2;
				// Each subrectangle takes 2 bytes (position and size), plus its own pixel when
				// it carries a colour.
				if ((encodingMask & HEXTILE_SUBRECTS_COLOURED) != 0) {
					nFactor = 2 + bytesPerPixel;
				}
				byte[] subBuf = new byte[nSubs * nFactor];
				reader.readFully(subBuf);

				if ((encodingMask & HEXTILE_SUBRECTS_COLOURED) == 0) {
					int xy;
					int wh;
					// no sub-colour specified, we'll draw all subrects
					// in the foreground
					for (int j = 0; j < nSubs; j++) {

						xy = subBuf[offset++] & 0xFF;
						wh = subBuf[offset++] & 0xFF;

						// x is the high nibble and y the low one; the size stores width-1 and
						// height-1. So xy 0x35 with wh 0x21 is a 3x2 subrectangle at (3, 5).
						sx = (xy >> 4);
						sy = (xy & 0x0F);
						sw = (wh >> 4) + 1;
						sh = (wh & 0x0F) + 1;

						frameBuffer.fillRectangle(foreground, x + sx, y + sy,
								sw, sh);
					}
				} else {
					// subrects with their own specified colour
					int xy;
					int wh;
					for (int j = 0; j < nSubs; j++) {
						System.arraycopy(subBuf, offset, buf, 0, bytesPerPixel);
						offset += bytesPerPixel;
						// Each coloured subrectangle overwrites foreground, so the last colour
						// carries over to later tiles that do not specify one.
						foreground = frameBuffer.getPixelColor(buf);

						xy = subBuf[offset++] & 0xFF;
						wh = subBuf[offset++] & 0xFF;

						sx = (xy >> 4);
						sy = (xy & 0x0F);
						sw = (wh >> 4) + 1;
						sh = (wh & 0x0F) + 1;

						frameBuffer.fillRectangle(foreground, x + sx, y + sy,
								sw, sh);
					}
				}
			}
		}
	}
}
