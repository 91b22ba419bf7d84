/*
 * Finds native crash dumps (.dmp files) in a directory, asks the user in a dialog whether to send
 * them, and posts them to HockeyApp as multipart uploads. handleDumpFiles is the entry point: it
 * lists the dumps, lets the optional listener react and supply a description, then shows the
 * dialog. Accepting starts a background thread that pairs each dump with a newly written log file
 * and uploads up to three. Declining, or the end of that thread, deletes the dumps still present.
 * The description captured in handleDumpFiles is the state that each later upload reads.
 */
package com.lorrero.otc.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.utils.http.HttpURLConnectionHelper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.Strings;

public class NativeCrashManager {

    private static String TAG = "NativeCrashManager";

    /**
     * Cap on dumps uploaded per send. With five dumps, indexes 0 to 2 are processed, the loop
     * breaks, and the remaining two are removed by the deletion that follows.
     */
    private final int maxUploads = 3;

    private final String appId;
    private final CrashManagerListener crashListener;
    private final String dumpDirectory;

    /**
     * Starts empty, so an upload made without a listener sends an empty description. It is
     * overwritten with the listener's text whenever handleDumpFiles finds dumps.
     */
    private String crashDescription = "";

    /**
     * Creates a manager for the native crash dumps stored in the given directory.
     *
     * @param appId          the app ID of the HockeyApp app to send crash data to
     * @param crashListener  the optional {@link CrashManagerListener} notified about crash handling
     * @param dumpDirectory  the path where the dump files are stored
     */
    public NativeCrashManager(String appId, CrashManagerListener crashListener, String dumpDirectory) {
        this.appId = appId;
        this.crashListener = crashListener;
        this.dumpDirectory = dumpDirectory;
    }


    /**
     * Does nothing unless at least one dump exists. The null check covers File.list returning null
     * when the directory cannot be read. With a null activity no dialog appears, so nothing is
     * sent or deleted.
     */
    public void handleDumpFiles(Activity activity) {
        String[] filenames = listDumpFiles();
        if (filenames != null && filenames.length > 0) {
            if (null != crashListener) {
                crashListener.onNewCrashesFound();
                // Taken before the dialog opens and reused by every upload of this batch.
                this.crashDescription = crashListener.getDescription();
            }

            showCrashDialog(activity, true);
        }
    }

    /**
     * Sends the pending crash dumps to the server, then deletes the local dump files.
     *
     * @param activity the foreground activity
     */
    private void sendPendingCrashes(final Activity activity) {
        // Runs on a new thread because the dialog's click handler runs on the UI thread, and each
        // upload blocks on network I/O.
        new Thread() {
            @Override
            public void run() {
                String[] filenames = listDumpFiles();

                int index = 0;
                while (index < filenames.length) {
                    // A fresh log file is written for every dump. If writing fails, that dump is
                    // not uploaded but still counts toward maxUploads.
                    String log = createLogFile2();
                    if (log != null) {
                        uploadDumpAndLog2(filenames[index], log);
                    }

                    index += 1;

                    if (index >= maxUploads) {
                        break;
                    }
                }
                // Removes every .dmp file still present, including those past the cap. Uploaded
                // dumps were already deleted by uploadDumpAndLog2.
                deleteDumpFiles();
            }
        }.start();
    }


    /**
     * Writes package, version, OS, device and time to a file with a random UUID name and returns
     * the bare file name, or null on any exception. The .faketrace extension keeps it out of
     * listDumpFiles, which matches only .dmp.
     */
    private String createLogFile2() {
        String logUuid = null;
        Date now = new Date();

        try {
            logUuid = UUID.randomUUID().toString();
            String filename = dumpDirectory + "/" + logUuid + ".faketrace";

            OLog.getLogger().verbose(TAG, "Writing unhandled exception to: " + filename);
            BufferedWriter write = new BufferedWriter(new FileWriter(filename));
            write.write("Package: " + Constants.APP_PACKAGE + "\n");
            write.write("Version: " + Constants.APP_VERSION + "\n");
            write.write("Android: " + Constants.ANDROID_VERSION + "\n");
            write.write("Manufacturer: " + Constants.PHONE_MANUFACTURER + "\n");
            write.write("Model: " + Constants.PHONE_MODEL + "\n");
            write.write("Date: " + now + "\n");
            write.write("\n");
            write.write("MinidumpContainer"); // placeholder
            write.flush();
            write.close();

            logUuid = logUuid + ".faketrace";
        } catch (Exception another) {
            OLog.getLogger().warn(TAG, "Exception in createLogFile(): " + another.toString());
            logUuid = null;
        }
        return logUuid;
    }


