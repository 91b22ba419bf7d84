package com.lorrero.otc;

import android.app.Activity;
import android.widget.TextView;

import com.lorrero.host.DeviceContacts;
import com.lorrero.host.Driver;
import com.lorrero.host.FileServer;
import com.lorrero.host.HostMedia;
import com.lorrero.host.HostRingtones;
import com.lorrero.host.Server;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in its host for a test: the server stand-in as its data file says, MainActivity
 * started as on a device, input typed into the screens, and the main looper run (its clock
 * moving on) until what the test waits for holds.
 */
public final class TestHost {

    /** The account of the tablet user in the server's data file. */
    public static final String LOGIN = "claire";
    public static final String PASSWORD = "tablet-2468";

    private TestHost() {
    }

    /**
     * A fresh server, and none of the proxies a former application of this JVM left in
     * OtcApplication's static fields (a process holds a single application).
     */
    public static void reset() {
        Server.reset();
        try {
            Field proxyManager = OtcApplication.class.getDeclaredField("proxyManager");
            proxyManager.setAccessible(true);
            proxyManager.set(null, null);
            Field vmPlayer = OtcApplication.class.getDeclaredField("vmPlayer");
            vmPlayer.setAccessible(true);
            vmPlayer.set(null, null); // it observes the former application's managers
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        OtcApplication.setWebViewReady(false);
        HostMedia.install();
        // The help tour opens over the first dashboard of a process: tests start past it.
        OtcApplication.clearDisplayHelpFlag();
    }

    /** Runs the services the application started, as the device would. */
    public static void runStartedServices() {
        Driver.runStartedServices();
    }

    /** Starts MainActivity after reset(), the application's services running. */
    public static MainActivity start() {
        reset();
        DeviceContacts.start();
        HostRingtones.install(RuntimeEnvironment.getApplication());
        runStartedServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Types the server URL, login and password on the connection screen and clicks connect. */
    public static void connect(Activity activity, String url, String login, String password) {
        type(activity, R.id.private_server_uri, url);
        type(activity, R.id.otc_login, login);
        type(activity, R.id.otc_password, password);
        activity.findViewById(R.id.connect_button).performClick();
    }

    /** Starts MainActivity and signs in as the tablet user, up to the dashboard. */
    public static MainActivity signIn() {
        MainActivity activity = start();
        connect(activity, FileServer.url(), LOGIN, PASSWORD);
        runUntil(() -> state().getClass().getSimpleName().equals("DashboardDisplayed")
                && !OtcApplication.getWallMgr().getAllWallItems().isEmpty());
        return activity;
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static OnScreenDisplayState state() {
        return OtcApplication.getOnScreenDisplayStateContext().getCurrentState();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, letting the background threads (the
     * page's and the app's network tasks) work and the services the app starts run, until the
     * condition holds; fails after 60 s of the looper's clock.
     */
    public static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("still waiting after 60 s");
    }
}
