/*
 * Base for Hextile decoders. decodeRect cuts a rectangle into 16x16 tiles, walking rows top to
 * bottom and each row left to right. It hands each tile to the subclass's decodeTile, which reads
 * that tile's bytes from the stream, so this order must match the order of the data. background
 * and foreground live on the instance, so a tile that specifies no colour reuses one set by an
 * earlier tile, even from an earlier rectangle.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public abstract class HextileEncoding implements EncodingHandler {

	/**
	 * Bit flags of the per-tile subencoding byte that decodeTile reads.
	 */
	public static final int HEXTILE_RAW = (1 << 0);
	public static final int HEXTILE_BACKGROUND_SPECIFIED = (1 << 1);
	public static final int HEXTILE_FOREGROUND_SPECIFIED = (1 << 2);
	public static final int HEXTILE_ANY_SUBRECTS = (1 << 3);
	public static final int HEXTILE_SUBRECTS_COLOURED = (1 << 4);

	protected int background;
	protected int foreground;
	protected int mask;

	protected HextileEncoding(RfbConnection reader,
			RfbDisplay frameBuffer) {
		this.reader = reader;
		this.frameBuffer = frameBuffer;

	}

	protected RfbConnection reader;
	protected RfbDisplay frameBuffer;

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {

		int tile_h;
		int tile_w;

		// draw as normal 16x16 tiles, partial tiles if we run out of bounds
		for (int tile_y = y; tile_y < (y + height); tile_y += 16) {

			tile_h = 16;
			// The last row of tiles is shorter when the height is not a multiple of 16, for
			// example 8 rows high for a height of 40.
			if ((y + height - tile_y) < 16) {
				tile_h = y + height - tile_y;
			}
			for (int tile_x = x; tile_x < (x + width); tile_x += 16) {
				tile_w = 16;
				// Edge tiles shrink: x=0 and width 40 give tiles at 0, 16 and 32 with widths 16,
				// 16 and 8.
				if ((x + width - tile_x) < 16) {
					tile_w = x + width - tile_x;
				}

				// decode the tile
				decodeTile(tile_x, tile_y, tile_w, tile_h);
			}
		}

		// Drawing happens once for the whole rectangle, after every tile has been decoded.
		if (draw) {
			frameBuffer.drawArea(x, y, width, height);
		}

	}

	abstract void decodeTile(int x, int y, int width, int height)
			throws Exception;

}
