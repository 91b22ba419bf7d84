/*
 * Builds a text summary of the device's build properties and Android version from
 * android.os.Build, either on one line for log traces or as a titled multi-line block for mail
 * bodies.
 */
package com.lorrero.otc.utils.log;

public class DeviceInfo {



	public static String toShortString() {
        return buildDeviceInfo( "", "   ");
	}

	public static String toLongString() {
		return buildDeviceInfo( "Device infos : ", "\n");
	}


	/**
	 * Every entry is prefixed by sep, so the result is title, then sep, then the first entry; the
	 * doubled sep before the Android version leaves a blank line in the long form.
	 */
	private static String buildDeviceInfo(String title, String sep) {

		// Ajout version SDK

		String info = title +
	        sep + "Model Number : " + android.os.Build.MODEL +
			sep + "Board : " + android.os.Build.BOARD +
			sep + "Brand : " + android.os.Build.BRAND +
			sep + "Display : " + android.os.Build.DISPLAY +
			sep + "FingerPrint : " + android.os.Build.FINGERPRINT +
			sep + "ID : " + android.os.Build.ID +
			sep + "TAGS : " + android.os.Build.TAGS +
			sep + "Type : " + android.os.Build.TYPE +
			sep + sep + "Android Version : " + android.os.Build.VERSION.RELEASE +
			sep + "API Level : " + android.os.Build.VERSION.SDK_INT +
			sep + "CodeName : " + android.os.Build.VERSION.CODENAME +
			sep + "IncrementalL : " + android.os.Build.VERSION.INCREMENTAL;
		return info;
	}

}
