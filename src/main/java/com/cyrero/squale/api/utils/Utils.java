/*
 * Two Android helpers: one compares the running API level with a required one, and one copies an
 * app asset to a file through a buffer, logging failures instead of throwing.
 */
package com.cyrero.squale.api.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Utils {
	private static final String TAG = "Squale Interface";

	public static boolean isApiCompatible(int apiLevel) {
		// Equal levels pass: SDK 23 with apiLevel 23 gives true.
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * Copies an asset of the application to a file; a missing asset is logged and skipped.
	 */
	public static void copyFromAssetsToStorage(Context context, String assetPath, String destinationFile) {
		// Both streams close, in reverse order, even when the copy fails part way.
		try (InputStream in = context.getAssets().open(assetPath);
			 OutputStream out = new FileOutputStream(destinationFile)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			Log.w(TAG, "copyFromAssetsToStorage " + assetPath + " -> " + destinationFile + " failed: " + e.getMessage());
		}
	}
}
