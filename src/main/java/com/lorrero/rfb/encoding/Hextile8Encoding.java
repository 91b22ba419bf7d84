/*
 * Hextile decoding for 1-byte pixels: everything else comes from Hextile16Encoding, given 1 as its
 * third argument.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * Hextile with 1-byte pixels.
 */
public class Hextile8Encoding extends Hextile16Encoding {

	public Hextile8Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		super(reader, frameBuffer, 1);
	}
}
