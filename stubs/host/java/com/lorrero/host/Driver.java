/*
 * Stands for the host's touch screen and display. Robolectric creates the application from the
 * manifest and launches its launcher activity; the driver then reads actions, one per line, from
 * standard input or from the file named by -Dstart.script, and after each prints the screen: the
 * activity, each visible view's id name and text, the dialogs, toasts and notifications.
 *
 *   type ID TEXT            sets the text of the field ID (focused first)
 *   click ID | "text"       clicks the view with that id name, or the visible text
 *   longclick ID | "text"   long-clicks it
 *   tap ID | "text"         touches it: a finger's down and up, through its window
 *   menu ITEM_ID            selects an item of the options menu
 *   back                    presses the back key
 *   wait MS                 lets MS milliseconds pass, on the main looper's clock and for real
 *   shot FILE.png           writes a picture of the screen
 *   peer ACCOUNT ACTION ARGS...   has another account act, through peerHandler
 *
 * Lines starting with # are comments. The permissions the app asks for are granted. Activities
 * the app starts in its own package are launched on top and get back their result; the intents
 * for other apps are only printed, with their extras. A view not on the screen is looked for in
 * the rows of the shown lists, scrolled into view. With -Dstart.storage=DIR the files of DIR are
 * on the device's storage; with -Dstart.externalScreen=true a second screen is plugged in.
 */
package com.lorrero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Driver {

    /** The server stand-in's peers: takes ACCOUNT ACTION ARGS... and returns what it did. */
    public static Function<List<String>, String> peerHandler = Peer::act;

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
        Context app = RuntimeEnvironment.getApplication();
        // The device's user has granted the permissions the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        HostRingtones.install(app);
        String storage = System.getProperty("start.storage");
        for (File file : storage != null ? new File(storage).listFiles() : new File[0]) {
            Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(), file.getName()).toPath());
        }
        if (Boolean.getBoolean("start.externalScreen")) {
            int screen = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
            shadowOf(((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(screen)).setFlags(Display.FLAG_PRESENTATION);
        }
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
                return;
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
                break;
            case "click":
            case "longclick":
                click(find(arg, !line.startsWith(action + " \"")), action.equals("longclick"));
                break;
            case "tap":
                tap(find(arg, !line.startsWith(action + " \"")));
                break;
            case "menu":
                menu(arg);
                break;
            case "back":
                View window = topWindows().get(0);
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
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
            case "shot":
                shot(arg);
                break;
            case "peer":
                System.out.println(peerHandler == null ? "no peer is connected" : peerHandler.apply(w.subList(1, w.size())));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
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
    /** Runs the services the app has started since, as the system would. */
    public static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void settle() {
        Context app = RuntimeEnvironment.getApplication();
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
                    ActivityController<? extends Activity> below = activities.get(activities.size() - 1).start();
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

    /** A finger down and up at the middle of the view, dispatched through its window. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    /** The options menu the window built; the item is performed as a tap on it is. */
    private void menu(String name) {
        Activity activity = top();
        if (topWindows().get(0) != activity.getWindow().getDecorView()) {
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
    private static void shot(String file) throws IOException {
        List<View> windows = windows();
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
