package com.lorrero.otc.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Compares dates with a reference date.
 */
public class DateConverter {

	private static final long DAY_MS = 24 * 60 * 60 * 1000L;

	private final Date reference;

	public DateConverter(Date reference) {
		this.reference = reference;
	}

	/**
	 * True when the reference date is on the current day.
	 */
	public boolean isToday() {
		Calendar now = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(reference);
		return now.get(Calendar.YEAR) == day.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * True when the date is within the 24 hours that follow the reference date (upcoming).
	 */
	public boolean isWithin24hour(Date date) {
		long delay = date.getTime() - reference.getTime();
		return delay >= 0 && delay <= DAY_MS;
	}
}
