/*
 * Signs in as "bob", whose SIP registration is refused over a certificate, and answers the dialog
 * that asks the user about it. Robolectric's main looper is advanced an hour to trigger the
 * registration refresh, which shows whether the dialog comes back. nextDialog waits for an alert
 * dialog and then resets ShadowAlertDialog, so each call sees a new dialog rather than the one
 * before. The outcome is read from the server's registrations, the SIP manager and the
 * notifications shown.
 */
package com.lorrero.otc.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.lorrero.host.FileServer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Bob's SIP user registers through a border controller whose certificate the device does
 * not trust; the SIP engine's refusal (906) asks the user, whose answer decides the voice.
 */
@RunWith(RobolectricTestRunner.class)
public class SipBorderCertificateTest {

    /** Signs in as Bob up to the certificate dialog. */
    private static AlertDialog signInAsBob() {
        MainActivity activity = TestHost.start();
        // The connection goes to the FileServer URL with bob's own credentials, not the default
        // login.
        TestHost.connect(activity, FileServer.url(), "bob", "bob-2468");
        return nextDialog();
    }

    private static AlertDialog nextDialog() {
        TestHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting clears the latest dialog, so the next wait needs a new dialog.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's effects are posted to the main looper, so it is idled before anything is
        // checked.
        ShadowLooper.idleMainLooper();
    }

    /** Whether a notification shows that text. */
    private static boolean notified(String text) {
        NotificationManager notifications = (NotificationManager) OtcApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing, and the first
            // notification whose text matches returns true.
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theCertificateAcceptedOnceRegistersAndIsAskedForAgainAtTheNextRegistrationWhereRefusedItLeavesTheVoiceOff() {
        AlertDialog dialog = signInAsBob();
        assertEquals("sbc.example.org", ((TextView) dialog.findViewById(R.id.certNameServerVal)).getText().toString());
        // Until the user answers, the app is not registered.
        assertFalse(OtcApplication.getSipMgr().isSipRegistred());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestHost.runUntil(() -> Server.get().calls.registered("bob") && OtcApplication.getSipMgr().isSipRegistred());

        // the registration is refreshed an hour on
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofHours(1));
        // The refresh brings the dialog back; refusing it leaves the app connected without voice
        // and unregistered on the server.
        press(nextDialog(), DialogInterface.BUTTON_NEGATIVE);
        TestHost.runUntil(() -> notified("Connected, no voice"));
        assertFalse(Server.get().calls.registered("bob"));
    }

    @Test
    public void theCertificateAcceptedForGoodIsNotAskedForAgain() {
        AlertDialog dialog = signInAsBob();
        // Ticking the box makes the acceptance hold for later registrations.
        dialog.findViewById(R.id.do_not_ask_me_check_box).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestHost.runUntil(() -> notified("Connected"));

        // the registration refreshed an hour on passes the certificate
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofHours(1));
        // No dialog is waited for after the hour: registration stays on without any question.
        assertTrue(Server.get().calls.registered("bob"));
    }
}
