package com.lorrero.rfb.encoding;

import java.util.zip.Inflater;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * Tight at 16 bits a pixel, where pixels travel as 2 bytes in the negotiated format: fill, JPEG,
 * and basic compression with the copy, palette or gradient filter.
 */
public class Tight16Encoding extends TightDecoderBase {

	public Tight16Encoding(RfbConnection input, RfbDisplay canvas) {
		super(input, canvas);
	}

	@Override
	public void decodeRect(int x, int y, int w, int h, boolean flush) throws Exception {
		// -- Flush zlib streams if requested
		int c = input.readUnsignedByte();
		for (int i = 0; i < 4; i++) {
			if ((c & 0x01) != 0) {
				if (zlibInflaters[i] != null) zlibInflaters[i].end();
				zlibInflaters[i] = null;
			}
			c = c >> 1;
		}

		if (c > 9) throw new Exception("Incorrect tight subencoding: " + c);

		byte[] pixel = new byte[2];
		if (c == 8) {
			// -- Solid rectangle.
			input.readFully(pixel);
			canvas.fillRectangle(canvas.getPixelColor(pixel), x, y, w, h);
			if (flush) canvas.drawArea(x, y, w, h);
			return;
		}

		if (c == 9) {
			// -- JPEG
			byte[] data = new byte[input.readCompactLength()];
			input.readFully(data);
			canvas.drawImage(x, y, w, h, data);
			return;
		}

		int filterType = (c & 0x04) != 0 ? input.readUnsignedByte() : 0;
		int[] palette = null;
		int rowSize = w * 2;
		if (filterType == 1) {
			palette = new int[input.readUnsignedByte() + 1];
			for (int i = 0; i < palette.length; i++) {
				input.readFully(pixel);
				palette[i] = canvas.getPixelColor(pixel);
			}
			// Two colours take one bit a pixel, each row starting on a byte; more take one byte.
			rowSize = palette.length == 2 ? (w + 7) / 8 : w;
		} else if (filterType != 0 && filterType != 2) {
			throw new Exception("Incorrect tight filter id: " + filterType);
		}

		// Less than 12 bytes come as they are; more come through zlib stream c & 3.
		byte[] data = new byte[rowSize * h];
		if (data.length < 0x0c) {
			input.readFully(data);
		} else {
			byte[] zdata = new byte[input.readCompactLength()];
			input.readFully(zdata);
			if (zlibInflaters[c & 0x03] == null) zlibInflaters[c & 0x03] = new Inflater();
			zlibInflaters[c & 0x03].setInput(zdata);
			zlibInflaters[c & 0x03].inflate(data);
		}

		if (filterType == 2) {
			drawGradient(x, y, w, h, data);
		} else {
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					int colour;
					if (palette == null) {
						pixel[0] = data[j * rowSize + i * 2];
						pixel[1] = data[j * rowSize + i * 2 + 1];
						colour = canvas.getPixelColor(pixel);
					} else if (palette.length == 2) {
						colour = palette[(data[j * rowSize + i / 8] >> (7 - i % 8)) & 1];
					} else {
						colour = palette[data[j * rowSize + i] & 0xFF];
					}
					canvas.setPixel(x + i, y + j, colour);
				}
			}
		}
		canvas.handleUpdatedPixels(x, y, w, h);
		if (flush) canvas.drawArea(x, y, w, h);
	}
}
