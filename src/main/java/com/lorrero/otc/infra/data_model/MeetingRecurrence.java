/*
 * Holds one meeting's recurrence rule and its computed occurrences. The type string picks daily,
 * weekly, monthly or monthly_by_week, and the interval, day flags, month day and week rank are
 * read according to that type. Each typed setter writes the type and its own fields. The is*
 * predicates classify the rule from the type and the day flags, so a weekly rule with exactly
 * Monday to Friday counts as daily. Week rank and weekday are converted to and from the app's
 * localized strings, so the getters and setters must use the same string resources. Occurrence
 * turns timestamps in seconds into Dates.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

import java.util.Calendar;
import java.util.Date;

public class MeetingRecurrence {
	final static String TAG = "MeetingRecurrence";

	/**
	 * Size of the occurrences array; MeetingWallItem scans exactly this many entries.
	 */
	public final static int MAX_OCCURRENCE = 10;
	public final static int MAX_DAY_LIST = 7;

	/**
	 * Day constants index into weekDays with Sunday at 0, so any array given to setDaylist needs
	 * at least seven entries.
	 */
	public final static int SUNDAY = 0;
	public final static int MONDAY = 1;
	public final static int TUESDAY = 2;
	public final static int WEDNESDAY = 3;
	public final static int THURSDAY = 4;
	public final static int FRIDAY = 5;
	public final static int SATURDAY = 6;
	
	//DATA MODEL
	// "daily", "weekly", "monthly" or "monthly_by_week"
	String type = "";
	
	/**
	 * One interval field shared by every rule type; the daily, weekly and monthly getters all
	 * return this same value.
	 */
	int recurrenceInterval = 1;
	
	//weekly and monthly
	boolean[] weekDays = new boolean[MAX_DAY_LIST];

	//monthy
	int monthDay;
	/**
	 * Holds 1 to 4 for first to fourth, and 5 for the "last" string.
	 */
	int weekRank;
	
	long duration;
	Occurrence[] occurrences;

	private Calendar endDate;
	/**
	 * Stays -1 until setEndDate(int) stores a count.
	 */
	private int endAfterCount = -1;
	
	public MeetingRecurrence()
	{			
		// Monday alone starts selected, so a fresh object gives a non-empty weekday for
		// getMonthyRecurrenceByWeekDay.
		for (int i=0 ; i<MAX_DAY_LIST ; i++)
		{
			weekDays[i] = false;
		}		
		weekDays[MONDAY] = true;
		monthDay = 1;
		weekRank = 1;

		duration = 60*60;
		occurrences = new Occurrence[MAX_OCCURRENCE];
		for (int i=0 ; i<MAX_OCCURRENCE ; i++)
		{
			occurrences[i] = new Occurrence();
		}
		// Default end is now plus the maximum recurring duration, moved back to 00:00:00 of that
		// day, then minus one second. Example: a maximum of 30 days at 10:00 gives day+30
		// 00:00:00, then 23:59:59 on day+29.
		endDate = Calendar.getInstance();
		int max = OtcApplication.getMeetingMgr().getMaxConferenceDurationRecurring();
		endDate.add(Calendar.SECOND, max);
		endDate.set(Calendar.HOUR_OF_DAY, 0);
		endDate.set(Calendar.MINUTE, 0);
		endDate.set(Calendar.SECOND, 0);
		endDate.add(Calendar.SECOND, -1);
		endAfterCount = -1;
	}

	public void setDailyRecurrence(int iInterval)
	{
		type = "daily";
		recurrenceInterval = iInterval;
		// Day flags are cleared so an earlier weekly selection cannot make isWeekdaysOnly true.
		for (int i=0 ; i<MAX_DAY_LIST ; i++)
		{
			weekDays[i] = false;
		} 
	}
	
	public void setEveryWeekDayRecurrence()
	{
		type = "weekly";
		recurrenceInterval = 1;
		for (int i=0 ; i<MAX_DAY_LIST ; i++)
		{
			weekDays[i] = true;
		} 		
		// Monday to Friday set with both weekend days clear is exactly what isWeekdaysOnly tests,
		// so isDaily becomes true and isWeekly false.
		weekDays[SATURDAY] = false;
		weekDays[SUNDAY] = false;	
	}
	

	private boolean isWeekdaysOnly()
	{
		// True only when all five weekdays are set and Saturday and Sunday are both clear.
		return !(weekDays[SUNDAY] || weekDays[SATURDAY] || !weekDays[MONDAY] || !weekDays[TUESDAY] || !weekDays[WEDNESDAY] || !weekDays[THURSDAY] || !weekDays[FRIDAY]);
	}

	
	/*
	 * 	
	 * @param iInterval
	 * @param isMonday
	 * @param isTuesday
	 * @param isWednesday
	 * @param isThursday
	 * @param isFriday
	 * @param isSaturday
	 * @param isSunday
	 */
	public void setWeeklyRecurrence(int iInterval, boolean isMonday, boolean isTuesday, boolean isWednesday, boolean isThursday, boolean isFriday, boolean isSaturday, boolean isSunday)
	{
		type = "weekly";
		recurrenceInterval = iInterval;
		weekDays[SUNDAY]    = isSunday;
		weekDays[MONDAY]    = isMonday;
		weekDays[TUESDAY]   = isTuesday;
		weekDays[WEDNESDAY] = isWednesday;
		weekDays[THURSDAY]  = isThursday;
		weekDays[FRIDAY]    = isFriday;
		weekDays[SATURDAY]  = isSaturday;
	}

	public void setMonthlyRecurrence(int imonthday, int iInterval)
	{
		type = "monthly";
		monthDay = imonthday;
		recurrenceInterval = iInterval;
	}	
	
	public void setMonthlyRecurrenceByWeek(String iweekRank, String idayRank, int iInterval)
	{
		type = "monthly_by_week";
		recurrenceInterval = iInterval;
		// The rank is set first, then the day. The day setter clears every flag before setting
		// one, so at most one day stays selected.
		setMonthyRecurrenceByWeekRank(iweekRank);
		setMonthyRecurrenceByWeekDay(idayRank);
	}
	

	
	// NOT YET USED
	public void setRange(int iEndRecurrencePeriod)
	{
	}
	public void setRange(String iEndRecurrenceDate)	
	{
		
	}
	
	public boolean isEveryWeekDayReccurrence()
	{
		boolean ret = false;
		// Only a weekly type can count as every weekday; a daily type gives false here even though
		// isDaily is true.
		if (type.equalsIgnoreCase("weekly"))
		{
			ret = isWeekdaysOnly();
		}
		return ret;
	}
	
	public int getDailyReccurrence()
	{
		return recurrenceInterval;
	}
	
	public int getWeeklyReccurrenceInterval()
	{
		return recurrenceInterval;
	}
	
	public boolean[] getWeeklyReccurrence()
	{
		// Returns the live array, so a caller's edits change this rule directly.
		return weekDays;
	}
	

	public int getMonthyReccurrenceDay()
	{

		return monthDay;
	}
	public int getMonthyReccurrenceMonth()
	{
		return recurrenceInterval;
	}
	
	public int getMonthyReccurrenceByWeekMonth()
	{
		return recurrenceInterval;
	}
	
	public String getMonthyRecurrenceByWeekRank()
	{
		String sret = "";
		// An out-of-range rank is logged, reset to 1 and reported as "first", so later reads agree
		// with the returned text.
		switch(weekRank){
		case 1:
			sret = OtcApplication.getInstance().getString(R.string.first);
			break;
		case 2:
			sret = OtcApplication.getInstance().getString(R.string.second);
			break;
		case 3:
			sret = OtcApplication.getInstance().getString(R.string.third);
			break;
		case 4:
			sret = OtcApplication.getInstance().getString(R.string.fourth);
			break;
		case 5:
			sret = OtcApplication.getInstance().getString(R.string.last);
			break;
		default:
			sret = OtcApplication.getInstance().getString(R.string.first);
			OLog.getLogger().error(TAG, "Bad rank: " + weekRank);
			weekRank = 1;
			break;
		}
		
		return  sret;
	}

	public void setMonthyRecurrenceByWeekRank(String iweekRank)
	{
		// The match ignores case and compares against the localized strings. An unmatched string
		// only logs and leaves weekRank unchanged.
		if (iweekRank.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.first))) 
		{
			weekRank = 1;
		}
		else if (iweekRank.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.second))) 
		{
			weekRank = 2;
		}
		else if (iweekRank.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.third))) 
		{
			weekRank = 3;
		}
		else if (iweekRank.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.fourth))) 
		{
			weekRank = 4;
		}
		else if (iweekRank.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.last))) 
		{
			weekRank = 5;
		}
		else
		{
			OLog.getLogger().error(TAG, "Bad rank String : " + iweekRank);
		}
	}
	
	public String getMonthyRecurrenceByWeekDay()
	{
		String sret = "";
		
		// The first set flag wins, checked from Monday through Saturday and then Sunday. With no
		// flag set, the result is an empty string.
		if (weekDays[MONDAY]) 
		{
			sret = OtcApplication.getInstance().getString(R.string.monday);

		}
		else if (weekDays[TUESDAY])
		{
			sret = OtcApplication.getInstance().getString(R.string.tuesday);
		}
		else if (weekDays[WEDNESDAY])
		{
			sret = OtcApplication.getInstance().getString(R.string.wednesday);				
		}
		else if (weekDays[THURSDAY])
		{
			sret = OtcApplication.getInstance().getString(R.string.thursday);
		}
		else if (weekDays[FRIDAY])
		{
			sret = OtcApplication.getInstance().getString(R.string.friday);	
		}
		else if (weekDays[SATURDAY])
		{
			sret = OtcApplication.getInstance().getString(R.string.saturday);
		}
		else if (weekDays[SUNDAY])
		{
			sret = OtcApplication.getInstance().getString(R.string.sunday);
		}
		else
		{
			OLog.getLogger().error(TAG, "Bad week day: " + weekRank);
		}
		return sret;
	}
	
	
	
	
	
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public int getInterval()
	{
		return recurrenceInterval;
	}
	public void setInterval(int interval)
	{
		this.recurrenceInterval = interval;
	}
	public boolean[] getDaylist()
	{
		return weekDays;
	}
	public void setDaylist(boolean[] daylist)
	{
		// Stores the caller's array itself, not a copy.
		this.weekDays = daylist;
	}
	public int getRecurrence_date()
	{
		return monthDay;
	}
	public void setRecurrence_date(int recurrence_date)
	{
		this.monthDay = recurrence_date;
	}
	public Occurrence[] getOccurrence()
	{
		return occurrences;
	}
	public void setOccurrence(Occurrence[] occurrence)
	{
		this.occurrences = occurrence;
	}
	public long getDuration()
	{
		return duration;
	}
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	public void setRecurrence_week(int recurrence_week)
	{
		this.weekRank = recurrence_week;
	}
	public int getRecurrence_week()
	{
		return weekRank;
	}


	public boolean isValid()
	{
		boolean ret = true;
		return ret;
	}
	public boolean isDaily()
	{
		// A daily rule, or a weekly rule limited to Monday to Friday.
		boolean ret = type.equalsIgnoreCase("daily") || (type.equalsIgnoreCase("weekly") && isWeekdaysOnly());
		return ret;
	}
	public boolean isWeekly()
	{
		// Excludes the Monday-to-Friday case, so a weekly rule is either weekly or daily, never
		// both.
		boolean ret = type.equalsIgnoreCase("weekly") && !isWeekdaysOnly();
		return ret;
	}
	public boolean isMonthly()
	{
		boolean ret = type.equalsIgnoreCase("monthly") || type.equalsIgnoreCase("monthly_by_week");
		return ret;
	}
	public boolean isMonthlyRecurrenceByWeek()
	{
		boolean ret = type.equalsIgnoreCase("monthly_by_week");
		return ret;
	}
	
	/**
	 * Inner (non-static) class, so each Occurrence needs an enclosing MeetingRecurrence. Both
	 * dates are null until set.
	 */
	public class Occurrence{
		
		Date beginDate=null;
		Date endDate=null;

		public Date getBeginDate()
		{
			return beginDate;
		}
		// timestamp in seconds
		public void setBeginDate(String ibeginDate)
		{
			// An empty string leaves the date unchanged. Otherwise the seconds are scaled to
			// milliseconds: "90" becomes 90000 ms.
			if (!ibeginDate.isEmpty()){
				beginDate = new Date(Long.parseLong(ibeginDate)*1000L);
			}
		}
		public Date getEndDate()
		{
			return endDate;
		}
		// timestamp in seconds
		public void setEndDate(String iEndDate)
		{
			if (!iEndDate.isEmpty()){
				endDate = new Date(Long.parseLong(iEndDate)*1000L);
			}
		}

		public boolean isValid()
		{
			// Valid only after both the begin and the end timestamp have been parsed.
			return !(beginDate==null || endDate==null);
		}
	}

	///////////////////// END DATA MODEL

	public void setWeeklyRecurrenceDays(boolean isMonday, boolean isTuesday, boolean isWednesday, boolean isThursday, boolean isFriday, boolean isSaturday, boolean isSunday)
	{
		// Same as setWeeklyRecurrence, but the interval is left as it was.
		type = "weekly";
		weekDays[SUNDAY]    = isSunday;
		weekDays[MONDAY]    = isMonday;
		weekDays[TUESDAY]   = isTuesday;
		weekDays[WEDNESDAY] = isWednesday;
		weekDays[THURSDAY]  = isThursday;
		weekDays[FRIDAY]    = isFriday;
		weekDays[SATURDAY]  = isSaturday;
	}
	
	public boolean isValidWeekly()
	{
		// True when at least one day is selected.
		return !(!weekDays[SUNDAY]  && !weekDays[MONDAY] && !weekDays[TUESDAY] && !weekDays[WEDNESDAY] && !weekDays[THURSDAY] && !weekDays[FRIDAY] && !weekDays[SATURDAY]);
	}	
	
	public void setMonthyRecurrenceByWeekDay(String isWeekDays)
	{
		for(int i=0; i<MAX_DAY_LIST ; i++)
		{
			weekDays[i] = false;
		}


		if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.monday)))
		{
			weekDays[MONDAY] = true;
		}
		else if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.tuesday)))
		{
			weekDays[TUESDAY] = true;
		}
		else if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.wednesday)))
		{
			weekDays[WEDNESDAY] = true;				
		}
		else if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.thursday)))
		{
			weekDays[THURSDAY] = true;
		}
		else if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.friday)))

		{
			weekDays[FRIDAY] = true;	
		}
		else if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.saturday)))
		{
			weekDays[SATURDAY] = true;
		}
		else if (isWeekDays.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.sunday)))
		{
			weekDays[SUNDAY] = true;
		}
		else
		{
			OLog.getLogger().error(TAG, "Bad month week day: " + isWeekDays);
		}
		
	}

	public void setMonthyRecurrenceByWeekMonth(int iInterval)
	{
		// Changes only the type and interval; the rank and day set earlier are kept.
		type = "monthly_by_week";
		recurrenceInterval = iInterval;
	}

	/**
	 * Starts from now and stores the count in endAfterCount. The unit depends on the
	 * classification: months for monthly, weeks for weekly or every weekday, days for daily.
	 * Example: weekly with 3 gives now plus three weeks. The every-weekday test comes before
	 * isDaily, which would also match that case. With an unknown type, no branch matches and the
	 * end date stays now.
	 */
	public void setEndDate(int month){
		this.endDate = Calendar.getInstance();
		this.endAfterCount = month;
		if (isMonthly()){
			this.endDate.add(Calendar.MONTH, month);
		}else if (isWeekly()){
			this.endDate.add(Calendar.WEEK_OF_YEAR, month);
		}else if (isEveryWeekDayReccurrence()){
			this.endDate.add(Calendar.WEEK_OF_YEAR, month);
		}else if (isDaily()){
			this.endDate.add(Calendar.DAY_OF_MONTH, month);
		}
	}

	public void setEndDate(Calendar endDate){
		this.endDate = endDate;
	}

	// timestamp in seconds
	public void setEndDate(String timestamp){
		// An empty string keeps the current end date; otherwise the seconds are scaled to
		// milliseconds.
		if (!timestamp.isEmpty()){
			this.endDate = Calendar.getInstance();
			this.endDate.setTimeInMillis(Long.parseLong(timestamp)*1000L);
		}
	}

	public int getEndAfer(){
		return this.endAfterCount;
	}

	public Calendar getEndDate(){
		return this.endDate;
	}
	
	public void processNewDate() {

		
	}

	
	public void setDefautDailyRecurrence()
	{
		setDailyRecurrence(1);
	}
	
	public void setDefautWeeklyRecurrence()
	{
		// No day is selected, so isValidWeekly stays false until days are chosen.
		setWeeklyRecurrence(1, false, false, false, false, false, false, false);
	}
	
	public void setDefautMonthlyRecurrence()
	{
		setMonthlyRecurrence(1, 1);
	}
}
