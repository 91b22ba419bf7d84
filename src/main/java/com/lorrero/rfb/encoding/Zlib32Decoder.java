package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;
import java.util.zip.Inflater;

public class Zlib32Decoder extends DecoderBase {

	public Zlib32Decoder(RfbConnection input, RfbDisplay canvas) {
		super(input, canvas);
	}

	@Override
	public void decodeRect(int x, int y, int w, int h, boolean flush) throws Exception {		
		// -- Determine the size of the compressed data, allocate
		// -- buffers and read the input stream.
		int length = input.readInt();
		if (length < 0) throw new Exception("Incorrect zlib data length: " + length);
		if (this.buffer==null || this.bufferCapacity < length) { 
			this.bufferCapacity = (length > Integer.MAX_VALUE/2) ? length : length*2;
			this.buffer = new byte[bufferCapacity];
		}
		input.readFully(this.buffer, 0, length);
		// -- Create the zlib input stream if not yet created.
		if (this.zlibInflater == null) this.zlibInflater = new Inflater();
		this.zlibInflater.setInput(this.buffer, 0, length);
		byte[] scanline = new byte[w*4];
		for (int yy = y; yy<y+h; yy++) {
			this.zlibInflater.inflate(scanline);
			for (int xx = 0; xx<w; xx++) {
				canvas.setPixel(x+xx, yy, ((scanline[xx*4+2]&0xff) << 16)
										| ((scanline[xx*4+1]&0xff) << 8)
										| (scanline[xx*4+0]&0xff));
			}
		}
		// -- Notify drawing surface that this update request is completed.
		canvas.handleUpdatedPixels(x, y, w, h);
		if (flush) canvas.drawArea(x, y, w, h);
	}
}
