/*
 * Exits through the options menu after a signed-in start and confirms the dialog. The sign-out is
 * complete once the activity is finishing and the process has been recorded as killed by the
 * shadow. The settings and the loader left behind must let a fresh MainActivity open on the
 * connection screen, with the saved login still filled in.
 */
package com.lorrero.otc.gui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Process;
import android.widget.TextView;

import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.state_machine.states.ConnectionDisplayed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Exit from the menu signs out; the next start is on the connection screen. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void exitFromTheMenuSignsOutAndTheNextStartShowsTheConnectionScreen() {
        MainActivity activity = TestHost.signIn();
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric's process shadow records a kill instead of performing it, so the test can
        // keep running and check the state left behind.
        TestHost.runUntil(() -> activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus());
        assertNull(OtcApplication.getOtcGapLoader());

        // The new activity is built straight away, with no host reset, so it starts from whatever
        // settings the sign-out saved.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(TestHost.state() instanceof ConnectionDisplayed);
        // Only the password was dropped from the sign-in; the login field comes back prefilled.
        assertEquals(TestHost.LOGIN, ((TextView) next.findViewById(R.id.otc_login)).getText().toString());
    }
}
