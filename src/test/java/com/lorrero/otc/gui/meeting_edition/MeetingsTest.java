/*
 * Drives meetings through the app's screens under Robolectric and compares what the Server stores
 * with the wall items the app shows. fillNewMeeting opens a new edition from the action bar and
 * fills subject, date, time, a two-hour duration and two participants. schedule presses OK and
 * waits until both server and wall have the subject, and open selects the wall item to show its
 * stage and details. The tests build on these to create, edit, delete, refuse a password, join
 * with audio, read a recurring meeting and a weekly one pushed by the server session, and receive
 * a peer's invitation.
 */
package com.lorrero.otc.gui.meeting_edition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorrero.host.FileServer;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.conversation.Phone;
import com.lorrero.otc.gui.details.meeting.SipUri;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.state_machine.states.ConversationDisplayed;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.gui.state_machine.states.MeetingEditionDisplayed;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Meetings created, edited and deleted on the screen, their details, joining one, a recurring one, invitations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MeetingsTest {

    /**
     * 3,600,000 ms, used for durations and as a tolerance.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Shared state-machine context, read for the meeting in edition and the meeting spinner state.
     */
    private final OnScreenDisplayStateContext context = OtcApplication.getOnScreenDisplayStateContext();

    /** Tomorrow at 10:30 on the device's clock. */
    private static Calendar tomorrow() {
        // Seconds and milliseconds are zeroed so exact equality with the server's stored start
        // holds; at 17:42:13.5 today this gives 10:30:00.000 tomorrow.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 30);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /** A finger on the view: down and up. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Down and up at the same instant; the main looper is then idled so the dialog the tap
        // opens exists when it is looked up.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A button of the meeting's stage (the history's stage has buttons of the same ids, hidden). */
    private static void stageButton(MainActivity activity, int id) {
        activity.findViewById(R.id.stage_meeting_buttons).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The content's id is used as the index of its tab.
     */
    private static void tab(MainActivity activity, MeetingEditionTabFragment.MeetingEditionContent content) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(content.getId()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the list showing that contact. */
    private static void tapContact(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Only Contact items are matched, so rows of other kinds in the list are skipped.
            if (list.getItemAtPosition(i) instanceof Contact && ((Contact) list.getItemAtPosition(i)).getDisplayName().equals(name)) {
                // getChildAt counts from the first visible row, hence the subtraction; the row
                // must be on screen for this to find its view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row shows that name.
        throw new AssertionError("no " + name + " in the list");
    }

    /**
     * From the meetings list, the action bar's add item, then on the screen: the subject, the start
     * date and time, two hours, Ann and Bob from the favourites; the meeting in edition.
     */
    private MeetingWallItem fillNewMeeting(MainActivity activity, String subject, Calendar start) {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_meeting);
        // The first action_meeting opens the meetings list, which the state machine reports as a
        // stage.
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_add_meeting);
        // Waits also for the name field, as the state can change before the edition's views exist.
        TestHost.runUntil(() -> TestHost.state() instanceof MeetingEditionDisplayed && activity.findViewById(R.id.meeting_name_edit) != null);
        TestHost.type(activity, R.id.meeting_name_edit, subject);
        pickDate(activity.findViewById(R.id.meeting_start_date_edit), start);
        tap(activity.findViewById(R.id.meeting_start_hour_edit));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The dialog is set directly, and its positive button applies the time to the field.
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((Spinner) activity.findViewById(R.id.meeting_duration_hour_spinner)).setSelection(2);
        // Selection 2 of the hour spinner is two hours, which the first test checks as start plus
        // 2 * HOUR.
        ShadowLooper.idleMainLooper();
        tab(activity, MeetingEditionTabFragment.MeetingEditionContent.PARTICIPANTS);
        click(activity, R.id.btnAddParticipants);
        // Ann first, then Bob; the server's invited list keeps that order.
        tapContact((ListView) activity.findViewById(R.id.directory_search_list), "Lee Ann");
        tapContact((ListView) activity.findViewById(R.id.directory_search_list), "Durand Bob");
        // The meeting in edition, taken before scheduling, so later checks can look for it after a
        // refusal.
        return context.getMeetingInEdition();
    }

    /** Schedules the meeting filled on the screen; the meeting the server stored. */
    private JSONObject schedule(MainActivity activity, String subject) {
        click(activity, R.id.meetingEditionButtonOk);
        // Server and wall are updated separately, so the wait needs both before the stored meeting
        // is returned.
        TestHost.runUntil(() -> serverMeeting(subject) != null && wallMeeting(subject) != null);
        return serverMeeting(subject);
    }

    private static JSONObject serverMeeting(String subject) {
        JSONArray meetings = Server.get().meetings();
        for (int i = 0; i < meetings.length(); i++) {
            // The first meeting with that subject; null lets tests assert a deletion or a refusal.
            if (meetings.optJSONObject(i).optString("subject").equals(subject)) {
                return meetings.optJSONObject(i);
            }
        }
        return null;
    }

    /** The meeting of the wall the app shows with that subject. */
    private static MeetingWallItem wallMeeting(String subject) {
        for (Object item : OtcApplication.getWallMgr().getAllWallItems()) {
            if (item instanceof MeetingWallItem && ((MeetingWallItem) item).getSubject().equals(subject)) {
                return (MeetingWallItem) item;
            }
        }
        return null;
    }

    /** The wall's tap on the meeting: its stage and details. */
    private MeetingWallItem open(MainActivity activity, String subject) {
        MeetingWallItem meeting = wallMeeting(subject);
        // Calls the activity's selection handler directly, with position 0, rather than tapping
        // the wall.
        activity.onWallEntrySelected(meeting, 0);
        // The details list must exist too, since detailsRow reads it next.
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed && activity.findViewById(R.id.details_meeting_entry_list) != null);
        return meeting;
    }

    @Test
    public void aMeetingCreatedOnTheScreenIsStoredAndShownOnTheWallAndInItsDetails() throws Exception {
        MainActivity activity = TestHost.signIn();
        Calendar start = tomorrow();
        fillNewMeeting(activity, "Budget review", start);
        JSONObject stored = schedule(activity, "Budget review");

        Server server = Server.get();
        assertEquals("claire.martin@example.org", stored.getString("owner"));
        assertEquals("[{\"userid\":\"ann.lee@example.org\",\"leader\":false},{\"userid\":\"bob.durand@example.org\",\"leader\":false}]",
            stored.getJSONArray("invited").toString());
        // The server keeps the start in minutes, which server.at turns back into epoch
        // milliseconds; exact equality holds because tomorrow() has no seconds.
        assertEquals(start.getTimeInMillis(), server.at(stored.getDouble("startsInMinutes")));
        // Start minutes plus the stored length land two hours after the start.
        assertEquals(start.getTimeInMillis() + 2 * HOUR, server.at(stored.getDouble("startsInMinutes") + stored.getDouble("minutes")));
        MeetingWallItem meeting = wallMeeting("Budget review");
        assertEquals(stored.getString("id"), meeting.getId());
        assertEquals(new Date(start.getTimeInMillis() + 2 * HOUR), meeting.getEndDate());

        open(activity, "Budget review");
        ListView details = (ListView) activity.findViewById(R.id.details_meeting_entry_list);
        // The participant link is the file server's url, "/meeting/" and the stored vanity.
        assertEquals(FileServer.url() + "/meeting/" + stored.getString("vanity"), detailsRow(details, MeetingItem.class, R.id.detailsUrlContentParticipant));
        // The leader code shows as ": " then the vanity with "1" appended.
        assertEquals(": " + stored.getString("vanity") + "1", detailsRow(details, MeetingItem.class, R.id.detailsCodeContentLeader));
        assertEquals("+33 1 40 00 19 00 (Paris)", detailsRow(details, SipUri.class, R.id.phoneNumberSipUri));
    }

    @Test
    public void anotherStartDayPickedKeepsTheStartTime() throws Exception {
        MainActivity activity = TestHost.signIn();
        Calendar start = tomorrow();
        fillNewMeeting(activity, "Budget review", start);
        // One day later at the same 10:30; the edition is on the participants tab, so settings is
        // opened again first.
        start.add(Calendar.DAY_OF_MONTH, 1);
        tab(activity, MeetingEditionTabFragment.MeetingEditionContent.SETTINGS);
        pickDate(activity.findViewById(R.id.meeting_start_date_edit), start);
        ShadowLooper.idleMainLooper();
        JSONObject stored = schedule(activity, "Budget review");
        assertEquals(start.getTimeInMillis(), Server.get().at(stored.getDouble("startsInMinutes")));
    }

    @Test
    public void aRecurrenceEndingByADatePickedAfterACountEndsOnThatDate() throws Exception {
        MainActivity activity = TestHost.signIn();
        fillNewMeeting(activity, "Stand-up", tomorrow());
        tab(activity, MeetingEditionTabFragment.MeetingEditionContent.ADVANCED);
        click(activity, R.id.meeting_daily_radio);
        click(activity, R.id.meeting_end_after_radio);
        TestHost.type(activity, R.id.meeting_end_after_edit, "5");
        // "End after 5" is chosen first, then "end by" with a date, which must replace the count.
        click(activity, R.id.meeting_end_by_radio);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 20);
        pickDate(activity.findViewById(R.id.meeting_end_by_edit), end);
        ShadowLooper.idleMainLooper();
        JSONObject stored = schedule(activity, "Stand-up");
        // Compared within one HOUR, since end keeps the current time of day rather than a fixed
        // one.
        assertEquals(end.getTimeInMillis(), Server.get().at(stored.getDouble("endsInMinutes")), HOUR);
    }

    /** Taps a date field and picks that day in its dialog. */
    private static void pickDate(View field, Calendar day) {
        tap(field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The text of a view of the last row of the details showing an entry of that type. */
    private static String detailsRow(ListView details, Class<?> type, int id) {
        int row = -1;
        for (int i = 0; i < details.getCount(); i++) {
            // Keeps overwriting row, so the last matching row wins.
            row = type.isInstance(details.getItemAtPosition(i)) ? i : row;
        }
        // Scrolling to the row makes sure it has a child view; the child index is relative to the
        // first visible position.
        details.setSelection(row);
        ShadowLooper.idleMainLooper();
        return ((TextView) details.getChildAt(row - details.getFirstVisiblePosition()).findViewById(id)).getText().toString();
    }

    @Test
    public void aMeetingIsEditedFromItsStage() throws Exception {
        MainActivity activity = TestHost.signIn();
        fillNewMeeting(activity, "Budget review", tomorrow());
        String id = schedule(activity, "Budget review").getString("id");
        open(activity, "Budget review");

        stageButton(activity, R.id.imageEdit);
        TestHost.runUntil(() -> TestHost.state() instanceof MeetingEditionDisplayed && activity.findViewById(R.id.meeting_name_edit) != null);
        TestHost.type(activity, R.id.meeting_name_edit, "Budget review 2");
        ((Spinner) activity.findViewById(R.id.meeting_duration_hour_spinner)).setSelection(3);
        ShadowLooper.idleMainLooper();
        JSONObject stored = schedule(activity, "Budget review 2");

        // Same id with a new subject, so editing updated the meeting instead of creating another.
        assertEquals(id, stored.getString("id"));
        assertEquals(180, stored.getDouble("minutes"), 0);
        assertEquals(new Date(tomorrow().getTimeInMillis() + 3 * HOUR), wallMeeting("Budget review 2").getEndDate());
        // The old subject is gone from the wall, so the wall item was renamed, not duplicated.
        assertNull(wallMeeting("Budget review"));
    }

    @Test
    public void aMeetingIsDeletedFromItsStage() throws Exception {
        MainActivity activity = TestHost.signIn();
        fillNewMeeting(activity, "Budget review", tomorrow());
        schedule(activity, "Budget review");
        open(activity, "Budget review");

        stageButton(activity, R.id.imageDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waiting on the wall first; the server is then checked for no meeting by that name.
        TestHost.runUntil(() -> wallMeeting("Budget review") == null);
        assertNull(serverMeeting("Budget review"));
    }

    @Test
    public void aPasswordTheServerRefusesLeavesNoMeeting() {
        MainActivity activity = TestHost.signIn();
        MeetingWallItem edited = fillNewMeeting(activity, "Budget review", tomorrow());
        tab(activity, MeetingEditionTabFragment.MeetingEditionContent.ADVANCED);
        ((CheckBox) activity.findViewById(R.id.meeting_password_cb)).setChecked(true);
        // The server refuses this audio password, so scheduling fails.
        TestHost.type(activity, R.id.meeting_password_audio_edit, "12");
        click(activity, R.id.meetingEditionButtonOk);

        // Waits for the error dialog and for the meeting in edition to be dropped from the
        // manager's items.
        TestHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
            && !OtcApplication.getMeetingMgr().getMeetingItems().contains(edited));
        assertEquals(activity.getString(R.string.meeting_error_schedule_failed),
            ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(serverMeeting("Budget review"));
    }

    @Test
    public void theMeetingItemOfAStageShowsTheMeetingsWhoseAddItemOpensANewMeeting() {
        MainActivity activity = TestHost.signIn();
        for (Object item : OtcApplication.getWallMgr().getAllWallItems()) {
            // The state check lets only the first call item open a stage; after it the state is no
            // longer the dashboard.
            if (item instanceof CallWallItem && TestHost.state() instanceof DashboardDisplayed) {
                activity.onWallEntrySelected((CallWallItem) item, 0);
            }
        }
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        // From a call's stage, the meetings item goes back to the dashboard with the meeting
        // spinner state set to 1.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_meeting);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
        assertEquals(1, context.getSpinnerState());

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_meeting);
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed);
        // Here it is action_add, not action_add_meeting, that opens the edition, and the new
        // meeting is under creation.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_add);
        TestHost.runUntil(() -> TestHost.state() instanceof MeetingEditionDisplayed);
        assertTrue(OtcApplication.getMeetingMgr().isMeetingUnderCreation(context.getMeetingInEdition().getMeetingItem()));
    }

    /** Ann's invitation to Kick-off (m5), joined with audio from its stage: its conversation. */
    private Conversation joinWithAudio(MainActivity activity) {
        // Peer's reply ends with the new meeting's id, "(m5)".
        assertTrue(Peer.act(Arrays.asList("ann", "invite", "claire", "Kick-off", "5")).endsWith("(m5)"));
        TestHost.runUntil(() -> wallMeeting("Kick-off") != null);
        open(activity, "Kick-off");
        stageButton(activity, R.id.imageAudio);
        // Waits for the conversation view and for its meeting item to turn ACTIVE, which may
        // follow the state change.
        TestHost.runUntil(() -> TestHost.state() instanceof ConversationDisplayed
            && ((ConversationDisplayed) TestHost.state()).getConversation().getMeetingItem() != null
            && ((ConversationDisplayed) TestHost.state()).getConversation().getMeetingItem().getState() == MeetingItem.MeetingState.ACTIVE);
        return ((ConversationDisplayed) TestHost.state()).getConversation();
    }

    @Test
    public void joiningAMeetingOpensItsConferenceConversation() {
        Conversation conference = joinWithAudio(TestHost.signIn());
        assertEquals("m5", conference.getCallIds().getCallID());
        assertTrue(conference.isConference());
        assertTrue(conference.getMediaStatus().isAudio());
        // Once joined, "m5" is no longer found as a meeting wall item.
        assertNull(OtcApplication.getMeetingMgr().findMeetingWallItemById("m5"));
    }

    @Test
    public void hangingUpAMeetingsAudioEndsItsConversation() {
        MainActivity activity = TestHost.signIn();
        joinWithAudio(activity);

        Phone.click(activity, R.id.btnEndCall); // the shown one (the screen holds hidden ones)
        // After hanging up, the dashboard shows "Kick-off" again on the wall.
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed && wallMeeting("Kick-off") != null);
        // No call stays open on the server for the user.
        assertTrue(Server.get().calls.of(TestHost.LOGIN).isEmpty());
    }

    @Test
    public void aRecurringMeetingShowsItsNextOccurrence() {
        TestHost.signIn();
        TestHost.runUntil(() -> OtcApplication.getMeetingMgr().findMeetingWallItemById("m4") != null);
        // The proxy answers in seconds, turned into milliseconds.
        long next = OtcApplication.getProxyManager().getMeetingProxy().getNextRecurringMeeting("m4", "r") * 1000;

        MeetingWallItem standUp = OtcApplication.getMeetingMgr().findMeetingWallItemById("m4");
        assertEquals(new Date(next), standUp.getBeginDate());
        // Each occurrence lasts 15 minutes (15 * 60000 ms).
        assertEquals(new Date(next + 15 * 60000), standUp.getEndDate());
        // The next occurrence lies between 15 minutes ago and 24 hours from now.
        assertTrue(next > System.currentTimeMillis() - 15 * 60000 && next < System.currentTimeMillis() + 24 * HOUR);
        assertTrue(standUp.getMeetingItem().getRecurrence().isDaily());
    }

    @Test
    public void aWeeklyMeetingSentWithoutOccurrencesShowsItsDaysInItsEdition() throws Exception {
        MainActivity activity = TestHost.signIn();
        // Seconds, as the timeInfo fields below use.
        long start = tomorrow().getTimeInMillis() / 1000;
        // Weekly every week for thirty days; only positions 1 and 3 of the daylist are set, and
        // the edition must check Monday and Wednesday and leave Tuesday.
        JSONObject timeInfo = new JSONObject().put("start_utc", String.valueOf(start)).put("end_utc", String.valueOf(start + 30 * 24 * 3600))
            .put("timezone", "Europe/Paris").put("recurrence", new JSONObject().put("type", "weekly").put("interval", 1)
            .put("duration", 3600).put("daylist", new JSONArray("[0,1,0,1,0,0,0]")));
        // Emitted straight on the user's server session as a meeting update carrying the
        // recurrence rule alone, with no occurrence list.
        Server.get().session(TestHost.LOGIN).emit("onMeetingMgr_meetingUpdated", new JSONObject().put("meeting", new JSONObject()
            .put("callId", "m9").put("type", "scheduled").put("vanity", "410029").put("subject", "Weekly review").put("profileId", "meeting")
            .put("audioPassword", "").put("webPassword", "").put("timeInfo", timeInfo).put("listInvited", new JSONArray())
            .put("listDocuments", new JSONArray())
            .put("ownerParticipant", Server.get().participant("claire.martin@example.org", Server.get().account(TestHost.LOGIN)))));
        TestHost.runUntil(() -> wallMeeting("Weekly review") != null);
        open(activity, "Weekly review");

        stageButton(activity, R.id.imageEdit);
        TestHost.runUntil(() -> TestHost.state() instanceof MeetingEditionDisplayed && activity.findViewById(R.id.meeting_name_edit) != null);
        tab(activity, MeetingEditionTabFragment.MeetingEditionContent.ADVANCED);
        assertTrue(((CheckBox) activity.findViewById(R.id.meeting_monday_cb)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.meeting_tuesday_cb)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.meeting_wednesday_cb)).isChecked());
    }

    @Test
    public void anInvitationFromAPeerArrivesOnTheWall() {
        TestHost.signIn();
        // The invitation comes from a peer, so it reaches the app only through the server.
        Peer.act(Arrays.asList("ann", "invite", "claire", "Kick-off", "60"));
        TestHost.runUntil(() -> wallMeeting("Kick-off") != null);

        MeetingWallItem invitation = wallMeeting("Kick-off");
        // Ann is the owner and Claire, the signed-in user, the first invitee.
        assertEquals("Lee Ann", invitation.getOwner().getDisplayName());
        assertEquals("Martin Claire", invitation.getListInvited().get(0).getContact().getDisplayName());
        // An invitation owned by someone else cannot be modified by the user.
        assertFalse(invitation.getMeetingItem().isModifiable());
        assertNotNull(serverMeeting("Kick-off"));
    }
}
