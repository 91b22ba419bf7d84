/*
 * Holds the data for one conference meeting: identifiers, owner and invitees, documents, access
 * codes, passwords, type, state and timing. The type is stored as text and mapped to MeetingType
 * when read, and the state is parsed from text without regard to case. The start date, the two
 * duration fields and nextEndDate are kept in step by setStartDate, setDuration and setRecurrence.
 * While the recurrent flag is set, the end date and duration are read from and written to the
 * MeetingRecurrence instead. Several checks read the signed-in user and the meeting manager from
 * OtcApplication, and the string methods use the application's date and time formats and string
 * resources.
 */
package com.lorrero.otc.infra.data_model;

import android.content.res.Resources;
import android.text.format.DateFormat;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.StringsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MeetingItem {
	public enum MeetingType {
		SCHEDULED,
		RESERVATIONLESS,
		RECORDING
	};

	public enum MeetingState {
		ACTIVE,
		INACTIVE,
		EXPIRED,
		UNKNOWN
	};

	/**
	 * Used as the log tag and as the label in toString.
	 */
	static final String TAG = "MeetingItem";
	String requestId;
	String id;
	String called;
	String subject;
	Contact owner;
	List<MeetingContact> listInvited;
	List<Document> listDocuments;
	List<Document> documentsUnderCreation;
	String start_utc; // start date in utc format
	String end_utc; // end date in utc format
	String timezone; // time zone id
	String type; // meeting type (scheduled, reservationless, recording)
	String profileId; // profile_id
	String vanity; // vanity_id
	MeetingState state; // Meeting state (ACTIVE, INACTIVE, EXPIRED or UNKNOWN)
	MeetingRecurrence recurrence;
	// 4 strings contenant le DTMF et les URL
	String accessCodesLeader;
	String accessCodesParticipant;
	String joinUrlsLeader;
	String joinUrlsParticipant;
	// 2 Calendar pour startDate et endDate
	Calendar startDate;
	/**
	 * End of the single occurrence. For recurrent meetings getEndDate reads the recurrence
	 * instead, but setStartDate and setRecurrence may still copy the recurrence end date into this
	 * field.
	 */
	Calendar nextEndDate;
	// Password
	String audioPassword;
	String webPassword;
	// Durée de la réunion
	int durationMinutes;
	int durationHour;
	// récurrent
	boolean recurrent;

	boolean modifyOrCreateDone = false;
	private boolean newMeeting = true;
	boolean outlookMeeting = false;
	boolean exchangeSynchroOn = false;


	/**
	 * Defaults give a scheduled, non-recurrent meeting in the device time zone that starts now and
	 * ends one hour later. This matches durationHour 1 and durationMinutes 0, so a later
	 * setStartDate keeps the one-hour length.
	 */
	public MeetingItem() {
		OLog.getLogger().verbose(TAG, "<leak-test>" + hashCode() + " constructor ");
		requestId = "";
		id = "";
		called = "";
		subject = "";
		owner = new Contact();
		listInvited = new ArrayList<MeetingContact>();
		listDocuments = new ArrayList<Document>();
		documentsUnderCreation = new ArrayList<Document>();
		start_utc = "";
		end_utc = "";
		timezone = TimeZone.getDefault().getID();
		type = "scheduled";
		profileId = "";
		vanity = "";
		state = MeetingState.UNKNOWN;
		OLog.getLogger().verbose(TAG, "meeting constructor '" + subject + "' setState : initial state is " + state);
		recurrence = new MeetingRecurrence();
		accessCodesLeader = "";
		accessCodesParticipant = "";
		joinUrlsLeader = "";
		joinUrlsParticipant = "";
		startDate = Calendar.getInstance(Locale.getDefault());
		nextEndDate = Calendar.getInstance(Locale.getDefault());
		nextEndDate.add(Calendar.HOUR_OF_DAY, 1);	// default end date: one hour after now
		audioPassword = "";
		webPassword = "";
		durationMinutes = 0;
		durationHour = 1;
		recurrent = false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		OLog.getLogger().verbose(TAG, "<leak-test>" + hashCode() + " finalize() (subject:" + subject + ")");
	}
	
	public MeetingState getState() {
		return state;
	}
	public String toString() {
		return "[" + TAG + ": " + "subject: '" + subject + "' startDate: " + startDate + " Owner: " + owner + "]";
	}

	/**
	 * The match ignores case and any other text, for example "running", gives UNKNOWN. A null
	 * argument throws NullPointerException because equalsIgnoreCase is called on it.
	 */
	public void setState(String state) {
		OLog.getLogger().verbose(TAG, "meeting '" + subject + "' setState('" + state + "')");
		if (state.equalsIgnoreCase("active"))
			this.state = MeetingState.ACTIVE;
		else if (state.equalsIgnoreCase("inactive"))
			this.state = MeetingState.INACTIVE;
		else if (state.equalsIgnoreCase("expired"))
			this.state = MeetingState.EXPIRED;
		else
			this.state = MeetingState.UNKNOWN;
	}

	public void setState(MeetingState state) {
		OLog.getLogger().verbose(TAG, "meeting '" + subject + "' setState(" + state + ")");
		this.state = state;
	}

	public String getCalled() {
		return called;
	}

	public void setCalled(String called) {
		this.called = called;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		OLog.getLogger().verbose(TAG, "<leak-test>" + hashCode() + " setSubject(" + subject + ")");
		this.subject = subject;
	}

	public Contact getOwner() {
		return owner;
	}

	public void setOwner(Contact owner) {
		this.owner = owner;
	}

	public List<MeetingContact> getListInvited() {
		return listInvited;
	}

	public void setListInvited(List<MeetingContact> listInvited) {
		this.listInvited = listInvited;
	}

	public String getStart_utc() {
        return start_utc;
	}

	public void setStart_utc(String start_utc) {
        this.start_utc = start_utc;
	}
	
	public String getEnd_utc() {
        return end_utc;
	}

	public void setEnd_utc(String end_utc) {
        this.end_utc = end_utc;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * Any text other than scheduled or recording maps to RESERVATIONLESS. After setType(String)
	 * with an unlisted value, getType can therefore return RESERVATIONLESS while isReservationLess
	 * returns false.
	 */
	public MeetingType getType() {
		if(type.equalsIgnoreCase("scheduled"))
			return MeetingType.SCHEDULED;
		else if(type.equalsIgnoreCase("recording"))
			return MeetingType.RECORDING;
		else
			return MeetingType.RESERVATIONLESS;
	}
	
	public void setType(MeetingType type) {
		if(type == MeetingType.RESERVATIONLESS)
			this.type = "reservationless";
		else if(type == MeetingType.RECORDING)
			this.type = "recording";
		else
			this.type = "scheduled";
	}
	
	/**
	 * Stores the raw text unchecked. getType and the is* checks compare it without regard to case.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	public String getStringType() {
		return type;
	}
	
	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profile) {
		this.profileId = profile;
	}

	public String getVanity() {
		return vanity;
	}

	public void setVanity(String vanity) {
		this.vanity = vanity;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public MeetingRecurrence getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(MeetingRecurrence recurrence) {
		this.recurrence = recurrence;
	}
	
	/**
	 * A freshly constructed item has an empty id, so it stays invalid until setId is given a
	 * non-empty value and the owner passes Contact.isValid.
	 */
	public boolean isValid() {
		if(!id.isEmpty() && owner != null && owner.isValid())
			return true;
		else
			return false;
	}

	public boolean hasOwnerWithValidPhoneNumber() {
		return (owner != null && !StringsUtil.isNullOrEmpty(owner.getPhoneNumber()));
	}
	
	
	public boolean isReservationLess() {
		if(type.equalsIgnoreCase("reservationless"))
			return true;
		else
			return false;
	}
	
	public boolean isRecording() {
		if(type.equalsIgnoreCase("recording"))
			return true;
		else
			return false;
	}
	
	public boolean isScheduled() {
		if(type.equalsIgnoreCase("scheduled"))
			return true;
		else
			return false;
	}
	
	public List<Document> getListDocuments() {
		return listDocuments;
	}

	public void setListDocuments(List<Document> listDocuments) {
		this.listDocuments = listDocuments;
	}

	public String getAccessCodesLeader() {
		return accessCodesLeader;
	}

	public void setAccessCodesLeader(String accessCodesLeader) {
		this.accessCodesLeader = accessCodesLeader;
	}

	public String getAccessCodesParticipant() {
		return accessCodesParticipant;
	}

	public void setAccessCodesParticipant(String accessCodesParticipant) {
		this.accessCodesParticipant = accessCodesParticipant;
	}

	public String getJoinUrlsLeader() {
		return joinUrlsLeader;
	}
	
	public void setJoinUrlsLeader(String joinUrlsLeader) {
		this.joinUrlsLeader = joinUrlsLeader;
	}

	public String getJoinUrlsParticipant() {
		return joinUrlsParticipant;
	}
	
	public void setJoinUrlsParticipant(String joinUrlsParticipant) {
		this.joinUrlsParticipant = joinUrlsParticipant;
	}

	public String getAudioPassword() {
		return audioPassword;
	}
	
	public void setAudioPassword(String audioPassword) {
		this.audioPassword = audioPassword;
	}

	public String getWebPassword() {
		return webPassword;
	}
	
	public void setWebPassword(String webPassword) {
		this.webPassword = webPassword;
	}
	
	public Calendar getStartDate() {
		return startDate;
	}
	
	/**
	 * The calendar is stored by reference. The end date is re-derived from it. Recurrent meetings
	 * copy the recurrence end date, and reservationless meetings leave nextEndDate unchanged.
	 * Otherwise the end is start plus durationHour and durationMinutes, in a new Calendar: with 1
	 * h 30 min and a start at 14:00, nextEndDate becomes 15:30.
	 */
	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
		if (isRecurrent()) {
			this.nextEndDate = recurrence.getEndDate();
		} else if(isReservationLess() == false) {
			long duration = TimeUnit.HOURS.toMillis(durationHour) + TimeUnit.MINUTES.toMillis(durationMinutes);
			long durationDate = startDate.getTimeInMillis() + duration;
			this.nextEndDate = Calendar.getInstance();
			this.nextEndDate.setTimeInMillis(durationDate);
		}
	}
	
	/**
	 * Unlike getNextEndDate, this follows the recurrent flag, so a recurrent meeting reports the
	 * recurrence end date.
	 */
	public Calendar getEndDate() {
		if (isRecurrent())
			return recurrence.getEndDate();
		else
			return this.nextEndDate;
	}
	
	public Calendar getNextEndDate() {
		return this.nextEndDate;
	}
	
	/**
	 * Routes the value the same way getEndDate reads it, so a value set here can be read back
	 * through getEndDate.
	 */
	public void setEndDate(Calendar endDate) {
		if (isRecurrent())
			recurrence.setEndDate(endDate);
		else
			this.nextEndDate = endDate;
	}

	public boolean isRecurrent() {
		return recurrent;
	}

	public boolean isDaily() {
		if(recurrent && recurrence != null && recurrence.isDaily())
			return true;
		else
			return false;
	}

	public boolean isWeekly() {
		if(recurrent && recurrence != null && recurrence.isWeekly())
			return true;
		else
			return false;
	}

	public boolean isMonthly() {
		if(recurrent && recurrence != null && recurrence.isMonthly())
			return true;
		else
			return false;
	}

	/**
	 * True if the user's setting demands a password or if either password is already non-empty.
	 * The Mandatory checks below read only the user's settings.
	 */
	public boolean isPasswordRequired() {
		if(OtcApplication.getInstance().getUser_2().isMeetingPasswordRequired() || !webPassword.isEmpty() || !audioPassword.isEmpty())
			return true;
		else
			return false;
	}

	// Check if user requires password
	public boolean isPasswordMandatory() {
		return OtcApplication.getInstance().getUser_2().isMeetingPasswordRequired();
	}

	// Check if user requires Audio password
	public boolean isAudioPasswordMandatory() {
		return OtcApplication.getInstance().getUser_2().isMeetingAudioPasswordRequired();
	}

	// Check if user requires Web password
	public boolean isWebPasswordMandatory() {
		return OtcApplication.getInstance().getUser_2().isMeetingWebPasswordRequired();
	}

	// Check the End type
	public boolean isEndBy() {
		// True for non-recurrent meetings, when no recurrence exists, or when the recurrence
		// reports -1 from getEndAfer.
		if (!recurrent || recurrence == null || recurrence.getEndAfer() == -1)
			return true;
		else
			return false;
	}
	
	// Get Max Date for Conference, from the start date
	public Calendar getMaxDateConference() {
		Calendar cCurrent = Calendar.getInstance();
		
		// Works on a copy of the start time so that the add and set calls below do not change
		// startDate.
		cCurrent.setTimeInMillis(getStartDate().getTimeInMillis());
		// Recurrent and reservationless limits are rounded down to the end of the previous day.
		// Start on day D at 10:00 with a limit of three days gives D+3 at 10:00, then D+3 at
		// 00:00:00, then D+2 at 23:59:59. If the type matches none of the three kinds, no limit is
		// added and the result equals the start.
		if(isRecurrent() == true || isReservationLess() == true) {
			if(isRecurrent() == true)
				cCurrent.add(Calendar.SECOND, OtcApplication.getMeetingMgr().getMaxConferenceDurationRecurring());
			else
				cCurrent.add(Calendar.SECOND, OtcApplication.getMeetingMgr().getMaxConferenceDurationReservationLess());
			
			cCurrent.set(Calendar.HOUR_OF_DAY, 0);
			cCurrent.set(Calendar.MINUTE, 0);
			cCurrent.set(Calendar.SECOND, 0);
			cCurrent.add(Calendar.SECOND, -1);
		}else if(isScheduled() == true)
			cCurrent.add(Calendar.SECOND, OtcApplication.getMeetingMgr().getMaxConferenceDurationScheduled());
		
		return cCurrent;
	}
	
	// Check if the end date is after max date
	public boolean isMaxDurationExceeded() {
		// Uses getEndDate, so for recurrent meetings the recurrence end date is compared with the
		// limit.
		if(getEndDate().after(getMaxDateConference()))
			return true;
		else
			return false;
	}
	
	// Get Max Date in user format
	public String getMaxDateConferenceString() {
		Calendar cMax = getMaxDateConference();
		// on récupère le format "Date" de l'application
		java.text.DateFormat myDate = DateFormat.getDateFormat(OtcApplication.getInstance());
		return myDate.format(cMax.getTime());
	}
	
	
	// Get meeting profile in local language
	public String getProfile() {
		// Maps the stored id to a localized label. An unrecognized id, including the empty
		// default, logs an error and falls back to the meeting label.
		String profile;
		if (profileId.equalsIgnoreCase("meeting"))
			profile = OtcApplication.getInstance().getString(R.string.meeting);
		else if (profileId.equalsIgnoreCase("webinar"))
			profile = OtcApplication.getInstance().getString(R.string.webinar);
		else if (profileId.equalsIgnoreCase("training"))
			profile = OtcApplication.getInstance().getString(R.string.training);
		else if (profileId.equalsIgnoreCase("conference_call"))
			profile = OtcApplication.getInstance().getString(R.string.conference_call);
		else {
			OLog.getLogger().error(TAG, "Bad profileId: " + profileId);
			profile = OtcApplication.getInstance().getString(R.string.meeting);
		}
		return profile;
	}
	
	// Set profile (from local language)
	public void setProfile(String profileString) {
		// This is the reverse of getProfile, matched against labels in the current language. A
		// label from another language, or any unknown text, logs an error and stores "meeting".
		if(profileString.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.meeting)))
			profileId = "meeting";
		else if (profileString.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.webinar)))
			profileId = "webinar";
		else if (profileString.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.training)))
			profileId = "training";
		else if (profileString.equalsIgnoreCase(OtcApplication.getInstance().getString(R.string.conference_call)))
			profileId = "conference_call";
		else {
			profileId = "meeting";
			OLog.getLogger().error(TAG, "Bad profile: " + profileString);
		}
	}

	// Get StartDate As String
	public String getStartDateString() {
		java.text.DateFormat myDate = DateFormat.getDateFormat(OtcApplication.getInstance());
		return myDate.format(startDate.getTime());
	}
	
	// Get EndDate As String
	public String getEndDateString() {
		java.text.DateFormat myDate = DateFormat.getDateFormat(OtcApplication.getInstance());
		return myDate.format(getEndDate().getTime());
	}
	
	// Get Start Hour As String
	public String getStartHourString() {
		java.text.DateFormat myDate = DateFormat.getTimeFormat(OtcApplication.getInstance());
		return myDate.format(startDate.getTime());
	}


	// Get Duration (seconds)
	public long getDuration() 
	{
		// Result is in seconds and comes from the recurrence when recurrent. Otherwise it is end
		// minus start: 10:00 to 11:45 gives 6300. An end before the start logs an error and
		// returns 0.
		long duration = 0;
		if(isRecurrent())
			duration = recurrence.getDuration();  
		else
		{
			long diff = nextEndDate.getTimeInMillis() - startDate.getTimeInMillis();
			if (diff>=0)
			{
				duration = TimeUnit.MILLISECONDS.toSeconds(diff);
			}
			else
			{
				OLog.getLogger().error(TAG, "Duration problem endDate: "+ nextEndDate.toString() + " ; startDate:  " + startDate.toString());
			}
		}
		return duration;
	}

	// Set Duration
	public void setDurationHour(String hour) {
		// Integer.valueOf throws NumberFormatException on non-numeric text. The new hour is
		// combined with the stored minutes: "2" with 15 minutes gives 8100 seconds, moving the end
		// to start plus 2 h 15 min.
		durationHour = Integer.valueOf(hour);
		setDuration((int)(TimeUnit.HOURS.toSeconds(durationHour) + TimeUnit.MINUTES.toSeconds(durationMinutes)));
	}
	public void setDurationMinutes(String minutes) {
		durationMinutes = Integer.valueOf(minutes);
		setDuration((int)(TimeUnit.HOURS.toSeconds(durationHour) + TimeUnit.MINUTES.toSeconds(durationMinutes)));
	}
	
	// Get Duration - hour
	public int getDurationHour() {
		return durationHour;
	}
	
	// Set Duration - hour
	public void setDurationHour(int durationHour) {
		this.durationHour = durationHour;
	}
	
	// Get Duration - minutes
	public int getDurationMinutes() {
		return durationMinutes;
	}
	
	// Set Duration - minutes
	public void setDurationMinutes(int durationMinutes) {
		this.durationMinutes = durationMinutes;
	}
	
	/**
	 * Takes seconds. It hands them to the recurrence when recurrent, does nothing for
	 * reservationless meetings, and otherwise sets the end to start plus that span.
	 */
	private void setDuration(long duration) 
	{
		if(isRecurrent())
			recurrence.setDuration(duration);
		else if(isReservationLess() == false)
		{
			long ms = TimeUnit.SECONDS.toMillis(duration);
			long durationDate = startDate.getTimeInMillis() + ms;
			nextEndDate = Calendar.getInstance();
			nextEndDate.setTimeInMillis(durationDate);
		}
	}

	// Set Recurrent
	public void setRecurrence(boolean newRecurrence) {
		// Order matters. The duration is read before the flag changes because getDuration reads
		// the recurrence while recurrent. Turning recurrence on: setStartDate first recomputes
		// nextEndDate under the old flag, then the old duration is pushed into the recurrence.
		// Turning it off: setStartDate copies the recurrence end, which is then replaced by start
		// plus the recurrence duration. Passing the current value does nothing.
		if(recurrent != newRecurrence) {
			long duration = getDuration();
			setStartDate(startDate);
			this.recurrent = newRecurrence;
			if (recurrent)
				setDuration(duration);
			else {
				nextEndDate = Calendar.getInstance();
				nextEndDate.setTimeInMillis(startDate.getTimeInMillis() + TimeUnit.SECONDS.toMillis(duration));
			}
		}
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public boolean isModifiable() {
		// Needs both the signed-in user to equal the owner under Contact.equals and a state other
		// than EXPIRED. UNKNOWN and INACTIVE still allow changes.
		if(OtcApplication.getInstance().getUser_2().equals(getOwner()) && getState() != MeetingState.EXPIRED)
			return true;
		else
			return false;
	}

	public List<Document> getDocumentsUnderCreation() {
		return documentsUnderCreation;
	}

	public void setDocumentsUnderCreation(List<Document> documentsUnderCreation) {
		OLog.getLogger().verbose(TAG, "<leak-test>" + hashCode() + " setDocumentsUnderCreation(" + documentsUnderCreation + ")");
		this.documentsUnderCreation = documentsUnderCreation;
	}


	public boolean isNew() {
		return newMeeting;
	}

	public void setNew(boolean isNew) {
		newMeeting = isNew;
	}

	// Joinable when active, or from 10 minutes before start until the end date
	public boolean isJoinable() {
		// The time check uses getNextEndDate, not getEndDate, so recurrent meetings are compared
		// with the nextEndDate field. For a start at 14:00: at 13:52 now plus 10 is 14:02, which
		// is after the start, so the meeting is joinable if now is before the end. At 13:45 the
		// check gives 13:55, which is not after the start, so the result is false.
		if(getState() == MeetingState.ACTIVE)
			return true;

		Calendar now = Calendar.getInstance();
		Calendar joinableZoneDate = Calendar.getInstance();
		joinableZoneDate.add(Calendar.MINUTE, 10);
		if(joinableZoneDate.after(getStartDate()) && now.before(getNextEndDate()))
			return true;
		return false;
	}

	public boolean isUserLeader() {
		// The user leads if they own the meeting or if any invitee equal to them is flagged as
		// leader. Invitees that match but are not leaders are skipped.
		Contact user = OtcApplication.getInstance().getUser_2();
		if(user.equals(getOwner()))
			return true;
		for(MeetingContact contact : getListInvited()) {
      if(user.equals(contact.getContact()) && contact.isLeader())
        return true;
		}
		return false;
	}
	
	public void setIsModifyOrCreateDone(boolean isModifyOrCreateDone) {
		modifyOrCreateDone = isModifyOrCreateDone;
	}

	public boolean isModifyOrCreateDone() {
		return modifyOrCreateDone;
	}
	
	public void setIsOutlookMeeting(boolean isOutlookMeeting) {
		outlookMeeting = isOutlookMeeting;
	}

	public boolean isOutlookMeeting() {
		return outlookMeeting;
	}

	public void setIsExchangeSynchroOn(boolean isExchangeSynchroOn) {
		exchangeSynchroOn = isExchangeSynchroOn;
	}

	public boolean isExchangeSynchroOn() {
		return exchangeSynchroOn;
	}

	// Numeric duration to String
	public String convertDurationToString(long duree) 
	{
		// Takes seconds. One or more whole days shows only the day count and drops hours and
		// minutes. Otherwise hours and minutes are shown, each left out when zero, and leftover
		// seconds are ignored. 3660 gives one hour and one minute, and 90061 gives one day. Under
		// 60 seconds returns an empty string.
		String durationText = "";
		Resources res = OtcApplication.getInstance().getResources();
		long day = TimeUnit.SECONDS.toDays(duree);
		if(day > 0) 
		{
			if (!durationText.isEmpty())
				durationText += " ";
			durationText += day + " " + res.getString(R.string.days);
		} 
		else 
		{
			long hours = TimeUnit.SECONDS.toHours(duree-TimeUnit.DAYS.toSeconds(day));
			if(hours > 0) 
			{
				if (!durationText.isEmpty())
					durationText += " ";
				durationText += hours + " " + res.getString(R.string.hours);
			}
			long minutes = TimeUnit.SECONDS.toMinutes(duree-TimeUnit.DAYS.toSeconds(day)-TimeUnit.HOURS.toSeconds(hours));
			if(minutes > 0) 
			{
				if (!durationText.isEmpty())
					durationText += " ";
				durationText += minutes + " " + res.getString(R.string.minutes);
			}
		}
		return durationText;
	}
}
