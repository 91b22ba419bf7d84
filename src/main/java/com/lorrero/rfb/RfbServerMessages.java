/*
 * Runs the server side of an RFB session. init performs the handshake as alternating writes and
 * reads, ending with ServerInit. processMessages then loops on the calling thread: it reads one
 * type byte per client message and dispatches to the matching reader inherited from RfbConnection.
 * Any IOException logs the message, notifies the close listener if one is set, and ends the loop
 * for good.
 */
package com.lorrero.rfb;

import java.io.IOException;
import java.util.logging.Logger;

public class RfbServerMessages extends RfbConnection {

	public RfbServerMessages(String publicIp, int port, String vmId,
			RfbCloseListener closeListener, RfbRole role, String inRecordFile)
			throws IOException {
		super(null, publicIp, port, vmId, role, inRecordFile, closeListener);
	}

	@Override
	public void init() throws Exception {

		// Order matters: each read expects the client's answer to the message written just before
		// it.
		writeVersion();

		readVersion();

		writeAuthScheme();

		readClientInit();

		writeServerInit();

	}

	/**
	 * Read Client messages - Thread infinite loop in this method
	 */
	@Override
	public void processMessages() {

		while (true) {
			try {
				// A type no case lists matches nothing, and nothing more is read for it.
				int msgType = readByte();

				switch (msgType) {
				case MSG_SET_PIXEL_FORMAT:
					readPixelFormat();
					break;
				case MSG_SET_ENCODINGS:
					readSetEncodings();
					break;
				case MSG_FRAMEBUFFER_UPDATE_REQUEST:
					readFrameUpdateRequest();
					break;
				case MSG_KEY_EVENT:
					readKeyEvent();
					break;
				case MSG_POINTER_EVENT:
					readPointerEvent();
					break;
				case MSG_CLIENT_CUT_TEXT:
					readClientCutText();
					break;
				}
			} catch (IOException e) {
				LOGGER.severe(e.getMessage());
				if (listener != null) {
					listener.onClose();
				}
				break;
			}

		}
	}

	// Client message IDs
	public static final int MSG_SET_PIXEL_FORMAT = 0;
	public static final int MSG_SET_ENCODINGS = 2;
	public static final int MSG_FRAMEBUFFER_UPDATE_REQUEST = 3;
	public static final int MSG_KEY_EVENT = 4;
	public static final int MSG_POINTER_EVENT = 5;
	public static final int MSG_CLIENT_CUT_TEXT = 6;
	private static final Logger LOGGER = Logger.getLogger(RfbServerMessages.class.getName());

}
