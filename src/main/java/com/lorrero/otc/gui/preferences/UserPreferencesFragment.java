/*
 * Loads the user preference screen and hooks two list preferences so that changing them updates
 * live app state at once. Both listeners apply the new value and store it themselves through
 * setValue, then return false so the framework does not store it a second time.
 */
package com.lorrero.otc.gui.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.gui.utils.ListPreferenceCompat;

public class UserPreferencesFragment extends PreferenceFragment
{
	@Override
	public void onCreate(final Bundle savedInstances) {
		super.onCreate(savedInstances);
		addPreferencesFromResource(R.xml.preference_user_preferences);

		Preference displayNameChoice = (Preference) findPreference("pref_display_name_choice");
		displayNameChoice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				ListPreference lp = (ListPreference) preference;
				// Only the value "1" passes true; any other value, such as "0", passes false.
				boolean isFirstNameBeforeLast = "1".equals(newValue);
				OtcApplication.getContactMgr().setFirstNameBeforeLast(isFirstNameBeforeLast);
				lp.setValue((String) newValue);
				return false;
			}
		});

		Preference displayFavoriteListChoice = (Preference) findPreference("pref_favorites_list_grid");
		displayFavoriteListChoice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				ListPreferenceCompat lp = (ListPreferenceCompat) preference;
				// The value "0" selects the grid display; any other value passes false.
				boolean isGridView = "0".equals(newValue);
				OtcApplication.getOnScreenDisplayStateContext().onToggleFavouritesDisplayMode(isGridView);
				lp.setValue((String) newValue);
				return false;
			}
		});
	}
}
