/*
 * Lets the user pick a .p12 or .otcert file from the root of external storage and install it as
 * the client certificate. On OK the picked file is tried first with an empty password. If that
 * fails, a password dialog opens, and every failed attempt opens a fresh one until the install
 * succeeds or the user cancels. A successful install deletes the source file, reloads the list and
 * tells the container fragment to refresh. The chosen file name is held in currentValue and
 * persisted by this class, bypassing ListPreference's own value handling.
 */
package com.lorrero.otc.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Environment;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.utils.ssl.SSLUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class CertificateListPreference extends ListPreference {
    private static final String LOG_TAG = CertificateListPreference.class.getSimpleName();

    /**
     * Static, so the picked file is shared by all instances and is still readable when the
     * password dialog's button runs.
     */
    private static File selectedCertFile = null;

    private static final String PKCS12_EXTENSION = ".p12";
    private static final String OTCERT_EXTENSION = ".otcert";

    private CharSequence[] entries;
    private CharSequence[] entryValues;

    private String currentValue;

    private View passwordDialogView;

    private AdvancedPreferencesFragment containerFragment;

    private final Context context;
    private int selectedIndex = 0;

    public CertificateListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public CertificateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Does not call super, so ListPreference's internal value is never set; getValue and getEntry
     * below read currentValue instead.
     */
    @Override
    public void setValue(String value) {
        this.currentValue = value;

        persistString(value);
    }

    @Override
    public void setValueIndex(int index) {
        // Indexes past the end, or any index before entryValues is loaded, are ignored; callers
        // must pass a non-negative index.
        if (entryValues != null && index < entryValues.length) {
            setValue(entryValues[index].toString());
        }
    }

    @Override
    public String getValue() {
        return currentValue;
    }

    @Override
    public CharSequence getEntry() {
        int index = getCurrentValueIndex();
        // findIndexOfValue yields -1 when currentValue is not a listed file name, and getEntry
        // then returns null.
        return index >= 0 && entries != null ? entries[index] : null;
    }

    @Override
    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getCurrentValueIndex() {
        return findIndexOfValue(currentValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Files are scanned from storage only when no entries exist yet, so a list loaded earlier
        // is reused.
        entries = getEntries();

        if (entries == null || entries.length == 0) {
            loadCertificateList();
        }

        super.onPrepareDialogBuilder(builder);

        entries = getEntries();
        entryValues = getEntryValues();
        selectedIndex = 0;
        // The first file is forced as the value, so the getCurrentValueIndex call below yields 0.
        // For example, with files a.p12 and b.otcert, a.p12 is preselected on each opening.
        setValueIndex(0);

        // This check comes after setValueIndex(0), which silently does nothing when entryValues is
        // null.
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        selectedIndex = getCurrentValueIndex();
        // Each tap records the index and persists that file name at once, before OK is pressed.
        builder.setSingleChoiceItems(entries, selectedIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                        setValueIndex(which);
                    }
                });

        // Passing this routes both buttons to the onClick override below.
        builder.setPositiveButton(context.getString(android.R.string.ok), this);
        builder.setNegativeButton(context.getString(android.R.string.cancel), this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        String dValue = ta.getString(index);
        return dValue;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {

            // The file is resolved in the same external-storage root that was listed; if it
            // vanished since the listing, nothing is installed.
            String pickedFilename = entryValues[selectedIndex].toString();
            selectedCertFile = new File(android.os.Environment.getExternalStorageDirectory(), pickedFilename);
            if (selectedCertFile.exists()) {
                OLog.getLogger().verbose(LOG_TAG, "Picked file : " + pickedFilename);

                // A failure with the empty password is taken to mean the file needs a password.
                if (installCertificate(selectedCertFile, "")) {
                    OLog.getLogger().info(LOG_TAG, "certificate file " + pickedFilename + " successfully imported without password");
                } else {
                    OLog.getLogger().info(LOG_TAG, "askPassword for" + pickedFilename + " certificate file");
                    // Certificate is password-protected
                    askForPassword();
                }
            }
        }

        super.onClick(dialog, which);
    }

    private boolean installCertificate(File certificateFile, String password) {
        try {
            OLog.getLogger().verbose(LOG_TAG, ">addClientCert");
            SSLUtil.getSecurityContext().addClientCertificate(certificateFile, password);
            OLog.getLogger().verbose(LOG_TAG, "addClientCert success; now deleting certificateFile");
            // The source file is deleted only after a successful install, and the delete result is
            // not checked. Reloading then drops it from the list, or disables the preference if
            // none remain.
            certificateFile.delete();
            loadCertificateList();
            showToast(R.string.certificatepicker_install_done);
            if (containerFragment != null)
                containerFragment.update();
            return true;
        } catch (Exception e) {  // selected certificate may be password protected, must ask for a password
            if (password.length() > 0) {// truly a typo password
                OLog.getLogger().info(LOG_TAG, "addClientCert failed ... wrong password?", e);
                showToast(R.string.certificatepicker_wrong_password);
            } else {
                OLog.getLogger().verbose(LOG_TAG, "addClientCert failed ... try again with a password", e);
            }
            return false;
        }
    }

    void showToast(int res_string_id) {
        Toast.makeText(context, res_string_id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the user for the certificate password and retries the installation with it.
     */

    private void askForPassword() {
        AlertDialog.Builder builder = new OtcAlertDialog.Builder(
                context);
        builder.setTitle(R.string.certificate_accept_title)
                .setMessage(R.string.certificatepicker_ask_passwd_message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // passwordDialogView is set below before the dialog is shown, so
                                // it is available when this button is pressed.
                                String certificatePassword = ((EditText) passwordDialogView
                                        .findViewById(R.id.password)).getText().toString();
                                OLog.getLogger().info(LOG_TAG, "<From GUI><c> user entered password for certificate");

                                if (!installCertificate(selectedCertFile, certificatePassword)) {
                                    // Each failed attempt opens a fresh password dialog, which
                                    // repeats until success or until the user presses no.
                                    askForPassword();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OLog.getLogger().info(LOG_TAG, "<From GUI><c>  user cancelled password for certificate");
                                dialog.cancel();
                                showToast(R.string.certificatepicker_install_canceled);
                            }
                        });

        // The empty frame is set as the dialog view so the password layout can be inflated into it
        // once the dialog exists.
        FrameLayout frameLayout = new FrameLayout(context);
        builder.setView(frameLayout);
        AlertDialog dialog = builder.create();
        this.passwordDialogView = dialog.getLayoutInflater().inflate(
                R.layout.ask_password_dialog, frameLayout);
        dialog.show();
    }


    private void loadCertificateList() {

        String[] fileNames = listCertificatesOnSdCard();

        if (fileNames != null && fileNames.length > 0) {
            // Labels and values hold the same file names, so the persisted value is the bare file
            // name shown to the user.
            CharSequence[] filenamesAndFileNameValues = new CharSequence[fileNames.length];
            CharSequence[] filenameValues = new CharSequence[fileNames.length];
            for (int i = 0; i < fileNames.length; i++) {
                filenamesAndFileNameValues[i] = fileNames[i];
                filenameValues[i] = fileNames[i];
            }

            OLog.getLogger().verbose(LOG_TAG, "fillTheListOfPkcs12Files()  filelist : " + Arrays.toString(fileNames));
            setEntries(filenamesAndFileNameValues);
            setEntryValues(filenameValues);
            this.selectedIndex = 0;
            this.setValueIndex(0);
        } else {
            // With no files found the preference is greyed out and cannot be opened again from
            // this screen.
            setEnabled(false);
            setSelectable(false);
        }
    }


    /**
     * Return whether or not a certificate file is present on the SD card.
     */
    public static boolean hasCertificateOnSdCard() {
        String[] files = listCertificatesOnSdCard();
        return (files != null && files.length > 0);
    }

    /**
     * List all the certificate files on the SD card.
     */
    private static String[] listCertificatesOnSdCard() {
        return listCertificatesIn(android.os.Environment
                .getExternalStorageDirectory());
    }

    /**
     * Returns null when the path is not a directory, and File.list can also return null on an I/O
     * error; callers treat null like an empty list.
     */
    private static String[] listCertificatesIn(File directory) {
        if (directory.isDirectory()) {
            return directory.list(new CertificateFileFilter());
        } else {
            return null;
        }
    }

    private static final class CertificateFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The suffix match is case-sensitive, so a file named CERT.P12 is not listed.
            return (name.endsWith(PKCS12_EXTENSION) || name.endsWith(OTCERT_EXTENSION));
        }
    }

    public void setContainerFragment(AdvancedPreferencesFragment container) {
        containerFragment = container;
    }

}
