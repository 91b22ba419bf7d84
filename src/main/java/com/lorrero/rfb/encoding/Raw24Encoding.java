package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * Raw with 4-byte pixels: RfbClient asks for 32 bits a pixel at depth 24.
 */
public class Raw24Encoding extends Raw8Encoding {

	public Raw24Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		super(reader, frameBuffer, 4);
	}
}
