/*
 * Drives the QR-code sign-in end to end under Robolectric. The connection screen's QR button
 * starts the camera scan for a result, asking for the camera permission first when needed. A code
 * is shown to a shadow camera, the scan activity finishes, and its result is handed back to
 * MainActivity, which fills the connection fields. The helpers scan and back must be called in
 * that order, with answerPassphrase between them when the code is encrypted. They follow the
 * lifecycle Android gives two stacked activities: the main activity is stopped while the scan runs
 * and is restarted before it receives the result.
 */
package com.lorrero.otc.gui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrero.host.FileServer;
import com.lorrero.host.ShadowDeviceCamera;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.utils.camera.CameraScanActivity;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Sign in from a QR code shown to the camera; the code's encrypted form; a code not the app's. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeSignInTest {

    /**
     * The plain code form: an XML block holding the login, the password and the private server URL
     * of the test file server. The tests check only the login and URL fields it fills.
     */
    private static final String CREDENTIALS = "<otcInfos><login>claire</login><pwd>tablet-2468</pwd><privateUrl>"
            + FileServer.url() + "</privateUrl></otcInfos>";

    private ActivityController<MainActivity> main;

    @Before
    public void start() {
        // The shared host state is reset before the activity is built, so no sign-in or dialog
        // from an earlier test leaks into this one.
        TestHost.reset();
        TestHost.runStartedServices();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }

    /** The QR button (the camera permission granted when asked), then the code shown to the camera. */
    private ActivityController<CameraScanActivity> scan(String text) {
        main.get().findViewById(R.id.qr_code_button).performClick();
        // A permission request appears only when the camera was not yet granted. The request code
        // is asserted and then sent back unchanged, so the activity treats the grant as the answer
        // to its own request.
        if (shadowOf(main.get()).getLastRequestedPermission() != null) {
            assertEquals(3, shadowOf(main.get()).getLastRequestedPermission().requestCode);
            shadowOf(OtcApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
            main.get().onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The main activity is paused and stopped by hand, as the system would do while the scan
        // covers it; back restarts it in the matching order.
        main.pause().stop();
        // The scan activity is built from the exact intent MainActivity started for a result, so
        // any extras it put there reach the scanner.
        ActivityController<CameraScanActivity> scan = Robolectric.buildActivity(CameraScanActivity.class, started.intent).setup();
        // The shadow camera must accept the text; the looper is then drained so the decode
        // callback and any dialog it opens run before the test checks the outcome.
        assertTrue(ShadowDeviceCamera.show(text));
        ShadowLooper.idleMainLooper();
        return scan;
    }

    /** The scan ends: MainActivity is shown again with its result. */
    private void back(ActivityController<CameraScanActivity> scan) {
        assertTrue(scan.get().isFinishing());
        scan.pause().stop().destroy();
        main.start();
        // The result is delivered between start and resume, which is where Android delivers
        // onActivityResult. It reuses the scan's own intent, result code and result intent.
        shadowOf(main.get()).receiveResult(scan.getIntent(), shadowOf(scan.get()).getResultCode(), shadowOf(scan.get()).getResultIntent());
        main.resume();
        ShadowLooper.idleMainLooper();
    }

    private void answerPassphrase(String passphrase) {
        // The passphrase prompt is the most recent alert dialog, so this must run while the
        // encrypted scan is still in the foreground.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.userInputEt)).setText(passphrase);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String field(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** The code's encrypted form: AES-256 in CBC with a zero IV, the passphrase as key, in hex. */
    private static String encrypt(String xml, String passphrase) throws Exception {
        // NoPadding needs input whose length is a multiple of the 16-byte block, which is why the
        // format call below pads the XML itself.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The passphrase bytes are cut or zero-filled to 32 bytes for an AES-256 key; for example,
        // the 9 bytes of qr-secret gain 23 zero bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(passphrase.getBytes(), 32), "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder hex = new StringBuilder();
        // The width rounds the length up to a multiple of 16 and left-justifies, so trailing
        // spaces fill the gap. For example, 100 characters give (100 + 15) / 16 * 16 = 112, adding
        // 12 spaces. ISO-8859-1 gives one byte per character, so the byte count matches.
        for (byte b : cipher.doFinal(String.format("%-" + (xml.length() + 15) / 16 * 16 + "s", xml).getBytes("iso-8859-1"))) {
            hex.append(String.format("%02x", b));
        }
        return "<otcInfosCrypted>" + hex + "</otcInfosCrypted>";
    }

    @Test
    public void aQrCodeShownToTheCameraFillsTheConnectionScreenAndSignsIn() {
        back(scan(CREDENTIALS));
        assertEquals("claire", field(R.id.otc_login));
        assertEquals(FileServer.url(), field(R.id.private_server_uri));

        main.get().findViewById(R.id.connect_button).performClick();
        // The wait covers both the state change and the wall's first items, so the name assertion
        // runs only after the server's data has loaded.
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed
                && !OtcApplication.getWallMgr().getAllWallItems().isEmpty());
        assertEquals("Claire", OtcApplication.getInstance().getUser_2().getFirstName());
    }

    @Test
    public void anEncryptedCodeTakesItsPassphraseAndAWrongOneOrAForeignCodeFillsNothing() throws Exception {
        String encrypted = encrypt(CREDENTIALS, "qr-secret");
        ActivityController<CameraScanActivity> scan = scan(encrypted);
        answerPassphrase("qr-secret");
        back(scan);
        assertEquals("claire", field(R.id.otc_login));

        // a code that is not the app's: said so, and the scan ends with no credentials
        scan = scan("https://example.com/");
        AlertDialog notOurs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("It is not an OTC QRCODE ;\nhttps://example.com/", shadowOf(notOurs).getMessage().toString());
        notOurs.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the dialog ends the scan as cancelled, so the fields keep the login filled by
        // the first scan.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());
        back(scan);
        assertEquals("claire", field(R.id.otc_login));

        // a wrong passphrase: the code's message, and the credentials read are none: the fields are cleared
        scan = scan(encrypted);
        answerPassphrase("not-the-secret");
        assertEquals(main.get().getString(R.string.password_not_match), ShadowToast.getTextOfLatestToast());
        back(scan);
        // After a wrong passphrase the scan still returns, but with no credentials, and the login
        // field is emptied instead of keeping the earlier value.
        assertEquals("", field(R.id.otc_login));
    }

    @Test
    public void aScanPausedAndResumedStillReadsTheCode() {
        main.get().findViewById(R.id.qr_code_button).performClick();
        if (shadowOf(main.get()).getLastRequestedPermission() != null) {
            shadowOf(OtcApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
            main.get().onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        main.pause().stop();
        ActivityController<CameraScanActivity> scan = Robolectric.buildActivity(CameraScanActivity.class, started.intent).setup();
        // The scan activity goes through a full pause, stop, restart, start and resume before any
        // code is shown, so the camera must still deliver its reading after being resumed.
        scan.pause().stop().restart().start().resume();
        assertTrue(ShadowDeviceCamera.show(CREDENTIALS));
        ShadowLooper.idleMainLooper();
        back(scan);
        assertEquals("claire", field(R.id.otc_login));
    }

    @Test
    public void aCodeWhoseTextHoldsAPercentSignIsSaidNotToBeTheApps() {
        scan("Sale: 50% off");
        // The message must hold the scanned text verbatim, percent sign included.
        assertEquals("It is not an OTC QRCODE ;\nSale: 50% off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
