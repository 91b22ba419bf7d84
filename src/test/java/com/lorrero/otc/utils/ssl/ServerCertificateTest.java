package com.lorrero.otc.utils.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.lorrero.host.FileServer;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.ConnectionDisplayed;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signing in through the server's HTTPS address, whose certificate the device does not
 * trust, prompts for it; accepted, it is trusted and the sign-in goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCertificateTest {

    /**
     * Starts with no server certificate trusted (the trust store outlives an application in this
     * JVM) and signs in through the server's HTTPS address until the certificate prompt shows.
     */
    public static AlertDialog signInUntilThePrompt() throws SSLInitException {
        SSLUtil.getSecurityContext().cleanStorages();
        MainActivity activity = TestHost.start();
        // the prompt needs the focus on the screen
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        return prompt(activity);
    }

    private static AlertDialog prompt(MainActivity activity) {
        ShadowAlertDialog.reset();
        TestHost.type(activity, R.id.public_server_uri, FileServer.httpsUrl());
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, TestHost.PASSWORD);
        TestHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAcceptedCertificateIsTrustedAndTheSignInGoesOn() throws SSLInitException {
        AlertDialog prompt = signInUntilThePrompt();
        assertEquals("127.0.0.1", ((TextView) prompt.findViewById(R.id.certNameServerVal)).getText().toString());
        assertEquals("Server stand-in", ((TextView) prompt.findViewById(R.id.certOrgVal)).getText().toString());
        assertTrue(TestHost.state() instanceof ConnectionDisplayed);

        press(prompt, DialogInterface.BUTTON_POSITIVE);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
    }

    @Test
    public void aRejectedCertificateEndsTheSignInAndIsAskedForAgain() throws SSLInitException {
        press(signInUntilThePrompt(), DialogInterface.BUTTON_NEGATIVE);
        TestHost.runUntil(() -> TestHost.state() instanceof ConnectionDisplayed);
        assertEquals(2, OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus());

        prompt(OtcApplication.getOnScreenDisplayStateContext().getActivity());
    }
}
