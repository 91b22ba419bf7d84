/*
 * Maps RFB encoding numbers to decoders that read from one connection and paint into one display.
 * Each handler is built on first request and cached in its field. For every encoding except
 * CopyRect, the class chosen depends on bitsPerPixel: 8, 16, or any other value. Changing the
 * display or the bit depth discards all cached handlers and rebuilds them. A handler obtained
 * earlier keeps its old display and depth, so callers should fetch it again through getHandler.
 */
package com.lorrero.rfb.encoding;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.lorrero.rfb.RfbConnection;
import com.lorrero.rfb.RfbDisplay;

public class EncodingRegistry {

	private final Logger log = Logger.getLogger(EncodingRegistry.class
			.getName());

	private RfbConnection connection;
	private RfbDisplay frameBuffer;

	private EncodingHandler rawHandler;
	private EncodingHandler copyRectHandler;
	private EncodingHandler rreHandler;
	private EncodingHandler coRreHandler;
	private EncodingHandler hextileHandler;
	private EncodingHandler zlibHandler;
	private EncodingHandler tightHandler;

	/**
	 * Starts at 0, so the handlers built by the constructor take the last branch of each depth
	 * choice until setBitsPerPixel is called.
	 */
	private int bitsPerPixel;

	/**
	 * Constructor
	 *
	 * @param connection
	 *            connection the encoded data is read from
	 * @param frameBuffer
	 *            the frame buffer (image)
	 */
	public EncodingRegistry(RfbConnection connection,
			RfbDisplay frameBuffer) {
		this.connection = connection;
		this.frameBuffer = frameBuffer;
		// At this point bitsPerPixel is 0, so Raw, CoRRE, RRE and Hextile get their 24-bit
		// classes, Zlib gets Zlib32Decoder and Tight gets Tight24Decoder.
		clearHandlers();
		createHandlers();

	}

	/**
	 * Changes current frame buffer
	 *
	 * @param frameBuffer
	 */
	public void setFrameBuffer(RfbDisplay frameBuffer) {
		// The comparison is by reference: passing the same display object again keeps the cached
		// handlers.
		if (this.frameBuffer != frameBuffer) {
			this.frameBuffer = frameBuffer;
			resetHandlers();
		}
	}

	/**
	 * Sets number of bits per pixel
	 *
	 * @param bitsPerPixel
	 */
	public void setBitsPerPixel(int bitsPerPixel) {

		// Example: going from 16 to 32 rebuilds every handler, with Raw24Encoding replacing
		// Raw16Encoding. Setting 16 twice rebuilds only once.
		if (this.bitsPerPixel != bitsPerPixel) {
			this.bitsPerPixel = bitsPerPixel;
			resetHandlers();
		}
	}

	/**
	 * Clears all handlers
	 */
	private void clearHandlers() {
		copyRectHandler = null;
		coRreHandler = null;
		hextileHandler = null;
		rawHandler = null;
		rreHandler = null;
		tightHandler = null;
		zlibHandler = null;
	}

	/**
	 * Deletes all handlers and recreates them
	 */
	private void resetHandlers() {
		// Clearing must come first: getHandler builds a handler only when its field is null, so
		// without it the old instances would be kept.
		clearHandlers();
		createHandlers();
	}

	/**
	 * Creates all the handlers
	 */
	private void createHandlers() {
		// Each call forces the lazy creation for that ID; the returned handlers are discarded.
		getHandler(1); // CopyRect
		getHandler(4); // CoRRE
		getHandler(5); // Hextile
		getHandler(0); // Raw
		getHandler(2); // RRE
		getHandler(7); // Tight
		getHandler(6); // Zlib
	}

	/**
	 * Returns encoding handler according to its ID (and create it with a new
	 * instance first if needed)
	 *
	 * @param encodingId
	 *            encoding ID
	 * @return the encoding handler, or null for an unknown ID
	 */
	public EncodingHandler getHandler(int encodingId) {
		// Stays null for IDs no case lists, such as 3, so callers must check the result for null.
		EncodingHandler handler = null;

		switch (encodingId) {
		case 1: // CopyRect
			if (copyRectHandler == null) {
				copyRectHandler = new CopyRectEncoding(connection,
						frameBuffer);
			}
			handler = copyRectHandler;
			break;
		case 0: // Raw
			if (rawHandler == null) {
				// Only 8 and 16 are tested; every other value, including 0, 24 and 32, selects the
				// 24-bit class.
				if (bitsPerPixel == 8) {
					rawHandler = new Raw8Encoding(connection,
							frameBuffer);
				} else if (bitsPerPixel == 16) {
					rawHandler = new Raw16Encoding(connection,
							frameBuffer);
				} else {
					rawHandler = new Raw24Encoding(connection,
							frameBuffer);
				}
			}
			handler = rawHandler;
			break;
		case 4: // CoRRE
			if (coRreHandler == null) {
				if (bitsPerPixel == 8) {
					coRreHandler = new CoRre8Encoding(connection,
							frameBuffer);
				} else if (bitsPerPixel == 16) {
					coRreHandler = new CoRre16Encoding(connection,
							frameBuffer);
				} else {
					coRreHandler = new CoRre24Encoding(connection,
							frameBuffer);
				}

			}
			handler = coRreHandler;
			break;
		case 2: // RRE
			if (rreHandler == null) {
				if (bitsPerPixel == 8) {
					rreHandler = new Rre8Encoding(connection,
							frameBuffer);
				} else if (bitsPerPixel == 16) {
					rreHandler = new Rre16Encoding(connection,
							frameBuffer);
				} else {
					rreHandler = new Rre24Encoding(connection,
							frameBuffer);
				}
			}
			handler = rreHandler;
			break;
		case 6: // Zlib
			if (zlibHandler == null) {
				if (bitsPerPixel == 8) {
					zlibHandler = new ZlibEncoding(connection,
							frameBuffer);
				} else if (bitsPerPixel == 16) {
					zlibHandler = new Zlib16Decoder(connection,
							frameBuffer);
				} else {
					zlibHandler = new Zlib32Decoder(connection,
							frameBuffer);
				}
			}
			handler = zlibHandler;
			break;
		case 5: // Hextile
			if (hextileHandler == null) {
				if (bitsPerPixel == 8) {
					hextileHandler = new Hextile8Encoding(
							connection, frameBuffer);
				} else if (bitsPerPixel == 16) {
					hextileHandler = new Hextile16Encoding(
							connection, frameBuffer);
				} else {
					hextileHandler = new Hextile24Encoding(
							connection, frameBuffer);
				}
			}
			handler = hextileHandler;
			break;
		case 7: // Tight
			if (tightHandler == null) {
				if (bitsPerPixel == 8) {
					tightHandler = new Tight8Decoder(connection,
							frameBuffer);
				} else if (bitsPerPixel == 16) {
					tightHandler = new Tight16Encoding(connection,
							frameBuffer);
				} else {
					tightHandler = new Tight24Decoder(connection,
							frameBuffer);
				}
			}
			handler = tightHandler;
			break;
		default:
			break;
		}

		// isLoggable guards the string concatenation, so nothing is built when FINE is off.
		if (handler != null && log.isLoggable(Level.FINE)) {
			log.fine("[RFB]Handler " + handler.getClass().getSimpleName());
		}

		return handler;
	}
}
