/*
 * Holds state shared by the decoders that extend it: the connection that pixel data is read from,
 * the display it is drawn to, and zlib and buffer fields they reuse.
 */
package com.lorrero.rfb.encoding;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;
import java.util.zip.Inflater;

public abstract class DecoderBase implements EncodingHandler {
	
	protected Inflater zlibInflater;
	/**
	 * The tight decoders index this by stream id from 0 to 3, creating each inflater on first use
	 * and ending and clearing it when a reset bit arrives.
	 */
	protected Inflater[] zlibInflaters;
	protected byte[] buffer;
	protected byte[] scratchBytes;
	protected int bufferCapacity;
	protected RfbConnection input;
	protected RfbDisplay canvas;
	protected int[] palette;

	public DecoderBase(RfbConnection input, RfbDisplay canvas) {
		this.input = input;
		this.canvas = canvas;
	}
}
