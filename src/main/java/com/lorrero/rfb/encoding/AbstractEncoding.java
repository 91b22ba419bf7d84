/*
 * Holds the connection that encoded data is read from and the display that decoded pixels go to,
 * for the decoders that extend it.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public abstract class AbstractEncoding implements EncodingHandler {

	protected AbstractEncoding(RfbConnection reader,
			RfbDisplay frameBuffer) {
		this.reader = reader;
		this.frameBuffer = frameBuffer;

	}

	protected RfbConnection reader;
	protected RfbDisplay frameBuffer;

}
