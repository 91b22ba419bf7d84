/*
 * Decodes a tight-encoded rectangle for a display with one byte per pixel, using the same
 * control-byte layout as the 24-bit decoder. Solid fills take a single byte, a palette must have
 * exactly two one-byte entries, and data under 12 bytes is read raw. Larger data is inflated
 * through one of four persistent zlib streams chosen by the control byte.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;
import java.util.zip.Inflater;

public class Tight8Decoder extends TightDecoderBase {
	public Tight8Decoder(RfbConnection input, RfbDisplay canvas) {
		super(input, canvas);
	}

	@Override
	public void decodeRect(int x, int y, int w, int h, boolean flush) throws Exception {
		// -- Flush zlib streams if requested
		int c = input.readUnsignedByte();
		// Bits 0 to 3 reset streams 0 to 3: 0x92 ends stream 1 and leaves 9, a JPEG rectangle.
		for (int i=0; i<4; i++) {
			if ((c&0x01)!=0 && zlibInflaters[i] != null) {
				zlibInflaters[i].end();
				zlibInflaters[i] = null;
			}
			c = c>>1; 
		}
		
		if (c>9) throw new Exception("Incorrect tight subencoding: " + c);
		
		if (c==8) {
			// -- Solid rectangle.
			int p = input.readUnsignedByte();
			canvas.fillRectangle(p, x, y, w, h);
			if (flush) canvas.drawArea(x, y, w, h);
			return;
		}
		
		if (c==9) {
			// -- JPEG
			int len = input.readCompactLength();
			byte[] data = new byte[len];
			input.readFully(data);
			this.canvas.drawImage(x, y, w, h, data);
			return;
		}
		
		byte[] palette = new byte[2];
		int w2 = w;
		int colors = 0;
		boolean filt = false;
		if ((c&0x04)!=0) {
			// -- Filter
			int filterType = input.readUnsignedByte();
			if (filterType == 1) {
				colors = input.readUnsignedByte()+1;
				// Any palette size other than two is rejected, so only the one-bit-per-pixel
				// layout reaches the code below.
				if (colors!=2) throw new Exception("Incorrect tight palette size: " + colors);
				input.readFully(palette);
				// Rows are padded to whole bytes: w=9 gives 2 bytes per row.
				if (colors==2) w2 = (w+7)/8;// bits instead of bytes
			} else if (filterType == 2) {
				filt = true;
			} else if (filterType != 0) {
				throw new Exception("Incorrect tight filter id: " + filterType);
			}
		}

		// This is one byte per pixel, or w2 packed bytes per row with a palette. For example, w=5
		// and h=2 without a palette gives 10 bytes, which is under 12 and so is read raw.
		int dataSize = w2*h;
		if (dataSize < 0x0c) {
			if (colors != 0) {
				byte[] data = new byte[dataSize];
				input.readFully(data);
				if (colors==2) {
					drawPalette(x, y, w, h, data, palette);
				}
			} else if (filt) {
				byte[] data = new byte[dataSize];
				input.readFully(data);
				drawGradient(x, y, w, h, data);
			} else {
				// Raw rows are read one at a time into a buffer of w bytes.
				byte[] data = new byte[w];
				for (int yy=y; yy<y+h; yy++) {
					input.readFully(data);
					int idx=0;
					for (int xx=x; xx<x+w; xx++) {
						canvas.setPixel(xx, yy, data[idx++] & 0xFF);
					}
				}
			}
			canvas.handleUpdatedPixels(x, y, w, h);
			if (flush) canvas.drawArea(x, y, w, h);
			return;
		}
		
		// Create the zlib inflater for this stream if not yet created.
		// The number of zlib streams is fixed to 4.
		byte[] zdata = new byte[this.input.readCompactLength()];
		this.input.readFully(zdata);
		// Stream id comes from bits 0 and 1. The inflater is created on first use and reused
		// across rectangles, so decompression continues from earlier data until a reset bit ends
		// it.
		int c2 = c&0x03;
		if (this.zlibInflaters[c2] == null) this.zlibInflaters[c2] = new Inflater();
		Inflater inf = zlibInflaters[c2]; 
		inf.setInput(zdata);
		byte[] data = new byte[dataSize];
		inf.inflate(data);
		if (colors != 0) {
			if (colors==2) {
				drawPalette(x, y, w, h, data, palette);
			}
		} else if (filt) {
			drawGradient(x, y, w, h, data);
		} else {
			// idx runs through the inflated bytes without restarting at each row.
			for (int yy=y, idx=0; yy<y+h; yy++) {
				for (int xx=x; xx<x+w; xx++) {
					canvas.setPixel(xx, yy, data[idx] & 0xFF);
					idx++;
				}
			}
		}
		// Report the changed area, and draw it only when flush is set.
		canvas.handleUpdatedPixels(x, y, w, h);
		if (flush) canvas.drawArea(x, y, w, h);
	}

	private void drawPalette(int x, int y, int w, int h, byte[] data,
			byte[] palette) {
	}
}
