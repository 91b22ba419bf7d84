package com.lorrero.otc.utils;

import com.lorrero.otc.R;

/**
 * The sections of the wall, in the order they are shown, from the top: the upcoming meetings
 * (FUTURE, then by day, the latest first), the conversations in progress, the past items (PAST,
 * then by day, the latest first).
 */
public enum DateGroup {
	FUTURE(R.string.wall_separator_future),
	LATER(R.string.wall_separator_later),
	NEXT_WEEK(R.string.wall_separator_next_week),
	LATER_THIS_WEEK(R.string.wall_separator_this_week),
	TOMORROW(R.string.wall_separator_tomorrow),
	LATER_TODAY(R.string.wall_separator_today),
	CONVERSATION(R.string.wall_separator_conversation),
	PAST(R.string.wall_separator_past),
	TODAY(R.string.wall_separator_today),
	YESTERDAY(R.string.wall_separator_yesterday),
	THIS_WEEK(R.string.wall_separator_this_week),
	LAST_WEEK(R.string.wall_separator_last_week),
	OLDER(R.string.wall_separator_older);

	/** The label shown on the separator. */
	final int labelId;

	private DateGroup(int labelId) {
		this.labelId = labelId;
	}
}
