/*
 * Each sound plays in its own MediaPlayer, kept in a field while it loops, and the stop method for
 * that sound stops and releases it and sets the field back to null. The ringing side can instead
 * start the vibrator, and its stop method cancels the vibrator in every case. Start and stop are
 * meant to be called in pairs, since a second start replaces the field.
 */
package com.lorrero.otc.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;

/**
 * The local sounds of calls: the ringtone of an incoming call (the one chosen in the settings, else
 * the application's own; vibration when the device is set to vibrate) and the busy tone. Both
 * loop until stopped.
 */
public class SipRinger {

	private static final String TAG = "SipRinger";

	/**
	 * Vibrator timings in ms: no delay, then 1 s on and 1 s off; repeat index 0 at the vibrate
	 * call loops the whole pattern.
	 */
	private static final long[] VIBRATION_PATTERN = { 0, 1000, 1000 };

	private final Context context;
	private final AudioManager audioManager;
	private final Vibrator vibrator;
	/**
	 * Null while nothing plays or when the sound could not be started, so stop has nothing to
	 * release.
	 */
	private MediaPlayer ringtonePlayer = null;
	private MediaPlayer busyTonePlayer = null;

	public SipRinger(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void startUserNotification() {
		int ringerMode = audioManager.getRingerMode();
		OLog.getLogger().verbose(TAG, "startUserNotification() ringer mode " + ringerMode);
		// In silent mode neither branch runs, so an incoming call makes no sound and does not
		// vibrate.
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			String defaultRingtone = rawUri(R.raw.classic3).toString();
			// The key is a string resource; the stored value can be empty, which the next line
			// also sends to the bundled ringtone.
			String ringtone = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_ringtone), defaultRingtone);
			ringtonePlayer = play(Uri.parse(StringsUtil.isNullOrEmpty(ringtone) ? defaultRingtone : ringtone), AudioManager.STREAM_RING);
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			vibrator.vibrate(VIBRATION_PATTERN, 0);
		}
	}

	public void stopUserNotification() {
		OLog.getLogger().verbose(TAG, "stopUserNotification()");
		// stop always returns null, which clears the field so a second stop does nothing.
		ringtonePlayer = stop(ringtonePlayer);
		vibrator.cancel();
	}

	public void startBusyTone() {
		OLog.getLogger().verbose(TAG, "startBusyTone()");
		busyTonePlayer = play(rawUri(R.raw.hangup), AudioManager.STREAM_VOICE_CALL);
	}

	public void stopBusyTone() {
		OLog.getLogger().verbose(TAG, "stopBusyTone()");
		busyTonePlayer = stop(busyTonePlayer);
	}

	private Uri rawUri(int rawId) {
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
	}

	/**
	 * Plays the sound in a loop; null when it cannot be played.
	 */
	private MediaPlayer play(Uri sound, int stream) {
		// prepare() is synchronous, so start() only runs once the sound has loaded.
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(context, sound);
			player.setAudioStreamType(stream);
			player.setLooping(true);
			player.prepare();
			player.start();
			return player;
		} catch (Exception e) {
			OLog.getLogger().error(TAG, "cannot play " + sound + ": " + e.toString());
			// Releases the player on any failure, so a bad URI or stream frees the player before
			// null is returned.
			player.release();
			return null;
		}
	}

	private MediaPlayer stop(MediaPlayer player) {
		if (player != null) {
			player.stop();
			player.release();
		}
		return null;
	}
}
