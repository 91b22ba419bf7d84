/*
 * Backs the advanced settings screen and wires its preference listeners in onCreate. These cover
 * sending logs by mail, changing the middleware logging level, tying confidential mode to the
 * external-screen checkbox, and clearing the server certificate. onStart re-syncs dependent
 * enabled states and links the certificate import list to this fragment.
 * refreshClearCertificatePreference keeps the clear-certificate entry in step with whether a
 * client certificate is installed. It runs on start, after each clearing, and through update(),
 * which CertificateListPreference calls after a successful import.
 */
package com.lorrero.otc.gui.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.ListPreferenceCompat;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.utils.StringsUtil;
import com.lorrero.otc.utils.log.LogMailSender;
import com.lorrero.otc.utils.ssl.SSLInitException;
import com.lorrero.otc.utils.ssl.SSLUtil;

public class AdvancedPreferencesFragment extends PreferenceFragment {
    private static final String LOG_TAG = AdvancedPreferencesFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_advanced_settings);

        findPreference("pref_send_log").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Launch the task
                        LogMailSender logMailSender = OtcApplication.getInstance().getLogMailSender(getActivity());
                        // A send starts only when the sender is idle, so repeated taps do not
                        // queue a second send, yet the toast appears on every tap.
                        if (logMailSender.isIdle()) {
                            logMailSender.sendLogsByMail();
                        }
                        Toast.makeText(getActivity(), getString(R.string.wait_log_being_zipped), Toast.LENGTH_LONG).show();

                        return true;
                    }
                });
        findPreference("pref_logging_level").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final ListPreferenceCompat lpref = (ListPreferenceCompat) preference;

                // The new value arrives as a string and must parse as an integer, or parseInt
                // throws NumberFormatException.
                OtcApplication.getConnectionMgr().setMdwLoggingLevel(Integer.parseInt((String) newValue));
                // set the value manually, because the value is not set automatically
                lpref.setValue((String) newValue);
                // Returning false stops the framework from storing the value itself; the setValue
                // call above has already stored it and updated the displayed entry.
                return false;
            }
        });
        findPreference("pref_presentation_external_screen_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The listener runs before the new value is saved, so the new value o is used
                // rather than the checkbox's isChecked.
                CheckBoxPreference confidential = (CheckBoxPreference) findPreference("pref_confidential_mode");
                confidential.setEnabled((boolean) o);
                confidential.setSelectable((boolean) o);
                return true;
            }
        });
        findPreference("pref_clear_server_certificate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Delete the certificate.
                OLog.getLogger().info(LOG_TAG, "<From GUI><c>robin delete certificate and strust store");
                // The keystore is cleared and the UI refreshed before cleanStorages; a failure
                // there is only printed, and the bypass reset below still runs.
                SSLUtil.getSecurityContext().clearKeystore();
                refreshClearCertificatePreference();
                try {
                    SSLUtil.getSecurityContext().cleanStorages();
                } catch (SSLInitException e) {
                    e.printStackTrace();
                }

                // Reset the bypass certificate checkbox.
                OtcApplication.getInstance();
                OtcApplication.getSipMgr().resetCertificateBypass();
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Deal with presentation external screen enabled
        CheckBoxPreference externalScreen =  (CheckBoxPreference)findPreference("pref_presentation_external_screen_enabled");
        CheckBoxPreference confidential =  (CheckBoxPreference)findPreference("pref_confidential_mode");
        // Both checks guard against preferences absent from the loaded XML.
        if(confidential != null && externalScreen != null) {
            confidential.setEnabled(externalScreen.isChecked());
            confidential.setSelectable(externalScreen.isChecked());
        }
        CertificateListPreference certificateList = (CertificateListPreference) findPreference("pref_add_certificate");
        if(certificateList != null) {
            // With no certificate files in storage the import list is greyed out; otherwise it
            // gets this fragment so it can call update() after installing.
            if (!CertificateListPreference.hasCertificateOnSdCard()) {
                certificateList.setEnabled(false);
                certificateList.setSelectable( false);
            } else {
                // Init connection between the certificate list view and this view
                certificateList.setContainerFragment(this);
            }
        }
        refreshClearCertificatePreference();
    }

    /**
     * Entry point for CertificateListPreference to refresh the clear-certificate entry after an
     * import.
     */
    public void update()
    {
        refreshClearCertificatePreference();
    }

    /**
     * Enables the clear-certificate preference and shows the installed client certificate name,
     * or disables it when no client certificate is installed.
     */
    private void refreshClearCertificatePreference() {
        Preference clearCertPreference = findPreference("pref_clear_certificate");
        if (clearCertPreference != null) {
            String clientCertificateSubject = SSLUtil.getSecurityContext().getClientCertificateName();
            // A null or empty subject is treated as no client certificate installed.
            if (StringsUtil.isNullOrEmpty(clientCertificateSubject)) {
                clearCertPreference.setEnabled(false);
                clearCertPreference.setSelectable(false);
                clearCertPreference.setSummary(null);
            } else {
                clearCertPreference.setEnabled(true);
                clearCertPreference.setSelectable(true);
                clearCertPreference.setSummary(clientCertificateSubject);
                // A new listener replaces the old one on each refresh; while the entry is disabled
                // the old listener stays but cannot be triggered.
                clearCertPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        confirmClearCertificate();
                        return true; // event is consumed
                    }
                });
            }
        }
    }

    /**
     * Displays confirmation dialog for 1-click certificate clearing
     */
    private void confirmClearCertificate() {
        // Confirming clears only the client keystore and refreshes the entry; unlike the
        // server-certificate action it neither cleans storages nor resets the bypass.
        AlertDialog.Builder builder =
                new OtcAlertDialog.Builder(getActivity())
                        .setTitle(R.string.pref_clear_certificate)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OLog.getLogger().info(LOG_TAG, "<From GUI><c> user confirms delete certificate");
                                SSLUtil.getSecurityContext().clearKeystore();
                                refreshClearCertificatePreference();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel(); // equivalent to not clearing the certificate
                            }
                        });
        builder.show();
    }
}
