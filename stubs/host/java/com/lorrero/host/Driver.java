/*
 * Stands for the host's touch screen and display. Robolectric creates the application from the
 * manifest and launches its launcher activity; the driver then reads actions, one per line, from
 * standard input or from the file named by -Dstart.script, and after each prints the screen: the
 * activity, each visible view's id name and text, the dialogs, toasts and notifications.
 *
 *   type ID TEXT            sets the text of the field ID (focused first), the cursor at its end
 *   click ID | "text"       clicks the view with that id name, or the visible text
 *   click ID N              clicks the N-th (from 1) view with that id name, e.g. in a list's rows
 *   longclick ID | "text"   long-clicks it
 *   tap ID | "text"         touches it: a finger's down and up, through its window
 *   doubletap ID | "text"   two such touches, 100 ms apart
 *   drag ID X1 Y1 X2 Y2     a finger down at (X1,Y1) of the view, moved to (X2,Y2), then up,
 *                           through its window (draws on a page, swipes)
 *   pinch ID | "text"       two fingers at the middle of the view spread apart (zooms in)
 *   menu ITEM_ID            selects an item of the options menu
 *   pick YYYY-MM-DD | HH:MM turns the wheels of the date or time picker shown to that value
 *   back                    presses the back key
 *   key NAME                presses a key on the focused view, e.g. key ENTER (KEYCODE_ENTER)
 *   wait MS                 lets MS milliseconds pass, on the main looper's clock and for real
 *   shot FILE.png [second]  writes a picture of the screen (of the second screen)
 *   peer ACCOUNT ACTION ARGS...   has another account act, through peerHandler
 *   camera TEXT             shows a QR code holding TEXT to the camera the app opened
 *   hang                    the next middleware page the app loads hangs after its start
 *   launch CLASS            another app starts the app's exported activity CLASS (its full class
 *                           name) with an explicit intent
 *   device EVENT ARGS...    the device tells the app, as the system does: battery LEVEL [usb|ac],
 *                           bluetooth on|off, headset on|off, button KEY (e.g. HEADSETHOOK),
 *                           gsm ringing|offhook|idle, contacts (the device's contacts changed),
 *                           network on|off (Wi-Fi joined, with the address 127.0.0.1, or left)
 *
 * Lines starting with # are comments. The permissions the app asks for are granted. Activities
 * the app starts in its own package are launched on top and get back their result; the device's
 * contacts app (DeviceContacts) saves the contacts it is given, its photo apps (DevicePhotos)
 * and its files app (DeviceFiles) answer theirs; the intents for other apps are only printed, with their extras. A view not on
 * the screen is looked for in the rows of the shown lists, scrolled into view. With
 * -Dstart.storage=DIR the files of DIR are on the device's storage; with -Dstart.data=DIR the
 * device's files (the app's data and the storage) are taken from DIR before the application is
 * created, and written back to DIR when the run ends; with
 * -Dstart.externalScreen=true a second screen is plugged in, with the app's external screen setting
 * on (the app reads it when its main screen is made).
 */
package com.lorrero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // created at its first use, once the device's files are in place
public class Driver {

    /** The server stand-in's peers: takes ACCOUNT ACTION ARGS... and returns what it did. */
    public static Function<List<String>, String> peerHandler = Peer::act;

