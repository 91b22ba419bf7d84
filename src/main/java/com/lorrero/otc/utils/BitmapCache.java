package com.lorrero.otc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Memory cache of the big contact photos. A photo is either a file saved on the device (the OT
 * photo) or a photo of the native contacts, given by its content uri (isNative). A file is cached
 * with its modification time, so a photo saved again is read again.
 */
public class BitmapCache {

	private static final String TAG = "BitmapCache";

	private final LruCache<String, Bitmap> cache;
	private final Set<String> loading = new HashSet<String>();

	public BitmapCache() {
		// an eighth of the memory the application may use, counted in kB
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * The photo, read now if it is not in the cache; null when there is none.
	 */
	public Bitmap getFile(String uri, boolean isNative) {
		String key = key(uri, isNative);
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			bitmap = decode(uri, isNative);
			if (bitmap != null) {
				cache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The photo if it is in the cache. Otherwise null, and the photo is read in the background;
	 * once read, the contact is told that its photo changed.
	 */
	public Bitmap getBitmap(final String uri, final Contact contact, final boolean isNative) {
		final String key = key(uri, isNative);
		Bitmap bitmap = cache.get(key);
		if (bitmap == null) {
			synchronized (loading) {
				if (!loading.add(key)) {
					return null;
				}
			}
			OtcApplication.getInstance().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					Bitmap read = decode(uri, isNative);
					if (read != null) {
						cache.put(key, read);
					}
					synchronized (loading) {
						loading.remove(key);
					}
					if (read != null) {
						OtcApplication.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								contact.notifyPhotoChanged();
							}
						});
					}
				}
			});
		}
		return bitmap;
	}

	private String key(String uri, boolean isNative) {
		return isNative ? uri : uri + "@" + new File(uri).lastModified();
	}

	private Bitmap decode(String uri, boolean isNative) {
		Bitmap bitmap = null;
		try {
			if (isNative) {
				InputStream in = OtcApplication.getInstance().getContentResolver().openInputStream(Uri.parse(uri));
				if (in != null) {
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				}
			} else {
				bitmap = BitmapFactory.decodeFile(uri);
			}
		} catch (Exception e) {
			OLog.getLogger().warn(TAG, "cannot read photo " + uri + ": " + e.toString());
		}
		return bitmap;
	}
}
