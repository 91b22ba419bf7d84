/*
 * A list preference that lets the user pick a ringtone and hear each one before confirming. The
 * list is loaded from the device's ringtone manager the first time the dialog is prepared, with a
 * bundled tone first, and each click plays the entry through a media player that lives only while
 * the dialog is open. The selected URI string is kept in currentValue and persisted directly, in
 * place of the base class's value storage; getValue, getEntry and findIndexOfValue read that field
 * and the entry arrays captured when the dialog opens.
 */
package com.lorrero.otc.gui.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.util.AttributeSet;

import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.utils.StringsUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingTonePlayerListPreference extends ListPreference
{
	private static final String LOG_TAG = "RingTonePlayerListPreference";

	private final Context context;
	/**
	 * Selected ringtone URI as a string; the only value store this class uses, since setValue
	 * bypasses the base implementation.
	 */
	private String currentValue;

	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	/**
	 * entryLabels and entryValueArray are captured in onPrepareDialogBuilder, so until the dialog
	 * has opened once they are null, setValueIndex is ignored and getEntry returns null.
	 */
	private CharSequence[] entryLabels;
	private CharSequence[] entryValueArray;
	/**
	 * Index of the item checked in the dialog; -1 when the current value is not among the entries,
	 * which leaves nothing checked and makes OK keep the old value.
	 */
	private int selectedIndex;

	private Uri defaultRingtoneUri;

	public RingTonePlayerListPreference(final Context context) {
		super(context);
		this.context = context;
	}

	public RingTonePlayerListPreference(final Context context, final AttributeSet attr) {
		super(context, attr);
		this.context = context;
		// Fallback used by onSetInitialValue when no value is stored; only this constructor sets
		// it.
		defaultRingtoneUri = Uri.parse("android.resource://com.lorrero.otc/2131099648");
	}

	/**
	 * Entries are the bundled tone at index 0, then system ringtones, so index i+1 holds cursor
	 * row i. The bundled tone is listed even when the device has no ringtones.
	 */
	private void loadRingtones() {
		/*create new list of ringtones*/
		List<CharSequence> ringtoneTitles = new ArrayList<CharSequence>();
		List<String> ringtonePaths = new ArrayList<String>();

		/*Get the ringtone manager*/
		RingtoneManager rm = new RingtoneManager(context);
        rm.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = rm.getCursor();
        // The cursor starts before the first row, so moveToNext visits row 0 first, and an empty
        // cursor adds no row.
        if (cursor != null) {
        	Uri ringtoneUri = Uri.parse("android.resource://com.lorrero.otc/2131099648");
            ringtoneTitles.add(context.getString(R.string.voip_alcatel_ringtone));
            ringtonePaths.add(ringtoneUri.toString());

	        // Stops when moveToNext fails at the end; for example with three rows the fourth call
	        // returns false, giving four entries: the bundled tone plus three.
	        while (!cursor.isAfterLast() && cursor.moveToNext()) {
	        	int position = cursor.getPosition();
	        	ringtoneUri = rm.getRingtoneUri(position);
	        	ringtoneTitles.add(rm.getRingtone(position).getTitle(context));
	        	ringtonePaths.add(ringtoneUri.toString());
	        }
	        cursor.close();

	        // Entries are set only when a cursor was obtained; with a null cursor they stay unset
	        // and onPrepareDialogBuilder then throws.
	        setEntries(ringtoneTitles.toArray(new CharSequence[0]));
			setEntryValues(ringtonePaths.toArray(new CharSequence[0]));
        }
	}

	@Override
	public void setValue(final String value) {
		currentValue = value;
		// Persists without calling the base setValue, so the base value field is not updated here;
		// onDialogClosed runs the change listener itself before calling this.
		persistString(value);
	}

	@Override
	public void setValueIndex(final int index) {
		if (entryValueArray != null) {
			setValue(entryValueArray[index].toString());
		}
	}

	@Override
	public String getValue() {
		return currentValue;
	}

	@Override
	public CharSequence getEntry() {
		int index = currentValueIndex();
		return index >= 0 && entryLabels != null ? entryLabels[index] : null;
	}
	@Override
	public int findIndexOfValue(final String value) {
		if (value != null && entryValueArray != null) {
			for (int i = 0; i < entryValueArray.length; i++) {
				if (entryValueArray[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	private int currentValueIndex() {
		return findIndexOfValue(currentValue);
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		// Loading only when no entries exist keeps a list supplied by XML or by an earlier
		// opening.
		if (getEntries() == null || getEntries().length == 0) {
			loadRingtones();
		}

		super.onPrepareDialogBuilder(builder);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A fresh player for each opening; onDialogClosed releases it, so the two must stay
		// paired.
		mediaPlayer = new MediaPlayer();

		entryLabels = getEntries();
		entryValueArray = getEntryValues();
		if (entryLabels == null || entryValueArray == null) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}
		selectedIndex = currentValueIndex();

		// A click only records the index and plays a preview; the value is saved later in
		// onDialogClosed, and only on OK.
		builder.setSingleChoiceItems(entryLabels, selectedIndex, new OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				RingTonePlayerListPreference.this.selectedIndex = which;
				String ringtonePathRaw = entryValueArray[which].toString();
				try {
					playSong(ringtonePathRaw);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		builder.setPositiveButton(context.getString(android.R.string.ok), this);
		builder.setNegativeButton(context.getString(android.R.string.cancel), this);
	}

	private void playSong(final String ringtonePathRaw) throws IllegalArgumentException, IllegalStateException, IOException {
		OLog.getLogger().debug(LOG_TAG, "playSong :: " + ringtonePathRaw);
		Uri ringtone = Uri.parse(ringtonePathRaw);

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);
		// reset returns the player to idle so a new source can be set on each click, even while
		// the previous preview plays; prepare blocks until the source is ready.
		mediaPlayer.reset();
		mediaPlayer.setDataSource(context, ringtone);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	/**
	 * Gets the path of a database song with a given title.
	 *
	 * @param title
	 *            The title of the song.
	 * @return The path of the song thanks to its title. If the title is not the
	 *         defined one of a song that returns an empty String.
	 */
	public String findPathFromName(final String title) {
		Cursor cursor = getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "title=?", new String[] { title }, null);
		String path = "";
		// Only the first matching row is read when several songs share the title.
		if (cursor.moveToFirst()) {
			path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		}
		cursor.close();
		return path;
	}

	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// If ok button was clicked
		if (positiveResult && selectedIndex >= 0 && entryValueArray != null) {
			String value = entryValueArray[selectedIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
		// Stop the selection ring
		mediaPlayer.stop();
		mediaPlayer.reset();
		mediaPlayer.release();
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		String newValue;
		if (restoreValue) {
			// currentValue serves as the fallback, which is null before any value has been set.
			newValue = getPersistedString(currentValue);
		} else {
			newValue = (String) defaultValue;
		}

		// Example: a stored or default empty string becomes the bundled tone URI, so setValue
		// always receives a non-empty value.
		if (StringsUtil.isNullOrEmpty(newValue)) {
			newValue = defaultRingtoneUri.toString();
		}
		setValue(newValue);
	}
}
