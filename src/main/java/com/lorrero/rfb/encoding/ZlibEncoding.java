/*
 * Decodes Zlib rectangles at one byte per pixel. It reads a 4-byte compressed length and then the
 * compressed bytes. It inflates them one row at a time and sets each pixel on the canvas, using
 * the buffers and inflater declared in DecoderBase.
 */
package com.lorrero.rfb.encoding;

import java.io.IOException;
import java.util.zip.Inflater;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public class ZlibEncoding extends DecoderBase {

	public ZlibEncoding(RfbConnection reader, RfbDisplay frameBuffer) {

		super(reader, frameBuffer);
	}

	@Override
	public void decodeRect(int x, int y, int width, int height, boolean draw)
			throws Exception {
		int nBytes = input.readInt();
		if (nBytes < 0) {
			throw new IOException("Invalid compressed data length " + nBytes);
		}
		if (buffer == null || bufferCapacity < nBytes) {
			// Doubling leaves room for larger later payloads, so 1000 bytes allocates 2000. Above
			// Integer.MAX_VALUE / 2, doubling would overflow, so the exact size is used.
			bufferCapacity = nBytes > Integer.MAX_VALUE / 2 ? nBytes
					: 2 * nBytes;
			buffer = new byte[bufferCapacity];
		}

		input.readFully(buffer, 0, nBytes);

		// The inflater is created once and kept, so its stream state carries from one rectangle to
		// the next.
		if (zlibInflater == null) {
			zlibInflater = new Inflater();
		}

		zlibInflater.setInput(buffer, 0, nBytes);

		int stride = canvas.getBitMap().getWidth();

		for (int j = y; j < (y + height); j++) {
			// Each row lands at its own offset in scratchBytes: with stride 800, row 5 and x=10
			// start at 4010. Each byte is then read unsigned as a pixel from 0 to 255.
			zlibInflater.inflate(scratchBytes, j * stride + x, width);
			for (int i = x; i < (x + width); i++) {
				canvas.setPixel(i, j, scratchBytes[j * stride + i] & 0xFF);
			}
		}
		canvas.handleUpdatedPixels(x, y, width, height);
		if (draw) {
			canvas.drawArea(x, y, width, height);
		}
	}
}
