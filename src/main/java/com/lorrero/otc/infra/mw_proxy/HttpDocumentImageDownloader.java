/*
 * Downloads one document image when run is called, sending Basic credentials and the WebView
 * cookie for the URL. The image is decoded so that neither side exceeds 2048 pixels, and the
 * result is posted to the Handler. The message code is 0 with a JSONObject holding the bitmap and
 * reqId, 1 on any failure, and 2 when cancel was seen after connecting. cancel only sets a flag
 * that run checks once, right after connect, so a later cancel does not stop a download in
 * progress.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.webkit.CookieManager;

import com.lorrero.otc.common.tool.log.OLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class HttpDocumentImageDownloader extends HttpProxy {

	/**
	 * The downsampling limits passed to calculateInSampleSize.
	 */
	public static final int reqWidth = 2048;
	public static final int reqHeight = 2048;
	private static String TAG = "HttpDocumentImageDownloader";
	/**
	 * Returned as reqId so the receiver can match a result to its request.
	 */
	private final int id;
	/**
	 * volatile so a cancel from another thread is visible to the thread running run.
	 */
	private volatile boolean cancelRequested;

	public HttpDocumentImageDownloader(Handler handler, String rootUrl,
			int reqId) {
		super(handler);
		this.urlString = rootUrl;
		this.id = reqId;
		OLog.getLogger().debug(TAG, "URL : " + rootUrl);
	}

	@Override
	public void run() {
		// If prepareUrl fails, no message is posted at all.
		if (prepareUrl(urlString)) {
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				// Allows 120 seconds each for connecting and for every read.
				connection.setReadTimeout(120000);
				connection.setConnectTimeout(120000);
				connection.setRequestProperty("Authorization", "Basic "
						+ getBasicAuthCredentials());

				// A missing cookie is only logged; the request is still sent.
				if (CookieManager.getInstance().getCookie(url.toString()) == null) {
					OLog.getLogger()
							.error(TAG,
									"can't get the cookie for Document Image ("
											+ url.toString() + ")");
				}
				connection.setRequestProperty("Cookie", CookieManager
						.getInstance().getCookie(url.toString()));
				connection.setUseCaches(false);
				connection.connect();
				// Cancellation is checked only here, so the response is never read once cancel has
				// been seen.
				if (cancelRequested) {
					handler.sendMessage(handler.obtainMessage(2));
				} else {
					int status = connection.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						Bitmap documentImage = decodeImage(connection.getInputStream());
						if (documentImage == null) {
							// Thrown so the catch below reports an undecodable body as failure
							// code 1.
							throw new Exception("Document image could not be decoded");
						}
						JSONObject jo = new JSONObject();
						// The Bitmap is stored as an object reference, so the receiver must read
						// it back with get rather than as JSON text.
						jo.put("documentImage", documentImage);
						jo.put("reqId", id);
						handler.sendMessage(handler.obtainMessage(0, jo));
					} else {
						handler.sendMessage(handler.obtainMessage(1));
						OLog.getLogger().error(
								TAG,
								"Failed to download document image: " + status
										+ " - "
										+ connection.getResponseMessage());
					}
				}
			} catch (Exception e) {
				// Any failure, including network errors and decode errors, becomes code 1.
				handler.sendMessage(handler.obtainMessage(1));
				OLog.getLogger().error(TAG, "catch : " + e.toString());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}
	}

	public void cancel() {
		this.cancelRequested = true;
	}

	/**
	 * The whole body is buffered in memory so it can be decoded twice: once for bounds only, then
	 * for the real bitmap.
	 */
	private Bitmap decodeImage(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4196];
		int len;
		while (-1 != (len = in.read(buffer))) {
			out.write(buffer, 0, len);
		}
		buffer = out.toByteArray();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight in options.
		BitmapFactory.decodeStream(new ByteArrayInputStream(buffer), null,
				options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Returns null if the bytes are not a decodable image; run turns that into failure code 1.
		Bitmap resBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(
				buffer), null, options);
		return resBmp;

	}

	/**
	 * The result is always a power of two; an image within both limits keeps 1, that is, full
	 * size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Each pass doubles the sample size until the raw dimensions
			// divided by it fit within the limits
			while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
				// Example with 2048 limits: a 5000x3000 image gives 2 and 2500x1500 after the
				// first pass. The second pass gives 4 and 1250x750, so 4 is returned.
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

}
