/*
 * Shows the public and private server URLs as read-only summaries on the connection settings
 * screen. The values are read once in onCreate and do not refresh while the screen stays open.
 */
package com.lorrero.otc.gui.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;

public class ConnectionsPreferencesFragment extends PreferenceFragment {

    private final String TAG = ConnectionsPreferencesFragment.class.getSimpleName();

    private Preference publicUrlPreference;
    private Preference privateUrlPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_connections);
        publicUrlPreference = findPreference("pref_public_url");
        // Both lookups assume the keys exist in the XML and a current user is available; otherwise
        // they would hit a null.
        publicUrlPreference.setSummary(OtcApplication.getInstance().getUser_2().getPublicServerUrl());
        privateUrlPreference = findPreference("pref_private_url");
        privateUrlPreference.setSummary(OtcApplication.getInstance().getUser_2().getPrivateServerUrl());
    }
}
