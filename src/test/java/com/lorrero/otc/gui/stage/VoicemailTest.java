/*
 * Exercises voice messages against the test host: a peer leaves one, the wall lists it, the
 * stage's player downloads, plays, pauses and deletes it, the unread badge goes off, and calls go
 * to the sender and to the voicemail box. Server state is read and changed through the account's
 * voicemails JSON array, the wall through the history manager, and calls through the scripts sent
 * to the middleware page. showNewestVoicemail waits for the player to be idle before a test
 * touches its buttons.
 */
package com.lorrero.otc.gui.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrero.host.MiddlewarePage;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.stage.VmPlayer.VmPlayerState;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.infra.data_model.WallItem;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Voice messages on the wall, played from the stage, deleted, called back; the voicemail box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class VoicemailTest {

    /**
     * Start of the script asking the page for an audio call; tests append the quoted number and a
     * closing brace to match what was sent.
     */
    private static final String CALL = "window.OTCGap.getRoot().communicationManager.createAudioCall({\"target\":\"NUMBER_TO_CALL\",\"numberToCall\":";

    @Test
    public void aVoicemailLeftByAPeerIsDownloadedDecryptedPlayedPausedAndDeleted() throws Exception {
        MainActivity activity = TestHost.signIn();
        // Peer.act returns a line describing what it did, here a 3-second message with id vm3 for
        // the signed-in user.
        assertEquals("bob left voicemail vm3 (3 s) for claire", Peer.act(Arrays.asList("bob", "voicemail", "claire", "3")));
        TestHost.runUntil(() -> onWall("vm3"));

        VmPlayer player = showNewestVoicemail(activity);
        assertEquals("vm3", player.getContent().getId());
        activity.findViewById(R.id.vmPlayBtn).performClick();
        // Waits through the download and decryption until playback begins.
        TestHost.runUntil(player::isPlaying);
        // The 3 s message gives a duration of 3000 ms.
        assertEquals(3000, player.getDuration()); // the length of the decrypted audio
        activity.findViewById(R.id.vmPlayBtn).performClick();
        assertEquals(VmPlayerState.PAUSED, player.getState());
        activity.findViewById(R.id.vmPlayBtn).performClick();
        // The third press is followed by a wait until the player reports READY.
        TestHost.runUntil(() -> player.getState() == VmPlayerState.READY);

        activity.findViewById(R.id.vmTrashBtn).performClick();
        // Deleting takes the message off the wall, and the server's voicemails no longer mention
        // it.
        TestHost.runUntil(() -> !onWall("vm3"));
        assertFalse(voicemails().toString().contains("vm3"));
    }

    @Test
    public void hearingTheLastNewMessageMarksItReadAndTakesTheBadgeOff() throws Exception {
        MainActivity activity = TestHost.signIn();
        // At sign-in the account has an unread message, so the unread action shows.
        assertTrue(shown(activity, R.id.action_vm_unread));

        VmPlayer player = showNewestVoicemail(activity);
        activity.findViewById(R.id.vmPlayBtn).performClick();
        // Hearing the last new message switches the action bar to the plain voicemail action.
        TestHost.runUntil(() -> shown(activity, R.id.action_vm));
        assertFalse(shown(activity, R.id.action_vm_unread));
        assertFalse(player.getContent().isNew());
        // The server's first voicemail entry now has unRead false.
        assertFalse(voicemails().getJSONObject(0).getBoolean("unRead"));
    }

    @Test
    public void theSenderIsCalledBackFromTheStage() {
        MainActivity activity = TestHost.signIn();
        showNewestVoicemail(activity);
        activity.findViewById(R.id.imageAudio).performClick();
        ShadowLooper.idleMainLooper();
        // The call must target the sender's quoted number; lastScript also serves as the failure
        // message.
        assertTrue(lastScript(), lastScript().startsWith(CALL + "\"+33 1 40 00 12 03\"}"));
    }

    @Test
    public void theVoicemailBoxIsCalledFromTheMeArea() {
        MainActivity activity = TestHost.signIn();
        // The avatar opens the me-area menu, scanned row by row for the Voicemail box entry.
        activity.findViewById(R.id.meAvatar).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = activity.findViewById(R.id.listSelect);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (((TextView) row.findViewById(R.id.me_area_menu_entry)).getText().toString().equals("Voicemail box")) {
                // Child indices count only visible rows, so the adapter position adds the first
                // visible position.
                menu.performItemClick(row, menu.getFirstVisiblePosition() + i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_call_voicemail).performClick();
        ShadowLooper.idleMainLooper();
        // The voicemail box button calls the box's number.
        assertTrue(lastScript(), lastScript().startsWith(CALL + "\"1900\"}"));
    }

    @Test
    public void aMessageGoneFromTheServerCanNeitherBeDeletedNorPlayed() throws Exception {
        MainActivity activity = TestHost.signIn();
        showNewestVoicemail(activity);
        // Removes the newest entry from the server's array directly, while the wall still lists
        // it.
        voicemails().remove(0); // deleted from another device

        activity.findViewById(R.id.vmTrashBtn).performClick();
        ShadowLooper.idleMainLooper();
        // The trash press leaves vm1 on the wall.
        assertTrue(onWall("vm1"));

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_vm_unread); // back to the wall's voicemails
        VmPlayer player = showNewestVoicemail(activity);
        activity.findViewById(R.id.vmPlayBtn).performClick();
        // Playing a message the server no longer holds ends in RESET, with the download-failure
        // toast.
        TestHost.runUntil(() -> player.getState() == VmPlayerState.RESET);
        assertEquals(activity.getString(R.string.failed_to_download_voicemail), ShadowToast.getTextOfLatestToast());
    }

    /** The action bar's voicemail button: the wall's voicemails, the newest on the stage's player. */
    private static VmPlayer showNewestVoicemail(MainActivity activity) {
        // Waits until the player is idle, so its buttons act on a loaded message.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_vm_unread);
        VmPlayer player = OtcApplication.getVmPlayer();
        TestHost.runUntil(player::isIdle);
        return player;
    }

    private static boolean onWall(String id) {
        // Linear scan by id; false when no voice message on the wall matches.
        for (WallItem item : OtcApplication.getHistoryMgr().getAllVoiceMessagesList()) {
            if (item.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray voicemails() throws Exception {
        // The voicemails the test server keeps for the signed-in login.
        return Server.get().account(TestHost.LOGIN).getJSONArray("voicemails");
    }

    /** The last call the app asked of the middleware page. */
    private static String lastScript() {
        // Keeps the latest script in WIRE order that starts with CALL; the empty string when none
        // does.
        String last = "";
        for (String script : MiddlewarePage.WIRE) {
            last = script.startsWith(CALL) ? script : last;
        }
        return last;
    }

    private static boolean shown(MainActivity activity, int id) {
        // False when the view is absent, such as an action not in the bar, as well as when it is
        // hidden.
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
