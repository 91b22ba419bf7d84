package com.lorrero.otc.utils;

import android.graphics.BitmapFactory;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.mw_proxy.HttpDocumentImageDownloader;

/**
 * Bitmap sizes: dp to pixels, the size of contact thumbnails, the sampling of large images.
 */
public class BitmapUtils {

	/** Width of a contact thumbnail, in dp. */
	public static final int smallWidthDp = 50;

	/** Height of a contact thumbnail, in dp. */
	public static final int smallHeightDp = 50;

	/**
	 * Pixels for a size in dp, with the application's display density.
	 */
	public static int convertDipToPixels(int dp) {
		float density = OtcApplication.getInstance().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * The power of two by which to sample an image (bounds in options) so that it fits in
	 * reqWidth x reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		return HttpDocumentImageDownloader.calculateInSampleSize(options, reqWidth, reqHeight);
	}
}
