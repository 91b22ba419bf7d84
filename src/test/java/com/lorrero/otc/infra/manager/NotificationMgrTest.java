/*
 * Signs in against the test host, waits for NotificationMgr to post each kind of notification, and
 * reads it from Robolectric's shadow NotificationManager by id. It then taps the notification and
 * checks the state the new MainActivity reaches. notification(id) fetches a posted notification
 * and text(id) reads its content text. tap(id) fires the content intent and builds the activity it
 * starts, and spinner() reads the selected view position. The counts right after sign-in, such as
 * two missed calls and one voicemail, come from the host's data before any peer acts.
 */
package com.lorrero.otc.infra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.lorrero.host.Peer;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The notifications of missed calls, voicemails, the next meeting, upload errors and the
 * service, and the view each one opens when it is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class NotificationMgrTest {

    /** NotificationMgr's ids. */
    private static final int MISSED_CALLS = 0, VOICEMAIL = 2, IM = 3, SERVICE = 4, UPLOAD_ERROR = 5, MEETING = 6;

    /**
     * Returns null while nothing is posted under that id, which is why the runUntil conditions
     * check for a notification before reading its text.
     */
    private static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private static String text(int id) {
        // Fails with a NullPointerException if the notification is absent, so callers wait for
        // notification(id) first.
        return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the notification: the system starts the activity of its intent, a new MainActivity. */
    private static void tap(int id) throws PendingIntent.CanceledException {
        notification(id).contentIntent.send();
        // Sending the content intent only records an activity start on the shadow application;
        // this line picks up that intent so the activity can be built from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() takes the activity through create, start and resume with the intent's extras,
        // and idling the main looper then runs whatever work the resulting state change posted.
        Robolectric.buildActivity(MainActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
    }

    private static int spinner() {
        // The spinner position selects the wall view on screen: the tests expect 3 after the
        // missed-calls tap, 2 after voicemail, 0 after the service notification and 1 after the
        // next-meeting one.
        return OtcApplication.getOnScreenDisplayStateContext().getSpinnerState();
    }

    @Test
    public void theMissedCallsNotificationCountsAPeersCallAndOpensTheMissedCalls() throws Exception {
        TestHost.signIn();
        // The missed-calls notification is posted asynchronously after sign-in, so its text is
        // read only once it exists.
        TestHost.runUntil(() -> notification(MISSED_CALLS) != null);
        assertEquals("2 Missed calls", text(MISSED_CALLS));

        Peer.act(Arrays.asList("ann", "missedcall", "claire"));
        // The peer's missed call raises the count from 2 to 3, and waiting on the exact text
        // avoids asserting before NotificationMgr posts again.
        TestHost.runUntil(() -> text(MISSED_CALLS).equals("3 Missed calls"));
        tap(MISSED_CALLS);
        assertEquals(3, spinner());
        // The wall then holds exactly three call items, matching the count in the notification.
        assertEquals(3, OtcApplication.getWallMgr().getAllWallItems().stream().filter(item -> item instanceof CallWallItem).count());
    }

    @Test
    public void theVoicemailServiceAndUploadErrorNotificationsOpenTheirViews() throws Exception {
        TestHost.signIn();
        // Both notifications are awaited together because the test taps them one after the other.
        TestHost.runUntil(() -> notification(VOICEMAIL) != null && notification(SERVICE) != null);
        assertEquals("1 Voicemail", text(VOICEMAIL));
        tap(VOICEMAIL);
        assertEquals(2, spinner());

        tap(SERVICE);
        assertEquals(0, spinner());
        assertTrue(TestHost.state() instanceof DashboardDisplayed);

        // The upload error is raised directly on NotificationMgr rather than by the host, and the
        // tap must also remove it, as the null check afterwards shows.
        OtcApplication.getNotificationMgr().sendUploadErrorNotification("Failed to upload Sales Q3.pdf");
        assertEquals("1 Upload failed", text(UPLOAD_ERROR));
        tap(UPLOAD_ERROR);
        assertNull(notification(UPLOAD_ERROR));
    }

    @Test
    public void theNextMeetingNotificationOpensThatMeeting() throws Exception {
        TestHost.signIn();
        // Turns the next-meeting preference on and commits it before the meeting update is pushed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_notify_next_conference", true).commit();
        MeetingWallItem meeting = OtcApplication.getMeetingMgr().findMeetingWallItemById("m1");
        // Meeting m1 comes from the host's data, and marking it active before meetingUpdate is
        // what leads to the notification.
        meeting.getMeetingItem().setState("active");
        OtcApplication.getNotificationMgr().meetingUpdate(meeting);
        assertEquals("1 Next meeting", text(MEETING));

        tap(MEETING);
        assertEquals(1, spinner());
        assertTrue(TestHost.state() instanceof StageDisplayed);
    }

    @Test
    public void readingOneOfTwoPeersMessagesLeavesTheOtherInTheMessagesNotification() throws Exception {
        MainActivity activity = TestHost.signIn();
        // The instant-message preference is likewise switched on before either peer sends.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_notif_next_im", true).commit();
        Peer.act(Arrays.asList("bob", "im", "claire", "Are", "you", "there?"));
        Peer.act(Arrays.asList("ann", "im", "claire", "Hello"));
        // Two peers send one message each, so the notification counts two before any is read.
        TestHost.runUntil(() -> notification(IM) != null && text(IM).equals("2 New messages"));

        // Bob's conversation is found by its last message, whose words were passed as separate
        // arguments and are matched here joined by spaces.
        Object bob = OtcApplication.getWallMgr().getAllWallItems().stream()
                .filter(item -> item instanceof Conversation && ((Conversation) item).getLastIMItem() != null && ((Conversation) item).getLastIMItem().getMessage().equals("Are you there?"))
                .findFirst().get();
        // The row clicked is the item's index in getAllWallItems, which opens bob's conversation;
        // afterwards only ann's message is left to count.
        int row = OtcApplication.getWallMgr().getAllWallItems().indexOf(bob);
        ((AbsListView) activity.findViewById(R.id.wall_entry_list)).performItemClick(null, row, row);
        TestHost.runUntil(() -> text(IM).equals("1 New message"));
    }
}
