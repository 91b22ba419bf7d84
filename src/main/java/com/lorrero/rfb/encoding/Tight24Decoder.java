/*
 * Decodes one tight-encoded rectangle of 24-bit pixels onto the display. A control byte first
 * resets any of four persistent zlib streams, then selects a solid fill, a JPEG image, or pixel
 * data that may use a palette or gradient filter. Pixel data under 12 bytes arrives raw; larger
 * data is read with a compact length and inflated through the selected stream, so stream state
 * carries across calls until it is reset.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;
import java.util.zip.Inflater;

public class Tight24Decoder extends TightDecoderBase {

	public Tight24Decoder(RfbConnection input, RfbDisplay canvas) {
		super(input, canvas);
	}

	@Override
	public void decodeRect(int x, int y, int w, int h, boolean flush) throws Exception {
		// -- Flush zlib streams if requested
		int c = input.readUnsignedByte();
		// Bits 0 to 3 each reset the matching stream, and after four shifts c holds the upper
		// nibble: 0x81 ends stream 0 and leaves 8, a solid fill.
		for (int i=0; i<4; i++) {
			if ((c&0x01)!=0 && zlibInflaters[i] != null) {
				zlibInflaters[i].end();
				zlibInflaters[i] = null;
			}
			c = c>>1; 
		}
		
		// Values 0 to 9 are accepted: 8 is solid, 9 is JPEG, and in 0 to 7 bit 2 means a filter
		// byte follows while bits 0 and 1 choose the stream.
		if (c>9) throw new Exception("Incorrect tight subencoding: " + c);
		
		if (c==8) {
			// -- Solid rectangle.
			byte[] pixel = new byte[3];
			input.readFully(pixel);
			// The three bytes are packed as 0xRRGGBB, with the first byte highest.
			int p = (pixel[0]&0xff)<<16|(pixel[1]&0xff)<<8|(pixel[2]&0xff);
			canvas.fillRectangle(p, x, y, w, h);
			if (flush) canvas.drawArea(x, y, w, h);
			return;
		}
		
		if (c==9) {
			// -- JPEG
			int len = input.readCompactLength();
			byte[] data = new byte[len];
			input.readFully(data);
			// The compressed image bytes go to the display as they are, with no
			// handleUpdatedPixels call after them.
			this.canvas.drawImage(x, y, w, h, data);
			return;
		}

		int colors = 0;
		int[] palette = new int[256];

		int w2 = w;		
		boolean filt = false;
		if ((c&0x04)!=0) {
			// -- Filter
			int filterType = input.readUnsignedByte();
			if (filterType == 1) {
				// The count is sent minus one, so 0 means one color and 255 means 256, which still
				// fits the 256-entry palette.
				colors = input.readUnsignedByte()+1;
				byte[] cbytes = new byte[colors*3];
				input.readFully(cbytes);
				for (int i = 0; i<colors; i++) {
					palette[i] = (cbytes[i*3]&0xff)<<16
							| (cbytes[i*3+1]&0xff)<<8
							| (cbytes[i*3+2]&0xff);
				}
				// Two colors use one bit per pixel, with rows padded to whole bytes: w=10 gives 2
				// bytes per row.
				if (colors==2) w2 = (w+7)/8;// bits instead of bytes
			} else if (filterType == 2) {
				filt = true;
			} else if (filterType != 0) {
				throw new Exception("Incorrect tight filter id: " + filterType);
			}
		}

		// Without a palette each pixel takes 3 bytes; with one, each row takes w2 index bytes. For
		// example, 4 colors with w=5 and h=2 gives 10 bytes.
		int dataSize = (colors==0) ? (w2 * 3)*h : w2*h;
		// Data shorter than 12 bytes is sent uncompressed with no length prefix: w=3 and h=1
		// without a palette is 9 raw bytes.
		if (dataSize < 0x0c) {
			if (colors != 0) {
				byte[] data = new byte[dataSize];
				input.readFully(data);
				if (colors==2) {
					drawPalette(x, y, w, h, data, palette);
				} else {
					int idx=0;
					for (int yy=y; yy<y+h; yy++) {
						for (int xx=x; xx<x+w; xx++) {
							canvas.setPixel(xx, yy, palette[(data[idx++]&0xff)]);
						}
					}
				}
			} else if (filt) {
				byte[] data = new byte[w*h*3];
				input.readFully(data);
				drawGradient(x, y, w, h, data);
			} else {
				byte[] data = new byte[w*3];
				// Rows are read one at a time into a single buffer of w*3 bytes.
				for (int yy=y; yy<y+h; yy++) {
					input.readFully(data);
					for (int xx=0; xx<w; xx++) {
						canvas.setPixel(x+xx, yy, (data[xx*3]&0xff)<<16|(data[xx*3+1]&0xff)<<8|(data[xx*3+2]&0xff));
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
		// Bits 0 and 1 pick one of four inflaters, kept across rectangles so that decompression
		// continues from earlier data until a reset bit ends it.
		int c2 = c&0x03;
		if (this.zlibInflaters[c2] == null) this.zlibInflaters[c2] = new Inflater();
		Inflater inf = zlibInflaters[c2]; 
		inf.setInput(zdata);
		byte[] data = new byte[dataSize];
		inf.inflate(data);
		if (colors != 0) {
			if (colors==2) {
				drawPalette(x, y, w, h, data, palette);
			} else {
				int idx=0;
				for (int yy=y; yy<y+h; yy++) {
					for (int xx=x; xx<x+w; xx++) {
						canvas.setPixel(xx, yy, palette[(data[idx++]&0xff)]);
					}
				}
			}
		} else if (filt) {
			drawGradient(x, y, w, h, data);
		} else {
			int idx=0;
			for (int yy=y; yy<y+h; yy++) {
				inf.inflate(data);
				for (int xx=x; xx<x+w; xx++) {
					canvas.setPixel(xx, yy, (data[idx]&0xff)<<16|(data[idx+1]&0xff)<<8|(data[idx+2]&0xff));
					idx+=3;
				}
			}
		}
		// Both data paths end by reporting the area to the display, and draw it only when flush is
		// set.
		canvas.handleUpdatedPixels(x, y, w, h);
		if (flush) canvas.drawArea(x, y, w, h);
	}

	private void drawPalette(int x, int y, int w, int h, byte [] data, int [] palette) {
	}
		
}
