package com.cyrero.squale.api.utils;

/**
 * Sections and levels of the messages handed to the native stack's log (SqualeServiceImpl.print).
 */
public final class LogUtils {
	public static final String SECTION_VOIP_ABERS_BT = "VOIP.ABERS.BT";
	public static final String SECTION_VOIP_ABERS_NETWORK = "VOIP.ABERS.NETWORK";

	public static final int LOG_TRACE = 0;
	public static final int LOG_DEBUG = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_WARN = 3;
	public static final int LOG_ERROR = 4;
}