    /**
     * Buffers the whole multipart body in memory so its length is known for fixed-length
     * streaming, then posts it and reports to the listener. Both local files are deleted right
     * after buffering, before the request is sent, so they are gone whatever the outcome.
     */
    private void uploadDumpAndLog2(String minidump, String log) {

        try {
            File dumpFile = new File(dumpDirectory, minidump);
            File logFile = new File(dumpDirectory, log);
            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection)new URL("https://rink.hockeyapp.net/api/2/apps/" + appId + "/crashes/upload").openConnection();
                urlConnection.setRequestProperty("Content-Type", HttpURLConnectionHelper.getMultipartContentType());

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setConnectTimeout(100000);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                HttpURLConnectionHelper upload = new HttpURLConnectionHelper(bos);

                upload.addFileMutlipartEntity("attachment0", dumpFile);
                upload.addFileMutlipartEntity("log", logFile);
                // Text file describing the crash
                upload.addByteArrayMutlipartEntity("description", crashDescription.getBytes(), "description.txt");
                if(null != crashListener) {
                    upload.addStringMutlipartEntity("userID", crashListener.getUserID());
                    upload.addStringMutlipartEntity("contact", crashListener.getContact());
                }
                upload.finishMultipart();

                bos.flush();
                bos.close();

                dumpFile.delete();
                logFile.delete();

                // The exact body size must be set before getOutputStream. bos.size() still works
                // after close because closing a ByteArrayOutputStream keeps its buffer.
                urlConnection.setFixedLengthStreamingMode(bos.size());
                urlConnection.setRequestProperty("User-Agent", "HockeySDK/Android");
                OutputStream out = urlConnection.getOutputStream();
                out.write(bos.toByteArray());

                OLog.getLogger().debug(TAG, "Upload crash of " + bos.size() + " Bytes");
                int serverResponseCode = urlConnection.getResponseCode();
                String serverResponseMessage = urlConnection.getResponseMessage();
                OLog.getLogger().debug(TAG, "serverResponseCode= " + serverResponseCode + " serverResponseMessage= " + serverResponseMessage);

                // Only HTTP 201 (Created) fires onCrashesSent. Any other status fires no callback,
                // while an exception fires onCrashesNotSent.
                if (serverResponseCode == 201) {
                    // Crash successfully sent
                    if(null != crashListener) crashListener.onCrashesSent();
                }
            } catch (Exception e) {
                OLog.getLogger().error(TAG, "Can't send Crash Http error is : " + e.toString());
                // Crash could not be sent
                if(null != crashListener) crashListener.onCrashesNotSent();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();

                OLog.getLogger().verbose(TAG, "uploadDumpAndLog() end : dumpFile and logFile removed ");
            }
        } catch (Throwable localThrowable) {
            throw localThrowable;
        }
    }


    /**
     * Creates the directory if it is missing, and returns an empty array only when it neither
     * could be created nor exists. Otherwise it returns bare names ending in .dmp, or null if
     * listing fails.
     */
    private String[] listDumpFiles() {
        File file = new File(dumpDirectory);
        if (!file.mkdir() && !file.exists()) {
            return new String[0];
        }
        return file.list(new FilenameFilter() {
            public boolean accept(File f, String name) {
                return name.endsWith(".dmp");
            }
        });
    }
    /**
     * Dialog texts come from HockeyApp's Strings, looked up with the listener, which may be null.
     * Declining notifies the listener and deletes all dumps. Accepting starts the background
     * upload.
     */
    private void showCrashDialog(final Activity activity, boolean fromGUI) {
        if (activity != null) {
            AlertDialog.Builder builder = new OtcAlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.native_crash_data));
            builder.setMessage(Strings.get(crashListener, Strings.CRASH_DIALOG_MESSAGE_ID));
            builder.setNegativeButton(Strings.get(crashListener, Strings.CRASH_DIALOG_NEGATIVE_BUTTON_ID), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    OLog.getLogger().info(TAG, "<From GUI> native crash log popup dismissed w/o sending crash");
                    if(null != crashListener) crashListener.onUserDeniedCrashes();
                    deleteDumpFiles();
                }
            });
            builder.setPositiveButton(Strings.get(crashListener, Strings.CRASH_DIALOG_POSITIVE_BUTTON_ID), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    OLog.getLogger().info(TAG, "<From GUI> native crash log popup dismissed, crash sent");
                    sendPendingCrashes(activity);
                }
            });
            builder.show();
        }
    }

    private void deleteDumpFiles() {
        for (String filename : listDumpFiles()) {
            new File(dumpDirectory, filename).delete();
        }
    }


    /**
     * Writes a small fakeDump.dmp into the given directory so listDumpFiles finds a dump. The
     * directory is not created here, so a missing one ends in the logged I/O error.
     */
    public static void createFakeDumpFiles(String dumpDirectory) {
        File dumpFile2 = new File(dumpDirectory, "fakeDump.dmp");

        try {
            FileOutputStream fos = new FileOutputStream(dumpFile2);
            fos.write("fake NDK dump".getBytes());
            fos.close();
        } catch (IOException ioex) {
            OLog.getLogger().error(TAG, "Can't create fake dump file: " + ioex.getMessage());
        }
    }


}
