/*
 * Turns a middleware JSON meeting description into a MeetingItem, and is the base for meeting
 * events that carry a full meeting body. The package-private constructor runs parseMeeting, which
 * copies the flat fields and then passes the time info to fillTimeInfo. fillTimeInfo calls
 * fillRecurrence when a recurrence block exists. The invited list goes to
 * OnParticipantMeetingMgrEvent, the documents to fillDocuments and the options to fillOptions. A
 * JSONException is caught and logged at the level where it is thrown, so a malformed body still
 * gives a partly filled item. The parsed item lives in one field that subclasses read and replace
 * through the accessors.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingRecurrence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnMeetingMgrEvent extends OnMiddlewareMgrEvent {

	static final String CATEGORY_ERROR_KEY = "category_errorKey";
	static final String CAUSE = "cause";
	static final String COMMENT = "comment";
	/**
	 * ID here is callId and hides the inherited ID of id, so every lookup of ID in this class and
	 * its subclasses reads callId.
	 */
	protected static final String ID = "callId";
	private static final String LEADER = "leader";
	static final String OPTIONS = "options";
	protected static final String OWNER = "ownerParticipant";
	protected static final String LIST_INVITED = "listInvited";
	protected static final String TIME_INFO = "timeInfo";
	protected static final String PROFILE_ID = "profileId";
	protected static final String LIST_DOCUMENTS = "listDocuments";
	// Keys for TIME INFO
	protected static final String START_UTC = "start_utc";
	protected static final String END_UTC = "end_utc";
	protected static final String TIMEZONE_KEY = "timezone";
	protected static final String RECURRENCE = "recurrence";
	// Keys for Recurrence
	protected static final String TYPE_KEY = "type";
	protected static final String INTERVAL = "interval";
	protected static final String RECUR_DATE = "recur_date";
	protected static final String WEEK = "week";
	protected static final String DURATION =  "duration";
	protected static final String DAYLIST = "daylist";
	static final String OCCURRENCES = "occurrences";
	static final String START = "start";
	static final String END = "end";
	private static final String ACCESS_CODES = "accessCodes";
	private static final String JOIN_URLS = "joinUrls";
	protected static final String AUDIO_PASSWORD = "audioPassword";
	protected static final String WEB_PASSWORD = "webPassword";
	protected static final String END_DATE = "end_date";
	protected static final String MONTH = "month";
	protected static final String DAY = "day";
	protected static final String HOUR = "hour";
	protected static final String MINUTE = "minute";
	static final String MIDDLEWARE_INFO = "middleWareInfo";
	static final String CREATION_CONTEXT = "creation_context";
	static final String OUTLOOK = "outlook";
	static final String ACTIVE_EXCHANGE_SYNCHRO = "isActiveExchangeSynchro";
	public static final String RECURRING = "recurring";
	public static final String RESERVATIONLESS = "reservationless";
	public static final String SCHEDULED = "scheduled";
	protected static final String START_DATE = "start_date";

    protected static final String SUBJECT = "subject";
	protected static final String TYPE = "type";
	protected static final String VANITY = "vanity";
	protected static final String YEAR = "year";
	
	/**
	 * Set by the body constructor; the public no-argument constructor leaves it null until
	 * setMeetingItem is called.
	 */
	private MeetingItem meetingItem;
	
	/**
	 * Leaves meetingItem null; OnMeetingMgrGetMeetingError uses this constructor and never parses
	 * a meeting.
	 */
	public OnMeetingMgrEvent(){}

	/**
	 * A null body gives an empty item. Otherwise the five string fields are copied outside the
	 * try, so they are kept even when a later block fails. A JSONException inside the try stops
	 * the remaining steps, and the fields after the failing one keep their defaults. Either way
	 * the item is marked as not new before it is returned.
	 */
	private MeetingItem parseMeeting(OtcJsonObject meeting) {
		MeetingItem myMeetingItem = new MeetingItem();
		if (meeting != null){
			myMeetingItem.setType(meeting.getString(TYPE));
			myMeetingItem.setId(meeting.getString(ID));
			myMeetingItem.setVanity(meeting.getString(VANITY));
			myMeetingItem.setSubject(meeting.getString(SUBJECT));
			myMeetingItem.setProfileId(meeting.getString(PROFILE_ID));
			try{			
				// Access codes and join URLs are optional, and so is each of their leader and
				// participant entries; a missing entry leaves that setter uncalled.
				if (meeting.has(ACCESS_CODES)) {
					if (meeting.getJSONObject(ACCESS_CODES).has(LEADER)){
						myMeetingItem.setAccessCodesLeader(meeting.getJSONObject(ACCESS_CODES).getString(LEADER));
					}
					if (meeting.getJSONObject(ACCESS_CODES).has(PARTICIPANT)){
						myMeetingItem.setAccessCodesParticipant(meeting.getJSONObject(ACCESS_CODES).getString(PARTICIPANT));
					}	
				}
				if (meeting.has(JOIN_URLS)) {
					if (meeting.getJSONObject(JOIN_URLS).has(LEADER)){
						myMeetingItem.setJoinUrlsLeader(meeting.getJSONObject(JOIN_URLS).getString(LEADER));
					}
					if (meeting.getJSONObject(JOIN_URLS).has(PARTICIPANT)){
						myMeetingItem.setJoinUrlsParticipant(meeting.getJSONObject(JOIN_URLS).getString(PARTICIPANT));
					}
				}
				myMeetingItem.setAudioPassword(meeting.getString(AUDIO_PASSWORD));
				myMeetingItem.setWebPassword(meeting.getString(WEB_PASSWORD));
				
				// get TIME INFO tag
				OtcJsonObject timeInfo = new OtcJsonObject(meeting.getString(TIME_INFO));
				// set appropriate fields
				fillTimeInfo(myMeetingItem, timeInfo);
			
				// get the list of invited participants : first a JSONArray and then a list of MeetingContact object
				OnParticipantMeetingMgrEvent onParticipantMgrEvent = new OnParticipantMeetingMgrEvent(meeting.getJSONArray(LIST_INVITED));
				myMeetingItem.setListInvited(onParticipantMgrEvent.getMeetingContacts());
			
				// get DOCUMENTS list
				fillDocuments(myMeetingItem, meeting.getJSONArray(LIST_DOCUMENTS));
			
				// Only the first contact parsed from the owner object becomes the owner; any
				// further contacts it yields are dropped.
				OnParticipantMgrEvent onParticipantMgrEventOwner = new OnParticipantMgrEvent(new OtcJsonObject(meeting.getString(OWNER)));
				myMeetingItem.setOwner(onParticipantMgrEventOwner.getContacts().get(0));
			
				// Options and the Exchange flag are optional; without them the outlook and synchro
				// setters are not called.
				if(meeting.has(OPTIONS)) {
					fillOptions(myMeetingItem, new OtcJsonObject(meeting.getString(OPTIONS)));
				}
				
				if (meeting.has(ACTIVE_EXCHANGE_SYNCHRO)) {
					myMeetingItem.setIsExchangeSynchroOn(meeting.getBoolean(ACTIVE_EXCHANGE_SYNCHRO));
				}
							
			} catch (JSONException jsonE){
				// The failure is logged with the runtime class name as tag, and the partly filled
				// item is still returned.
				OLog.getLogger().error(TAG,jsonE.toString());
			} 	
		}
		myMeetingItem.setNew(false);
		return myMeetingItem;
	}
	
	/* fill the TIME INFO fields from a given otcjsonobject */
	private void fillTimeInfo(MeetingItem meetingDocument, OtcJsonObject timeInfo){
		
		// The UTC values are strings of seconds since the epoch; they are stored as given and also
		// converted to Calendar objects below.
		meetingDocument.setStart_utc(timeInfo.getString(START_UTC));
		meetingDocument.setEnd_utc(timeInfo.getString(END_UTC));
		meetingDocument.setTimezone(timeInfo.getString(TIMEZONE_KEY));
		
		Calendar start = Calendar.getInstance();
		// Seconds are scaled to milliseconds, so a start_utc of 1600000000 becomes 1600000000000
		// ms. This parse sits outside any handler for NumberFormatException, so a non-numeric
		// value throws out of the constructor instead of being logged.
		start.setTimeInMillis(Long.parseLong(meetingDocument.getStart_utc())*1000);
		meetingDocument.setStartDate(start);

		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(Long.parseLong(meetingDocument.getEnd_utc())*1000);
		meetingDocument.setEndDate(end);
		
		try{
			// fill the recurrence depending on the presence of the key
			if (timeInfo.has(RECURRENCE)){
				meetingDocument.setRecurrence(true);
				fillRecurrence(meetingDocument, new OtcJsonObject(timeInfo.getString(RECURRENCE)));
				// The end date built from end_utc is set again after the recurrence is attached,
				// so it is the value left on the item.
				meetingDocument.setEndDate(end);
			}
			else{
				meetingDocument.setRecurrence(false);
			}	
		}
		catch(JSONException jsonE){
			OLog.getLogger().error(TAG,"fillInRecurrence"+jsonE.toString());
		}
	}
	
	/**
	 * Each entry is parsed by OnPresentationMgrEvent; an entry that fails is logged and skipped.
	 * The list can therefore be shorter than the array, but it is always set, possibly empty.
	 */
	private void fillDocuments(MeetingItem meetingDocument, JSONArray listDocuments){
		List<Document> documents = new ArrayList<Document>();
		for (int i=0; i<listDocuments.length(); i++) {
			try{
				documents.add(new OnPresentationMgrEvent().fillMeetingDocument(new OtcJsonObject(listDocuments.getString(i)),null));
			}catch(JSONException jsonE){
				OLog.getLogger().error(TAG,jsonE.toString());
			}
		}
		meetingDocument.setListDocuments(documents);
	}
	
	/* fill the recurrence class from a given otcjsonobject */
	private void fillRecurrence(MeetingItem meetingDocument, OtcJsonObject recurrence){
		MeetingRecurrence meetingRecurrence = new MeetingRecurrence();
		// The type is read before the try, so it is set even when the later numeric fields fail.
		meetingRecurrence.setType(recurrence.getString(TYPE_KEY));
		try{
			// Interval, duration and daylist are required here. If one is missing, the exception
			// skips every later step and no recurrence object is attached, although the caller has
			// already set the recurrence flag to true.
			meetingRecurrence.setInterval(recurrence.getInt(INTERVAL));
		
			//fill the recurrence date or recurrence week depending on the presence of the key
			if (recurrence.has(RECUR_DATE)){
				int rec_date = recurrence.getInt(RECUR_DATE);
				meetingRecurrence.setRecurrence_date(rec_date);
			}
			if (recurrence.has(WEEK)){
				meetingRecurrence.setRecurrence_week(recurrence.getInt(WEEK));
			}
			
			meetingRecurrence.setDuration(recurrence.getInt(DURATION));
		
			// create the daylist
			JSONArray daylistInt = recurrence.getJSONArray(DAYLIST);
			// Index i maps to position i of the array. Any non-zero value counts as true, entries
			// past the seventh are ignored and missing ones stay false; for example
			// [0,1,1,1,1,1,0] marks positions 1 to 5.
			boolean [] daylistBool = new boolean [7];
			
			for(int i=0;i<daylistInt.length() && i<7;i++){
				if (daylistInt.getInt(i) == 0){
					daylistBool[i] = false;
				}else{
					daylistBool[i] = true;
				}
			}
			
			// The occurrences are filled only when that key is present. The daylist and the
			// recurrence are attached to the item either way.
			if(recurrence.has(OCCURRENCES)){
				JSONArray occurrences = recurrence.getJSONArray(OCCURRENCES);
				// Entries are filled in place in the array the recurrence already holds, at most
				// ten of them, so this relies on that array having an entry at each index written.
				MeetingRecurrence.Occurrence[] occurenceTable =  meetingRecurrence.getOccurrence();
				
				for(int i=0;i<occurrences.length() && i<10;i++){
					
					// Each occurrence arrives as a JSON string with start and end values, which
					// are stored as given, without date conversion.
					JSONObject occurrenceJson = new JSONObject(occurrences.getString(i));
					String end = occurrenceJson.getString(END);
					String begin = occurrenceJson.getString(START);
					
					occurenceTable[i].setBeginDate(begin);
					occurenceTable[i].setEndDate(end);
					
				}
				meetingRecurrence.setOccurrence(occurenceTable);
			}
			meetingRecurrence.setDaylist(daylistBool);
			meetingDocument.setRecurrence(meetingRecurrence);
		}
		catch(JSONException jsonE){
			OLog.getLogger().error(TAG,jsonE.toString());
		}
	}
	
	private void fillOptions(MeetingItem meetingItem, OtcJsonObject options){
		// Only a creation_context equal to outlook, ignoring case, sets the flag; any other or
		// missing value leaves it untouched.
		if(options.has(CREATION_CONTEXT) && OUTLOOK.equalsIgnoreCase(options.getString(CREATION_CONTEXT))){
			meetingItem.setIsOutlookMeeting(true);
		}		
	}
	
	/**
	 * Parses the body at once, so the item is ready as soon as construction ends.
	 */
	OnMeetingMgrEvent(OtcJsonObject body) {                     
		meetingItem = parseMeeting(body);
	}
	
	/**
	 * Package-private; the subclasses that override it make it public.
	 */
	MeetingItem getMeetingItem() {
		return meetingItem;
	}
	
	void setMeetingItem(MeetingItem meetingItem) {
		this.meetingItem = meetingItem;
	}
	
}
