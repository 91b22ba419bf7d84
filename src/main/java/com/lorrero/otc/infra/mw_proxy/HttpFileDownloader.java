/*
 * Streams one HTTP resource into the output stream supplied by an IFileProcessInPutStream session.
 * Progress is reported to the session while copying, and the outcome is posted to the Handler with
 * the URL as the message object: 0 on success, 1 on failure, 2 on cancel after connect. On a 200
 * response the session receives processStream with the connection, then getOutputStream,
 * onProgress after each chunk, and finally onFinished. onFinished is called even when the copy
 * hits an IOException.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.os.Handler;
import android.webkit.CookieManager;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpFileDownloader extends HttpProxy {

	public static final int reqWidth = 2048;
	public static final int reqHeight = 2048;
	/**
	 * Size of each read chunk, and so the smallest step in the progress reports.
	 */
	private static final int bufferSize = 2048;

	private static String TAG = "HttpFileDownloader";
	private volatile boolean cancelRequested;
	/**
	 * Written by copyStream and read by run on the same thread right after copyStream returns.
	 */
	private boolean copyFailed;

	/**
	 * Supplies the destination stream and receives the progress and finish callbacks.
	 */
	private IFileProcessInPutStream fileStream = null;

	public HttpFileDownloader(Handler handler, String rootUrl,
			IFileProcessInPutStream stream) {
		super(handler);
		this.urlString = rootUrl;
		this.fileStream = stream;
		OLog.getLogger().debug(TAG, "URL : " + rootUrl);
	}

	@Override
	public void run() {
		// Nothing is posted if prepareUrl fails.
		if (prepareUrl(urlString)) {
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setReadTimeout(120000);
				connection.setConnectTimeout(120000);
				connection.setRequestProperty("Authorization", "Basic "
						+ getBasicAuthCredentials());

				if (CookieManager.getInstance().getCookie(url.toString()) == null) {
					OLog.getLogger()
							.error(TAG,
									"can't get the cookie for File ("
											+ url.toString() + ")");
				}
				connection.setRequestProperty("Cookie", CookieManager
						.getInstance().getCookie(url.toString()));
				connection.setUseCaches(false);
				connection.connect();
				// Checked once after connect; a cancel during the copy does not interrupt it.
				if (cancelRequested) {
					handler.sendMessage(handler.obtainMessage(2));
				} else {
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {

						// process stream (processing start)
						this.fileStream.processStream(connection);

						// copy the response body to the session's output
						copyStream(connection, this.fileStream);

						// Reached whenever copyStream returns; copyStream handles its own
						// IOException and records it in copyFailed.
						handler.sendMessage(handler.obtainMessage(copyFailed ? 1 : 0, urlString));
					} else {
						// Non-200 responses post 1 with the URL; the body is not read.
						handler.sendMessage(handler.obtainMessage(1, urlString));
						OLog.getLogger().error(
								TAG,
								"Failed to download document image: " + status
										+ " - "
										+ connection.getResponseMessage());
					}
				}
			} catch (Exception e) {
				// Connection setup errors and exceptions from processStream reach this handler;
				// IOExceptions during the copy do not.
				handler.sendMessage(handler.obtainMessage(1, urlString));
				OLog.getLogger().error(TAG, "catch : " + e.toString());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
	}

	/**
	 * Copies data from the InputStream to OutputStream of the session
	 * 
	 * @param conn
	 * @param session
	 */
	private void copyStream(HttpURLConnection conn,
			IFileProcessInPutStream session) {

		OutputStream output = session.getOutputStream();

		int size = bufferSize;
		// HttpURLConnection returns -1 when the length is unknown, so onProgress may receive -1 as
		// the total.
		int contentLength = conn.getContentLength();
		int receivedBytes = 0;
		int read;

		byte[] buffer = new byte[size];
		copyFailed = false;
		try {
			while ((read = conn.getInputStream().read(buffer)) != -1) {
				output.write(buffer, 0, read);
				// Running total, for example three full chunks and then 100 bytes report 2048,
				// 4096, 6144 and 6244.
				receivedBytes += read;

				// notification about new receivedBytes
				session.onProgress(receivedBytes, contentLength);
			}

			conn.getInputStream().close();
			output.flush();
			output.close();
		} catch (IOException e) {
			// The failure is recorded instead of rethrown, so run still posts a message and
			// onFinished below still runs.
			copyFailed = true;
			OLog.getLogger().error(TAG,
					"Exception while downloading: " + e.toString());
		}

		// notification about finished receiving
		session.onFinished();
	}

	/**
	 * Only sets the flag; run checks it once after connect.
	 */
	public void cancel() {
		this.cancelRequested = true;
	}

}
