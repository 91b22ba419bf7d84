/*
 * Shows a meeting's begin and end as short localized date and time strings, plus its duration,
 * which is hidden for reservationless meetings. The constructor inflates the layout and finds the
 * six text views once, and update fills them each time the adapter binds a MeetingWallItem.
 */
package com.lorrero.otc.gui.details.meeting;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

import java.text.DateFormat;
import java.util.concurrent.TimeUnit;

public class DetailsMeetingTimeInfoElement extends MsRelativeLayout {
	private final TextView startTimeHeader;
	private final TextView startTime;
	private final TextView endTimeHeader;
	private final TextView endTime;
	private final TextView durationHeader;
	private final TextView duration;
	private final Resources resources;
	
	public DetailsMeetingTimeInfoElement(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.selector_ms_cell_left_background);
		LayoutInflater.from(context).inflate(R.layout.details_meeting_time_info_element, this, true);
		// Strings come from the application's resources, not from the view's context.
		resources = OtcApplication.getInstance().getResources();
		startTimeHeader = (TextView) findViewById(R.id.detailsConferenceStartTimeInfoHeader);
		startTime = (TextView) findViewById(R.id.detailsConferenceStartTimeInfo);
		endTimeHeader = (TextView) findViewById(R.id.detailsConferenceEndTimeInfoHeader);
		endTime = (TextView) findViewById(R.id.detailsConferenceEndTimeInfo);
		durationHeader = (TextView) findViewById(R.id.detailsConferenceDurationInfoHeader);
		duration = (TextView) findViewById(R.id.detailsConferenceDurationInfo);
	}

	public void update(MeetingWallItem m) {
		// A null item leaves the previous text in place.
		if (m != null) {
			
			Long beginDate = m.getBeginDate().getTime();
			Long endDate = m.getEndDate().getTime();
			
			// A zero or negative span gives 0; for example, 10:00 to 11:30 is 5,400,000 ms, or
			// 5400 seconds.
			long durationInSeconds = beginDate < endDate ? TimeUnit.MILLISECONDS.toSeconds(endDate - beginDate) : 0;
			
			// Formats are created on each update in the default locale's SHORT style, and the date
			// and time are joined by a space.
			final java.text.DateFormat formatDate = DateFormat.getDateInstance(DateFormat.SHORT);
			final java.text.DateFormat formatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
			
			String beginDateTime = formatDate.format(m.getBeginDate().getTime()) + " " + formatTime.format(m.getBeginDate().getTime());
			String endDateTime = formatDate.format(m.getEndDate().getTime()) + " " + formatTime.format(m.getEndDate().getTime());
			startTimeHeader.setText(resources.getString(R.string.details_meeting_time_begin));
			endTimeHeader.setText(resources.getString(R.string.details_meeting_time_end));
			durationHeader.setText(resources.getString(R.string.details_meeting_time_duration));
			startTime.setText(beginDateTime);
			endTime.setText(endDateTime);
			
			// The seconds are turned into text by the meeting item's own conversion.
			duration.setText(m.getMeetingItem().convertDurationToString(durationInSeconds));
			
			if (m.getType() == MeetingItem.MeetingType.RESERVATIONLESS) {
				// INVISIBLE rather than GONE keeps the duration row's space, so the layout does
				// not shift between meeting types.
				duration.setVisibility(INVISIBLE);
				durationHeader.setVisibility(INVISIBLE);
			}
			else {
				durationHeader.setVisibility(VISIBLE);
				duration.setVisibility(VISIBLE);
			}
		}
	}
}
