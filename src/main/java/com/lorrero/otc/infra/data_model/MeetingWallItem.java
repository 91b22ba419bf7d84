/*
 * Wraps a MeetingItem as a wall entry and delegates most getters to it. The entry's begin and end
 * dates come from the meeting's own dates. For a recurrent meeting they come instead from the
 * first occurrence, in array order, that is ongoing or upcoming, and the meeting's start date is
 * moved to match. Equality is by id only. Audio joining is also refused while another audio call
 * is active.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MeetingWallItem extends WallItem {
	private final String TAG = "MeetingWallItem";

	public MeetingWallItem() {
		super();
		meetingItem = new MeetingItem();
	}

	public MeetingWallItem(MeetingItem meetingItem) {
		super();
		this.setId(meetingItem.getId());
		// Contacts start empty; meetingItem must be assigned before setTimesFrom, which writes the
		// start date back into it.
		this.contacts = new ArrayList<Contact>();
		this.meetingItem = meetingItem;
		setTimesFrom(meetingItem);
	}

	public void setState(MeetingItem.MeetingState newState) {
		meetingItem.setState(newState);
	}

	public void update(MeetingItem meeting_) {
		this.setId(meeting_.getId());
		this.contacts = new ArrayList<Contact>();

		meetingItem.setListDocuments(meeting_.getListDocuments());

		meetingItem.setId(meeting_.getId());
		meetingItem.setOwner(meeting_.getOwner());
		meetingItem.setJoinUrlsLeader(meeting_.getJoinUrlsLeader());
		meetingItem.setJoinUrlsParticipant(meeting_.getJoinUrlsParticipant());
		meetingItem.setAccessCodesLeader(meeting_.getAccessCodesLeader());
		meetingItem.setAccessCodesParticipant(meeting_
				.getAccessCodesParticipant());
		meetingItem.setVanity(meeting_.getVanity());
		MeetingItem.MeetingState tmpState = meeting_.getState();
		// An UNKNOWN state from the source does not overwrite a state already known.
		if (tmpState != MeetingItem.MeetingState.UNKNOWN) {
			meetingItem.setState(tmpState);
		}
		// Dates are read from meeting_, but the start-date update lands on this object's own
		// meetingItem.
		setTimesFrom(meeting_);
	}

	/*
	 * Set begin/end dates
	 */
	private void setTimesFrom(MeetingItem meeting_) {
		if (meeting_.isRecurrent()) {
			final Date now = new Date();
			/*
			 * Look for the first valid occurrence that is ongoing or upcoming
			 */
			for (int loop = 0; loop < MeetingRecurrence.MAX_OCCURRENCE; loop++) {
				MeetingRecurrence.Occurrence occurrence = meeting_.getRecurrence()
						.getOccurrence()[loop];
				if (occurrence.isValid()) {
					// Parsed as (after begin and before end) or before begin, so the match is
					// ongoing or not yet started. Example: with now between an occurrence's begin
					// and end, that occurrence is used. Occurrences are taken in index order, not
					// by earliest date.
					if (now.before(occurrence.getEndDate())
							&& now.after(occurrence.getBeginDate())
							|| now.before(occurrence.getBeginDate())) {
						setBeginDate(occurrence.getBeginDate());
						setEndDate(occurrence.getEndDate());

						Calendar startDate = Calendar.getInstance();
						startDate.setTime(occurrence.getBeginDate());
						// Keeps the meeting's start date equal to the chosen occurrence's begin.
						this.getMeetingItem().setStartDate(startDate);

						return;
					}
				}
			}
		}
		// Reached for non-recurrent meetings, or when no occurrence matched. The meeting's start
		// and end must be non-null here.
		setBeginDate(meeting_.getStartDate().getTime());
		setEndDate(meeting_.getEndDate().getTime());

	}

	public String toString() {
		return "[MeetingWallItem: id" + id + " meeting: "
				+ meetingItem.toString() + "]";
	}
	/***********************************************************************************************/
	MeetingItem meetingItem = null;

	public void setMeetingItem(MeetingItem meetingItem) {
		this.meetingItem = meetingItem;
	}

	public MeetingItem getMeetingItem() {
		return meetingItem;
	}

	public String getCalled() {
		return meetingItem.getCalled();
	}

	public String getSubject() {
		return meetingItem.getSubject();
	}

	public Contact getOwner() {
		return meetingItem.getOwner();
	}

	public List<MeetingContact> getListInvited() {
		return meetingItem.getListInvited();
	}

	public MeetingItem.MeetingType getType() {
		return meetingItem.getType();
	}

	public String getProfileId() {
		return meetingItem.getProfileId();
	}

	public MeetingItem.MeetingState getState() {
		return meetingItem.getState();
	}

	/**
	 * 
	 * @param state
	 *            set state which can be a roughly parsed value
	 */
	public void setState(String state) {
		meetingItem.setState(state);
	}

	public boolean equals(Object o) {
		boolean ret = true;

		if (this == o) {
			ret = true;
		} else if (o == null) {
			ret = false;
		} else if (!(o instanceof MeetingWallItem)) {
			ret = false;
		} else {
			MeetingWallItem other = (MeetingWallItem) o;
			// Two distinct items with a null id are never equal, even when both ids are null.
			if (this.getId() == null) {
				ret = false;
			} else if (other.getId() == null) {
				ret = false;
			} else if (!this.getId().equals(other.getId())) {
				ret = false;
			}
		}
		return ret;
	}
	
	

	public boolean isValid() {
		boolean ret = true;

		if (!meetingItem.isValid()) {
			OLog.getLogger().warn(TAG, "Invalid meeting found: " + meetingItem.getSubject());
			ret = false;
		}

		return ret;
	}

	/**
	 * 
	 * @param wallItem
	 *            to use as source
	 */
	public void update(WallItem wallItem) {
		if (this != wallItem) {
			super.update(wallItem);
			// The cast throws ClassCastException unless the argument is a MeetingWallItem. The
			// MeetingItem reference is then shared, not copied.
			MeetingWallItem tmp = (MeetingWallItem)wallItem;
			if (tmp.getMeetingItem() != null) {
				OLog.getLogger().warn(TAG, "update(WallItem) TODO : MeetingItem should be updated instead of being replaced.");
				this.setMeetingItem(tmp.getMeetingItem());
			}
		}
	}

	public boolean isSameDay() {
		Calendar start = Calendar.getInstance();
		start.setTime(getBeginDate());
		Calendar end = Calendar.getInstance();
		end.setTime(getEndDate());
		// Compares year and day-of-year in the default time zone.
		return start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
				&& start.get(Calendar.DAY_OF_YEAR) == end
						.get(Calendar.DAY_OF_YEAR);
	}

	public boolean isNew() {
		return meetingItem.isNew();
	}

	@Override
	public boolean isMeetingJoinable() {
		return meetingItem.isJoinable();
	}

	@Override
	public boolean isJoinableByAudio() {
		//	single call rule: not joinable while another audio call is active

		boolean hasActiveCall = OtcApplication.getCommunicationMgr().isThereAlreadyActiveAudioCall();
		return hasActiveCall ? false : isMeetingJoinable();
	}

	@Override
	public boolean isJoinableByData() {
		return isMeetingJoinable();
	}

	public String getSecondaryText() {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// Same-day items show a time range; others show a date range. Both use the default
		// locale's short format.
		return (isSameDay()) ? timeFormat.format(getBeginDate()) + "-"
				+ timeFormat.format(getEndDate()) : dateFormat
				.format(getBeginDate()) + "-" + dateFormat.format(getEndDate());
	}
}
