package com.lorrero.otc.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.startup.MainActivity;

import net.hockeyapp.android.Constants;

/**
 * Crash reporting, set up when the application starts. The SIP engine writes its native crash
 * dumps in the squale log directory; the first time the main screen shows after a start, the
 * dumps found there are offered to the user (NativeCrashManager), who sends or drops them.
 */
public class HockeyApp {

	private static final String TAG = "HockeyApp";

	private final NativeCrashManager nativeCrashManager;

	public HockeyApp() {
		final OtcApplication application = OtcApplication.getInstance();
		Constants.loadFromContext(application);
		// the crash service knows the app by its package; no listener: nothing is added to the reports
		nativeCrashManager = new NativeCrashManager(application.getPackageName(), null, application.getSqualeDirectoryForLog());

		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(Activity activity) {
				if (activity instanceof MainActivity) {
					OLog.getLogger().verbose(TAG, "looking for native crash dumps");
					application.unregisterActivityLifecycleCallbacks(this);
					nativeCrashManager.handleDumpFiles(activity);
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}
}
