/*
 * Raw decoding for 2-byte pixels: Raw8Encoding then reads width * 2 bytes per row.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * Raw with 2-byte pixels.
 */
public class Raw16Encoding extends Raw8Encoding {

	public Raw16Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		super(reader, frameBuffer, 2);
	}
}
