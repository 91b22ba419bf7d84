/*
 * Builds the JSON body for a meeting from a MeetingItem. The constructor fills the json field in
 * one pass. It hands invited contacts to MeetingParticipantBuilder, the owner to
 * ParticipantBuilder and the schedule to buildTimeInfo, which uses buildRecurrence and
 * buildDateTime. The create flag adds the fields sent only for a new meeting.
 */
package com.lorrero.otc.infra.mw_builder;

import com.lorrero.otc.infra.data_model.MeetingContact;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingRecurrence;
import com.lorrero.otc.infra.mw_parser.OnMeetingMgrEvent;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingBuilder extends OnMeetingMgrEvent {

	private final String TAG = MeetingBuilder.class.getSimpleName();

	JSONObject json = new JSONObject();

	public MeetingBuilder(MeetingItem meeting, boolean create) throws JSONException {

		// callId, vanity and the owner are written only when create is true. Without it the object
		// holds just subject, profile, invitees, time, type and passwords, and callId is also
		// skipped when the id is null or empty.
		if (create) {
			if ((meeting.getId()!=null) && (!meeting.getId().isEmpty())) {
				json.put("callId", meeting.getId());
			}
			json.put("vanity", meeting.getVanity());
			json.put("ownerParticipant", new ParticipantBuilder(meeting.getOwner()).getJson());
		}
		json.put("subject", meeting.getSubject());
		json.put("profileId", meeting.getProfileId());
		json.put("listInvited", buildInvitedList(meeting));
		json.put("timeInfo", buildTimeInfo(meeting));
		json.put("type", meeting.getStringType());

		//If user has set a pwd
		if(!meeting.getWebPassword().isEmpty()){
			json.put("webPassword", meeting.getWebPassword());
		}
		if(!meeting.getAudioPassword().isEmpty()){
			json.put("audioPassword", meeting.getAudioPassword());
		}
	}

	private JSONArray buildInvitedList(MeetingItem meeting) throws JSONException {
		JSONArray data = new JSONArray();
		for (MeetingContact idata : meeting.getListInvited()){
			data.put(new MeetingParticipantBuilder(idata).getJson());
		}
		return data;
	}

	private JSONObject buildTimeInfo(MeetingItem meeting) throws JSONException {

		JSONObject timeInfo = new JSONObject();

		timeInfo.put("timezone", meeting.getTimezone());
		timeInfo.put("start_date", buildDateTime(meeting.getStartDate()));

		// For a recurring meeting the end date is taken from the recurrence, not from the
		// meeting's own end date, and a recurrence block is added next to it.
		if (meeting.isRecurrent()) {
			timeInfo.put("recurrence", buildRecurrence(meeting.getRecurrence()));
			timeInfo.put("end_date", buildDateTime(meeting.getRecurrence().getEndDate()));
		} else {
			timeInfo.put("end_date", buildDateTime(meeting.getEndDate()));
		}

		return timeInfo;

	}

	private JSONObject buildRecurrence(MeetingRecurrence rec) throws JSONException {
		JSONObject recurrence = new JSONObject();
		recurrence.put("type", rec.getType());
		recurrence.put("interval", rec.getInterval());

		JSONArray daylist = new JSONArray();
		int i = 0;
		// Reads exactly seven entries, so getDaylist must hold at least seven booleans; each
		// becomes 1 or 0, e.g. {true,false,false,false,false,false,true} gives [1,0,0,0,0,0,1].
		while (i<7) {
			if (rec.getDaylist()[i])
				daylist.put(1);
			else
				daylist.put(0);
			i++;
		}

		recurrence.put("daylist", daylist);
		recurrence.put("recur_date", rec.getRecurrence_date());
		recurrence.put("week", rec.getRecurrence_week());
		recurrence.put("duration", rec.getDuration());

		return recurrence;
	}

	private JSONObject buildDateTime(Calendar calendar) throws JSONException {
		JSONObject datetime = new JSONObject();
		datetime.put("year", calendar.get(Calendar.YEAR));
		// Calendar months count from 0, so adding 1 sends January as 1 and December as 12;
		// HOUR_OF_DAY gives hours 0 to 23.
		datetime.put("month", calendar.get(Calendar.MONTH) + 1);
		datetime.put("day", calendar.get(Calendar.DAY_OF_MONTH));
		datetime.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
		datetime.put("minute", calendar.get(Calendar.MINUTE));

		return datetime;

	}

	public JSONObject getJson() {
		return json;
	}

}
