/*
 * RRE for 2-byte pixels: Rre8Encoding then reads each subrectangle as 10 bytes, its pixel plus
 * four U16 values.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

/**
 * RRE with 2-byte pixels.
 */
public class Rre16Encoding extends Rre8Encoding {

	public Rre16Encoding(RfbConnection reader, RfbDisplay frameBuffer) {
		super(reader, frameBuffer, 2);
	}
}
