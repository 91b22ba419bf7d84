/*
 * Downloads an image with Basic credentials and the WebView cookie for the URL. When filePath is
 * set, the body is first saved to that file and then decoded from it; otherwise it is decoded
 * straight from the response. Either way the bitmap is downsampled toward 504x504 and then cropped
 * to a thumbnail of the small dp size from BitmapUtils. The Handler gets code 0 with the bitmap, 3
 * for HTTP 404, and 1 for any other failure. The thumbnail width and height are static, so every
 * instance uses the values set by the last constructor.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.webkit.CookieManager;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpImageDownloader extends HttpProxy {

	/**
	 * Targets passed to BitmapUtils.calculateInSampleSize before the final crop.
	 */
	public static final int largeWidth = 504;
	public static final int largeHeight = 504;
	/**
	 * Static and shared by all instances; they stay -1 until the first constructor runs.
	 */
	public static int width = -1;
	public static int height = -1;
	private static String TAG = "HttpImageDownloader";
	
	public HttpImageDownloader(Handler handler, String rootUrl, String filepath) {
		super(handler);
		this.urlString = rootUrl;
		this.filePath = filepath;
		OLog.getLogger().debug(TAG, "URL : "+rootUrl);
		// Converts the small dp size to pixels for the current screen, overwriting the shared
		// values.
		width = BitmapUtils.convertDipToPixels(BitmapUtils.smallWidthDp);
		height = BitmapUtils.convertDipToPixels(BitmapUtils.smallHeightDp);
	}

	@Override
    public void run() {
		// Nothing is posted if prepareUrl fails.
		if (prepareUrl(urlString)) {
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setReadTimeout( 120000 );
                connection.setConnectTimeout( 120000 );
                connection.setRequestProperty("Authorization","Basic " + getBasicAuthCredentials());
                
                // A missing cookie is only logged; the request still goes out.
                if (CookieManager.getInstance().getCookie(url.toString()) == null) {
                	OLog.getLogger().error(TAG, "can't get the cookie for Image (" + url.toString() + ")");
                }
                connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url.toString()));
                
                connection.setUseCaches(false);
                connection.connect();
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK){
                	
                	// Decoding, and saving when filePath is set, finish before the message is
                	// posted, so the receiver gets a complete bitmap.
                	handler.sendMessage(handler.obtainMessage(0, decodeOrSaveStream(connection.getInputStream())));
                	connection.getInputStream().close();
                	
                } else if (status == HttpURLConnection.HTTP_NOT_FOUND){
                	
                	// A 404 gets its own code 3 so the receiver can tell a missing image from
                	// other failures.
                	handler.sendMessage(handler.obtainMessage(3));
                	OLog.getLogger().error(TAG, "Failed to download image: " + status + " - " + connection.getResponseMessage());
                	
                } else {
                	
                	handler.sendMessage(handler.obtainMessage(1));
                	OLog.getLogger().error(TAG, "Failed to download image: " + status + " - " + connection.getResponseMessage());
                	
                }
            } catch (Exception e) {
            	// Exceptions from decoding or saving are also reported here as code 1.
            	handler.sendMessage(handler.obtainMessage(1));
            	OLog.getLogger().error(TAG, e.toString() + " url = "+urlString);
            } finally {
                if (connection != null)
                	connection.disconnect();
            }
		}
    }

	/**
	 * The choice depends only on filePath: non-null means save then decode the file, and null
	 * means decode in memory.
	 */
	private Bitmap decodeOrSaveStream(InputStream in) throws IOException{
		Bitmap out = null;
		if (filePath != null){
			saveStreamToLocalStorage(in);
			out = decodeFromFile(new File(filePath));
		}
		else
			out = decodeFromStream(in);
				
		return out;
	}
	
	/**
	 * Buffers the whole body so the bytes can be decoded twice, once for bounds only and once for
	 * the bitmap.
	 */
	private Bitmap decodeFromStream(InputStream in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4196];
		int len;
		while(-1!=(len = in.read(buffer)) ){
			out.write(buffer, 0,len);
		}
		buffer = out.toByteArray();
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(buffer), null, options);

		// Calculate inSampleSize
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, largeWidth, largeHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap resBmp = BitmapFactory.decodeStream(new ByteArrayInputStream(buffer), null, options);
		// If the bytes are not an image, resBmp is null and getByteCount throws; run reports that
		// as code 1.
		OLog.getLogger().debug(TAG, "downloaded photo byte size before re-sizing to "+width+"x"+height+" : "+resBmp.getByteCount());
		// Scales and centre-crops the bitmap to exactly width by height pixels.
		resBmp = ThumbnailUtils.extractThumbnail(resBmp, width, height);
		return resBmp;
	}
	
	/**
	 * The file is opened twice because the bounds pass uses up the first stream.
	 */
	private Bitmap decodeFromFile(File file) throws IOException{
		Bitmap out = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(file);
		BitmapFactory.decodeStream(in , null, options);
		in.close();

		// Calculate inSampleSize
		options.inSampleSize = BitmapUtils.calculateInSampleSize(options, largeWidth, largeHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		in = new FileInputStream(file);
		// Decodes with the sample size, so a 2016x2016 image with a factor of 4 decodes at 504x504
		// before the thumbnail crop.
		Bitmap resBmp = BitmapFactory.decodeStream(in, null, options);
		in.close();
		OLog.getLogger().debug(TAG, "downloaded photo byte size before re-sizing to "+width+"x"+height+" : "+resBmp.getByteCount());
		resBmp = ThumbnailUtils.extractThumbnail(resBmp, width, height);
		out = resBmp;
		return out;
	}
	
}
