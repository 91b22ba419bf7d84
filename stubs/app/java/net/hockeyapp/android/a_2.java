/*
 * Stand-in for the crash-report service's Android library (net.hockeyapp.android), under the
 * name the app calls it by: the facts about the app and the device that a crash report
 * carries (NativeCrashManager writes them into the log it sends with a native dump).
 * load(Context) fills them in; the device facts are known from the start.
 */
package net.hockeyapp.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class a_2 {

    /** The app's package name. */
    public static String akW = null;

    /** The app's version code. */
    public static String akU = null;

    /** The Android release. */
    public static String akX = Build.VERSION.RELEASE;

    /** The device's maker. */
    public static String akZ = Build.MANUFACTURER;

    /** The device's model. */
    public static String akY = Build.MODEL;

    public static void load(Context context) {
        akW = context.getPackageName();
        try {
            akU = String.valueOf(context.getPackageManager().getPackageInfo(akW, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // the version stays unknown
        }
    }
}
