package com.lorrero.otc.utils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.Calendar;
import java.util.Date;

/**
 * A section header of the wall. A separator is greater than another when its section is shown
 * above the other's.
 */
public class ListSeparator implements Comparable<ListSeparator> {

	private final DateGroup dateGroup;

	public ListSeparator(DateGroup dateGroup) {
		this.dateGroup = dateGroup;
	}

	/**
	 * The section of an item: conversations have their own; an upcoming meeting goes by the day it
	 * begins on, from today on; any other item by the day it began on, from today back.
	 */
	public ListSeparator(WallItem item) {
		if (item instanceof Conversation) {
			dateGroup = DateGroup.CONVERSATION;
		} else if (isUpcoming(item)) {
			dateGroup = upcomingGroup(item.getBeginDate());
		} else {
			dateGroup = pastGroup(item.getBeginDate());
		}
	}

	public DateGroup getDateGroup() {
		return dateGroup;
	}

	@Override
	public int compareTo(ListSeparator other) {
		return other.dateGroup.ordinal() - dateGroup.ordinal();
	}

	@Override
	public String toString() {
		return OtcApplication.getInstance().getString(dateGroup.labelId);
	}

	/**
	 * Where the wall keeps the item: an active meeting, or one not expired that has not ended, is
	 * upcoming.
	 */
	private static boolean isUpcoming(WallItem item) {
		if (!(item instanceof MeetingWallItem)) {
			return false;
		}
		MeetingItem.MeetingState state = ((MeetingWallItem) item).getMeetingItem().getState();
		return state == MeetingItem.MeetingState.ACTIVE
				|| (state != MeetingItem.MeetingState.EXPIRED && !item.getEndDate().before(new Date()));
	}

	private static DateGroup upcomingGroup(Date begin) {
		if (begin.before(dayStart(1))) {
			return DateGroup.LATER_TODAY;
		} else if (begin.before(dayStart(2))) {
			return DateGroup.TOMORROW;
		} else if (begin.before(weekStart(1))) {
			return DateGroup.LATER_THIS_WEEK;
		} else if (begin.before(weekStart(2))) {
			return DateGroup.NEXT_WEEK;
		}
		return DateGroup.LATER;
	}

	private static DateGroup pastGroup(Date begin) {
		if (!begin.before(dayStart(0))) {
			return DateGroup.TODAY;
		} else if (!begin.before(dayStart(-1))) {
			return DateGroup.YESTERDAY;
		} else if (!begin.before(weekStart(0))) {
			return DateGroup.THIS_WEEK;
		} else if (!begin.before(weekStart(-1))) {
			return DateGroup.LAST_WEEK;
		}
		return DateGroup.OLDER;
	}

	/** Midnight starting the day that is days after today. */
	private static Date dayStart(int days) {
		Calendar day = today();
		day.add(Calendar.DAY_OF_YEAR, days);
		return day.getTime();
	}

	/** Midnight starting the week that is weeks after this one. */
	private static Date weekStart(int weeks) {
		Calendar day = today();
		day.set(Calendar.DAY_OF_WEEK, day.getFirstDayOfWeek());
		day.add(Calendar.WEEK_OF_YEAR, weeks);
		return day.getTime();
	}

	private static Calendar today() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}
}
