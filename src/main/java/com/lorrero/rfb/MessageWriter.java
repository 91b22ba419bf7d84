/*
 * Sends data through a WebSocket client as one binary message per call, with ints and shorts split
 * into bytes, most significant first. Example: writeInt(0x01020304) sends bytes 01 02 03 04.
 * write(data, off, len) copies the slice into a new array before sending.
 */
package com.lorrero.rfb;

import java.io.IOException;

public class MessageWriter {

	org.java_websocket.client.WebSocketClient socket;

	MessageWriter(org.java_websocket.client.WebSocketClient socket) {
		this.socket = socket;
	}

	void writeInt(int n) {
		byte[] b = { (byte) ((n >>> 24) & 0xFF), (byte) ((n >>> 16) & 0xFF),
				(byte) ((n >>> 8) & 0xFF), (byte) ((n >>> 0) & 0xFF), };
		socket.send(b);
	}

	void writeShort(int n) {
		byte[] b = { (byte) ((n >>> 8) & 0xFFFF), (byte) ((n >>> 0) & 0xFFFF) };
		socket.send(b);
	}

	void writeByte(byte n) {
		byte[] b = { n };
		socket.send(b);
	}

	void writeByte(int n) {
		byte[] b = { (byte) n };
		socket.send(b);
	}

	void write(byte[] b) {
		socket.send(b);
	}

	void write(byte[] data, int off, int len) throws IOException {
		byte[] b = new byte[len];
		for (int i=0;i<len;i++) {
			b[i] = data[off + i];
		}
		socket.send(b);
	}

	void write(int data) {
		writeByte(data);
	}

}
