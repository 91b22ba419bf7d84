/*
 * Checks outgoing calls placed from the dialpad against a simulated call server, using Phone's
 * static helpers to sign in with voice, dial, find the call a peer receives and wait for the call
 * state shown. The middleware commands the app sends are checked as exact strings in
 * MiddlewarePage.WIRE, and the server's view of each call is read from the fields of Calls.Call.
 * One test calls through the soft phone, one from the desk phone chosen in a dialog, and one ends
 * with the peer declining.
 */
package com.lorrero.otc.gui.dialer;

import static com.lorrero.otc.gui.conversation.Phone.callOf;
import static com.lorrero.otc.gui.conversation.Phone.peer;
import static com.lorrero.otc.gui.conversation.Phone.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.lorrero.host.Calls;
import com.lorrero.host.MiddlewarePage;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.gui.conversation.Phone;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A number dialled on the dialpad, called through the soft phone or from the desk phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class DialTest {

    @Test
    public void aNumberDialledRingsTheOtherAccountThroughTheSoftPhoneInTheDialableFormAndIsAnswered() {
        MainActivity activity = Phone.signInWithVoip();
        Phone.call(activity, "0140001202");
        // the app asks for the canonical form, the middleware has the soft phone dial its dialable form
        assertTrue(MiddlewarePage.WIRE.contains("window.OTCGap.getRoot().communicationManager.createAudioCall("
                + "{\"target\":\"NUMBER_TO_CALL\",\"numberToCall\":\"+33 1 40 00 12 02\"},\"Otc_Android_Communication_Mgr1\" )"));
        // callOf returns the call reaching "ann"; its fields below show the number dialled and the
        // calling extension as the server saw them.
        Calls.Call call = callOf("ann");
        assertEquals("00140001202", call.to);
        assertEquals("1201", call.from);
        waitForState(activity, "Calling");
        // The callee shown is the contact matched from the number dialled.
        assertEquals("[Lee Ann]", Phone.names(Phone.shown()).toString());

        peer("ann", "answer");
        waitForState(activity, "In conversation");
        assertEquals(Calls.State.ACTIVE, call.state);
    }

    @Test
    public void theDeskPhoneChosenToCallFromPlacesTheCallThroughTheServerAndTheRoutingIsPutBack() {
        MainActivity activity = Phone.signInWithVoip();
        // A long press on the call button asks which device to call from instead of calling at
        // once.
        Phone.dialpad(activity, "1202").findViewById(R.id.audioCallButton).performLongClick();
        // Idling the main looper lets the device choice dialog be shown before it is looked up.
        ShadowLooper.idleMainLooper();
        View callFrom = Phone.dialog(activity, CallFromFragment.class);
        TestHost.runUntil(() -> callFrom.findViewById(R.id.mainCallButton).isShown()); // "Desk phone", the first device
        callFrom.findViewById(R.id.mainCallButton).performClick();

        Calls.Call call = callOf("ann");
        // Called from the desk phone, the source is the full number rather than the short
        // extension of the soft phone call.
        assertEquals("+33 1 40 00 12 01", call.from);
        // The server records the other device used, which must name the signed-in login.
        assertTrue(call.otherDevice.contains(TestHost.LOGIN));
        waitForState(activity, "Calling");
        peer("ann", "answer");
        waitForState(activity, "On another device");
        // After the answer moves to the desk phone, the wait needs the button to take the call
        // back, the routing profile applied again and the dial-from mode switched off; startsWith
        // is used because the arguments after false are not fixed.
        TestHost.runUntil(() -> Phone.view(activity, R.id.btnGetCall) != null
                && MiddlewarePage.WIRE.contains("window.OTCGap.getRoot().routingMgr.applyProfileRoutes(\"p0\", \"requestIdApplyProfileRoutes\")")
                && MiddlewarePage.WIRE.stream().anyMatch(s -> s.startsWith("window.OTCGap.getRoot().communicationManager.setDialFromMode(false")));
    }

    @Test
    public void aCallThePeerDeclinesEndsOnLineBusy() {
        MainActivity activity = Phone.signInWithVoip();
        Phone.call(activity, "1202");
        callOf("ann");
        peer("ann", "hangup");
        // A declined call must both bring the app back to the dashboard and raise an alert dialog.
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog busy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(busy.isShowing());
        assertEquals(activity.getString(R.string.call_failure_line_busy), shadowOf(busy).getMessage().toString());
    }
}
