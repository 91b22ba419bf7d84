/*
 * Uploads a Bitmap as a JPEG avatar to the ACS user-settings endpoint. The constructor builds the
 * URL from the "Teamwork ACS" server information and picks a file name; if that information is
 * missing or the URL is malformed, url stays null and run does nothing. uploadPhoto builds the
 * multipart body in memory through HttpURLConnectionHelper, adds cookies and Basic auth, sends it
 * with a fixed length and logs the response. No result goes back to the caller.
 */
package com.lorrero.otc.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.ServerInformation;
import com.lorrero.otc.utils.http.HttpURLConnectionHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

public class UploadPhotoTask implements Runnable {

	private final String TAG = this.getClass().getSimpleName();

	private final Bitmap photo;
	private String avatarFileName;
	/**
	 * Stays null when the server information or URL is unusable, which makes run skip the upload.
	 */
	private URL url = null;
	boolean includeAvatarName;

	public UploadPhotoTask(Bitmap photo, boolean includeAvatarName) {
		this.photo = photo;
		this.includeAvatarName = includeAvatarName;

		ServerInformation si = OtcApplication.getConnectionMgr().getServerInformation("Teamwork ACS");

		if (si != null) {
			// With an empty port the colon is left out, so the URL falls back to the protocol's
			// default port.
			String acsUrl = si.getProtocol() + "://" + si.getHostname() + (si.getPort().isEmpty() ? "" : ":" + si.getPort());
			String urlSetting = acsUrl + "/cgi-bin/vcs_user_settings";
			try {
				Date now = new Date();
				url = new URL(urlSetting);

				// The name is "avatar", the OT login and the current Date's hashCode, which is
				// derived from its millisecond time, so tasks created at different moments usually
				// get different names.
				avatarFileName = "avatar" + OtcApplication.getInstance().getUser_2().getOtLogin()
						+ now.hashCode();

				avatarFileName += ".jpeg";
				OLog.getLogger().debug(TAG, "URL = "  + urlSetting);
				OLog.getLogger().debug(TAG, "filename = " + avatarFileName.toString());
			} catch (NumberFormatException e) {
				OLog.getLogger().error(TAG, e.toString());
			} catch (MalformedURLException e) {
				OLog.getLogger().error(TAG, e.toString());
			}
		} else
			OLog.getLogger().error(TAG, "Failed to retrieve ACS url");
	}

	private String buildAuthHeader() {
		String s;

		s = OtcApplication.getInstance().getUser_2().getReverseLogin() + ":"
				+ OtcApplication.getInstance().getUser_2().getReversePassword();

		return new String(Base64.encode(s.getBytes(), Base64.NO_WRAP));
	}

	private void uploadPhoto(Bitmap photo, boolean includeAvatarName, URL url) {
		HttpURLConnection conn = null;
		ByteArrayOutputStream bao;
		try {
			conn = (HttpURLConnection) url.openConnection();

			bao = new ByteArrayOutputStream();
			conn.setRequestProperty("Content-Type", HttpURLConnectionHelper.getMultipartContentType());
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");

			HttpURLConnectionHelper helper = new HttpURLConnectionHelper(bao);
			// The "avatar" text field goes out only when requested, but the file part always
			// carries avatarFileName as its filename.
			if (includeAvatarName)
				helper.addStringMutlipartEntity("avatar", avatarFileName);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Encoded at JPEG quality 100 into a separate buffer, which is then added as the
			// "avatar_file" part.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);

			OLog.getLogger().verbose(TAG, "photo widht=" + String.valueOf(photo.getWidth()));
			OLog.getLogger().verbose(TAG, "photo height=" + String.valueOf(photo.getHeight()));
			OLog.getLogger().verbose(TAG, "photo byte count=" + String.valueOf(photo.getByteCount()));

			helper.addByteArrayMutlipartEntity("avatar_file", bos.toByteArray(), avatarFileName);
			helper.finishMultipart();

			// add cookie
			CookieManager cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
			
			HttpCookie cookie = new HttpCookie(url.toString(), android.webkit.CookieManager.getInstance().getCookie(url.toString()));
    		try {
				cookieManager.getCookieStore().add(url.toURI(), cookie);
			} catch (URISyntaxException e) {
				OLog.getLogger().error(TAG, "can't get the cookie for upload photo (" + e.toString() + ")");				
			}
    		
			conn.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url.toString()));
			conn.setRequestProperty("Authorization", "Basic " + buildAuthHeader());

			// The whole body is already in bao, so its size is the exact fixed length.
			conn.setFixedLengthStreamingMode(bao.size());
			conn.getOutputStream().write(bao.toByteArray());
			// Sends the body and waits for the status, which is only logged; a failed status is
			// not reported any further.
			int serverResponseCode = conn.getResponseCode();
			String serverResponseMessage = conn.getResponseMessage();
			OLog.getLogger().debug(TAG, "serverResponseCode= " + serverResponseCode + " serverResponseMessage= " + serverResponseMessage);

			conn.disconnect();
			bos.close();
			bao.close();
		} catch (FileNotFoundException e1) {
			OLog.getLogger().error(TAG, "File not found : (" + e1.toString() + ")");
		} catch (MalformedURLException e1) {
			OLog.getLogger().error(TAG, "MalformedURLException : (" + e1.toString() + ")");
		} catch (IOException e) {
			OLog.getLogger().error(TAG, "IOException : (" + e.toString() + ")");
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	public void run() {
		if (url != null)
			uploadPhoto(photo, includeAvatarName, url);
	}

}