    /** The services running, by class name, and the application they run for. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static Context runningFor;

    /** The activities on screen, the top one last, with the intent each was started with. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<IntentForResult> startIntents = new ArrayList<>();
    /** For each activity but the top one, the windows that the one above it covers. */
    private final List<List<View>> covered = new ArrayList<>();
    private int toastsShown;
    /** The window with the focus: the top one that takes it. */
    private View focused;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Driver.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The device's files: the app's data dir and the storage, all under Robolectric's temp dir.
        Path device = RuntimeEnvironment.getTempDirectory().getBasePath();
        String data = System.getProperty("start.data");
        if (data != null && new File(data).isDirectory()) {
            copy(Paths.get(data), device);
        }
        Context app = RuntimeEnvironment.getApplication();
        HostMedia.install();
        // The device's user has granted the permissions the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        DeviceContacts.start();
        HostRingtones.install(app);
        String storage = System.getProperty("start.storage");
        if (storage != null) {
            copy(Paths.get(storage), Environment.getExternalStorageDirectory().toPath());
        }
        if (Boolean.getBoolean("start.externalScreen")) {
            int screen = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
            shadowOf(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(screen)).setFlags(Display.FLAG_PRESENTATION);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_presentation_external_screen_enabled", true).commit();
        }
        // The services the application started run first: with a saved configuration it signs in at
        // once, and the watchdog's notification is to be up by then.
        runStartedServices();
        launch(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
        String script = System.getProperty("start.script");
        BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
        settle();
        print();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(line, words(line));
                settle();
            } catch (Throwable e) {
                System.out.println("error: " + e);
                if (!(e instanceof IllegalArgumentException)) {
                    e.printStackTrace();
                }
            }
            print();
            if (ShadowProcess.wasKilled(Process.myPid())) {
                System.out.println("== the application killed its process");
                break;
            }
        }
        if (data != null) {
            try (Stream<Path> old = Files.walk(Files.createDirectories(Paths.get(data)))) {
                old.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
            }
            copy(device, Paths.get(data));
        }
    }

    /** Copies the files and folders under from to the same places under to. */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void act(String line, List<String> w) throws IOException {
        String action = w.get(0);
        String arg = w.size() > 1 ? w.get(1) : "";
        switch (action) {
            case "type":
                View view = find(arg, true);
                if (!(view instanceof TextView) || !view.onCheckIsTextEditor()) {
                    throw new IllegalArgumentException(describe(view) + " takes no text");
                }
                TextView field = (TextView) view;
                field.requestFocus();
                field.setText(String.join(" ", w.subList(2, w.size())));
                // The cursor at the end, where a keyboard leaves it.
                Selection.setSelection((Spannable) field.getText(), field.length());
                break;
            case "click":
            case "longclick":
                View clicked = find(arg, !line.startsWith(action + " \""));
                if (w.size() == 3 && w.get(2).matches("\\d+")) {
                    // click ID N: the row N (from 1) of a list, for rows that show no text, or the
                    // N-th view with that id
                    int n = Integer.parseInt(w.get(2));
                    if (clicked instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) clicked;
                        clicked = list.getChildAt(n - 1 - list.getFirstVisiblePosition());
                        if (clicked == null) {
                            throw new IllegalArgumentException("no row " + n + " showing in " + arg);
                        }
                    } else {
                        clicked = nth(arg, n);
                    }
                }
                click(clicked, action.equals("longclick"));
                break;
            case "tap":
            case "doubletap":
                tap(find(arg, !line.startsWith(action + " \"")), action.equals("tap") ? 1 : 2);
                break;
            case "pinch":
                pinch(find(arg, !line.startsWith(action + " \"")));
                break;
            case "drag":
                if (w.size() != 6) {
                    throw new IllegalArgumentException("drag ID X1 Y1 X2 Y2");
                }
                drag(find(arg, !line.startsWith(action + " \"")), Float.parseFloat(w.get(2)), Float.parseFloat(w.get(3)),
                    Float.parseFloat(w.get(4)), Float.parseFloat(w.get(5)));
                break;
            case "menu":
                menu(arg);
                break;
            case "pick":
                pick(arg);
                break;
            case "back":
                View window = focused;
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("no key " + arg);
                }
                View keys = focused;
                keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "wait":
                // The background threads get the time for real; the main looper runs what falls due.
                for (long left = Long.parseLong(arg); left > 0; left -= 100) {
                    long step = Math.min(left, 100);
                    try {
                        Thread.sleep(step);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                }
                break;
            case "notification":
                // notification TEXT [N]: taps the first notification whose "title: text" holds TEXT, or its N-th action button
                Matcher notification = Pattern.compile("(.+?)(?: (\\d+))?").matcher(line.substring(action.length()).trim());
                notification.matches();
                tapNotification(notification.group(1), notification.group(2) != null ? Integer.parseInt(notification.group(2)) : 0);
                break;
            case "shot":
                shot(arg, w.size() > 2 && w.get(2).equals("second"));
                break;
            case "peer":
                System.out.println(peerHandler == null ? "no peer is connected" : peerHandler.apply(w.subList(1, w.size())));
                break;
            case "device":
                device(w.get(1), w.size() > 2 ? w.get(2) : "", w.size() > 3 ? w.get(3) : "");
                break;
            case "hang":
                MiddlewarePage.hangNextPage();
                break;
            case "camera":
                if (!ShadowDeviceCamera.show(line.substring(action.length()).trim())) {
                    throw new IllegalArgumentException("no camera is open");
                }
                break;
            case "launch":
                // launch CLASS: an explicit intent from outside the app, which reaches only exported activities
                Intent launched = new Intent().setClassName(RuntimeEnvironment.getApplication(), arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityInfo info = launched.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
                if (info == null || !info.exported) {
                    throw new IllegalArgumentException(arg + (info == null ? " is no activity of the app" : " is not exported"));
                }
                RuntimeEnvironment.getApplication().startActivity(launched);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** A device event, broadcast with the extras the system puts in it. */
    public static void device(String event, String arg, String arg2) {
        Context app = RuntimeEnvironment.getApplication();
        switch (event) {
            case "battery":
                int plugged = arg2.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : arg2.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC : 0;
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(arg))
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000)
                    .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS,
                        plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
                break;
            case "bluetooth":
                app.sendBroadcast(new Intent(arg.equals("on") ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
                break;
            case "headset":
                app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", arg.equals("on") ? 1 : 0)
                    .putExtra("name", "Headset").putExtra("microphone", 1));
                break;
            case "button":
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + arg))), null);
                    shadowOf(Looper.getMainLooper()).idle(); // one ordered broadcast at a time, as the system delivers them
                }
                break;
            case "gsm":
                app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, arg.toUpperCase())
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+33612345678"));
                break;
            case "contacts":
                app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
                break;
            case "network":
                network(app, arg.equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown device event " + event);
        }
    }

    /**
     * The device joins Wi-Fi (its connection given this machine's address) or leaves it; then the
     * connectivity change is broadcast, sticky, with the network's state, as the system does.
     */
    private static void network(Context app, boolean up) {
        WifiInfo connection = ShadowWifiInfo.newInstance();
        if (up) {
            shadowOf(connection).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf(connection).setSSID("\"host\"");
            shadowOf(connection).setSupplicantState(SupplicantState.COMPLETED);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(up ? wifi : null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
            .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    // ---------------------------------------------------------------------------------------------
    // Activities

    private Activity top() {
        if (activities.isEmpty()) {
            throw new IllegalArgumentException("no activity is showing");
        }
        return activities.get(activities.size() - 1).get();
    }

    private void launch(IntentForResult started) {
        try {
            Intent intent = started.intent;
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).pause().stop();
                covered.add(windows());
                for (View window : windows()) {
                    window.setVisibility(View.INVISIBLE);
                }
            }
            activities.add(Robolectric.buildActivity(type, intent).setup());
            startIntents.add(started);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Launches the activities started in this package, hands new intents to those showing, and
     * ends the finished ones, giving their result to the activity below.
     */
    /**
     * Runs the services the app has started since, as the system would (created once, each start
     * a start command, their binder given to the clients that bind them), and ends those it stopped.
     */
    public static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        if (runningFor != RuntimeEnvironment.getApplication()) {
            running.clear();
            runningFor = RuntimeEnvironment.getApplication();
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            try {
                ServiceController<? extends Service> service = running.get(intent.getComponent().getClassName());
                if (service == null) {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service = Robolectric.buildService(type, intent).create();
                    running.put(intent.getComponent().getClassName(), service);
                    application.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = intent.getComponent() != null ? running.remove(intent.getComponent().getClassName()) : null;
            if (service != null) {
                service.destroy();
            }
        }
    }

    private void settle() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Intent photo;
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            IntentForResult started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            if (started != null) {
                ComponentName component = started.intent.resolveActivity(app.getPackageManager());
                String target = component != null ? component.getClassName() : null;
                ActivityController<? extends Activity> showing = null;
                for (ActivityController<? extends Activity> c : activities) {
                    if (c.get().getClass().getName().equals(target)) {
                        showing = c;
                    }
                }
                if (showing != null) {
                    showing.newIntent(started.intent);
                } else if (target != null && target.startsWith(app.getPackageName())) {
                    started.intent.setClassName(app, target);
                    launch(started);
                } else if (DeviceContacts.insert(app, started.intent) != null) {
                    System.out.println("the device's contacts app saved: " + started.intent.getStringExtra(Intents.Insert.NAME));
                    shadowOf(top()).receiveResult(started.intent, Activity.RESULT_OK, null);
                } else if ((photo = DevicePhotos.answer(app, started.intent)) != null) {
                    System.out.println("the device's photo app answered: " + started.intent);
                    shadowOf(top()).receiveResult(started.intent, Activity.RESULT_OK, photo);
                } else if ((photo = DeviceFiles.answer(app, started.intent)) != null) {
                    System.out.println("the device's files app picked: " + photo.getData().getLastPathSegment());
                    shadowOf(top()).receiveResult(started.intent, Activity.RESULT_OK, photo);
                } else {
                    System.out.println("started: " + describe(started.intent));
                }
                continue;
            }
            if (!activities.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = activities.remove(activities.size() - 1);
                IntentForResult request = startIntents.remove(startIntents.size() - 1);
                done.pause().stop().destroy();
                if (!activities.isEmpty()) {
                    // Restarted, as the system does: its window, stopped with it, is started again (else it draws blank).
                    ActivityController<? extends Activity> below = activities.get(activities.size() - 1).restart();
                    if (request.requestCode >= 0) {
                        shadowOf(top()).receiveResult(request.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    }
                    below.resume();
                    for (View window : covered.remove(covered.size() - 1)) {
                        window.setVisibility(View.VISIBLE);
                    }
                }
                continue;
            }
            View top = null;
            for (View window : windows()) {
                if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                    top = window;
                }
            }
            if (top != focused) {
                if (focused != null && focused.getViewRootImpl() != null) {
                    focused.getViewRootImpl().windowFocusChanged(false);
                }
                focused = top;
                if (top != null) {
                    top.getViewRootImpl().windowFocusChanged(true);
                }
                continue;
            }
            break;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Touch and keys

    /** The windows that take touches and keys: the top one, then those below it down to a modal one. */
    private List<View> topWindows() {
        List<View> windows = windows();
        List<View> reached = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) {
            reached.add(windows.get(i));
            if ((((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) {
                break;
            }
        }
        if (reached.isEmpty()) {
            throw new IllegalArgumentException("no window is showing");
        }
        return reached;
    }

    /** The shown view with that id name, or with that text, in the windows that take touches. */
    private View find(String name, boolean byId) {
        for (View window : topWindows()) {
            View found = find(window, name, byId);
            if (found == null && byId) {
                found = find(window, name, false);
            }
            if (found != null) {
                return found;
            }
        }
        for (View window : topWindows()) {
            View found = inList(window, name, byId);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view " + (byId ? name : "\"" + name + "\"") + " on the screen");
    }

    /** The n-th shown view (from 1, in the order of the screen) with that id name, in the windows that take touches. */
    private View nth(String name, int n) {
        List<View> found = new ArrayList<>();
        for (View window : topWindows()) {
            collect(window, name, found);
        }
        if (n < 1 || n > found.size()) {
            throw new IllegalArgumentException("no view " + name + " " + n + " on the screen");
        }
        return found.get(n - 1);
    }

    private static void collect(View view, String name, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (name.equals(idName(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), name, found);
            }
        }
    }

    /** The view in a row of a shown list, scrolled a row at a time until it shows; else null. */
    private static View inList(View view, String name, boolean byId) {
        if (view instanceof AbsListView && view.isShown()) {
            AbsListView list = (AbsListView) view;
            for (int position = 0; position < list.getCount(); position++) {
                list.setSelection(position);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View found = find(list, name, byId);
                found = found == null && byId ? find(list, name, false) : found;
                if (found != null) {
                    return found;
                }
            }
        } else if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = inList(((ViewGroup) view).getChildAt(i), name, byId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String name, boolean byId) {
        if (!view.isShown()) {
            return null;
        }
        if (byId ? name.equals(idName(view)) : view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name, byId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A touch reaches the nearest clickable view, or the row of a list. */
    private static void click(View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (!longClick && listensToTouches(v)) {
                // A view that listens to the touches themselves gets them: a down and an up.
                long now = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                if (!longClick) {
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                if (!v.isEnabled()) {
                    throw new IllegalArgumentException(describe(v) + " is disabled");
                }
                if (longClick) {
                    v.performLongClick();
                } else {
                    v.performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException(describe(view) + " takes no " + (longClick ? "long click" : "click"));
    }

    private static boolean listensToTouches(View view) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        return listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null;
    }

    /** Sets the date picker or time picker shown, as turning its wheels does. */
    private void pick(String value) {
        Matcher date = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})").matcher(value);
        Matcher time = Pattern.compile("(\\d{1,2}):(\\d{2})").matcher(value);
        for (View window : topWindows()) {
            View picker = picker(window);
            if (picker instanceof DatePicker && date.matches()) {
                ((DatePicker) picker).updateDate(Integer.parseInt(date.group(1)), Integer.parseInt(date.group(2)) - 1, Integer.parseInt(date.group(3)));
                return;
            }
            if (picker instanceof TimePicker && time.matches()) {
                ((TimePicker) picker).setHour(Integer.parseInt(time.group(1)));
                ((TimePicker) picker).setMinute(Integer.parseInt(time.group(2)));
                return;
            }
        }
        throw new IllegalArgumentException("no picker for " + value + " on the screen");
    }

    private static View picker(View view) {
        if (!view.isShown() || view instanceof DatePicker || view instanceof TimePicker) {
            return view.isShown() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = picker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger down and up at the middle of the view, dispatched through its window; that many times, 100 ms apart. */
    private static void tap(View view, int times) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis() + 100 * i;
            for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
                view.getRootView().dispatchTouchEvent(touch);
                touch.recycle();
            }
        }
    }

    /** Two fingers at the middle of the view, 100 px apart, spread to 400 px in ten steps, then lifted, through its window. */
    public static void pinch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 13; step++) {
            int fingers = step == 0 || step == 13 ? 1 : 2;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                : step == 12 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : step == 13 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float half = 50 + 150 * Math.min(Math.max(step - 1, 0), 10) / 10f;
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
            MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[fingers];
            for (int f = 0; f < fingers; f++) {
                ids[f] = new MotionEvent.PointerProperties();
                ids[f].id = f;
                ids[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
                places[f] = new MotionEvent.PointerCoords();
                places[f].x = x + (f == 0 ? -half : half);
                places[f].y = y;
                places[f].pressure = 1;
                places[f].size = 1;
            }
            MotionEvent touch = MotionEvent.obtain(down, down + 20 * step, action, fingers, ids, places, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    /** A finger down at (x1, y1) of the view, moving to (x2, y2) in ten steps, then up, through its window. */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(step, 10) / 10f;
            MotionEvent touch = MotionEvent.obtain(down, down + 20 * step, action, at[0] + x1 + (x2 - x1) * f, at[1] + y1 + (y2 - y1) * f, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    /** The options menu the window built; the item is performed as a tap on it is. */
    private void menu(String name) {
        Activity activity = top();
        if (focused != activity.getWindow().getDecorView()) {
            throw new IllegalArgumentException("a window is over the activity");
        }
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
            ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        Menu menu = panel == null ? null : ReflectionHelpers.getField(panel, "menu");
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (name.equals(idName(item.getItemId(), activity)) && item.isVisible() && item.isEnabled()) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + name + " showing");
    }

    /**
     * The system sends the notification's content intent, and takes it away if it cancels itself (a service's stays); or the
     * intent of its N-th action button (from 1). Without an intent nothing happens.
     */
    public static void tapNotification(String text, int button) throws IOException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            if ((n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                if (button > (n.actions != null ? n.actions.length : 0)) {
                    throw new IllegalArgumentException("the notification has no button " + button);
                }
                PendingIntent intent = button > 0 ? n.actions[button - 1].actionIntent : n.contentIntent;
                if (intent == null) {
                    System.out.println("nothing happens: the notification has no intent");
                    return;
                }
                try {
                    intent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IOException(e);
                }
                if (button == 0 && (n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_FOREGROUND_SERVICE)) == Notification.FLAG_AUTO_CANCEL) {
                    manager.cancel(shown.getTag(), shown.getId());
                }
                return;
            }
        }
        throw new IllegalArgumentException("no notification " + text);
    }

    // ---------------------------------------------------------------------------------------------
    // Display

    /** The windows shown on the device's screen, the bottom one first. */
    private static List<View> windows() {
        return windows(false);
    }

    /** The windows shown, on the device's screen or on the second screen. */
    private static List<View> windows(boolean secondScreen) {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && (root.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY) == secondScreen) {
                shown.add(root);
            }
        }
        // An activity's window is below its dialogs, also those shown before the window was added.
        shown.sort(Comparator.comparing(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION));
        return shown;
    }

    private void print() {
        StringBuilder out = new StringBuilder(activities.isEmpty() ? "== no activity\n" : "");
        for (View window : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                out.append("== activity ").append(String.valueOf(params.getTitle()).replaceAll(".*[./]", "")).append('\n');
            } else if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                out.append("== dialog\n");
            } else {
                out.append("== window ").append(params.getTitle()).append('\n');
            }
            print(window, out);
        }
        for (View window : windows(true)) {
            out.append("== second screen\n");
            print(window, out);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            out.append("== toast").append(text != null ? " " + text : "").append('\n');
            if (toast.getView() != null) {
                print(toast.getView(), out);
            }
        }
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            out.append("== notification ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        System.out.print(out);
        System.out.flush();
    }

    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean text = view instanceof TextView && ((TextView) view).getText().length() > 0;
        boolean group = view instanceof ViewGroup;
        if (text || (idName(view) != null && (!group || view.isClickable()))) {
            out.append("  ").append(describe(view)).append('\n');
        }
        if (group) {
            ViewGroup children = (ViewGroup) view;
            for (int i = 0; i < children.getChildCount(); i++) {
                print(children.getChildAt(i), out);
            }
        }
    }

    /** id-name Class [x] (disabled): "text" */
    private static String describe(View view) {
        StringBuilder line = new StringBuilder();
        String id = idName(view);
        line.append(id != null ? id + " " : "").append(view.getClass().getSimpleName());
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = text.replaceAll(".", "*");
            }
            if (text.length() > 0) {
                line.append(": \"").append(text.replace("\n", "\\n")).append('"');
            } else if (textView.getHint() != null) {
                line.append(": hint \"").append(textView.getHint()).append('"');
            }
        }
        return line.toString();
    }

    /** The intent, then its extras one a line, an intent among them described the same way. */
    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
            Object value = extras.get(key);
            out.append("\n  ").append(key).append(": ").append(value instanceof Intent ? describe((Intent) value).replace("\n", "\n  ")
                : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value).replace("\n", "\\n"));
        }
        return out.toString();
    }

    private static String idName(View view) {
        return idName(view.getId(), view.getContext());
    }

    private static String idName(int id, Context context) {
        if (id == View.NO_ID || id >>> 24 == 0) {
            return null;
        }
        try {
            return context.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Each window drawn where the window manager puts it, the dialogs over a dimmed screen. */
    private static void shot(String file, boolean secondScreen) throws IOException {
        List<View> windows = windows(secondScreen);
        if (windows.isEmpty()) {
            throw new IllegalArgumentException("no window is showing");
        }
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect(0, 0, screen.getWidth(), screen.getHeight());
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            }
            Rect place = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.TOP | Gravity.START : params.gravity, window.getWidth(), window.getHeight(), bounds, params.x, params.y, place);
            // The host draws no frames, so each drawing gets the time of now: a view's animation
            // that has ended then draws at its end.
            ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    // ---------------------------------------------------------------------------------------------

    /** The words of a line; "quoted words" stay one. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }
}
