/*
 * Checks the help tour of a first sign-in and the licence dialog shown with it. firstSignIn forces
 * the tour by setting the static displayHelp flag by reflection between TestHost.start and
 * TestHost.connect. It then waits for the HelpDisplayed state and presses one licence button, so
 * one test follows acceptance and page turning, the other a refusal. The click and page helpers
 * idle the main looper after each tap so the page counter read next reflects it.
 */
package com.lorrero.otc.gui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.lorrero.host.FileServer;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.gui.state_machine.states.HelpDisplayed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The help tour over the first dashboard of a run, with the licence to accept at the first
 * sign-in, and its pages turning.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private static void click(MainActivity activity, int id) {
        // performClick only runs the listener; idling the main looper lets work it posted run
        // before the next assertion.
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String page(MainActivity activity) {
        // Text shaped like "Page 2/6".
        return ((TextView) activity.findViewById(R.id.help_page_number)).getText().toString();
    }

    /** Signs in on a new run, up to the tour and the licence; presses one of the licence's buttons. */
    private static MainActivity firstSignIn(int licenceButton) {
        MainActivity activity = TestHost.start();
        // Set after start and before connect so the sign-in sees it; the field is named as a
        // string, so a rename only fails at run time.
        ReflectionHelpers.setStaticField(OtcApplication.class, "displayHelp", true);
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, TestHost.PASSWORD);
        TestHost.runUntil(() -> TestHost.state() instanceof HelpDisplayed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(licenceButton).performClick();
        // Idled so the licence button's handler has run before the activity is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void theTourOpensOverTheFirstDashboardWithTheLicenceAndItsPagesTurn() {
        MainActivity activity = firstSignIn(DialogInterface.BUTTON_POSITIVE);
        assertTrue(OtcApplication.getInstance().isEulaAccepted());

        assertEquals("Page 1/6", page(activity));
        // On the first page there is no previous page, so its button is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_prev).getVisibility());
        click(activity, R.id.btn_next);
        click(activity, R.id.btn_next);
        // Next twice from page 1 reaches 3, previous brings it back to 2.
        click(activity, R.id.btn_prev);
        assertEquals("Page 2/6", page(activity));
        // From page 2, four clicks (i = 2 to 5) reach page 6.
        for (int i = 2; i < 6; i++) {
            click(activity, R.id.btn_next);
        }
        assertEquals("Page 6/6", page(activity));
        // On the last page the next button goes invisible, as the previous one did on the first.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_next).getVisibility());

        click(activity, R.id.btn_exit);
        assertTrue(TestHost.state() instanceof DashboardDisplayed);
        assertFalse(OtcApplication.isDisplayHelp());
    }

    @Test
    public void decliningTheLicenceLeavesTheApplication() {
        MainActivity activity = firstSignIn(DialogInterface.BUTTON_NEGATIVE);
        // Robolectric records the process kill in ShadowProcess instead of ending the test JVM, so
        // both the finishing activity and the kill can be checked.
        TestHost.runUntil(() -> activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(OtcApplication.getInstance().isEulaAccepted());
        assertEquals(0, OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus());
    }
}
