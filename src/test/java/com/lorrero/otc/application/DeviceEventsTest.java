/*
 * Tests that start or sign in the app and then play the system's side: broadcasts for battery,
 * Bluetooth, phone state and headset plugs, changes on the contacts provider, and device commands
 * sent through Driver. Each effect is read back from what the app exposes: log lines under a tag,
 * manager state, the Bluetooth service's binder, the audio manager, or views of the call screen.
 * Some effects are read instead from the test server's record of calls and registrations. The
 * broadcast helper sends and then idles the main looper, and time-dependent behaviour is reached
 * by advancing the paused looper's clock in measured steps.
 */
package com.lorrero.otc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.lorrero.host.Calls;
import com.lorrero.host.Driver;
import com.lorrero.host.Server;
import com.lorrero.otc.R;
import com.lorrero.otc.TestHost;
import com.lorrero.otc.gui.conversation.Phone;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.utils.CheckableImageView;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.manager.CommunicationMgr;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.service.BluetoothService;
import com.lorrero.otc.utils.StringsUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The device's events, sent as the system sends them, reach the receivers the app registered. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    /**
     * The Robolectric application; broadcasts sent from it reach the receivers the app registered
     * on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idling after the send makes receivers that run on the main looper finish before the caller
     * asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Messages logged under the tag, in order, kept only when they begin with the given text, so
     * counts ignore other lines of the same tag.
     */
    private static List<String> logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).filter(msg -> msg.startsWith(start)).collect(Collectors.toList());
    }

    /**
     * A battery intent on a 0 to 100 scale with fixed readings. Temperature is in tenths of a
     * degree, so 253 is logged as 25 degrees. Voltage is in millivolts, so 4123 is logged as 4.123
     * V.
     */
    private static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 253).putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void theBatteryStateIsLoggedAtMostEveryTenSeconds() {
        TestHost.start();
        // Sent sticky, as the system sends battery changes, so a receiver registered later still
        // gets the last one.
        app.sendStickyBroadcast(battery(42, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        ShadowLooper.idleMainLooper();
        // Sent right after the first with no clock advance, so it falls inside the ten-second
        // window and must not be logged.
        app.sendStickyBroadcast(battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        ShadowLooper.idleMainLooper();
        // Only the first state is logged; the line joins level over scale, the temperature in
        // whole degrees, the voltage in volts, the status and the plug source.
        assertEquals(List.of("level=42/100, temperature=25\u00B0C, voltage=4.123V charging (Power source is a USB port)"),
                logs("BatteryMgr", "level="));
    }

    @Test
    public void theBluetoothServiceTellsWhetherABluetoothLinkIsUp() {
        TestHost.start();
        // A one-slot array lets the anonymous connection hand the binder out; the slot stays null
        // until the looper delivers onServiceConnected.
        BluetoothService.MyBluetoothServiceBinder[] service = new BluetoothService.MyBluetoothServiceBinder[1];
        app.bindService(new Intent(app, BluetoothService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = (BluetoothService.MyBluetoothServiceBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the bind so that onServiceConnected has filled the slot before it is used.
        ShadowLooper.idleMainLooper();
        // A device object built from a fixed, well-formed address, passed as the intents' device
        // extra.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertTrue(service[0].isHeadsetConnected());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertFalse(service[0].isHeadsetConnected());

        // the adapter turned off (or on) clears it too
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        // The turning-off state is sent together with the previous state, on, as both extras of
        // the state change.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        assertFalse(service[0].isHeadsetConnected());
    }

    @Test
    public void aChangeOfTheDevicesContactsLooksUpEveryContactAgainOnceTheChangesStop() {
        TestHost.signIn();
        // Two seconds of clock let the lookups started by the sign-in finish, so the baseline
        // count below is stable.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        // The number of lookups expected later: contacts with a company number or an email.
        long contacts = OtcApplication.getContactMgr().getContacts().stream().filter(DeviceEventsTest::searchable).count();
        assertTrue(contacts > 0);
        int before = logs("NativeContactProxy", "searchNativeContactsByPhoneNumberOrEmail(").size();

        // A first change, then 500 ms later a second one on a single contact's URI; the wait
        // starts again at each change.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500));
        app.getContentResolver().notifyChange(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), null);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(900));
        // 900 ms after the last change, and 1400 ms after the first, no new lookup has run yet.
        assertEquals(before, logs("NativeContactProxy", "searchNativeContactsByPhoneNumberOrEmail(").size());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        // By 1000 ms after the last change each searchable contact has been looked up exactly once
        // more, so the quiet period is longer than 900 ms and at most 1000 ms.
        assertEquals(before + contacts, logs("NativeContactProxy", "searchNativeContactsByPhoneNumberOrEmail(").size());
    }

    /**
     * Same test as the expected count above: a non-empty company number or a non-empty email.
     */
    private static boolean searchable(Contact contact) {
        return !StringsUtil.isNullOrEmpty(contact.getCompanyNumber()) || !StringsUtil.isNullOrEmpty(contact.getOtEmail());
    }

    /**
     * A phone-state intent with a fixed incoming number; only the state differs between calls.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+33612345678");
    }

    @Test
    public void aGsmCallKeepsTheAppFromAnotherAudioCallUntilItEnds() {
        TestHost.signIn();
        CommunicationMgr calls = OtcApplication.getCommunicationMgr();
        // No call before the broadcasts; ringing already counts as an active audio call, off-hook
        // keeps it, and idle clears it.
        assertFalse(calls.isThereAlreadyActiveAudioCall());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(calls.isThereAlreadyActiveAudioCall());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(calls.isThereAlreadyActiveAudioCall());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(calls.isThereAlreadyActiveAudioCall());
    }

    @Test
    public void theWifiLeftTakesTheVoiceOffAndTheWifiJoinedAgainRegistersItAndSignsInAgain() {
        Phone.signInWithVoip();
        SipMgr sip = OtcApplication.getSipMgr();
        // Counts the earlier retries so the wait below asks for exactly one more.
        int retried = logs("InfraObserver", "Login Retried").size();

        // Takes the device's network off through the test driver; the app must drop its SIP
        // registration and the server must show it gone.
        Driver.device("network", "off", "");
        TestHost.runUntil(() -> !sip.isSipRegistred());
        assertFalse(Server.get().calls.registered(TestHost.LOGIN));

        Driver.device("network", "on", "");
        // With the network back on, the wait ends only once SIP is registered again, one more
        // login retry is logged and the user's login status reads 1.
        TestHost.runUntil(() -> sip.isSipRegistred() && logs("InfraObserver", "Login Retried").size() == retried + 1
                && OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus() == 1);
        assertTrue(OtcApplication.getNetworkMgr().isNetworkConnected());
        assertTrue(Server.get().calls.registered(TestHost.LOGIN));
    }

    @Test
    public void theHeadsetButtonReachesTheMediaButtonReceiverWhichOnlyLogsIt() {
        Phone.signInWithVoip();
        // A hook-button press from the driver; one main-looper idle must yield exactly one log
        // line, and no other effect is checked.
        Driver.device("button", "HEADSETHOOK", "");
        ShadowLooper.idleMainLooper();
        assertEquals(1, logs("Squale Interface", "Head Set Hook pressed").size());
    }

    /** Calls Ann from the dialpad; she answers. */
    private static Calls.Call callAnn(MainActivity activity) {
        Phone.call(activity, "1202");
        Calls.Call call = Phone.callOf("ann");
        Phone.peer("ann", "answer");
        // Returns only once the screen shows the conversation, so callers start from a live call.
        Phone.waitForState(activity, "In conversation");
        return call;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aWiredHeadsetPluggedInDuringACallTakesTheSoundOffTheLoudspeaker() {
        // The large landscape tablet qualifiers select the layout that these speaker-button checks
        // rely on.
        MainActivity activity = Phone.signInWithVoip();
        callAnn(activity);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SipMgr sip = OtcApplication.getSipMgr();
        assertNull(Phone.view(activity, R.id.btnSpeaker)); // the tablet's loudspeaker is switched only with a headset

        // The plug intent's "state" extra is 1 when a headset is plugged in and 0 when it is
        // unplugged.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestHost.runUntil(() -> Phone.view(activity, R.id.btnSpeaker) != null);
        Phone.click(activity, R.id.btnSpeaker);
        TestHost.runUntil(() -> sip.isSpeakerActivated() && audio.isSpeakerphoneOn());
        // Unplugging hides the button but leaves the speakerphone on.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        TestHost.runUntil(() -> Phone.view(activity, R.id.btnSpeaker) == null);
        assertTrue(audio.isSpeakerphoneOn());

        // Plugging in again turns the loudspeaker off in both the SIP manager and the audio
        // manager, and the button that reappears is unchecked.
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestHost.runUntil(() -> !sip.isSpeakerActivated() && Phone.view(activity, R.id.btnSpeaker) != null);
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(((CheckableImageView) Phone.view(activity, R.id.btnSpeaker)).isChecked());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aGsmCallAnsweredDuringAVoipCallHoldsItUntilTheUserResumesIt() {
        MainActivity activity = Phone.signInWithVoip();
        Calls.Call call = callAnn(activity);

        // Ringing then off-hook is the system's sequence for a GSM call that was answered.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        Phone.waitForState(activity, "On hold");
        // The server records the VoIP call as held by this user's login alone.
        assertEquals(Collections.singleton(TestHost.LOGIN), call.holding);

        // the GSM call ended, the held call is shown again for the user to resume
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        // Once the GSM call is idle, the held call reappears as a call toast naming the peer, yet
        // stays held until the retrieve button is clicked.
        TestHost.runUntil(() -> Phone.callToast() != null);
        assertEquals("Lee Ann", ((TextView) Phone.callToast().findViewById(R.id.avatar_name)).getText().toString());
        assertEquals(Collections.singleton(TestHost.LOGIN), call.holding);
        Phone.click(activity, R.id.btnRetrieveCall);
        Phone.waitForState(activity, "In conversation");
        assertTrue(call.holding.isEmpty());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void aGsmCallAnsweredWhileAVoipCallRingsOutEndsIt() {
        MainActivity activity = Phone.signInWithVoip();
        Phone.call(activity, "1202");
        Calls.Call call = Phone.callOf("ann");

        // Off-hook alone, with no ringing before it, is enough while the outgoing call rings; the
        // server shows this user as the one ending it.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        TestHost.runUntil(() -> call.state == Calls.State.ENDED);
        assertEquals(TestHost.LOGIN, call.endedBy);
    }
}
