/*
 * Every level method hands its level to log, which drops messages below the current level, writes
 * to logcat and then, if a file is set, appends the message to the file under the object's lock.
 * The file writer is opened only on the first write after file logging is enabled or after a
 * rotation or error, and it is flushed after each message. setFileLogging(true) must be called
 * before any message reaches the file. The user-action list and the date format are used only
 * inside synchronized methods.
 */
package com.lorrero.otc.utils.log;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lorrero.otc.common.tool.log.ILogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The application's logger (OLog). A message is kept when its level reaches the level set in the
 * settings: 0 VERBOSE, 1 DEBUG, 2 INFO, 3 WARN, 4 ERROR (a level may also be given by its name).
 * Kept messages go to logcat (when asked at creation) and, with file logging on, to
 * OpenTouch/OTC-Android.log on the external storage, the file LogMailSender sends; when that file
 * reaches MAX_FILE_BYTES it is renamed OTC-Android.log.1 (replacing the previous one) and a new
 * one is started. The last user actions are kept in memory.
 */
public class AndroidLogger implements ILogger {

	private static final String TAG = "AndroidLogger";

	/**
	 * The index of each name equals its level constant below, which getLevelName and the file
	 * prefix rely on.
	 */
	private static final String[] LEVEL_NAMES = { "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR" };
	private static final int VERBOSE = 0;
	private static final int DEBUG = 1;
	private static final int INFO = 2;
	private static final int WARN = 3;
	private static final int ERROR = 4;

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	private static final long MAX_FILE_BYTES = 2 * 1024 * 1024;
	private static final int MAX_USER_ACTIONS = 100;

	private final boolean logcat;
	/**
	 * Used only inside synchronized methods, since SimpleDateFormat is not thread-safe.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	private final List<String> userActions = new ArrayList<String>();
	/**
	 * Messages whose level is lower than this value are dropped; the value runs from 0 to 4.
	 */
	private int level;
	private File logFile = null;
	private BufferedWriter fileWriter = null;

	/**
	 * @param context the application
	 * @param levelName the level, by number or name
	 * @param logcat whether kept messages also go to logcat
	 */
	public AndroidLogger(Context context, String levelName, boolean logcat) {
		this.logcat = logcat;
		setLevel(levelName);
	}

	@Override
	public void error(String tag, String message, Throwable t) {
		log(ERROR, tag, message, t);
	}

	@Override
	public void error(String tag, String message) {
		log(ERROR, tag, message, null);
	}

	@Override
	public void warn(String tag, String message, Throwable t) {
		log(WARN, tag, message, t);
	}

	@Override
	public void warn(String tag, String message) {
		log(WARN, tag, message, null);
	}

	@Override
	public void info(String tag, String message, Throwable t) {
		log(INFO, tag, message, t);
	}

	@Override
	public void info(String tag, String message) {
		log(INFO, tag, message, null);
	}

	@Override
	public void debug(String tag, String message, Throwable t) {
		log(DEBUG, tag, message, t);
	}

	@Override
	public void debug(String tag, String message) {
		log(DEBUG, tag, message, null);
	}

	@Override
	public void verbose(String tag, String message, Throwable t) {
		log(VERBOSE, tag, message, t);
	}

	@Override
	public void verbose(String tag, String message) {
		log(VERBOSE, tag, message, null);
	}

	@Override
	public synchronized void userAction(String message) {
		// Keeps at most 100 entries: the 101st action drops the oldest one.
		if (userActions.size() == MAX_USER_ACTIONS) {
			userActions.remove(0);
		}
		userActions.add(dateFormat.format(new Date()) + " " + message);
		// The action is also logged at INFO, so at level WARN or ERROR it reaches only the
		// in-memory list.
		log(INFO, "UserAction", message, null);
	}

	@Override
	public synchronized void clearUserActionLog() {
		userActions.clear();
	}

	@Override
	public synchronized String getFullUserActionLog() {
		StringBuilder log = new StringBuilder();
		for (String action : userActions) {
			log.append(action).append('\n');
		}
		return log.toString();
	}

	@Override
	public String getLevelName() {
		return LEVEL_NAMES[level];
	}

	@Override
	public boolean isDebug() {
		// True at VERBOSE and DEBUG.
		return level <= DEBUG;
	}

	@Override
	public synchronized void setFileLogging(boolean enable) {
		// Enabling twice keeps the same file; the writer is opened later, by the first write.
		if (enable && logFile == null) {
			logFile = new File(Environment.getExternalStorageDirectory(), LogMailSender.LOG_FILENAME);
			// Creates the parent folders; FileWriter creates the file itself on the first write.
			logFile.getParentFile().mkdirs();
		} else if (!enable && logFile != null) {
			closeFile();
			logFile = null;
		}
	}

	@Override
	public void setLevel(String levelName) {
		// No match leaves VERBOSE, including for null or an unknown name; "warn" and "3" both give
		// 3.
		int newLevel = VERBOSE;
		for (int i = 0; i < LEVEL_NAMES.length; i++) {
			if (LEVEL_NAMES[i].equalsIgnoreCase(levelName) || String.valueOf(i).equals(levelName)) {
				newLevel = i;
			}
		}
		level = newLevel;
	}

	private void log(int messageLevel, String tag, String message, Throwable t) {
		if (messageLevel < level) {
			return;
		}
		if (logcat) {
			// Android's levels VERBOSE (2) to ERROR (6) are consecutive, so 2 + level maps
			// directly: ERROR 4 gives 6.
			Log.println(Log.VERBOSE + messageLevel, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
		}
		// Checked without the lock; writeToFile checks again under the lock, because
		// setFileLogging(false) can clear the file in between.
		if (logFile != null) {
			writeToFile(messageLevel, tag, message, t);
		}
	}

	private synchronized void writeToFile(int messageLevel, String tag, String message, Throwable t) {
		if (logFile == null) {
			return;
		}
		try {
			if (fileWriter == null) {
				// Opens in append mode, so earlier content of the file is kept.
				fileWriter = new BufferedWriter(new FileWriter(logFile, true));
			}
			// A line looks like "<time> W/Tag: message", with the first letter of the level name.
			fileWriter.write(dateFormat.format(new Date()) + " " + LEVEL_NAMES[messageLevel].charAt(0) + "/" + tag + ": " + message + "\n");
			if (t != null) {
				StringWriter trace = new StringWriter();
				t.printStackTrace(new PrintWriter(trace));
				fileWriter.write(trace.toString());
			}
			// Flushing first makes the length checked next include this message.
			fileWriter.flush();
			if (logFile.length() >= MAX_FILE_BYTES) {
				// The writer is closed before renaming so the old file is complete; logFile keeps
				// its path, so the next write opens a new file there.
				closeFile();
				File previous = new File(logFile.getPath() + ".1");
				// Removes the former .1 file, because the rename may fail when its target exists.
				previous.delete();
				logFile.renameTo(previous);
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + logFile + ": " + e.toString());
			// Closing sets the writer to null, so the next message tries to open the file again.
			closeFile();
		}
	}

	private void closeFile() {
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (IOException e) {
				Log.e(TAG, "cannot close " + logFile + ": " + e.toString());
			}
			fileWriter = null;
		}
	}
}
