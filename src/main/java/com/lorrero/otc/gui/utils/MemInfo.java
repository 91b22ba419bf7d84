/*
 * Static helpers that read memory figures from ActivityManager, Runtime and Debug and turn them
 * into text. getMemInfo builds a multi-line report for an activity, logAllHeapUsage writes native
 * and Java heap figures as one verbose log line, and getMemoryUsage returns the Java heap total
 * and maximum. Each method creates its own DecimalFormat fixed at two fraction digits, so 12.5
 * prints as 12.50. Each also divides byte counts by 1024 * 1024 to get megabytes.
 */
package com.lorrero.otc.gui.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.lorrero.otc.common.tool.log.OLog;

import java.text.DecimalFormat;

public class MemInfo {

	private static final String TAG = MemInfo.class.getSimpleName();

	public static String getMemInfo(Activity activity) {

		ActivityManager am = (ActivityManager) activity.getSystemService(
				Context.ACTIVITY_SERVICE);
		DecimalFormat seperatedFormatter = new DecimalFormat();
		seperatedFormatter.setMaximumFractionDigits(2);
		seperatedFormatter.setMinimumFractionDigits(2);

		String info = "Memory Class =" + am.getMemoryClass() + "-"
				+ am.getLargeMemoryClass() + "Mb/app (normal-large heap)";
		ActivityManager.MemoryInfo mInfoDev = new ActivityManager.MemoryInfo();

		am.getMemoryInfo(mInfoDev);

		// Long division truncates here, so 1.9 Mb of available memory prints as 1Mb, unlike the
		// two-decimal figures below.
		info += "\navailable memory: " + (mInfoDev.availMem / (1024 * 1024))
				+ "Mb";

		// used starts at -1, so the report prints -1.00 if reading the Runtime figures throws
		// before it is computed.
		double free = 0, total = 0, used = -1, max = 0;
		try {
			Runtime runtime = Runtime.getRuntime();
			free = ((runtime.freeMemory() / (1024.0 * 1024.0)));
			total = (runtime.totalMemory() / (1024.0 * 1024.0));
			max = (runtime.maxMemory() / (1024.0 * 1024.0));
			// Used memory is the Runtime total minus free, so 64.00 total with 20.50 free gives
			// 43.50.
			used = total - free;
		} catch (Exception e) {
			e.printStackTrace();
		}

		info += "\nruntime\n free: " + seperatedFormatter.format(free) + "Mb\n"
				+ " total: " + seperatedFormatter.format(total) + "Mb\n used : "
				+ seperatedFormatter.format(used) + "Mb\n max: "
				+ seperatedFormatter.format(max) + "Mb\n";

		Double allocatedByteNative = Debug.getNativeHeapAllocatedSize()
				/ (1024.0 * 1024.0);
		Double heapNative = Debug.getNativeHeapSize() / (1024.0 * 1024.0);
		// The native figures are the free, allocated and total native heap sizes from Debug, in
		// that order.
		info += "\n freeHeapSize: "
				+ seperatedFormatter.format(Debug.getNativeHeapFreeSize()
						/ (1024.0 * 1024.0)) + "Mb"
				+ "\n allocatedHeapSize: "
				+ seperatedFormatter.format(allocatedByteNative) + "Mb"
				+ "\n availableHeapSize : "
				+ seperatedFormatter.format(heapNative) + "Mb";

		return info;
	}

	/**
	 * Logs the <b>current</b> allocated, total and free native heap memory,
	 * and the total, max and free java heap memory
	 */
	public static void logAllHeapUsage() {

		double nativeHeapSize = Debug.getNativeHeapAllocatedSize()
				/ (1024.0 * 1024.0);
		double heapSize = Debug.getNativeHeapSize() / (1024.0 * 1024.0);
		double heapFree = Debug.getNativeHeapFreeSize() / (1024.0 * 1024.0);

		DecimalFormat seperatedFormatter = new DecimalFormat();
		seperatedFormatter.setMaximumFractionDigits(2);
		seperatedFormatter.setMinimumFractionDigits(2);

		// megs equals 1024 * 1024, the same divisor used for the native figures.
		final double megs = 1048576.0;

		// allocLoc holds the total, allocLocM the maximum and allocLocMa the free Java heap, all
		// in megabytes.
		double allocLoc = Runtime.getRuntime().totalMemory() / megs;
		double allocLocM = Runtime.getRuntime().maxMemory() / megs;
		double allocLocMa = Runtime.getRuntime().freeMemory() / megs;

		OLog.getLogger().verbose(TAG,
				" allocated native heap memory : "
						+ seperatedFormatter.format(nativeHeapSize) + "MB"
						+ " of " + seperatedFormatter.format(heapSize) + "MB"
						+ " (" + seperatedFormatter.format(heapFree) + "MB"
						+ " free) " + "allocated heap memory : "
						+ seperatedFormatter.format(allocLoc) + "MB" + " of "
						+ seperatedFormatter.format(allocLocM) + "MB" + " ("
						+ seperatedFormatter.format(allocLocMa) + "MB" + " free)");

	}

	/**
	 * Returns a string with the current total and max java heap memory
	 * 
	 * @return the formatted heap usage
	 */
	public static String getMemoryUsage() {
		DecimalFormat seperatedFormatter = new DecimalFormat();
		seperatedFormatter.setMaximumFractionDigits(2);
		seperatedFormatter.setMinimumFractionDigits(2);

		final double megs = 1048576.0;

		double allocLoc = Runtime.getRuntime().totalMemory() / megs;
		double allocLocM = Runtime.getRuntime().maxMemory() / megs;

		return " allocated heap memory : "
				+ seperatedFormatter.format(allocLoc) + "MB" + " of "
				+ seperatedFormatter.format(allocLocM) + "MB" + " ";
	}
}
