/*
 * Drives calls on the large landscape tablet layout through the Phone helpers: the app signs in
 * with voice and dials, and the test server's peers answer, hang up or are added. Each step clicks
 * a call-screen view and then waits, with TestHost.runUntil or Phone.waitForState, for the SIP
 * manager, the conversation shown or the server's Calls.Call record to catch up. The private
 * helpers find list rows by contact display name and read the newest history entry of an account
 * on the server. Another helper looks for a wall item by id.
 */
package com.lorrero.otc.gui.conversation;

import static com.lorrero.otc.gui.conversation.Phone.callOf;
import static com.lorrero.otc.gui.conversation.Phone.click;
import static com.lorrero.otc.gui.conversation.Phone.peer;
import static com.lorrero.otc.gui.conversation.Phone.view;
import static com.lorrero.otc.gui.conversation.Phone.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrero.host.Calls;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.dialer.DtmfDialpadFragment;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.gui.state_machine.states.StageDisplayed;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A call in progress; hold and resume, mute, loudspeaker, DTMF, conference, move to the desk phone, hang up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class ConversationTest {

    /** Calls Ann from the dialpad; she answers. */
    private static Calls.Call callAnn(MainActivity activity) {
        Phone.call(activity, "1202");
        // The server's call record is taken before the peer answers; the same object later shows
        // held, ended or DTMF state.
        Calls.Call call = callOf("ann");
        peer("ann", "answer");
        waitForState(activity, "In conversation");
        return call;
    }

    @Test
    public void aCallIsMutedPutOnTheLoudspeakerSentDigitsAndHungUpThenStandsInBothHistories() throws Exception {
        MainActivity activity = Phone.signInWithVoip();
        Calls.Call call = callAnn(activity);

        // Mute is awaited in the SIP manager before the button's checked state is asserted.
        click(activity, R.id.btnMute);
        TestHost.runUntil(() -> OtcApplication.getSipMgr().getMuteState());
        assertTrue(((CheckableImageView) view(activity, R.id.btnMute)).isChecked());
        // a wired headset makes the loudspeaker switchable
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestHost.runUntil(() -> view(activity, R.id.btnSpeaker) != null);
        click(activity, R.id.btnSpeaker);
        // the engine's own reports of the loudspeaker come from other threads, the last one with the click's state
        TestHost.runUntil(() -> OtcApplication.getSipMgr().isSpeakerActivated());

        // The DTMF pad opens as a dialog; 4 then 2 are pressed on it, and the server must record
        // 42 for this login.
        click(activity, R.id.btnDialPad);
        for (int digit : new int[] { R.id.dialbutton4, R.id.dialbutton2 }) {
            Phone.dialog(activity, DtmfDialpadFragment.class).findViewById(digit).performClick();
        }
        TestHost.runUntil(() -> "42".equals(call.dtmf.get(TestHost.LOGIN)));

        // Hanging up returns to the dashboard, records this user as the one ending the call, and
        // clears the mute state.
        click(activity, R.id.btnEndCall);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
        assertEquals(TestHost.LOGIN, call.endedBy);
        assertFalse(OtcApplication.getSipMgr().getMuteState());
        // This user's newest history entry on the server names the peer and is both outgoing and
        // answered; its id must then show up on the wall.
        JSONObject mine = last(TestHost.LOGIN);
        assertEquals("ann.lee@example.org", mine.getString("with"));
        assertTrue(mine.getBoolean("outgoing") && mine.getBoolean("answered"));
        TestHost.runUntil(() -> onWall(mine.optString("id")));
        // The peer's newest entry names this user and is neither outgoing nor missed.
        JSONObject hers = last("ann");
        assertEquals("claire.martin@example.org", hers.getString("with"));
        assertFalse(hers.getBoolean("outgoing") || hers.getBoolean("isMissed"));
    }

    @Test
    public void aParticipantAddedMakesAConferenceWhoseParticipantsAreMutedAndRemoved() {
        MainActivity activity = Phone.signInWithVoip();
        Calls.Call ann = callAnn(activity);
        // Adding a second participant holds the first call on the server while the new one rings.
        addBob(activity);
        waitForState(activity, "On hold"); // while Bob's phone rings
        assertEquals(Collections.singleton(TestHost.LOGIN), ann.holding);
        Calls.Call bob = callOf("bob");
        peer("bob", "answer");
        waitForState(activity, "In conversation");
        // Once the second peer answers, the conversation shown becomes a conference led by this
        // user, listing both peers in order, and the first call is no longer held.
        Conversation conference = Phone.shown();
        TestHost.runUntil(() -> Phone.names(conference).equals(List.of("Lee Ann", "Durand Bob")));
        assertTrue(conference.isConference() && conference.isLeader());
        assertTrue(ann.holding.isEmpty());

        assertTrue(view(activity, R.id.participants_list) != null); // shown since the call was held
        // Mute and unmute are awaited on that participant's status in the conference; deleting the
        // first peer ends that call and leaves the second one active.
        participantAction(activity, "Durand Bob", R.id.contact_action_mute);
        TestHost.runUntil(() -> conference.getStatusInformationFromContact(contact(conference, "Durand Bob")).isAudioMuted());
        participantAction(activity, "Durand Bob", R.id.contact_action_unmute);
        TestHost.runUntil(() -> !conference.getStatusInformationFromContact(contact(conference, "Durand Bob")).isAudioMuted());
        participantAction(activity, "Lee Ann", R.id.ms_action_delete);
        TestHost.runUntil(() -> Phone.names(conference).equals(List.of("Durand Bob")));
        assertEquals(Calls.State.ENDED, ann.state);
        assertEquals(Calls.State.ACTIVE, bob.state);
    }

    @Test
    public void aCallHeldWhileAParticipantIsCalledIsResumedWhenTheParticipantDeclines() {
        MainActivity activity = Phone.signInWithVoip();
        Calls.Call ann = callAnn(activity);
        addBob(activity);
        waitForState(activity, "On hold");
        callOf("bob");
        // The second peer hangs up instead of answering.
        peer("bob", "hangup");
        // The retrieve button appears, but the state stays on hold until the user clicks it.
        TestHost.runUntil(() -> view(activity, R.id.btnRetrieveCall) != null);
        assertEquals("On hold", Phone.state(activity));

        click(activity, R.id.btnRetrieveCall);
        waitForState(activity, "In conversation");
        assertTrue(ann.holding.isEmpty());
        assertEquals(Calls.State.ACTIVE, ann.state);
    }

    @Test
    public void aCallMovedToTheDeskPhoneIsTakenBackOnTheTablet() {
        MainActivity activity = Phone.signInWithVoip();
        callAnn(activity);
        click(activity, R.id.btnRouteTo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // the desk phone
        // Item 0 of the route dialog moves the call; the server's current call with the peer then
        // lists this login as being on another device.
        waitForState(activity, "On another device");
        Calls.Call onDesk = callOf("ann");
        assertTrue(onDesk.otherDevice.contains(TestHost.LOGIN));

        // Taking the call back makes a new server call that is not on the other device, and the
        // desk phone's call ends, so callOf now returns a different record.
        TestHost.runUntil(() -> view(activity, R.id.btnGetCall) != null);
        click(activity, R.id.btnGetCall);
        waitForState(activity, "In conversation");
        Calls.Call back = callOf("ann");
        assertFalse(back.otherDevice.contains(TestHost.LOGIN));
        assertEquals(Calls.State.ENDED, onDesk.state);
    }

    @Test
    public void theMessagesButtonOfACallOpensTheConversationsMessages() {
        MainActivity activity = Phone.signInWithVoip();
        callAnn(activity);
        click(activity, R.id.btnMessaging);
        // The only check is that the messages list view appears.
        TestHost.runUntil(() -> view(activity, R.id.logsListView) != null);
    }

    @Test
    public void aFavouriteSelectedInTheRightPaneOfACallIsPutOnTheStage() {
        MainActivity activity = Phone.signInWithVoip();
        callAnn(activity);
        // The favourites open from the options menu into the right pane.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_favourites);
        TestHost.runUntil(() -> view(activity, R.id.favouritesList) != null);
        AbsListView favourites = (AbsListView) view(activity, R.id.favouritesList);
        int bob = position(favourites, "Durand Bob");
        // A long click on the row brings up the contextual actions, and idling lets them appear
        // before the stage action is clicked in the window.
        favourites.getOnItemLongClickListener().onItemLongClick(favourites, null, bob, bob);
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().findViewById(R.id.contact_action_stage).performClick();
        // The stage shows the chosen contact's avatar, and the favourites pane is then gone.
        TestHost.runUntil(() -> TestHost.state() instanceof StageDisplayed && view(activity, R.id.avatar) != null);
        assertEquals("Durand Bob", ((TextView) view(activity, R.id.avatar).findViewById(R.id.avatar_main_text)).getText().toString());
        assertTrue(view(activity, R.id.favouritesList) == null);
    }

    /** The conversation's add button, then Bob among the favourites the search shows. */
    private static void addBob(MainActivity activity) {
        click(activity, R.id.btnAddParticipant);
        ListView found = (ListView) view(activity, R.id.directory_search_list);
        // The row clicked is the one whose contact display name matches; idling lets the selection
        // run before the caller waits.
        found.performItemClick(null, position(found, "Durand Bob"), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Long-clicks the participant in the participants list, then the contextual action. */
    private static void participantAction(MainActivity activity, String name, int action) {
        ListView participants = (ListView) view(activity, R.id.participants_list);
        int position = position(participants, name);
        participants.getOnItemLongClickListener().onItemLongClick(participants, null, position, position);
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().findViewById(action).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first row whose item is a Contact with exactly this display name. Rows of other
     * types are skipped, and if nothing matches the test fails with the name.
     */
    private static int position(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Contact && ((Contact) item).getDisplayName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static Contact contact(Conversation conversation, String name) {
        // get throws NoSuchElementException when no contact of the conversation has that name.
        return conversation.getContacts().stream().filter(c -> c.getDisplayName().equals(name)).findFirst().get();
    }

    /** The newest entry of the account's history on the server. */
    private static JSONObject last(String login) throws Exception {
        JSONArray history = Server.get().account(login).getJSONArray("history");
        // An empty history gives index -1, and getJSONObject then throws JSONException.
        return history.getJSONObject(history.length() - 1);
    }

    private static boolean onWall(String id) {
        // Only WallItem entries are compared by id; other kinds of wall item are skipped.
        return OtcApplication.getWallMgr().getAllWallItems().stream()
                .anyMatch(item -> item instanceof WallItem && ((WallItem) item).getId().equals(id));
    }
}
