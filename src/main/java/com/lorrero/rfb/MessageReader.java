/*
 * Reads RFB data from a piped stream as single bytes, big-endian shorts and ints, and exactly
 * filled byte arrays, logging each call at INFO. Every multi-byte read goes through readFully,
 * which keeps reading until the array is full. readUnsignedByteDelayed also copies each byte it
 * reads to the recorder. Before that byte it writes a timing record when at least 500 ms passed
 * since its previous call, and the time field carries that state from call to call.
 */
package com.lorrero.rfb;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class MessageReader {

	private static final Logger log = Logger.getLogger(MessageReader.class
			.getName());

	public MessageReader(PipedInputStream input, RfbRecorder output) {
		this.input = input;
		writer = output;
	}

	private InputStream input;
	private RfbRecorder writer;

	public int available() throws IOException {
		return input.available();
	}

	public byte readByte() throws IOException {
		log.info("readByte");

		int data = input.read();

		log.info("end readByte");
		return (byte) (data & 0xffffff);
	}

	/**
	 * InputStream.read may return fewer bytes than asked, so this loops until the array is full.
	 * If the stream ends first, it throws EOFException. Example: a 4-byte array filled by reads of
	 * 3 and then 1 byte.
	 */
	public void readFully(byte[] b) throws IOException {
		log.info("readFully");

		int bytesRead;
		int len = b.length;
		int off = 0;
		log.info("Offset " + off + " len =" + (len - off));
		while (off < len) {
			log.info("Offset " + off + " len =" + (len - off));
			bytesRead = input.read(b, off, len - off);
			if (bytesRead < 0) {
				throw new EOFException();
			}
			off += bytesRead;
			log.info("nbRead " + bytesRead);
		}

		log.info("end readFully");

	}

	/**
	 * Same loop over a slice: off moves forward and len shrinks by each read's count until len
	 * reaches 0.
	 */
	public void readFully(byte[] b, int off, int len) throws IOException {
		log.info("readFully2");

		int bytesRead;
		while (len > 0) {
			bytesRead = input.read(b, off, len);
			if (bytesRead < 0) {
				throw new EOFException();
			}
			off += bytesRead;
			len -= bytesRead;
		}

		log.info("readFully2");
	}

	public int readInt() throws IOException {
		byte[] buffer = new byte[4];

		log.info("readInt");

		readFully(buffer);

		log.info("end readInt");

		// ByteBuffer reads big-endian by default, so bytes 00 00 01 02 give 258.
		return ByteBuffer.wrap(buffer).getInt();
	}

	public int readUnsignedByte() throws IOException {
		return input.read();
	}

	public int readShort() throws IOException {
		log.info("readShort");
		byte[] buffer = new byte[2];
		readFully(buffer);

		short result = ByteBuffer.wrap(buffer).getShort();

		log.info("end readShort");
		return result;
	}

	public int readUnsignedShort() throws IOException {
		log.info("readUnsignedShort");

		// The mask undoes sign extension: bytes FF FE read as short -2 become 65534.
		int result = readShort() & 0xffff;

		log.info("end readUnsignedShort");
		return result;
	}

	protected int skipBytes(int n) throws IOException {
		log.info("skipBytes");

		byte[] b = new byte[n];
		readFully(b);

		log.info("end skipBytes");
		return n;
	}

	public int readUnsignedByteDelayed() throws IOException {
		log.info("readUnsignedByteDelayed");

		int data = readUnsignedByte();
		// recordTimestamp runs before writeInt, so any delay record lands in the recording ahead
		// of this byte's value.
		if (writer != null) {
			recordTimestamp();
			writer.writeInt(data);
		}

		log.info("end readUnsignedByteDelayed");

		return data;
	}

	private long time;

	/**
	 * The first call only stores the time, since time starts at 0. Later calls report the gap
	 * since the previous call: calls at 1000 ms and 1700 ms give 700, which passes the 500 ms
	 * threshold.
	 */
	private void recordTimestamp() {
		long now = System.currentTimeMillis();

		if (time != 0) {
			reportDelay(now - time);
		}
		time = now;
	}

	private void reportDelay(long delay) {
		if (writer == null) {
			return;
		}

		// only delays of at least 500 ms are recorded
		if (delay >= 500L) {

			writer.writeByte((byte) 16);

			Long finalDelay = new Long(delay);
			// intValue keeps only the low 32 bits, so the recorded value matches the delay only
			// below Integer.MAX_VALUE ms.
			writer.writeInt(finalDelay.intValue());

		}
	}
}
