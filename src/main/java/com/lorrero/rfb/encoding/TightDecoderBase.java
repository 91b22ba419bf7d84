package com.lorrero.rfb.encoding;

import java.util.zip.Inflater;

import com.lorrero.rfb.PixelBitMap;
import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * What the Tight decoders share: the four zlib streams, created by the decoders on first use and
 * dropped when the server resets them, and the gradient filter.
 */
public abstract class TightDecoderBase extends DecoderBase {

	public TightDecoderBase(RfbConnection input, RfbDisplay canvas) {
		super(input, canvas);
		zlibInflaters = new Inflater[4];
	}

	/**
	 * Gradient filter: each colour component is its prediction (left + above - above-left,
	 * clamped to the component's range, 0 outside the rectangle) plus the component sent, modulo
	 * the range. Three bytes a pixel are red, green and blue of 8 bits; fewer hold one pixel of
	 * the negotiated format, low byte first.
	 */
	protected void drawGradient(int x, int y, int w, int h, byte[] data) {
		int size = data.length / (w * h);
		PixelBitMap format = canvas.getBitMap();
		int[] max = size == 3 ? new int[] { 255, 255, 255 }
				: new int[] { format.getRedMax(), format.getGreenMax(), format.getBlueMax() };
		int[] shift = size == 3 ? new int[] { 16, 8, 0 }
				: new int[] { format.getRedShift(), format.getGreenShift(), format.getBlueShift() };
		int[] above = new int[w * 3];
		int[] row = new int[w * 3];
		byte[] pixel = new byte[size];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int offset = (j * w + i) * size;
				int value = 0;
				for (int b = 0; b < size; b++) {
					value |= (data[offset + b] & 0xFF) << (size == 3 ? 16 - 8 * b : 8 * b);
				}
				int p = 0;
				for (int c = 0; c < 3; c++) {
					int k = i * 3 + c;
					int left = i > 0 ? row[k - 3] : 0;
					int aboveLeft = i > 0 ? above[k - 3] : 0;
					int predicted = Math.max(0, Math.min(max[c], left + above[k] - aboveLeft));
					row[k] = (predicted + (value >> shift[c])) & max[c];
					p |= row[k] << shift[c];
				}
				if (size != 3) {
					for (int b = 0; b < size; b++) {
						pixel[b] = (byte) (p >> 8 * b);
					}
					p = canvas.getPixelColor(pixel);
				}
				canvas.setPixel(x + i, y + j, p);
			}
			int[] done = above;
			above = row;
			row = done;
		}
	}
}
