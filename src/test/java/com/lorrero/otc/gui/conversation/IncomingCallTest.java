/*
 * Robolectric tests that drive the tablet app against a simulated host. A peer account rings the
 * signed-in login through Phone.peer. The tests wait for the on-screen call-state text, click the
 * call buttons, and then check the server's call objects and the account history entries. Phone's
 * static helpers do the waiting and clicking. The private helper sets up a second call that rings
 * during an answered one. IncomingToast wraps the toast window found when it is built, and
 * notified and last read the notification shade and the server history.
 */
package com.lorrero.otc.gui.conversation;

import static com.lorrero.otc.gui.conversation.Phone.callOf;
import static com.lorrero.otc.gui.conversation.Phone.click;
import static com.lorrero.otc.gui.conversation.Phone.peer;
import static com.lorrero.otc.gui.conversation.Phone.view;
import static com.lorrero.otc.gui.conversation.Phone.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrero.host.Calls;
import com.lorrero.host.Driver;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.infra.data_model.MeetingWallItem;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A peer's call rings the tablet; answered (also from its notification), sent to voicemail,
 * declined; a second call during a call, answered or declined from its toast, which goes when the
 * caller hangs up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class IncomingCallTest {

    @Test
    public void aPeersCallRingsWithItsNotificationIsAnsweredAndHungUpByThePeer() throws Exception {
        // signInWithVoip returns only once the middleware has heard the soft phone register, so
        // the peer's call has a registered phone to reach.
        MainActivity activity = Phone.signInWithVoip();
        // peer takes ACCOUNT ACTION ARGS: here the account ann calls the signed-in login.
        peer("ann", "call", TestHost.LOGIN);
        waitForState(activity, "Incoming call");
        // names maps the displayed conversation's contacts to their display names, and toString of
        // the one-element list gives the bracketed form.
        assertEquals("[Lee Ann]", Phone.names(Phone.shown()).toString());
        // notified matches by substring, so any notification whose title contains the ongoing-call
        // text passes.
        assertTrue(notified(activity.getString(R.string.ongoing_call)));

        click(activity, R.id.btnAnswerCall);
        waitForState(activity, "In conversation");
        // callOf waits until the server lists a call of ann and returns the first one.
        Calls.Call call = callOf("ann");
        assertEquals(Calls.State.ACTIVE, call.state);

        peer("ann", "hangup");
        // The peer's hangup returns the app to the dashboard, and the history is read only after
        // that so that the call's entry is there.
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
        JSONObject entry = last(TestHost.LOGIN);
        assertEquals("ann.lee@example.org", entry.getString("with"));
        assertTrue(entry.getBoolean("answered") && !entry.getBoolean("outgoing"));
    }

    @Test
    public void aCallSentToVoicemailPutsTheCallerThroughToTheVoicemailAndIsMissed() throws Exception {
        MainActivity activity = Phone.signInWithVoip();
        peer("ann", "call", TestHost.LOGIN);
        waitForState(activity, "Incoming call");
        // view returns null for hidden views as well as absent ones, so this checks that the
        // decline button is not shown while the voicemail one is.
        assertTrue(view(activity, R.id.btnEndCall) == null); // the overflow to voicemail replaces the decline
        click(activity, R.id.btnRouteToVoicemail);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
        // The caller's call is not ended but redirected: it now goes to 1900 and stays active,
        // while the tablet's history still marks it missed.
        assertEquals("1900", callOf("ann").to);
        assertEquals(Calls.State.ACTIVE, callOf("ann").state);
        assertTrue(last(TestHost.LOGIN).getBoolean("isMissed"));
    }

    @Test
    public void withoutAVoicemailOverflowTheCallIsDeclined() throws Exception {
        MainActivity activity = Phone.signInWithVoip();
        // Emptying the account's overflowRoute on the server before the call rings removes the
        // voicemail button and leaves the decline button.
        Server.get().account(TestHost.LOGIN).getJSONObject("routing").put("overflowRoute", new JSONArray());
        peer("ann", "call", TestHost.LOGIN);
        waitForState(activity, "Incoming call");
        // Fetched before declining: callOf waits for a call the server still lists, and the same
        // object then records who ended it.
        Calls.Call call = callOf("ann");
        assertTrue(view(activity, R.id.btnRouteToVoicemail) == null);
        click(activity, R.id.btnEndCall);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
        assertEquals(TestHost.LOGIN, call.endedBy);
        // Read from the caller's history, where the declined call appears as not answered.
        assertFalse(last("ann").getBoolean("answered"));
    }

    @Test
    public void aSecondCallDuringACallShowsItsToastWhoseAnswerHoldsTheFirstOneUntilItIsResumed() {
        MainActivity activity = Phone.signInWithVoip();
        Calls.Call ann = bobCallsDuringACallWithAnn(activity);
        // Built only after the helper has seen the toast, because the wrapper captures the window
        // once at construction.
        IncomingToast toast = new IncomingToast();
        assertEquals("Durand Bob", toast.name());
        // isShown is also false when any ancestor is hidden, so the debug view must not be visible
        // anywhere in the toast.
        assertFalse(toast.view.findViewById(R.id.debug).isShown());
        toast.click(R.id.answer);
        Calls.Call bob = callOf("bob");
        TestHost.runUntil(() -> bob.state == Calls.State.ACTIVE);
        // holding lists the logins that hold a call: answering the second call put the first on
        // hold by the signed-in login.
        assertEquals(Collections.singleton(TestHost.LOGIN), ann.holding);
        waitForState(activity, "On hold"); // Ann's call stays on the screen

        click(activity, R.id.btnRetrieveCall);
        waitForState(activity, "In conversation");
        assertTrue(ann.holding.isEmpty());
        // Retrieving the first call swaps the holds, so the second call is now held by the same
        // login.
        assertEquals(Collections.singleton(TestHost.LOGIN), bob.holding);
    }

    @Test
    public void aSecondCallDeclinedFromItsToastEndsAndItsToastGoes() {
        MainActivity activity = Phone.signInWithVoip();
        Calls.Call ann = bobCallsDuringACallWithAnn(activity);
        Calls.Call bob = callOf("bob");
        new IncomingToast().click(R.id.reject);
        // The decline reaches the server asynchronously, so the test waits for endedBy to be set
        // before comparing it.
        TestHost.runUntil(() -> bob.endedBy != null);
        assertEquals(TestHost.LOGIN, bob.endedBy);
        // callToast returns null once no shown window holds an answer button.
        assertNull(Phone.callToast());
        assertEquals(Calls.State.ACTIVE, ann.state);
    }

    @Test
    public void aSecondCallsToastGoesWhenTheCallerHangsUp() {
        MainActivity activity = Phone.signInWithVoip();
        bobCallsDuringACallWithAnn(activity);
        peer("bob", "hangup");
        TestHost.runUntil(() -> Phone.callToast() == null);
    }

    @Test
    public void aRingingCallIsAnsweredFromTheButtonOfItsNotification() throws Exception {
        MainActivity activity = Phone.signInWithVoip();
        peer("ann", "call", TestHost.LOGIN);
        waitForState(activity, "Incoming call");
        // The tap starts an activity rather than acting in place, so the started intent is built
        // into a new MainActivity, which then handles the answer.
        Driver.tapNotification(activity.getString(R.string.ongoing_call), 1);
        Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Calls.Call call = callOf("ann");
        TestHost.runUntil(() -> call.state == Calls.State.ACTIVE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // drawn as on the host's screen: the pane's animation runs its frames
    public void aCallRingingWhileAMeetingsDetailsOpenLetsTheAppGoOn() {
        MainActivity activity = Phone.signInWithVoip();
        peer("ann", "call", TestHost.LOGIN);
        waitForState(activity, "Incoming call");
        List<Object> wall = OtcApplication.getWallMgr().getAllWallItems();
        // The row is the index of the first meeting item among the wall manager's items, and get()
        // throws if the wall holds none. The same value is passed as both position and id.
        int row = wall.indexOf(wall.stream().filter(item -> item instanceof MeetingWallItem).findFirst().get());
        ((AbsListView) activity.findViewById(R.id.wall_entry_list)).performItemClick(null, row, row);
        // The test passes once the details list shows, which means the app kept working while the
        // call rang.
        TestHost.runUntil(() -> view(activity, R.id.details_meeting_entry_list) != null);
    }

    /** Ann calls and the user answers, then Bob calls and his toast shows; returns Ann's call. */
    private static Calls.Call bobCallsDuringACallWithAnn(MainActivity activity) {
        peer("ann", "call", TestHost.LOGIN);
        waitForState(activity, "Incoming call");
        click(activity, R.id.btnAnswerCall);
        waitForState(activity, "In conversation");
        peer("bob", "call", TestHost.LOGIN);
        // A second call leaves the call-state text unchanged, so the toast window appearing is the
        // signal to wait for.
        TestHost.runUntil(() -> Phone.callToast() != null);
        // The first call is still ann's only listed call, so callOf returns it.
        return callOf("ann");
    }

    /** The incoming call toast, in its window over the activity. */
    private static final class IncomingToast {
        /**
         * Captured once: a toast shown later is not seen by this instance, and if none was shown,
         * name and click throw a NullPointerException.
         */
        private final View view = Phone.callToast();

        String name() {
            return ((TextView) view.findViewById(R.id.avatar_name)).getText().toString();
        }

        void click(int button) {
            view.findViewById(button).performClick();
        }
    }

    private static boolean notified(String title) {
        NotificationManager notifications = (NotificationManager) OtcApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing title into the text "null" instead of throwing.
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(title)) {
                return true;
            }
        }
        return false;
    }

    /** The newest entry of the account's history on the server. */
    private static JSONObject last(String login) throws Exception {
        // If the history is empty, index -1 makes getJSONObject throw a JSONException.
        JSONArray history = Server.get().account(login).getJSONArray("history");
        return history.getJSONObject(history.length() - 1);
    }
}
