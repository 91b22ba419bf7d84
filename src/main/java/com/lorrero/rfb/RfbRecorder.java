package com.lorrero.rfb;

  /**
 * Record RFB messages (nominal behaviour) in a file. This enables further
 * playbacks of the server. Amounts of data to be recorded depending on the
 * server activity
 * 
 */
public interface RfbRecorder {

    /**
	 * Notify that recorder has started recording data
	 */

    void start();

    /**
	 * Stop recorder from its inner loop
	 */

    public void stop();

    /**
	 * Write buffer into the record file
	 * 
	 * @param buffer
	 *            containing data to record
	 */
    public void write(byte[] buffer);

    /**
	 * Write buffer subset into the record file
	 * 
	 * @param buffer
	 *            containing data to record
	 * @param start_index
	 *            first index to be recorded
	 * @param bytes_number
	 *            number of bytes to be recorded
	 */
    public void write(byte[] buffer, int start_index, int bytes_number);

    /**
	 * Write a single byte to file
	 * 
	 * @param anInt
	 *            byte to be recorded
	 */
    public void writeByte(byte anInt);

    /**
	 * Message type marking a delay to be waited by the player
	 */
    public static byte WAIT_MESSAGE_TYPE = 16;

    /**
	 * Write a single integer to the recording file.
	 * 
	 * @param anInt
	 *            integer value to be recorded.
	 */
    public void writeInt(int anInt);

    /**
	 * Write header to the recording file: server name, RFB version, server
	 * width and server height.
	 */
    public void writeHeader(String server_name, String rfb_version, int width, int height);

    /**
	 * Write buffer to the recording file. The buffer should have been recorded
	 * first with a loop calling write(). Otherwise use write() method
	 * 
	 * @see write()
	 */
    public void writeBuffer(byte[] buffer);

    /**
	 * Enable writing buffers to record file
	 */
    public void flush();

    /**
	 * Write the session size to the recording file
	 * 
	 * @param session_size
	 *            size to be recorded
	 */
    public void writeSize(int session_size);

}
