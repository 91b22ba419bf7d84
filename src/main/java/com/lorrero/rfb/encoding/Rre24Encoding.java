package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * RRE with 4-byte pixels: RfbClient asks for 32 bits a pixel at depth 24.
 */
public class Rre24Encoding extends Rre8Encoding {

	public Rre24Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		super(reader, frameBuffer, 4);
	}
}
