/*
 * Stands for the device's media framework behind android.media.MediaPlayer. Robolectric's
 * MediaPlayer shadow plays nothing and must be told each data source's duration: a file handed to
 * the player by its descriptor is read as the framework would read it, its WAV header giving the
 * duration, so that prepare, start, pause, the position and the completion run their course on the
 * main looper's clock. A file that is not a WAV is a source the player cannot take. A looping sound
 * posts one event per loop. Robolectric forgets this between tests: the start driver and the tests
 * install it at each start.
 */
package com.lorrero.host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class HostMedia {

    private static final String WAV = "wav-ms:";

    private HostMedia() {
    }

    public static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            int duration = wavDuration(fd, offset);
            if (duration < 0) {
                return fd + "@" + offset;
            }
            // ready as soon as prepared, for that long
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WAV + duration), sound(duration));
            return WAV + duration;
        });
    }

    /**
     * A sound that long. At its end a looping player starts it again, which posts the next end, as
     * the player's handler does after each event: the first of the two is dropped.
     */
    static ShadowMediaPlayer.MediaInfo sound(int duration) {
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(duration, 0);
        sound.scheduleEventAtOffset(duration, (player, shadow) -> {
            if (player.isLooping()) {
                shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
            }
        });
        return sound;
    }

    /** The duration in ms of the WAV file at that offset of the descriptor, or -1. */
    private static int wavDuration(FileDescriptor fd, long offset) {
        ByteBuffer header = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // read at a position: the descriptor's own offset stays where the player has it
            new FileInputStream(fd).getChannel().read(header, offset);
        } catch (IOException e) {
            return -1;
        }
        header.flip();
        if (header.limit() < 12 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) { // "RIFF", "WAVE"
            return -1;
        }
        int byteRate = 0;
        for (int at = 12; at + 8 <= header.limit(); at += 8 + header.getInt(at + 4)) {
            int id = header.getInt(at);
            if (id == 0x20746d66 && at + 20 <= header.limit()) { // "fmt "
                byteRate = header.getInt(at + 16);
            } else if (id == 0x61746164 && byteRate > 0) { // "data"
                return (int) ((header.getInt(at + 4) & 0xffffffffL) * 1000 / byteRate);
            }
        }
        return -1;
    }
}
