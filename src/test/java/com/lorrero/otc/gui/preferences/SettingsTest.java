/*
 * Drives the settings screens of a signed-in app under Robolectric and checks that each choice
 * reaches the code that reads it: display names, the favourites layout, the ringtone played, the
 * server log level, mailed logs, client and server certificates, the external presentation screen
 * and the hidden menu. A test brings the app to a signed-in state. open then starts the settings
 * activity from the main menu directly on one header and keeps it in the settings field. click
 * touches a preference row and returns any dialog it raised, and choose and press act on that
 * dialog. After each touch the main looper is idled so posted work runs before the asserts.
 */
package com.lorrero.otc.gui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrero.host.FileServer;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.favourites.FavouritesListFragment;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.states.DashboardDisplayed;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.utils.ssl.SSLUtil;
import com.lorrero.otc.utils.ssl.ServerCertificateTest;

import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings (menu action_settings), each header's choices taking effect where the code
 * reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The signed-in activity whose menu opens the settings; each test sets it before calling open.
     */
    private MainActivity main;
    /**
     * The settings activity last built by open, replaced on each call; the mail and hidden-menu
     * tests read its started activities and fragments from it.
     */
    private PreferenceActivity settings;

    /** Opens the settings from the menu, on one header, as a phone shows it. */
    private PreferenceFragment open(Class<? extends PreferenceFragment> header) {
        // Clicking the menu item only records the intent, so the activity is built from that
        // intent, with EXTRA_SHOW_FRAGMENT naming the header class so it starts on that header
        // instead of the header list.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsPreferencesActivity.class,
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.getName())).setup().get();
        // Returns the first attached fragment of the requested class; the AssertionError means the
        // header never appeared.
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (header.isInstance(fragment)) {
                return (PreferenceFragment) fragment;
            }
        }
        throw new AssertionError(header + " not shown");
    }

    /** Touches the preference's row; its dialog, if any, is the latest one. */
    private static AlertDialog click(PreferenceFragment fragment, String key) {
        // Resetting first makes the returned dialog the one this click raised, or null when the
        // preference opens none.
        ShadowAlertDialog.reset();
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        // Each adapter row is compared by identity with the Preference for the key, so the key
        // must belong to this fragment; the position is passed as both position and id.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) == fragment.findPreference(key)) {
                rows.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks a dialog button such as DialogInterface.BUTTON_POSITIVE, then idles so the
        // listener's work is done before the caller checks.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(AlertDialog dialog, int entry) {
        // Picks the zero-based entry the way a tap on a list row does; the callers' entry numbers
        // rely on the order the preference lists them in.
        dialog.getListView().performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theUserChoicesTakeEffectOnTheScreens() {
        main = TestHost.signIn();
        PreferenceFragment user = open(UserPreferencesFragment.class);

        choose(click(user, "pref_display_name_choice"), 1); // first name first
        // The favourite is found by first name; get throws if the signed-in account has no such
        // favourite.
        Contact ann = OtcApplication.getContactMgr().getFavourites().stream().filter(c -> c.getFirstName().equals("Ann")).findFirst().get();
        assertEquals("Ann Lee", ann.getDisplayName());

        choose(click(user, "pref_favorites_list_grid"), 1); // list
        // Runs the transaction the layout change queued, so the list fragment, found by its class
        // string tag, is added by the time of the check.
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentByTag(FavouritesListFragment.class.toString()).isAdded());

        // The ringtone preference's key comes from a string resource, not a literal.
        AlertDialog ringtones = click(user, main.getString(R.string.pref_ringtone));
        choose(ringtones, 2); // the device's Marimba
        // The picked entry is confirmed with the positive button before ringing is started.
        press(ringtones, DialogInterface.BUTTON_POSITIVE);
        OtcApplication.getToneMgr().startUserRingingNotification();
        // The player is reached through the private fields ringer and ringtonePlayer, so renaming
        // either breaks this test.
        MediaPlayer ringing = ReflectionHelpers.getField(ReflectionHelpers.getField(OtcApplication.getToneMgr(), "ringer"), "ringtonePlayer");
        // Entry 2 is expected to play the media store row with id 2, compared as a Robolectric
        // data source.
        assertEquals(DataSource.toDataSource(main, Uri.parse("content://media/internal/audio/media/2")), shadowOf(ringing).getDataSource());
        assertTrue(ringing.isPlaying());
    }

    @Test
    public void aDeviceWithoutRingtonesOffersTheBundledTone() {
        main = TestHost.signIn();
        // Replaces the media store provider for this test: every query returns a cursor with the
        // asked columns and no rows, so the device has no ringtones to list.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() { // the media store, without ringtones
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        AlertDialog ringtones = click(open(UserPreferencesFragment.class), main.getString(R.string.pref_ringtone));
        // With no device tones the dialog lists exactly one entry, the app's own tone named by a
        // string resource.
        assertEquals(1, ringtones.getListView().getCount());
        assertEquals(main.getString(R.string.voip_alcatel_ringtone), ringtones.getListView().getItemAtPosition(0));
        choose(ringtones, 0);
        press(ringtones, DialogInterface.BUTTON_POSITIVE);
        OtcApplication.getToneMgr().startUserRingingNotification();
        MediaPlayer ringing = ReflectionHelpers.getField(ReflectionHelpers.getField(OtcApplication.getToneMgr(), "ringer"), "ringtonePlayer");
        // The bundled tone plays from an android.resource URI inside the app package rather than
        // from the media store.
        assertEquals(DataSource.toDataSource(main, Uri.parse("android.resource://com.lorrero.otc/2131099648")), shadowOf(ringing).getDataSource());
    }

    @Test
    public void theConnectionsShownAreTheNextSignInsAndTheServerLogLevelReachesTheMiddleware() {
        main = TestHost.signIn();
        PreferenceFragment connections = open(ConnectionsPreferencesFragment.class);
        // The private URL summary must equal the address the test file server gives.
        assertEquals(FileServer.url(), connections.findPreference("pref_private_url").getSummary());

        PreferenceFragment advanced = open(AdvancedPreferencesFragment.class);
        choose(click(advanced, "pref_logging_level"), 1); // debug
        // Picking entry 1 sends logger.level as the string 1 into the settings of the first server
        // session, with no new sign-in.
        assertEquals("1", Server.get().sessions.get(0).settings.get("logger.level"));
        // read under this name at the next start
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_logging_level", null));
    }

    @Test
    public void theLogsAreSentByMail() throws Exception {
        main = TestHost.signIn();
        // commit writes synchronously, so the destination is stored before the send-log action
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_log_mail_dest", "support@example.org").commit();
        click(open(AdvancedPreferencesFragment.class), "pref_send_log");
        // A one-element array lets the polling lambda keep the intent it found, since a captured
        // local must be effectively final.
        Intent[] started = new Intent[1];
        // Polls the settings activity's started intents until one carries EXTRA_INTENT, the
        // wrapper that holds the mail intent; intents without it are consumed and skipped.
        TestHost.runUntil(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null && started[0].hasExtra(Intent.EXTRA_INTENT));

        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment URI's path names a zip that must hold a non-empty log entry;
        // try-with-resources closes it.
        try (ZipFile logs = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            assertTrue(logs.getEntry("OTC-Android.log").getSize() > 0);
        }
    }

    @Test
    public void aClientCertificateIsAddedAndRemovedAndTheServerCertificatesCleared() throws Exception {
        // The PKCS12 key store is placed in external storage; once it is imported the test expects
        // the file to be gone.
        File file = new File(Environment.getExternalStorageDirectory(), "claire.p12");
        // Runs the JDK's keytool to make an RSA key pair with a self-signed certificate, in a
        // store protected by the same password typed later; output is discarded and exit code 0 is
        // required.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "claire",
                "-keyalg", "RSA", "-dname", "CN=Claire Martin", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret123")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        // Signs in until the server certificate prompt and accepts it, so the server chain is
        // trusted for the later checks.
        press(ServerCertificateTest.signInUntilThePrompt(), DialogInterface.BUTTON_POSITIVE);
        TestHost.runUntil(() -> TestHost.state() instanceof DashboardDisplayed);
        X509Certificate[] server = SSLUtil.getServerCertificateChain();
        // main comes from the on-screen state because this sign-in did not go through
        // TestHost.signIn.
        main = OtcApplication.getOnScreenDisplayStateContext().getActivity();
        PreferenceFragment advanced = open(AdvancedPreferencesFragment.class);

        // The add action first raises a confirmation dialog; accepting it opens the password
        // dialog.
        press(click(advanced, "pref_add_certificate"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.password)).setText("secret123");
        press(password, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Claire Martin", SSLUtil.getSecurityContext().getClientCertificateName());
        assertEquals("Claire Martin", advanced.findPreference("pref_clear_certificate").getSummary());
        assertFalse(file.exists());

        // After clearing, the client certificate name is empty and the clear preference is
        // disabled.
        press(click(advanced, "pref_clear_certificate"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", SSLUtil.getSecurityContext().getClientCertificateName());
        assertFalse(advanced.findPreference("pref_clear_certificate").isEnabled());

        // Passes while the accepted chain is stored; after the clear action the same chain throws
        // CertificateException.
        SSLUtil.checkServerTrusted(server, "RSA");
        click(advanced, "pref_clear_server_certificate");
        assertThrows(CertificateException.class, () -> SSLUtil.checkServerTrusted(server, "RSA"));
    }

    @Test
    public void theExternalScreenShowsTheConfidentialPresentationWhileConfidentialModeIsOn() {
        // Adds an external display of 1920 by 1080 dp before sign-in and gives it
        // FLAG_PRESENTATION so it counts as a presentation display.
        int screen = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = (DisplayManager) OtcApplication.getInstance().getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(screen)).setFlags(Display.FLAG_PRESENTATION);
        main = TestHost.signIn();
        PreferenceFragment advanced = open(AdvancedPreferencesFragment.class);

        // Each click flips a preference: turning the external screen on shows a window on that
        // display, and toggling confidential mode then leaves none shown there.
        click(advanced, "pref_presentation_external_screen_enabled");
        assertTrue(shows(screen));
        click(advanced, "pref_confidential_mode");
        assertFalse(shows(screen));
    }

    /** Whether a window shows on that screen. */
    private static boolean shows(int screen) {
        // True when any root view held by WindowManagerGlobal is shown and sits on the display
        // with that id; false when no window is there.
        return WindowManagerGlobal.getInstance().getWindowViews().stream().anyMatch(w -> w.isShown() && w.getDisplay().getDisplayId() == screen);
    }

    @Test
    public void sixQuickTapsOpenTheHiddenMenu() {
        main = TestHost.signIn();
        open(UserPreferencesFragment.class);
        // Six ACTION_DOWN events at the same point, 100 ms apart on the main looper clock, make
        // the quick taps.
        for (int i = 0; i < 6; i++) {
            settings.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        }
        // A further 500 ms lets delayed work run before the hidden menu fragment is looked up by
        // its class string tag.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500));
        HiddenMenuFragment menu = (HiddenMenuFragment) settings.getFragmentManager().findFragmentByTag(HiddenMenuFragment.class.toString());
        ListView actions = menu.getView().findViewById(R.id.list_buttons);
        // Counted before the click, so the check holds whatever groups the account already has.
        int groups = OtcApplication.getHuntingGroupMgr().getHuntingGroups().size();
        actions.performItemClick(null, 3, 3); // HG - Create 3 groups
        ShadowLooper.idleMainLooper();
        assertEquals(groups + 3, OtcApplication.getHuntingGroupMgr().getHuntingGroups().size());
    }
}
