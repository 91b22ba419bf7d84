package com.lorrero.otc.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.lorrero.otc.TestHost;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.manager.CommunicationMgr;
import com.lorrero.otc.service.BluetoothService;
import com.lorrero.otc.utils.StringsUtil;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job 21: the device's events, sent as the system sends them, reach the receivers the app registered. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> logs(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).filter(msg -> msg.startsWith(start)).collect(Collectors.toList());
    }

    private static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 253).putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void theBatteryStateIsLoggedAtMostEveryTenSeconds() {
        TestHost.start();
        app.sendStickyBroadcast(battery(42, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB));
        ShadowLooper.idleMainLooper();
        app.sendStickyBroadcast(battery(41, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("level=42/100, temperature=25\u00B0C, voltage=4.123V charging (Power source is a USB port)"),
                logs("BatteryMgr", "level="));
    }

    @Test
    public void theBluetoothServiceTellsWhetherABluetoothLinkIsUp() {
        TestHost.start();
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
        ShadowLooper.idleMainLooper();
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertTrue(service[0].isHeadsetConnected());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        assertFalse(service[0].isHeadsetConnected());

        // the adapter turned off (or on) clears it too
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON));
        assertFalse(service[0].isHeadsetConnected());
    }

    @Test
    public void aChangeOfTheDevicesContactsLooksUpEveryContactAgainOnceTheChangesStop() {
        TestHost.signIn();
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
        long contacts = OtcApplication.getContactMgr().getContacts().stream().filter(DeviceEventsTest::searchable).count();
        assertTrue(contacts > 0);
        int before = logs("NativeContactProxy", "searchNativeContactsByPhoneNumberOrEmail(").size();

        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(500));
        app.getContentResolver().notifyChange(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), null);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(900));
        assertEquals(before, logs("NativeContactProxy", "searchNativeContactsByPhoneNumberOrEmail(").size());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(before + contacts, logs("NativeContactProxy", "searchNativeContactsByPhoneNumberOrEmail(").size());
    }

    private static boolean searchable(Contact contact) {
        return !StringsUtil.isNullOrEmpty(contact.getCompanyNumber()) || !StringsUtil.isNullOrEmpty(contact.getOtEmail());
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+33612345678");
    }

    @Test
    public void aGsmCallKeepsTheAppFromAnotherAudioCallUntilItEnds() {
        TestHost.signIn();
        CommunicationMgr calls = OtcApplication.getCommunicationMgr();
        assertFalse(calls.isThereAlreadyActiveAudioCall());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertTrue(calls.isThereAlreadyActiveAudioCall());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(calls.isThereAlreadyActiveAudioCall());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(calls.isThereAlreadyActiveAudioCall());
    }

    @Test
    public void aNetworkUpReportedByTheSipEngineTellsTheMiddlewareWhichSignsInAgain() {
        TestHost.signIn();
        int retried = logs("InfraObserver", "Login Retried").size();
        // the SIP engine's report of a network change (its NetworkReceiver hears the broadcast)
        OtcApplication.getSipMgr().onNetworkConnectivityChange("WIFI", true);
        TestHost.runUntil(() -> logs("InfraObserver", "Login Retried").size() == retried + 1
                && OtcApplication.getInstance().getUser_2().getSettings().getLoginStatus() == 1);
        assertTrue(OtcApplication.getNetworkMgr().isNetworkConnected());
    }
}
