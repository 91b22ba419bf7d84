package com.lorrero.otc.gui.actionbar;

// each bit represents (part of) information that we may need to display in the actionBar
// We use a flag as parameter of the setFields() function in order to define what fields we want to display in the actionBar
public class AbField {
	/**
	 * Each value is a distinct power of two, so fields can be ORed into one flag word and tested
	 * with a bitwise AND.
	 */
	public static final int AB_FILTER = 1;
	public static final int AB_TITLE = 2;
	public static final int AB_SPEAKER = 4;
	public static final int AB_TIMER = 8;
	public static final int AB_CONVERSATION_BUTTONS = 16;
	public static final int AB_OFFLINE_ACTIONS_IN_BAR = 32;
	public static final int AB_OFFLINE_ACTIONS_IN_OVERFLOW = 64;
	/**
	 * A test against this mask is true if either placement bit is set, e.g. 32, 64 or 96.
	 */
	public static final int AB_OFFLINE_ACTIONS = AB_OFFLINE_ACTIONS_IN_OVERFLOW | AB_OFFLINE_ACTIONS_IN_BAR;
	public static final int AB_MEETING_EDITION_BUTTONS = 128;
	public static final int AB_HELP_BUTTONS = 256;
	public static final int AB_COPY_IM_CLIPBOARD = 512;
	public static final int AB_QUALITY_INDICATOR = 1024;
}
