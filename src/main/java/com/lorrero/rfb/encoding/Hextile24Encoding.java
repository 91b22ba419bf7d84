package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * Hextile with 4-byte pixels: RfbClient asks for 32 bits a pixel at depth 24.
 */
public class Hextile24Encoding extends Hextile16Encoding {

	public Hextile24Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		super(reader, frameBuffer, 4);
	}
}
