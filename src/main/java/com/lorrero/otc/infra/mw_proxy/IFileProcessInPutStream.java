/*
 * Contract for handling a download connection: an output target, processing of the stream,
 * byte-count progress and completion.
 */
package com.lorrero.otc.infra.mw_proxy;

import java.io.OutputStream;
import java.net.HttpURLConnection;

public interface IFileProcessInPutStream {

	public OutputStream getOutputStream();
	
	public Object processStream(HttpURLConnection connection);

	public void onProgress(long count, long contentLentgh);

	public void onFinished();
}
