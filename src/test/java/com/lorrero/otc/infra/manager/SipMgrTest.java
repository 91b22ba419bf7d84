/*
 * Drives SipMgr.onSipphoneInformation with hand-built engine XML and checks three outputs: the
 * registration flag, the observer calls collected in told, and the scripts SipMgr sends through a
 * SipProxy built on a RecordingGap. setUp starts the host and waits until the engine is in
 * service, and only then installs the recording proxy and observer. engineSays polls, idling the
 * main looper each round, until the expected outcome appears or the wait runs out.
 */
package com.lorrero.otc.infra.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.SipProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** SipMgr reading the SIP engine's information XML (registration, certificate, service). */
@RunWith(RobolectricTestRunner.class)
public class SipMgrTest {

    /**
     * Each registration change is sent to the middleware as this dispatch call followed by a JSON
     * array and a closing parenthesis, and the tests compare whole scripts against it.
     */
    private static final String REGISTER_CHANGE = "window.OTCGap.getRoot().nativeInterface.dispatch('onNativeInterface_SIPRegisterChange',";

    private final RecordingGap gap = new RecordingGap();
    /**
     * Observer calls can come from the manager's thread or the UI thread, hence the synchronized
     * list.
     */
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    private SipMgr sipMgr;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        sipMgr = OtcApplication.getSipMgr();
        // the engine's stacks come in service once the service SipMgr starts runs
        TestHost.runUntil(sipMgr::isSqualeInService);
        // Installing the recording proxy after start-up leaves gap.scripts empty, so index 0 is
        // the first script each test causes.
        sipMgr.setProxy(new SipProxy(gap));
        sipMgr.addObserver(new Recorder());
    }

    /** The engine's call back, then the manager's work on its thread and on the UI thread. */
    private void engineSays(String body, BooleanSupplier done) throws InterruptedException {
        // The body is wrapped in the sipphone root element before it reaches the manager.
        sipMgr.onSipphoneInformation("<sipphone>" + body + "</sipphone>");
        // 500 rounds of 10 ms allow about five seconds; the loop stops early once done holds, and
        // otherwise the caller's asserts show what never arrived.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registrationStateFollowsTheEngine() throws Exception {
        // registerok from the user origin sets the flag, tells the observer once and sends
        // connect/success to the middleware.
        engineSays("<info source=\"sip\"/><origin value=\"user\" state=\"registerok\"/>", () -> told.size() == 1);
        assertTrue(sipMgr.isSipRegistred());
        assertEquals("registered true", told.get(0));
        assertEquals(REGISTER_CHANGE + "[\"connect\",\"success\"]);", gap.scripts.get(0));

        engineSays("<info source=\"sip\"/><origin value=\"user\" state=\"registernok\"/>"
                + "<reason severity=\"major\" value=\"timeout\" comment=\"408\"/>", () -> told.size() == 2);
        assertFalse(sipMgr.isSipRegistred());
        assertEquals("registered false", told.get(1));
        assertEquals(REGISTER_CHANGE + "[\"disconnect\",\"success\"]);", gap.scripts.get(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUntrustedBorderCertificateAsksTheUser() throws Exception {
        engineSays("<info source=\"sip\"/><origin value=\"user\" state=\"registernok\"/>"
                + "<reason severity=\"major\" value=\"tls\" comment=\"906\"/>"
                + "<certificate server-hostname=\"sbc.example.net\" issuer-name=\"Example CA\" begin-date=\"2026-01-01\""
                + " expiry-date=\"2027-01-01\">MIIBcertificate</certificate>",
                () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The dialog shows the certificate's server host name, issuer name and expiry-date
        // attribute as sent.
        assertEquals("sbc.example.net", ((TextView) dialog.findViewById(R.id.certNameServerVal)).getText().toString());
        assertEquals("Example CA", ((TextView) dialog.findViewById(R.id.certNameVal)).getText().toString());
        assertEquals("2027-01-01", ((TextView) dialog.findViewById(R.id.certDateAfterVal)).getText().toString());
        assertFalse(sipMgr.isSipRegistred());
    }

    @Test
    public void serviceEventsWithAReasonGoToTheMiddleware() throws Exception {
        // A service event without a reason goes first and must send nothing, so the single
        // expected script belongs to the failed event, which carries one.
        sipMgr.onSipphoneInformation("<sipphone><origin value=\"service\" state=\"failed\"/></sipphone>");
        String failed = "<info source=\"sip\"/><origin value=\"service\" state=\"failed\"/><reason severity=\"minor\" value=\"call\" comment=\"917\"/>";
        engineSays(failed, () -> gap.scripts.size() == 1);
        // The whole sipphone document, JSON-quoted, is the single argument of the dispatch call.
        assertEquals(Collections.singletonList("window.OTCGap.getRoot().nativeInterface.dispatch('onNativeInterface_SqualeInfosEvent',["
                + JSONObject.quote("<sipphone>" + failed + "</sipphone>") + "]);"), gap.scripts);
        // Neither service event calls the registration observer.
        assertTrue(told.isEmpty());
    }

    /**
     * Records only registration changes and ignores the other callbacks.
     */
    private class Recorder implements SipMgr.SipMgrObserver {
        @Override
        public void onSipRegisterStateChanged(boolean registered) {
            told.add("registered " + registered);
        }

        @Override
        public void onSpeakerActivated(boolean speakerActivated) {
        }

        @Override
        public void onSpeakerConfigurationChanged(boolean isConnected, boolean canSwitch) {
        }

        @Override
        public void onNetworkQualityChange(int value) {
        }

        @Override
        public boolean equals(OtcObserver observer) {
            // Matches only this exact recorder instance.
            return observer == this;
        }
    }
}
