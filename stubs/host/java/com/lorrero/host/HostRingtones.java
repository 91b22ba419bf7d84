/*
 * Stands for the device's media store (a content provider under the authority "media"): its
 * ringtone rows, queried as RingtoneManager and Ringtone do, and the scan of a file (MediaStore's
 * call, which an app targeting an SDK below 30 makes for a camera's EXTRA_OUTPUT), which keeps the
 * file under its own uri; and for the sounds the media
 * framework can play by URI, which Robolectric's MediaPlayer must be told of: these ringtones, and
 * the WAV sounds in the application's raw resources (android.resource://package/id), their header
 * giving the duration. Robolectric forgets both between tests: the start driver and the tests
 * install them at each start.
 */
package com.lorrero.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class HostRingtones extends ContentProvider {

    /** The ringtones on the device's internal storage: title and length in ms; the id is the rank. */
    private static final Object[][] RINGTONES = { { "Chimes", 2000 }, { "Marimba", 3000 } };

    public static void install(Context context) {
        HostRingtones media = new HostRingtones();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        for (int i = 0; i < RINGTONES.length; i++) {
            playable(context, ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, i + 1), (Integer) RINGTONES[i][1]);
        }
        try {
            for (Field raw : Class.forName(context.getPackageName() + ".R$raw").getFields()) {
                int id = raw.getInt(null);
                try (InputStream in = new BufferedInputStream(context.getResources().openRawResource(id))) {
                    AudioFileFormat wav = AudioSystem.getAudioFileFormat(in);
                    playable(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + id),
                            Math.round(wav.getFrameLength() * 1000 / wav.getFormat().getFrameRate()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the application's sounds", e);
        }
    }

    private static void playable(Context context, Uri sound, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), HostMedia.sound(duration));
    }

    /** The internal audio rows (all ringtones), or the one of an id, in the columns asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(projection);
        boolean one = !uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
        if (!one || uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/")) {
            for (int i = 0; i < RINGTONES.length; i++) {
                if (one && ContentUris.parseId(uri) != i + 1) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = projection[c].equals(MediaStore.Audio.Media._ID) ? i + 1
                            : projection[c].equals(MediaStore.Audio.Media.IS_RINGTONE) ? 1 : RINGTONES[i][0];
                }
                rows.addRow(row);
            }
        }
        return rows;
    }

    /** A scanned file (MediaStore.scanFile) is known by its own uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
