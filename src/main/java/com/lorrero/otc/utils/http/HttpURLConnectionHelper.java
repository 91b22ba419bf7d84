package com.lorrero.otc.utils.http;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class helps in making text and file/binary POST request through HttpURLConnection client. In particular it allows the file/binary escaping. See the constructor and instance methods
 * documentation for details on the specific use.
 * 
 */
public class HttpURLConnectionHelper {

	private static final String BOUNDARY = "0xKhTmLbOuNdArY_OTVAT";
	private static final byte[] BOUNDARY_PREFIX_BYTES = ("--" + BOUNDARY + "\r\n").getBytes();
	private static final byte[] CRLF_BYTES = "\r\n".getBytes();
	private static final byte[] BOUNDARY_CLOSE_BYTES = ("--" + BOUNDARY + "--\r\n").getBytes();
	private final OutputStream out;

	/**
	 * @param outputStram
	 *            the connection's output stream, you can get this from {@link java.net.HttpURLConnection}
	 */
	public HttpURLConnectionHelper(OutputStream outputStram) {
		this.out = outputStram;
	}

	/**
	 * Add a string parameter in the multipart form.
	 * 
	 * @param name
	 *            it's the name of the parameter, must be the same with the parameter name from server side
	 * @param value
	 *            it's the value of the parameter, no escaping
	 * @throws IOException
	 */
	public void addStringMutlipartEntity(String name, String value) throws IOException {
		out.write(BOUNDARY_PREFIX_BYTES);
		writeNameHeader(name);
		out.write(CRLF_BYTES);
		out.write(value.getBytes());
		out.write(CRLF_BYTES);
	}

	/**
	 * Write the closing boundary; call once after the last part has been added.
	 * 
	 * @throws IOException
	 */
	public void finishMultipart() throws IOException {
		out.write(BOUNDARY_CLOSE_BYTES);
	}

	/**
	 * @return the content type of the multipart POST request.
	 */
	public static String getMultipartContentType() {
		return "multipart/form-data; charset=UTF-8; boundary=" + BOUNDARY;
	}

	private void writeNameHeader(String name) throws IOException {
		writePartHeader(name, null);
	}

	private void writePartHeader(String name, String filename) throws IOException {
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"").getBytes());
		if (!TextUtils.isEmpty(filename)) {
			out.write(("; filename=\"" + filename + "\"").getBytes());
		}
		out.write(CRLF_BYTES);
	}

	/**
	 * Add a byte[] parameter in the multipart form.
	 * 
	 * @param parameterName
	 *            it's the name of the parameter, must be the same with the parameter name from server side
	 * @param value
	 *            it's the byte[] value of the parameter, no escaping
	 * @param filename
	 *            the filename written in the part header, omitted when empty
	 * @throws IOException
	 */
	public void addByteArrayMutlipartEntity(String parameterName, byte[] value, String filename) throws IOException {
		out.write(BOUNDARY_PREFIX_BYTES);
		writePartHeader(parameterName, filename);
		out.write(CRLF_BYTES);
		copyStream(new ByteArrayInputStream(value));
		out.write(CRLF_BYTES);
	}

	/**
	 * Add a file parameter in the multipart form.
	 * 
	 * @param name
	 *            it's the name of the parameter, must be the same with the parameter name from server side
	 * @param file
	 *            the file whose content is sent; its name is used as the filename, no escaping
	 * @throws IOException
	 */
	public void addFileMutlipartEntity(String name, File file) throws IOException {
		out.write(BOUNDARY_PREFIX_BYTES);
		writePartHeader(name, file.getName());

		out.write(CRLF_BYTES);
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			copyStream(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		out.write(CRLF_BYTES);
	}

	private void copyStream(InputStream inputStream) throws IOException {
		byte[] buf = new byte[4096];
		while (true) {
			int i = inputStream.read(buf);
			if (-1 == i) {
				break;
			}
			out.write(buf, 0, i);
		}
	}

}
