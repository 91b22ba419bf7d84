/*
 * Prepares mail intents that carry either survey text or a ZIP of log files. sendSurveyByMail
 * builds a prefilled body and opens a mail chooser at once. sendLogsByMail runs LogZipTask, which
 * gathers log files from the log folder and its squale subfolder, newest first, writes as many as
 * fit under a size limit into a ZIP, and then opens a chooser on the UI thread with the ZIP
 * attached. The idle flag is cleared when a send starts and set again when it ends or zipping
 * fails.
 */
package com.lorrero.otc.utils.log;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogMailSender {

	private final Activity activity;
	private static final String TAG = LogMailSender.class.getSimpleName();
	/**
	 * Size limit checked against an estimate before each file is zipped; logged as 5000 kB.
	 */
	private final int maxZipBytes=5120000;					// the maximum of allowed data
	private final int bufferSize = 4 * 1024;				// reading buffer size
	String packageName=OtcApplication.getInstance().getPackageName();
	/**
	 * The paths are resolved once, at construction, from the external storage root; the ZIP itself
	 * is written inside the log folder.
	 */
	String squalePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+LOG_FILE_PATH+"/squale";
	String openTouchDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+LOG_FILE_PATH;
	String zipFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ZIP_FILENAME;

	/**
	 * These defaults remain when the constructor's package lookup fails.
	 */
	int versionCode=0;
	String versionName ="???";

	/**
	 * False while a send is in progress; read through isIdle.
	 */
	private boolean idle;

	private static final String LOG_FILE_PATH ="OpenTouch";
	static final String LOG_FILENAME = LOG_FILE_PATH+"/OTC-Android.log";
	private static final String ZIP_FILENAME = LOG_FILE_PATH+"/OTC_logs.zip";
	private static final String SQUALE_DIR_PATH = LOG_FILE_PATH+"/squale";


	/**
	 * Reads this app's version code and name for buildVersionInfo; on NameNotFoundException it
	 * only logs a warning, so construction still succeeds.
	 */
	public LogMailSender(Activity activity) {
		this.activity = activity;

		this.idle = true;

		try {
			PackageInfo pInfo = OtcApplication.getInstance().getPackageManager().getPackageInfo(packageName,0);
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			OLog.getLogger().warn(TAG, "sendLogsByMail() could not read packageInfo : " + e.toString());
		}
	}

	/**
	 * Logs device and version info, then offers a plain-text mail whose subject carries the
	 * current date and whose body lists version and device details above an empty Comments section
	 * for the user to fill.
	 */
	public void sendSurveyByMail() {

		this.idle = false;

		// Append device infos short version to trace
		OLog.getLogger().error(TAG, DeviceInfo.toShortString());
		OLog.getLogger().error(TAG, buildVersionInfo( "Version info ; ", "   "));

		Date d=new Date();
		String subject="OTC Android Tablet Survey Comments :"+" "+d.toString();
		String text=buildVersionInfo( "Version infos:", "\n");
		text+="\n";
		text+="\n";
		text+=DeviceInfo.toLongString();
		text+="\n";
		text+="\n";
		text+="----------------------------------------";
		text+="\n";
		text+="Comments :";
		text+="\n";
		text+="\n";


		Intent mi = new Intent(Intent.ACTION_SEND);
		mi.setType("text/plain");

		mi.putExtra(Intent.EXTRA_EMAIL, new String[] { "survey.reviewer1@mail.example", "survey.reviewer2@mail.example" });
		mi.putExtra(Intent.EXTRA_SUBJECT, subject);
		mi.putExtra(Intent.EXTRA_TEXT, text);
		// startActivity returns as soon as the chooser is launched, so idle is restored at once,
		// not when the mail is actually sent.
		activity.startActivity(Intent.createChooser(mi, "Send mail..."));
		this.idle = true;
	}

	/**
	 * Returns immediately; idle stays false until LogZipTask reports back through sendZipByMail.
	 */
	public void sendLogsByMail() {

		this.idle = false;

		// Append device infos short version to trace
		OLog.getLogger().error(TAG, DeviceInfo.toShortString());
		OLog.getLogger().error(TAG, buildVersionInfo( "Version info ; ", "   "));

		// Both folders are merged by modification time; folder order only decides ties, where
		// files from the first folder come first.
		File folders[] = { new File(openTouchDirPath),new File(squalePath) };
		LogZipTask zipTask = new LogZipTask(folders, zipFilePath);
		zipTask.execute();
	}


	/**
	 * doInBackground runs collection and zipping off the UI thread; onPostExecute hands the result
	 * to sendZipByMail on the UI thread, which is required for startActivity.
	 */
	private class LogZipTask extends AsyncTask<Void, Integer, Boolean> {
		private final File folders[];
		private final String zipPath;

		public LogZipTask(File[] folders, String zipPath) {
			this.folders = folders;
			this.zipPath = zipPath;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<File> files = collectLogFiles(folders);
			return addFilesToZip(files, zipPath);
		}

		protected void onProgress(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// This is run after doInBackground() completes.
			// It is run on the UI thread and CAN make UI calls
			sendZipByMail(result);
		}

		protected void sendZipByMail(Boolean zipOk) {

			// Set before the early return so the flag is restored even when zipping failed or
			// there is no activity.
			idle = true;

			if (!zipOk || activity == null) {
				return;
			}

			File file = new File(zipFilePath);
			// The existence check only logs; the mail is sent either way once zipOk is true.
			if (file.exists()) {
				OLog.getLogger().info(TAG, "sendLogsByEMail() file=" + zipFilePath + " successfully created (size=" + file.length() / 1024 + "kb)");
			} else {
				OLog.getLogger().warn(TAG, "sendLogsByEMail() file=" + zipFilePath + " creation failed");
			}

			// The recipient comes from the shared preference pref_log_mail_dest.
			String mailDestString = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_log_mail_dest", "");

			Date d = new Date();
			String subject = "OTC Android logs "+d.toString();

			String text="\n\nSee attached file.\n";
			text+=buildVersionInfo( "version infos:", "\n");
			text+="\n";
			text+="\n";
			text+=DeviceInfo.toLongString();


			Intent mi = new Intent(Intent.ACTION_SEND);
			mi.setType("text/plain");
			String[] mailDest = {mailDestString};
			mi.putExtra(Intent.EXTRA_EMAIL, mailDest);

			mi.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The ZIP is attached as a file URI pointing at its path on external storage.
			mi.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + zipFilePath));
			mi.putExtra(Intent.EXTRA_TEXT, text);
			if (activity != null) {
				activity.startActivity(Intent.createChooser(mi, "Send mail..."));
			}
		}

	}

	/**
	 * Uses the same sep scheme as DeviceInfo; reads versions and state from the application
	 * singletons, so it depends on them being initialized.
	 */
	private String buildVersionInfo( String title, String sep) {
		String versionInfo = title;
		versionInfo+=sep+"packageName : "+packageName;
		versionInfo+=sep+"versionNumber : "+versionCode;
		versionInfo+=sep+"versionName : "+versionName;

		if (OtcApplication.getInstance().isInDebugMode()) {
			versionInfo+=sep+"compilation mode : DEBUG";
		} else {
			versionInfo+=sep+"compilation mode : RELEASE";
		}

		versionInfo+=sep+"squale version : "+OtcApplication.getSipMgr().getSqualeVersion();
		versionInfo+=sep+"middleware version :  "+OtcApplication.getConnectionMgr().getMiddlewareVersion();
		versionInfo+=sep+"current logging level : "+OLog.getLogger().getLevelName();
		versionInfo+=sep+"deviceType : "+OtcApplication.getOtcDevice().getDeviceType().toString();

		return versionInfo;
	}


	/**
	 * Splits on slashes; "/sdcard/OpenTouch/OTC-Android.log" gives "OTC-Android.log", and because
	 * split drops trailing empty strings, "a/b/" gives "b".
	 */
	public String getLastPathComponent(String filePath) {
		String [] segments = filePath.split("/");
		return segments[segments.length-1];
	}


	/**
	 * Keeps non-empty files whose name contains ".log", plus any file named with "sipphonelog"
	 * even when empty. A folder that is missing or empty is skipped with a warning, and a null or
	 * empty folder array yields an empty list.
	 */
	private List<File> collectLogFiles(File folders[]) {

		List<File> files = new ArrayList<>();
		long totalSize = 0;
		long nbFiles = 0;

		if (folders != null && folders.length > 0) {

			for (File folder : folders) {

				File[] filesList = folder.listFiles();

				if(filesList == null || filesList.length == 0) {
					OLog.getLogger().warn(TAG, " no files found in " + folder);
					continue;
				}

				// add files to files list, kept sorted from the most recently modified to the oldest
				for (File file : filesList) {
					long len = file.length();
					long lastModified = file.lastModified();
					String name = file.getName();

					if ((len>0 && name.contains(".log")) || name.contains("sipphonelog")) {
						OLog.getLogger().verbose(TAG, "adding file : "+name);

						// find the location after the files not older than the file to be added
						int location=0;
						while (location<files.size() && files.get(location).lastModified() >= lastModified) {
							location++;
						}

						files.add(location,file);

						nbFiles++;
						totalSize+=len;
					}
				}
			}
		} else {
			OLog.getLogger().warn(TAG, "no folder to zip");
		}
		// log number of files to zip in the file
		OLog.getLogger().warn(TAG,"filesToZip : " + nbFiles + " files; total size=" + totalSize/1024 + "kb");
		for (int i = 0; i < files.size(); i++) {
			OLog.getLogger().verbose(TAG, "=> " + new Date(files.get(i).lastModified()) + " " + files.get(i).getName());
		}
		return files;
	}



	/**
	 * Writes the files in list order, so when the size limit is reached it is the oldest logs that
	 * are left out. It returns false after logging any exception, and that stops the mail in
	 * sendZipByMail.
	 */
	private boolean addFilesToZip(List<File> files, String zipFilePath) {
		FileOutputStream dest = null;
		try {

			dest = new FileOutputStream(zipFilePath);
			ZipOutputStream zipOutStream = new ZipOutputStream(new BufferedOutputStream(dest));
			String filePath;
			long totalDataSize=0;
			long zippedDataSize=0;
			int nbFiles=0;
			double estimatedCompressionRatio=0.;
			final double compressionRatioSafetyMargin=1.5;
			for (File file : files) {

				// stop adding files to ZIP file if it is already bigger than max size
				if ((long) (estimatedCompressionRatio*compressionRatioSafetyMargin*file.length()) + zippedDataSize > maxZipBytes) {
					OLog.getLogger().info(TAG,"stop adding files to ZIP.   With "+file.getName()+" the size would exceed the "+ maxZipBytes/1024+"kB limit");
					break;
				}

				OLog.getLogger().verbose(TAG, " adding " + file.getName() + " to ZIP");
				filePath = file.getAbsolutePath();
				BufferedInputStream origin = null;
				FileInputStream fis = new FileInputStream(filePath);

				byte data[] = new byte[bufferSize];

				origin = new BufferedInputStream(fis, bufferSize);
				try {
					ZipEntry zipEntry =new ZipEntry(getLastPathComponent(filePath));
					zipOutStream.putNextEntry(zipEntry);

					int count;

					// compress the file and place it in zip
					while ((count = origin.read(data, 0, bufferSize)) != -1) {
						zipOutStream.write(data, 0, count);
					}
				} finally {
					origin.close();
				}

				totalDataSize += file.length();

				// Measured on disk while data may still sit in the deflater and output buffers, so
				// the ratio is only approximate.
				zippedDataSize = new File(zipFilePath).length();

				estimatedCompressionRatio = zippedDataSize/(double)totalDataSize;
				nbFiles++;

			}

			zipOutStream.close();

			long finalZippedDataSize = new File(zipFilePath).length();

			String ratioString="";
			if (totalDataSize>0) {
				ratioString = " ratio: "+finalZippedDataSize/(double)totalDataSize;
			}

			OLog.getLogger().info(TAG,"addToZipFile() "+nbFiles+"files/"+files.size()+" have been added to ZIP file (uncompressed:"+totalDataSize/1024+"kb compressed:"+finalZippedDataSize/(double)1024+"kb"+ratioString+")");
		} catch (Exception e) {
			OLog.getLogger().error(TAG, e.getMessage());
			// Only the raw file stream is closed here, which releases the file handle without
			// finishing the ZIP.
			if (dest != null) {
				try {
					dest.close();
				} catch (IOException ignored) {
				}
			}
			// Restores idle here too, since this runs on the background thread before
			// sendZipByMail.
			this.idle=true;
			return false;
		}
		return true;
	}

	/**
	 * False from the start of a send until its mail chooser is launched or zipping fails.
	 */
	public boolean isIdle() {
		return idle;
	}

}
