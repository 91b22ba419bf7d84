/*
 * Signs in through the connection screen against the test server and checks where each outcome
 * lands. A successful sign-in loads the user, the wall counters and the middleware version, and
 * then receives live presence events pushed by another account. An empty password, a wrong
 * password and an unreachable host each leave the connection screen up with their own toast. A
 * connection error emitted by the server on an open session is shown as a toast.
 */
package com.lorrero.otc.gui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorrero.host.FileServer;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.state_machine.states.ConnectionDisplayed;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.infra.data_model.Presence.PresenceStatus;
import com.lorrero.otc.infra.data_model.User;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign in from the connection screen, and the errors the sign-in can end in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signsInFromTheConnectionScreenToTheDashboard() {
        MainActivity activity = TestHost.start();
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, TestHost.PASSWORD);
        // Waiting for missed calls as well as the dashboard state makes sure the wall has been
        // filled from the server before the counts below are read.
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed
                && OtcApplication.getWallMgr().getNumberMissedCalls() > 0);

        User user = OtcApplication.getInstance().getUser_2();
        assertEquals("Claire", user.getFirstName());
        assertEquals(1, user.getSettings().getLoginStatus());
        // These counts come from the test server's data for this account: two missed calls, two
        // meetings and one new voice message.
        assertEquals(2, OtcApplication.getWallMgr().getNumberMissedCalls());
        assertEquals(2, OtcApplication.getWallMgr().getDashboardMeetingItems().size());
        assertEquals(1, OtcApplication.getWallMgr().getNumberNewVoiceMessages());
        assertNotEquals("?", OtcApplication.getConnectionMgr().getMiddlewareVersion());

        // the signed-in app hears the server: another account's presence reaches the favourites
        assertEquals("ann is busy", Peer.act(Arrays.asList("ann", "presence", "busy")));
        TestHost.runUntil(() -> OtcApplication.getContactMgr().getFavourites().stream().anyMatch(
                contact -> contact.getFirstName().equals("Ann") && contact.getOtPresence().getStatus() == PresenceStatus.BUSY));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordKeepsTheConnectionScreenWithTheCodesMessage() {
        MainActivity activity = TestHost.start();
        // The empty password is caught on the spot: the toast and the unchanged state are checked
        // without waiting on the looper.
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, "");
        assertEquals(activity.getString(R.string.config_error_no_loginpassword), ShadowToast.getTextOfLatestToast());
        assertTrue(TestHost.state() instanceof ConnectionDisplayed);

        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, "not-the-password");
        // The wrong password goes to the server, so the test waits for the state machine to come
        // back to the connection screen before reading the toast.
        TestHost.runUntil(() -> TestHost.state() instanceof ConnectionDisplayed);
        assertEquals(activity.getString(R.string.login_error_authentication_failed), ShadowToast.getTextOfLatestToast());
        // A failed authentication leaves this login status value in the saved settings.
        assertEquals(2, OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus());
    }

    @Test
    public void aServerThatCannotBeReachedEndsTheSignIn() {
        MainActivity activity = TestHost.start();
        // The .invalid top-level domain is reserved and never resolves, so the connection attempt
        // fails at the network step.
        TestHost.connect(activity, "http://server.invalid", TestHost.LOGIN, TestHost.PASSWORD);
        TestHost.runUntil(() -> TestHost.state() instanceof ConnectionDisplayed);
        assertEquals(activity.getString(R.string.login_error_server_unreachable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectionErrorOfTheServerIsShownWithItsComment() throws Exception {
        TestHost.signIn();
        // The first open session on the test server pushes a connection error event. Its comment,
        // class and function fields sit inside the middleware info object.
        Server.get().sessions.get(0).emit("onConnectionMgr_ErrorOccurred", new JSONObject().put("category_errorKey", "CONNECTION")
                .put("labelKey", "").put("requestId", "").put("middleWareInfo", new JSONObject()
                        .put("comment", "Session expired").put("className", "SessionMgr").put("functionName", "renew")));
        // The expected toast joins the error category and the server's comment with a colon; the
        // empty label and request ids add nothing to it.
        TestHost.runUntil(() -> "CONNECTION:Session expired".equals(ShadowToast.getTextOfLatestToast()));
    }
}
