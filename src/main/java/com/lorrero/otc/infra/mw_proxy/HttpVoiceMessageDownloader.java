/*
 * Downloads one voice message to a local file on whatever thread runs it. It posts SUCCESS with
 * the saved path, or ERROR, to the handler.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.os.Handler;
import android.webkit.CookieManager;

import com.lorrero.otc.common.tool.log.OLog;

import java.net.HttpURLConnection;

public class HttpVoiceMessageDownloader extends HttpProxy {
	
	private static final String TAG = "HttpVoiceMessageDownloader";

	/**
	 * documentId is not stored; run() uses only the URL and the target path.
	 */
	public HttpVoiceMessageDownloader(Handler handler, String documentId, String urlString, String filePath) {
		super(handler);
		this.urlString = urlString;
		this.filePath  = filePath;
		OLog.getLogger().debug(TAG, "URL : " + urlString);

	}

	@Override
	public void run() {
		// If prepareUrl fails, run returns without posting any message.
		if (prepareUrl(urlString)) {
			try {
				connection  = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				// Both timeouts are 120000 ms, that is, two minutes.
				connection.setReadTimeout(120000);
				connection.setConnectTimeout(120000);
				connection.setRequestProperty("Authorization", "Basic " + getBasicAuthCredentials());

				// The WebView session cookie for this URL goes along with the Basic credentials; a
				// missing cookie is only logged.
				if (CookieManager.getInstance().getCookie(url.toString()) == null) {
					OLog.getLogger().error(TAG, "can't get the cookie for Voice message (" + url.toString() + ")");
				}
				connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url.toString()));

				connection.setUseCaches(false);
				connection.connect();
				int responseCode = connection.getResponseCode();
				// Only status 200 counts as success. The body is written before the message is
				// sent, so a write failure lands in the catch and posts ERROR instead.
				if (responseCode == 200)
					handler.sendMessage(handler.obtainMessage(SUCCESS, saveStreamToLocalStorage(connection.getInputStream())));
				else { 
					handler.sendMessage(handler.obtainMessage(ERROR));
					OLog.getLogger().error(TAG, "Failed to download voice messagee: " + responseCode 
							+ " - " + connection.getResponseMessage());
				}
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(ERROR));
				OLog.getLogger().error(TAG, e.toString()+ " url = " + urlString);
			}
			finally {
				if (connection != null) connection.disconnect();
			}
		}
	}

}
