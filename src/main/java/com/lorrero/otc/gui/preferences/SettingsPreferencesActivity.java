/*
 * The settings screen: it builds its header list from a resource, admits only three preference
 * fragments, and reacts to changed preferences while it is in the foreground. Changes can enable
 * or disable the boot receiver, and create, pause, resume or drop an external presentation screen
 * whose life follows this activity. Touch-downs are counted, and a burst of more than five taps,
 * each within half a second of the last, opens the hidden developer menu.
 */
package com.lorrero.otc.gui.preferences;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.conversation.presentation_external_screen.PresentationExternalScreen;

import java.util.ArrayList;
import java.util.List;

public class SettingsPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = SettingsPreferencesActivity.class.getSimpleName();

	/**
	 * Null unless the external screen preference is on; every use outside creation checks for
	 * null.
	 */
	private PresentationExternalScreen externalScreen = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.ActionBarBackground));

		// Create external screen if requested
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isExternalScreenEnabled = sharedPreferences.getBoolean("pref_presentation_external_screen_enabled", false);
		if (isExternalScreenEnabled) {
			externalScreen = new PresentationExternalScreen(this);
		}
	}

	@Override
	public void onBuildHeaders(final List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected void onResume() {
		super.onResume();
		OLog.getLogger().verbose(TAG, "<lc> onResume()");
		// The listener is registered only between onResume and onPause, so changes made while
		// paused are not handled here.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		if(externalScreen != null) {
            externalScreen.onResume();
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		OLog.getLogger().verbose(TAG, "<lc> onPause()");
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		if (externalScreen != null) {
			externalScreen.onPause();
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences pref, final String key) {
		if (key.equals("pref_auto_start")) {
			boolean newValue = pref.getBoolean(key, false);
			PackageManager pm = getApplicationContext().getPackageManager();
			ComponentName component = new ComponentName("com.lorrero.otc", "com.lorrero.otc.application.BootUpReceiver");
			if (newValue) {
				OLog.getLogger().info(TAG, "onSharedPreferenceChanged() enabling auto-start");
				// DONT_KILL_APP keeps the running process alive while the receiver component is
				// switched.
				pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			} else {
				OLog.getLogger().info(TAG, "onSharedPreferenceChanged() disabling auto-start");
				pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		else if (key.equals("pref_confidential_mode")) {
			if(externalScreen != null) {
                // Defaults to true when the key has no value; enabling confidential mode resumes
                // the external screen, disabling it pauses the screen.
                boolean newValue = pref.getBoolean(key, true);
                externalScreen.setConfidentialModeEnabled(newValue);
                if (newValue) {
                    externalScreen.onResume();
                } else {
                    externalScreen.onPause();
                }
            }
		}
		else if (key.equals("pref_presentation_external_screen_enabled")) {
			boolean newValue = pref.getBoolean(key, false);
			if (newValue) {
				externalScreen = new PresentationExternalScreen(this);
				externalScreen.onResume();
			} else if (externalScreen != null) {
				// Paused before the reference is cleared, so it gets the same call it would get
				// from onPause.
				externalScreen.onPause();
				externalScreen = null;
			}
		}
	}

	// Hidden menu
	private final Handler handler = new Handler();
	/**
	 * Touch-downs since the last timer run; reset each time the runnable fires.
	 */
	private int tapCount = 0;
	private final Runnable hideMenuRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs 500 ms after the last touch-down. Example: six quick taps give 6, which is
			// above 5 and opens the menu; five taps give 5 and only reset the count.
			if (tapCount > 5) {
				OLog.getLogger().info(TAG, "Display hidden screen");
				// Create and show the dialog.
				DialogFragment hiddenMenuFragment = (HiddenMenuFragment) getFragmentManager()
						.findFragmentByTag(HiddenMenuFragment.class.toString());
				// The tag lookup stops a second copy from being shown while one is already
				// attached.
				if (hiddenMenuFragment == null) {
					OLog.getLogger().debug(TAG, "create hiddenMenuFragment");
					hiddenMenuFragment = new HiddenMenuFragment();
					// Instance retained across configuration changes; setActivity comes before
					// show because onCreateView fills the list only when an activity is set.
					hiddenMenuFragment.setRetainInstance(true);
					((HiddenMenuFragment) hiddenMenuFragment).setActivity(SettingsPreferencesActivity.this);
					hiddenMenuFragment.show(getFragmentManager(), HiddenMenuFragment.class.toString());
				}
			}
			tapCount = 0;
		}
	};

	@Override
	public boolean dispatchTouchEvent(final MotionEvent motionEvent){
		boolean result;
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tapCount++;
			// Removing and reposting restarts the 500 ms timer, so it fires only after a pause in
			// tapping.
			handler.removeCallbacks(hideMenuRunnable);
			handler.postDelayed(hideMenuRunnable, 500L);
			// fall through
		default:
			// Every event, including the counted touch-down, still goes through normal dispatch.
			result = super.dispatchTouchEvent(motionEvent);
		}

		return result;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The only preference fragments allowed to be launched from the onBuildHeaders(List<Header>) method
		List<String> validFragments = new ArrayList<String>();
		validFragments.add(UserPreferencesFragment.class.getName());
		validFragments.add(ConnectionsPreferencesFragment.class.getName());
		validFragments.add(AdvancedPreferencesFragment.class.getName());

		// Any other fragment name is refused and logged.
		boolean isValid = validFragments.contains(fragmentName);
		if (!isValid)
		{
			OLog.getLogger().error(TAG, fragmentName + " is not a valid Preferences Fragment");
		}

		return isValid;
	}
}
