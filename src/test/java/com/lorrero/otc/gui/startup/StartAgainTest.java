/*
 * Stores a server URL, login, password and login status on the application's user, then starts
 * without typing anything. One saved status value alone leads to the dashboard. Another leads
 * there only with the auto sign-in preference on. A third, given to the headless NoUIActivity,
 * signs in with no activity registered on the display context.
 */
package com.lorrero.otc.gui.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.lorrero.host.FileServer;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.infra.data_model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting again with the configuration saved by a former sign-in reaches the dashboard with
 * nothing typed; the headless start signs in with no screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAgainTest {

    /**
     * Writes every field the connection screen would have saved. The status is passed in because
     * each test needs a different starting value.
     */
    private static User savedConfiguration(int loginStatus) {
        User user = OtcApplication.getInstance().getUser_2();
        user.savePrivateServerUrl(FileServer.url());
        user.saveLogin(TestHost.LOGIN);
        user.savePassword(TestHost.PASSWORD);
        user.getSettings().setLoginStatus(loginStatus);
        return user;
    }

    @Test
    public void aSavedConfigurationStartsStraightIntoTheDashboard() {
        savedConfiguration(1);
        TestHost.start();
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed
                && !OtcApplication.getWallMgr().getAllWallItems().isEmpty());
    }

    @Test
    public void autoSignInSignsInAgainAfterASignOut() {
        savedConfiguration(0);
        // commit writes synchronously, so the preference is in place before the activity reads it
        // on start.
        PreferenceManager.getDefaultSharedPreferences(OtcApplication.getInstance()).edit().putBoolean("pref_auto_sign_in", true).commit();
        TestHost.start();
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
    }

    @Test
    public void theHeadlessStartSignsInWithoutAScreen() {
        // The configuration is saved before the host reset, and the test expects it to survive
        // that reset. The same user object is polled below.
        User user = savedConfiguration(2);
        TestHost.reset();
        TestHost.runStartedServices();
        Robolectric.buildActivity(NoUIActivity.class).setup();
        TestHost.runUntil(() -> user.getSettings().getLoginStatus() == 1
                && !OtcApplication.getWallMgr().getAllWallItems().isEmpty());
        assertEquals("Claire", user.getFirstName());
        // A headless start registers no activity with the display state context.
        assertNull(OtcApplication.getOnScreenDisplayStateContext().getActivity());
    }
}
