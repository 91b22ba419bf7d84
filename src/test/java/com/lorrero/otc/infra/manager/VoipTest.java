/*
 * Signs in against the test host's server, waits until SipMgr is registered, and then installs a
 * SipProxy on a RecordingGap so every script SipMgr sends afterwards can be read. Commands from
 * the middleware page and scripted peer actions drive calls in the server's call table. Each step
 * is checked on three sides: the server's call state, the call events relayed to the middleware,
 * and the AudioManager mode. sipEvents pulls the quoted callEvent XML out of each dispatch script
 * in the order sent, and waitForEvents polls until enough of them exist.
 */
package com.lorrero.otc.infra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.lorrero.host.Calls;
import com.lorrero.host.MiddlewarePage;
import com.lorrero.host.Peer;
import com.lorrero.host.Server;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.mw_proxy.SipProxy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * VoIP through the SIP engine: SipMgr registers the account's SIP user after the sign-in, and the
 * middleware's calls through SipMgr reach the other account on the server; a registration the
 * server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipTest {

    /**
     * Prefix of every call-event script; sipEvents removes it and the trailing "]);" to leave the
     * quoted argument.
     */
    private static final String SIP_EVENT = "window.OTCGap.getRoot().nativeInterface.dispatch('onNativeInterface_SIPEvent',[";

    private final RecordingGap gap = new RecordingGap();
    private SipMgr sipMgr;
    private MiddlewarePage page;

    /** Signs in up to the registration; what SipMgr tells the middleware afterwards is kept. */
    private void signInWithVoip() {
        TestHost.signIn();
        sipMgr = OtcApplication.getSipMgr();
        TestHost.runUntil(() -> sipMgr.isSipRegistred());
        page = Server.get().session(TestHost.LOGIN);
        // Installed after registration, so the first recorded call event is the one for the first
        // call.
        sipMgr.setProxy(new SipProxy(gap));
    }

    @Test
    public void signedInWithVoipACallPlacedThroughSipMgrRingsTheOtherAccountAndEnds() {
        signInWithVoip();
        assertTrue(sipMgr.isSqualeInService());
        assertTrue(Server.get().calls.registered(TestHost.LOGIN));

        // The call is placed from the middleware page, and the server then lists it under ann as
        // ringing while the first relayed event reports RINGING_OUTGOING.
        page.softPhone("MakeAudioCall", "1202", "1201");
        waitForEvents(1);
        Calls.Call call = Server.get().calls.of("ann").get(0);
        assertEquals(Calls.State.RINGING, call.state);
        assertEquals(event("created", call.id, "RINGING_OUTGOING"), sipEvents().get(0));

        // After ann answers, the event turns ACTIVE, the audio mode switches to in-communication,
        // and samplesFrom shows audio arriving from the tablet's account.
        Peer.act(Arrays.asList("ann", "answer"));
        waitForEvents(2);
        assertEquals(event("modified", call.id, "ACTIVE"), sipEvents().get(1));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioMode());
        TestHost.runUntil(() -> call.samplesFrom(TestHost.LOGIN) > 0);

        page.softPhone("HoldCall", call.id);
        waitForEvents(3);
        assertEquals(event("modified", call.id, "HELD"), sipEvents().get(2));
        // Holding is recorded per account, and only the tablet's login is in the call's holding
        // set.
        assertEquals(Collections.singleton(TestHost.LOGIN), call.holding);

        page.softPhone("HangupCall", call.id);
        waitForEvents(4);
        // The removed event has no state or participant, only the id and an empty reason, so it is
        // written out here instead of built with event().
        assertEquals(JSONObject.quote("<callEvent type=\"removed\"><call id=\"" + call.id + "\"/><reason value=\"\"/></callEvent>"), sipEvents().get(3));
        assertEquals(Calls.State.ENDED, call.state);
        // The ended call leaves ann's list and the audio mode returns to normal.
        assertTrue(Server.get().calls.of("ann").isEmpty());
        assertEquals(AudioManager.MODE_NORMAL, audioMode());
    }

    @Test
    public void aPeersCallRingsTheTabletAndIsAnsweredThroughSipMgr() {
        signInWithVoip();
        // Here ann calls the tablet's login, so the created event reports RINGING_INCOMING and the
        // audio mode is the ringtone mode until the call is accepted.
        Peer.act(Arrays.asList("ann", "call", TestHost.LOGIN));
        waitForEvents(1);
        Calls.Call call = Server.get().calls.of("ann").get(0);
        assertEquals(JSONObject.quote("<callEvent type=\"created\"><call id=\"" + call.id + "\" state=\"RINGING_INCOMING\" participant=\"1202\"/></callEvent>"),
                sipEvents().get(0));
        assertEquals(AudioManager.MODE_RINGTONE, audioMode());

        page.softPhone("AcceptCall", call.id);
        waitForEvents(2);
        assertEquals(Calls.State.ACTIVE, call.state);

        Peer.act(Arrays.asList("ann", "hangup"));
        waitForEvents(3);
        // The peer's hangup is recorded as endedBy ann, and audio returns to normal.
        assertEquals("ann", call.endedBy);
        assertEquals(AudioManager.MODE_NORMAL, audioMode());
    }

    @Test
    public void aRegistrationTheServerRefusesLeavesSipMgrUnregistered() throws Exception {
        signInWithVoip();
        // the SIP password changes on the server: the engine's next registration, an hour on, fails
        Server.get().account(TestHost.LOGIN).getJSONObject("sip").put("password", "changed-on-the-server");
        // Only the main looper's clock is moved forward, and runUntil then waits for the
        // disconnect script instead of assuming the refusal is immediate.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofHours(1));
        TestHost.runUntil(() -> gap.scripts.contains(
                "window.OTCGap.getRoot().nativeInterface.dispatch('onNativeInterface_SIPRegisterChange',[\"disconnect\",\"success\"]);"));
        assertFalse(sipMgr.isSipRegistred());
        assertFalse(Server.get().calls.registered(TestHost.LOGIN));
        // After the refusal the engine stays in service; only the SIP registration is lost on both
        // sides.
        assertTrue(sipMgr.isSqualeInService());
    }

    private void waitForEvents(int count) {
        TestHost.runUntil(() -> sipEvents().size() >= count);
    }

    /** The call events SipMgr relayed to the middleware, as quoted in its scripts. */
    private List<String> sipEvents() {
        List<String> events = new ArrayList<String>();
        // Iterates over a copy because scripts may still be added from other threads, and a
        // synchronized list does not guard iteration by itself.
        for (String script : new ArrayList<String>(gap.scripts)) {
            if (script.startsWith(SIP_EVENT)) {
                // For a script of the form prefix + "<quoted XML>" + "]);", this keeps only the
                // quoted XML, quotes included.
                events.add(script.substring(SIP_EVENT.length(), script.length() - "]);".length()));
            }
        }
        return events;
    }

    private static String event(String type, String id, String state) {
        // Created and modified events share this form, with the participant fixed at 1202.
        return JSONObject.quote("<callEvent type=\"" + type + "\"><call id=\"" + id + "\" state=\"" + state + "\" participant=\"1202\"/></callEvent>");
    }

    private static int audioMode() {
        // The mode is read fresh on each call, so an assert sees the mode at that moment.
        return ((AudioManager) OtcApplication.getInstance().getSystemService(Context.AUDIO_SERVICE)).getMode();
    }
}
