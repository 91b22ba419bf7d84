/*
 * Robolectric tests that start or sign in the app through TestHost and then read its effects from
 * shadows of the system services: wake and Wi-Fi locks, posted notifications, dialogs, toasts, log
 * lines and activities started. The two helpers reduce notifications to "title: text" strings and
 * Wi-Fi locks to a count, so assertions compare plain values. Work that finishes on other threads
 * is awaited with TestHost.runUntil, or by idling the main looper in a bounded loop. Time-based
 * behaviour is reached by moving the paused main looper's clock forward instead of waiting in real
 * time.
 */
package com.lorrero.otc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.lorrero.host.FileServer;
import com.lorrero.host.MiddlewarePage;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.gui.preferences.AdvancedPreferencesFragment;
import com.lorrero.otc.gui.preferences.SettingsPreferencesActivity;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.ConnectionDisplayed;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.utils.log.OtcMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What runs in the background: the watchdog service, crash reports, monitoring, logs by mail. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The Robolectric application of the running test; system services are fetched from it so that
     * their shadows hold what the app posted or acquired.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each posted notification becomes its title, a colon and a space, then its text, e.g. "OTC: "
     * followed by the connection_OK string; a missing extra shows as the word null through string
     * concatenation, so this never throws.
     */
    private List<String> notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .collect(Collectors.toList());
    }

    /**
     * Counts the Wi-Fi locks currently held, as the WifiManager shadow records them; the watchdog
     * test expects exactly one after sign-in and none after exit.
     */
    private int wifiLocks() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    @Test
    public void theWatchdogServiceKeepsTheAppAwakeWithItsConnectionNotificationUntilTheAppExits() throws InterruptedException {
        // Signing in must already hold the wake lock and one Wi-Fi lock, even before the
        // connection notification is seen.
        MainActivity activity = TestHost.signIn();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, wifiLocks());
        // the SIP registration comes through the SIP manager's threads and may follow the dashboard
        TestHost.runUntil(() -> notifications().contains("OTC: " + app.getString(R.string.connection_OK)));

        // The exit menu item raises a confirmation dialog, and only its positive button starts the
        // shutdown.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sign-out and the SIP unregistration come back through other threads: the clock stands
        // still until the notification tells both, as the app's kill, 300 ms on, clears the
        // notifications and ends what would come after.
        String notConnected = "OTC: " + app.getString(R.string.connection_KO);
        // At most 2000 rounds with a 5 ms real sleep, about ten seconds of wall time;
        // idleMainLooper runs only tasks already due, so the paused clock never reaches the
        // delayed kill while the other threads report.
        for (int i = 0; i < 2000 && !notifications().contains(notConnected); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // Passing the list as the message shows every notification seen if the disconnected one
        // never came.
        assertTrue(notifications().toString(), notifications().contains(notConnected));
        TestHost.runUntil(() -> {
            // Each round also drives the started services, then waits both for the wake lock's
            // release and for Robolectric's record of a kill of this process id.
            TestHost.runStartedServices();
            return !ShadowPowerManager.getLatestWakeLock().isHeld() && ShadowProcess.wasKilled(Process.myPid());
        });
        // Once the process is killed, no Wi-Fi lock may still be held.
        assertEquals(0, wifiLocks());
        // No notification titled OTC may remain, whether connected or not.
        assertFalse(notifications().toString(), notifications().stream().anyMatch(n -> n.startsWith("OTC: ")));
    }

    @Test
    public void aMiddlewareThatHangsEndsTheSignInAfterFiveMinutesAndSigningInAgainLoadsItAfresh() {
        MainActivity activity = TestHost.start();
        // The next middleware page is set to hang, so the connection below starts but cannot
        // finish on its own.
        MiddlewarePage.hangNextPage();
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, TestHost.PASSWORD);
        // Moves the main looper's clock five minutes ahead in one step, running every delayed task
        // due by then; this is what lets the sign-in end without any real waiting.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMinutes(5));
        TestHost.runUntil(() -> TestHost.state() instanceof ConnectionDisplayed);
        // The failure is reported by a toast, whose text is checked against the unable-to-connect
        // string.
        assertEquals(app.getString(R.string.login_error_unable_to_connect_to_server), ShadowToast.getTextOfLatestToast());

        // A second attempt with the same credentials must reach the dashboard with wall items
        // loaded, so nothing left from the abandoned attempt may block it.
        TestHost.connect(activity, FileServer.url(), TestHost.LOGIN, TestHost.PASSWORD);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed
                && !OtcApplication.getWallMgr().getAllWallItems().isEmpty());
    }

    @Test
    public void nativeCrashDumpsInTheSipLogDirectoryAreOfferedAtTheFirstScreenAndDroppedWhenDeclined() throws IOException {
        // The dump is placed in the SIP log directory before the app starts, so the start-up check
        // can find it.
        File dump = new File(OtcApplication.getInstance().getSqualeDirectoryForLog(), "engine.dmp");
        try (FileOutputStream out = new FileOutputStream(dump)) {
            out.write("minidump".getBytes());
        }
        TestHost.start();
        // The latest alert dialog is the offer; the file must still exist while the user has not
        // answered it.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.native_crash_data), shadowOf(offer).getTitle().toString());
        assertTrue(dump.exists());

        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets any work posted by the click run before the file is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dump.exists());
    }

    @Test
    public void theMonitorChartsWhatTheManagersAndProxiesTellTheirObservers() {
        TestHost.signIn();
        // The monitor is read from the application's static field by reflection, so the test sees
        // the instance the app itself feeds.
        OtcMonitor monitor = ReflectionHelpers.getStaticField(OtcApplication.class, "otcMonitor");
        // Writes the chart line by line under the MscGen tag, which ShadowLog keeps in order.
        monitor.dumpMscToLog();
        List<String> chart = ShadowLog.getLogsForTag("MscGen").stream().map(item -> item.msg).collect(Collectors.toList());
        assertEquals("msc {", chart.get(0));
        assertEquals("}", chart.get(chart.size() - 1));
        // A sample arrow line: one message from a sender to a receiver, labelled with the observer
        // method called.
        assertTrue(chart.contains("\"RoutingMgr\"->\"MeArea\" [ label = \"onRoutingStateChanged\"];"));
        // each message counts once for its sender and once for its receiver
        int counted = 0;
        // The stats text is parsed as a map's text: braces dropped, entries split on comma and
        // space, and each value taken after the first '='; e.g. {A=2, B=2} sums to 4.
        for (String count : monitor.getStats().replaceAll("[{}]", "").split(", ")) {
            counted += Integer.parseInt(count.substring(count.indexOf('=') + 1));
        }
        // All lines but three are message lines; a chart of 5 lines holds 2 messages, so the stats
        // must then sum to 4.
        assertEquals(2 * (chart.size() - 3), counted);
    }

    @Test
    public void sendLogsInTheSettingsMailsTheLogFilesZipped() throws IOException {
        MainActivity activity = TestHost.start();
        // Files are planted in the app's log directory on external storage: one non-empty .log,
        // one empty .log, an empty SIP phone log in a subfolder, and a .txt that is not a log.
        File logs = new File(Environment.getExternalStorageDirectory(), "OpenTouch");
        write(new File(logs, "engine.log"), "engine started");
        write(new File(logs, "empty.log"), "");
        write(new File(logs, "squale/sipphonelog_1.txt"), "");
        write(new File(logs, "notes.txt"), "not a log");
        // commit writes the mail destination synchronously, so it is already stored when the
        // send-log listener runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_log_mail_dest", "support@example.org").commit();

        // The settings activity is opened straight on the advanced fragment, and setup takes it
        // through create, start and resume so that the fragment is attached.
        SettingsPreferencesActivity settings = Robolectric.buildActivity(SettingsPreferencesActivity.class,
                new Intent(activity, SettingsPreferencesActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AdvancedPreferencesFragment.class.getName()))
                .setup().get();
        // The first attached fragment is the advanced one; its send-log preference's listener is
        // called directly rather than through a click on a list row.
        PreferenceFragment advanced = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        Preference sendLogs = advanced.findPreference("pref_send_log");
        sendLogs.getOnPreferenceClickListener().onPreferenceClick(sendLogs);
        // The mail is started from work that may finish later, so the test waits until an activity
        // start is recorded.
        TestHost.runUntil(() -> shadowOf(settings).peekNextStartedActivity() != null);

        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does; the mail
        // carries the destination and the zip as a stream.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> zipped = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                zipped.add(entry.getName());
            }
        }
        // Entries are sorted in natural order, so the zip's own order does not matter. The empty
        // .log and the .txt are left out, while the empty SIP log is kept under its bare name. The
        // app adds its own OTC-Android.log, which the test never wrote.
        zipped.sort(null);
        assertEquals(List.of("OTC-Android.log", "engine.log", "sipphonelog_1.txt"), zipped);
    }

    /**
     * Creates the parent folders first so nested paths such as the SIP subfolder can be written;
     * an existing file is overwritten.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }
}
