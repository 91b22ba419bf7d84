/*
 * Shows a strip of action buttons for the wall item on stage: audio join, a multi-user IM session,
 * emailing the meeting details, editing and deleting. update() stores the current WallItem and
 * sets which buttons are enabled or visible, and each click handler reads that stored item. While
 * attached to a window the view observes MeetingMgr and refreshes itself when the stored meeting
 * is updated. The mail button builds an HTML description through buildDescription, whose append
 * helpers write into one StringBuilder in a fixed order; the leader access code is added only if
 * the user agrees in a dialog.
 */
package com.lorrero.otc.gui.stage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.infra.data_model.MeetingContact;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.SystemParameters;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class StageMeetingButtonsView extends LinearLayout implements
	MeetingMgr.MeetingMgrObserver {

    private final String LOG_TAG = getClass().getSimpleName();
    private final View rootView;
    private final ImageView audioButton;
    private final ImageView shareButton;
    private final ImageView mailButton;
    private final ImageView editButton;
    private final ImageView deleteButton;
    /**
     * Kept so that click handlers and the append helpers can load strings and start the email
     * activity after the constructor returns.
     */
    Context context;
    
    /**
     * Set only by update() and meetingUpdate(); it is null until the first update(), so the
     * handlers that check it do nothing before then.
     */
    WallItem wallItem;
    public StageMeetingButtonsView(final Context ctx, AttributeSet attrs) {
	super(ctx, attrs);
	this.context=ctx;

	OLog.getLogger().verbose(LOG_TAG, "<lc> onCreateView()");
	final LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// Because this view is passed as the root, the layout's children are attached to this
	// LinearLayout and the returned view is this one, so the findViewById calls below search the
	// inflated children.
	rootView = layoutInflater.inflate(R.layout.stage_meeting_buttons_view, this);

	if (!isInEditMode()) {
	    OLog.getLogger().verbose(LOG_TAG, "<lc> StageMeetingButtonsView()");
	}

	audioButton = ((ImageView) rootView.findViewById(R.id.imageAudio));
	audioButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		OLog.getLogger().info(LOG_TAG, "<From GUI> join meeting with all media");
		// Only meeting items are joined; for other wall item types the click is ignored even when
		// the button is enabled.
		if (wallItem instanceof MeetingWallItem) {
		    OtcApplication.getMeetingMgr().joinMeetingAudioOnly(wallItem);
		}
	    }
	});

	shareButton = ((ImageView) rootView.findViewById(R.id.imageShare));
	shareButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		OLog.getLogger().info(LOG_TAG, "<From GUI> join meeting with data only");
		if (wallItem != null) {
		    OtcApplication.getCommunicationMgr().openIMSessionMultipleUsers(wallItem);
		}
	    }
	});

	mailButton = ((ImageView) rootView.findViewById(R.id.imageMail));
	mailButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		OLog.getLogger().info(LOG_TAG, "<From GUI> Send email from stage");
		if (wallItem instanceof MeetingWallItem){
		    // The dialog cannot be dismissed by cancelling, so the user must pick yes (leader code
		    // included) or no (leader code left out); both branches then build the same send
		    // intent, differing only in that flag.
		    AlertDialog.Builder builder = new OtcAlertDialog.Builder(ctx);
		    builder.setMessage(R.string.leader_code_in_email);
		    builder.setTitle(R.string.app_name);
		    builder.setCancelable(false);
		    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
			    OLog.getLogger().info(LOG_TAG, "<From GUI> Allow leader code in email");
			    dialog.dismiss();
			    MeetingItem meetingItem = ((MeetingWallItem) wallItem).getMeetingItem();
			    Intent emailIntent = new Intent(Intent.ACTION_SEND);
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT, meetingItem.getSubject());
			    // The HTML built by buildDescription is turned into styled text with Html.fromHtml
			    // before it is put in EXTRA_TEXT.
			    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buildDescription(meetingItem, true)));
			    emailIntent.setType("text/html");
			    context.startActivity(emailIntent);
			}
		    });
		    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int arg1) {
			    OLog.getLogger().info(LOG_TAG, "<From GUI> Do not allow leader code in email");
			    dialog.dismiss();
			    MeetingItem meetingItem = ((MeetingWallItem) wallItem).getMeetingItem();
			    Intent emailIntent = new Intent(Intent.ACTION_SEND);
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT, meetingItem.getSubject());
			    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buildDescription(meetingItem, false)));
			    emailIntent.setType("text/html");
			    context.startActivity(emailIntent);
			}
		    });
		    builder.show();
		}
		

	    }
	});

	editButton = ((ImageView) rootView.findViewById(R.id.imageEdit));
	editButton.setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		OLog.getLogger().info(LOG_TAG, "<From GUI> edit meeting");
		if (wallItem instanceof MeetingWallItem) {
		    // The meeting is first registered with MeetingMgr as the one under creation, and only
		    // then is the on-screen state switched to edition.
		    OtcApplication.getMeetingMgr().setMeetingUnderCreation((MeetingWallItem) wallItem);
		    OtcApplication.getOnScreenDisplayStateContext().onMeetingEdition((MeetingWallItem) wallItem);
		}
	    }
	});

	deleteButton = ((ImageView) rootView.findViewById(R.id.imageDelete));
	deleteButton.setOnClickListener(new View.OnClickListener() {

	    public void onClick(View v) {
		OLog.getLogger().info(LOG_TAG, "<From GUI> delete meeting");
		// The confirmation dialog is shown for any stored item, including null; the meeting type
		// check happens only when OK is pressed, so confirming for a non-meeting item deletes
		// nothing.
		AlertDialog.Builder builder = new OtcAlertDialog.Builder(ctx);
		builder.setTitle(ctx.getResources().getString(R.string.delete_meeting_text));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			OLog.getLogger().info(LOG_TAG, "<From GUI> Ack meeting deletion");
			if (wallItem instanceof MeetingWallItem) {
			    OtcApplication.getMeetingMgr().deleteMeeting(((MeetingWallItem) wallItem).getMeetingItem());
			}
		    }
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			OLog.getLogger().info(LOG_TAG, "<From GUI> cancel meeting deletion");
			dialog.cancel();
		    }
		});
		builder.show();
	    }
	});
    }

    @Override
    protected void onAttachedToWindow() {
	// Registration is paired with removal in onDetachedFromWindow, so the manager only calls back
	// while the view is attached.
	OtcApplication.getMeetingMgr().addObserver(this);
	super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
	OtcApplication.getMeetingMgr().deleteObserver(this);
	super.onDetachedFromWindow();
    }

    /**
     * The argument is dereferenced at once and must not be null. Mail is always enabled. Edit
     * visibility is changed only for meeting items, so for other item types the edit button keeps
     * its previous visibility; the delete button is never changed here.
     */
    public void update(WallItem wallItem){
	this.wallItem=wallItem;
	audioButton.setEnabled(this.wallItem.isJoinableByAudio());
	shareButton.setEnabled(this.wallItem.isJoinableByData());
	mailButton.setEnabled(true);

	if (this.wallItem instanceof MeetingWallItem) {
	    MeetingWallItem meetingWallItem = (MeetingWallItem) this.wallItem;

	    MeetingItem meetingItem = meetingWallItem.getMeetingItem();
	    if (meetingItem != null && meetingItem.isModifiable()) {
		editButton.setVisibility(View.VISIBLE);
	    } else {
		editButton.setVisibility(View.GONE);
	    }
	}
    }


    
    /**
     * The helpers are called in document order: the header opens html and body, the sections
     * follow, and the footer closes body and html. isLeaderCode is passed only to
     * appendAccessCodes.
     */
    private String buildDescription(MeetingItem meetingItem,
	    boolean isLeaderCode) {
	StringBuilder description = new StringBuilder();
	// HEADER
	appendHeader(meetingItem, description);

	// DATE start end duration
	appendDates(meetingItem, description);

	// MEETING OWNER
	appendOwner(meetingItem, description);

	// ATTENDEES
	appendAttendees(meetingItem, description);

	// SIP URIs
	appendInvitationPhones(meetingItem, description);

	// ACCESS CODES
	appendAccessCodes(meetingItem, description, isLeaderCode);

	// FOOTER
	appendFooter(meetingItem, description);

	return description.toString();
    }

    private void appendHeader(MeetingItem meetingItem, StringBuilder description) {
	description.append("<!DOCTYPE html>");
	description.append("<html>");
	description.append("<body>");

    }

    private void appendFooter(MeetingItem meetingItem, StringBuilder description) {
	description.append("</div><br/><br/>");
	description.append("</body></html>");
    }

    private void appendOwner(MeetingItem meetingItem, StringBuilder description) {

	description.append("<H2>" + context.getString(R.string.scheduledConference_owner) + "</H2>");
	description.append("<div class='roundBox2'>");
	description.append("<table>");
	description.append("<tr>");
	// The owner's email becomes a mailto link whose visible text is the owner's display name.
	String owner = "<td id='tx'>" + "<a href='mailto:" + meetingItem.getOwner().getOtEmail() + "'>" + meetingItem.getOwner().getDisplayName() + "</a>" + "</td>";
	description.append(owner);
	description.append("</tr>");
	description.append("</table>");
	description.append("</div>");
    }

    private void appendDates(MeetingItem meetingItem, StringBuilder description) {

	description.append("<div class='roundBox'>");
	description.append("<table>");
	String startstr = context.getString(R.string.scheduledConference_startDate) + " ";
	// Start and end are formatted from the meeting item with the app's locale-dependent long date
	// format followed by its time format.
	description.append("<td id='tt'>" + startstr + DateFormat.getLongDateFormat(OtcApplication.getInstance()).format(meetingItem.getStartDate().getTime()) + " "
		+ DateFormat.getTimeFormat(OtcApplication.getInstance()).format(meetingItem.getStartDate().getTime()) + "</td>"
		+ "<br>");

	String endstr = context.getString(R.string.scheduledConference_endDate) + " ";
	description.append("<td id='tt'>" + endstr + DateFormat.getLongDateFormat(OtcApplication.getInstance()).format(meetingItem.getEndDate().getTime()) + " "
		+ DateFormat.getTimeFormat(OtcApplication.getInstance()).format(meetingItem.getEndDate().getTime()) + "</td>"
		+ "<br>");

	if (!meetingItem.isReservationLess()) {
	    String durationstr = context.getString(R.string.scheduledConference_duration) + " ";
	    // The duration uses the stored wall item's begin and end dates, not the meeting item's.
	    // For a begin of 10:00:00 and an end of 11:30:00 the difference is 5,400,000 ms, so 5400
	    // seconds are passed to convertDurationToString; if the end is not after the begin, 0 is
	    // passed.
	    Long begin = wallItem.getBeginDate().getTime();

	    Long end = wallItem.getEndDate().getTime();

	    long duration = 0;
	    if (begin.longValue() < end.longValue()) {
		duration = TimeUnit.MILLISECONDS.toSeconds(end.longValue() - begin.longValue());
	    }
	    description.append("<td id='tt'>" + durationstr + meetingItem.convertDurationToString(duration) + "</td>" + "<br>");
	} else {
	    // Reservation-less meetings show a type line instead of a duration.
	    String resResStr = context.getString(R.string.scheduledConference_type) + context.getString(R.string.scheduledConference_reservationless);
	    description.append("<td id='tt'>" + resResStr + "</td>" + "<br>");
	}

	// Meetings that are not scheduled get an extra recurrent type line, which can appear together
	// with the duration or reservation-less line.
	if (!meetingItem.isScheduled()) {
	    String recurrent = context.getString(R.string.scheduledConference_type) + context.getString(R.string.scheduledConference_recurrent);
	    description.append("<td id='tt'>" + recurrent + "</td>" + "<br>");
	}
	description.append("</table>");
	description.append("</div>");
    }

    private void appendInvitationPhones(MeetingItem meetingItem, StringBuilder description) {

	SystemParameters systemParameters = OtcApplication.getInstance().getUser_2().getSystemParameters();

	// The section, title included, is left out when the user's system parameters hold no
	// invitation phones.
	if (!systemParameters.getInvitationPhones().isEmpty()) {
	    description.append("<div id='tt'><H4>" + context.getString(R.string.sipuri_title) + "</H4></div>");

	    // dictionary by language
	    Map<String, ArrayList<SystemParameters.InvitationPhone>> invitationDict = new TreeMap<String, ArrayList<SystemParameters.InvitationPhone>>();

	    // Build dictionary by language
	    for (SystemParameters.InvitationPhone invitationPhone : systemParameters.getInvitationPhones()) {
		// A TreeMap keys the groups by language, so languages are written in ascending string
		// order.
		String language = invitationPhone.getLanguage();

		// check language is set
		if (invitationDict.get(language) == null) {
		    invitationDict.put(language, new ArrayList<SystemParameters.InvitationPhone>());
		}

		// find the good place to insert
		ArrayList<SystemParameters.InvitationPhone> phoneList = invitationDict.get(language);
		// Each phone is placed by insertion into its language's list, so no separate sort is
		// needed.
		int gIndex = 0;
		// A non-SIP entry is inserted before the first entry in the list whose phone compares
		// greater or equal as a string. For example, inserting "+333" into ["+331", "+335"] stops
		// at index 1 and gives ["+331", "+333", "+335"]; with an equal phone the new entry goes
		// before the existing one.
		if (!invitationPhone.getFormat().equals("SIP_URI")) {
		    for (gIndex = 0; gIndex < phoneList.size(); gIndex++) {
			if (invitationPhone.getPhone().compareTo(phoneList.get(gIndex).getPhone()) <= 0) {
			    break;
			}
		    }
		} else {
		    // SIP URIs go after the entries that are not SIP URIs
		    for (gIndex = 0; gIndex < phoneList.size(); gIndex++) {
			// For a SIP URI the scan first skips to the first SIP entry.
			if (phoneList.get(gIndex).getFormat().equals("SIP_URI")) {
			    break;
			}
		    }
		    // The scan continues from the first SIP entry and stops at the first entry whose phone
		    // is greater or equal. If none is found, gIndex equals the list size and the entry is
		    // appended.
		    for (; gIndex < phoneList.size(); gIndex++) {
			if (invitationPhone.getPhone().compareTo(phoneList.get(gIndex).getPhone()) <= 0) {
			    break;
			}
		    }
		}
		invitationDict.get(language).add(gIndex, invitationPhone);
	    }

	    // Build body
	    for (String language : invitationDict.keySet()) {
		description.append("<b>" + language + "</b>" + "<br>");
		for (SystemParameters.InvitationPhone invitationPhone : invitationDict.get(language)) {
		    String phone = invitationPhone.getPhone();
		    if ("SIP_URI".equals(invitationPhone.getFormat())) {
			// A SIP URI is written as a link whose target and text are both the URI; other formats
			// are written as plain text.
			phone = "<a href=\"" + invitationPhone.getPhone() + "\">" + invitationPhone.getPhone() + "</a>";
		    }
		    // A non-empty name is appended in grey parentheses after the phone.
		    if (!invitationPhone.getName().equals("")) {
			phone += " <font color=\"#7F7F7F\">(" + invitationPhone.getName() + ")" + "</font>";
		    }
		    description.append(phone + "<br/>");
		}
		description.append("<br>");
	    }
	}
    }

    private void appendAttendees(MeetingItem meetingItem, StringBuilder description) {
	// ATTENDEES
	List<MeetingContact> listInvited = meetingItem.getListInvited();

	// Without invitees the whole attendee section, heading included, is left out. Each invitee
	// gets its own one-row table with a mailto link.
	if (listInvited.size() > 0) {
	    description.append("<H2>" + context.getString(R.string.scheduledConference_attendees) + "</H2>");
	    description.append("<div class='roundBox2'>");

	    for (MeetingContact invited : listInvited) {
		// Participants
		String email = invited.getContact().getOtEmail();

		OLog.getLogger().verbose(LOG_TAG, "add participant ; " + email);
		description.append("<table>");
		description.append("<tr>");
		description.append("<td id='tx'>" + "<a href='mailto:" + email + "'>" + invited.getContact().getDisplayName() + "</a>" + "</td>");
		description.append("</tr><br>");
		description.append("</table>");
	    }
	    description.append("</div>");
	}
    }

    private void appendAccessCodes(MeetingItem meetingItem,
	    StringBuilder description, boolean isLeaderCode) {
	StringBuilder text = new StringBuilder();

	// The access code block is written only when at least one code is non-empty. For example, with
	// an empty leader code, a non-empty participant code and isLeaderCode true, only the heading
	// and the participant line appear.
	if (!meetingItem.getAccessCodesLeader().isEmpty() || !meetingItem.getAccessCodesParticipant().isEmpty()) {
	    text.append("<H4>" + context.getString(R.string.scheduledConference_accessCode) + "</H4>");

	    if (isLeaderCode) {
		if (!meetingItem.getAccessCodesLeader().isEmpty()) {
		    text.append(context.getString(R.string.scheduledConference_leader) + " : " + meetingItem.getAccessCodesLeader() + "<br/>");
		}
	    }

	    if (!meetingItem.getAccessCodesParticipant().isEmpty()) {
		text.append(context.getString(R.string.scheduledConference_participant) + " : " + meetingItem.getAccessCodesParticipant() + "<br/>");
	    }
	    description.append("<div id='tt'>" + text.toString() + "</div>" + "\n");

	    // ACCESS CODE AND USER URL

	    text = new StringBuilder();
	    // The participant join URL is shown as a link whose target and text are the same URL.
	    if (!meetingItem.getJoinUrlsParticipant().isEmpty()) {
		text.append(context.getString(R.string.scheduledConference_participant) + " : " + "<a href=\""
			+ meetingItem.getJoinUrlsParticipant() + "\">" + meetingItem.getJoinUrlsParticipant() + "</a>");
	    }

	    // The URL heading is written whenever the access code block is written, even if the
	    // participant join URL is empty and no link follows.
	    description.append("<div id='tt'>" + "<H4>URL:</H4>" + text.toString() + "</div>");
	}
    }


    @Override
    public boolean equals(OtcObserver observer) {
        // Compares by identity, so two button views are never equal as observers.
        return (this == observer);
    }

    @Override
    public void onMeetingMgrErrorOccured(String errorMsg) {
	//do nothing
    }

    @Override
    public void onMeetingCreationDone(MeetingItem meeting) {
	//do nothing
    }

    @Override
    public void onMeetingCreationInProgress(MeetingWallItem meetingWallItem) {
	//do nothing    
	}

    @Override
    public void onMeetingsLoadFinished() {
	//do nothing  
	}

    @Override
    public void meetingUpdate(MeetingWallItem meetingItem) {
	// Only an update for the meeting equal to the stored item refreshes the buttons. update() then
	// replaces the stored reference with the updated object.
	if (wallItem != null && wallItem.equals(meetingItem)) {
	    update(meetingItem);
	}

    }

    /**
     * Deletion notices are ignored, so the stored item and the button states stay as they were.
     */
    @Override
    public void meetingDelete(MeetingWallItem meetingItem) {
	// nothing to do
    }
}
