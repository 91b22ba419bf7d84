/*
 * Wraps a data stream so each value read is also handed to a recorder when one is set, letting a
 * session be replayed later. Reads return their values unchanged; with a null recorder the class
 * only forwards calls. Timed reads add wait markers that RfbClient turns back into pauses on
 * playback.
 */
package com.lorrero.rfb;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordingInputStream {
    private DataInputStream input;
    private RfbRecorder recorder;
    /**
     * Time of the previous timed read in milliseconds; zero until the first one, so no delay
     * precedes it.
     */
    private long time;

    public RecordingInputStream(DataInputStream i, RfbRecorder recorder) {
        input = i;
        this.recorder = recorder;
    }

    public int available() throws IOException {
        return input.available();
    }

    public byte readByte() throws IOException {
        byte b = input.readByte();
        if (recorder != null) {
            recorder.writeByte(b);
        }
        return b;
    }

    public void readFully(byte[] buf) throws IOException {
        input.readFully(buf);
        if (recorder != null) {
            recorder.write(buf);
        }
    }

    public void readFully(byte[] buf, int index, int length) throws IOException {
        input.readFully(buf, index, length);
        if (recorder != null) {
            for (int i = index; i < index + length; i++) {
                recorder.writeByte(buf[i]);
            }
        }
    }

    public int readInt() throws IOException {
        int i = input.readInt();
        if (recorder != null) {
            recorder.writeInt(i);
        }
        return i;
    }

    public int readUnsignedByte() throws IOException {
        int i = input.readUnsignedByte();
        if (recorder != null) {
            // Unsigned bytes and shorts go to the recorder through writeInt, widened to int.
            recorder.writeInt(i);
        }
        return i;
    }

    public int readShortAsInt() throws IOException {
        short s = input.readShort();
        if (recorder != null) {
            recorder.writeInt(s);
        }
        return s;
    }

    public int readUnsignedShort() throws IOException {
        int s = input.readUnsignedShort();
        if (recorder != null) {
            recorder.writeInt(s);
        }
        return s;
    }

    protected int skipBytes(int n) throws IOException {
        int s = input.skipBytes(n);

        if (recorder != null) {
            // Only the count actually skipped is recorded, as zero bytes, keeping stream length
            // but not content.
            for (int i = 0; i < s; i++) {
                recorder.writeByte((byte) 0);
            }
        }
        return s;
    }

    public int readUnsignedByteTimed() throws IOException {
        int i = input.readUnsignedByte();
        if (recorder != null) {
            recordDelay();
            recorder.writeInt(i);
        }
        return i;
    }

    /**
     * Example: timed reads at 1000 and 1700 ms give a 700 ms gap; the first call only stores the
     * time.
     */
    private void recordDelay() {
        long t = System.currentTimeMillis();

        if (time != 0) {
            writeDelay(t - time);
        }
        time = t;
    }

    private void writeDelay(long delay) {
        // Gaps under 500 ms are dropped; longer ones become the wait byte followed by the delay,
        // which waitDelay reads back.
        if (recorder != null && delay >= 500) {
            recorder.writeByte(RfbRecorder.WAIT_MESSAGE_TYPE);
            Long l = new Long(delay);
            recorder.writeInt(l.intValue());
        }
    }
}
