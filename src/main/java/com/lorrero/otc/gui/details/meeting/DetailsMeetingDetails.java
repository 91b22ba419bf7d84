/*
 * Renders the meeting-details row of the details list: the participant join URL and, for leaders,
 * the leader access code. The constructor inflates the layout into this view, looks up the text
 * views once and applies bold and medium typefaces. Each time the adapter binds the view, update
 * shows or hides those rows from a MeetingItem.
 */
package com.lorrero.otc.gui.details.meeting;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.gui.contextual_action_bar.MsRelativeLayout;
import com.lorrero.otc.infra.data_model.MeetingItem;

public class DetailsMeetingDetails extends MsRelativeLayout {
	
	private final TextView urlTitle;
	private final TextView codeTitle;
	private final TextView participantUrlContent;
	private final TextView leaderCodeTitle;
	private final TextView leaderCodeContent;
	private final View codeContent;		
	private final Typeface robotoBold;
	private final Typeface robotoMedium;
	
	public DetailsMeetingDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.selector_ms_cell_left_background);
		LayoutInflater.from(context).inflate(R.layout.details_meeting_details, this, true);
		// Typefaces are loaded from assets on every construction, using font paths held in string
		// resources.
		robotoBold = Typeface.createFromAsset(context.getAssets(),getContext().getString(R.string.roboto_bold));
		robotoMedium = Typeface.createFromAsset(context.getAssets(),getContext().getString(R.string.roboto_regular));
		urlTitle = (TextView)findViewById(R.id.detailsUrlTitle);
		codeTitle = (TextView)findViewById(R.id.detailsCodeTitle);
		participantUrlContent = (TextView)findViewById(R.id.detailsUrlContentParticipant);
		codeContent = (View)findViewById(R.id.detailsCodeContent);
		leaderCodeTitle = (TextView)findViewById(R.id.detailsCodeTitleLeader);
		leaderCodeContent = (TextView)findViewById(R.id.detailsCodeContentLeader);
		urlTitle.setTypeface(robotoBold);
		codeTitle.setTypeface(robotoBold);
		participantUrlContent.setTypeface(robotoMedium);
		leaderCodeTitle.setTypeface(robotoMedium);
		leaderCodeContent.setTypeface(robotoMedium);
	}
	
	public void update(MeetingItem item) {
		
		// A null item changes nothing, so a recycled view keeps the rows it last showed.
		if (item != null) {
			if(item.getJoinUrlsParticipant().isEmpty()){
				participantUrlContent.setVisibility(View.GONE);
			}
			else {
				participantUrlContent.setVisibility(View.VISIBLE);
				participantUrlContent.setText(item.getJoinUrlsParticipant());
			}
			// The code rows appear only when the user is a leader and a leader code exists; for
			// example, a leader with code 1234 sees ": 1234" next to the code title.
			if (item.isUserLeader() == false || item.getAccessCodesLeader().isEmpty()) {
				codeContent.setVisibility(View.GONE);
				codeTitle.setVisibility(View.GONE);
			}
			else {
				codeContent.setVisibility(View.VISIBLE);
				codeTitle.setVisibility(View.VISIBLE);
				leaderCodeContent.setText(": "+ item.getAccessCodesLeader());
			}
		}
	}
}
