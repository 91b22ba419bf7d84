/*
 * Records mono 16-bit voice audio synchronously: each getRecordedBuffer call reads one frame
 * straight from AudioRecord, applies mic gain with clipping and returns it. initRecorder must run
 * before startRecorder, and stopRecorder releases the recorder.
 */
package com.cyrero.squale.api.impl.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.cyrero.squale.api.impl.SqualeAudioManager;

public class AudioRecorderSimpleImp implements IAudioRecorder {
  private boolean recording = false;
  private AudioRecord audioRecord = null;
  short [] outputBuffer = null;
  /**
   * Overwritten by initRecorder. It sets the size of each frame read and of the output buffer.
   */
  int frameSize = 480;

  @Override
  public void initRecorder(int sampleRate, int framesize) {
    Log.d("Squale Interface", "AudioRecorderSimpleImp::initRecorder" + " sampleRate=" + sampleRate + " framesize=" + framesize);
    frameSize = framesize;
    outputBuffer = new short[frameSize];
    // The platform minimum is used as the recorder's internal buffer size, separately from
    // frameSize.
    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    try {
      audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
              AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    } catch (Exception e) {
      Log.e("Squale Interface", "[AudioRecorderSimpleImp::initRecorder] failed :"+e);
    }
    if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
      Log.e("Squale Interface", "[AudioRecorderSimpleImp::initRecorder] failed. STATE_UNINITIALIZED");
    }
  }


  @Override
  public void startRecorder() {
    Log.d("Squale Interface", "AudioRecorderSimpleImp::startRecorder");
    if (audioRecord != null) {
      audioRecord.startRecording();
      recording = true;
    }
  }


  @Override
  public void stopRecorder() {
    Log.d("Squale Interface", "AudioRecorderSimpleImp::stopRecorder");
    if (audioRecord != null) {
      recording = false;
      audioRecord.stop();
      audioRecord.release();
      audioRecord = null;
    }
  }

  private void applyGainWithClipping() {
    int min = (int) Short.MIN_VALUE;
    int max = (int) Short.MAX_VALUE;
    for (short i = 0; i < frameSize; i++){
      // Shifting left by GAIN_FOR_MIC multiplies by a power of two, and results outside the short
      // range are clamped.
      int value = ((int) outputBuffer[i]) << SqualeAudioManager.GAIN_FOR_MIC;
      if (value > max) {
        value = max;
      } else if (value < min) {
        value = -min; // wraps to Short.MIN_VALUE in the cast below
      }
      outputBuffer[i] = (short) value;
    }
  }


  @Override
  public short[] getRecordedBuffer() {
    if (audioRecord == null || !recording) {
      return null;
    }

    // The capture runs on the caller's thread, which waits in read until the frame is filled.
    audioRecord.read(outputBuffer, 0, frameSize);

    // stopRecorder may run during the read, so recording is checked again, and null is returned if
    // recording has stopped.
    if (recording) {
      applyGainWithClipping();
    } else {
      return null;
    }

    // The same array is returned on every call, so callers must copy it before the next read.
    return outputBuffer;
  }


  @Override
  public int getAudioSessionId() {
    // Returns 0 when no recorder exists, for example before initRecorder or after stopRecorder.
    int audioSessionId = 0;
    if (audioRecord != null) {
      audioSessionId = audioRecord.getAudioSessionId();
    }
    return audioSessionId;
  }


  @Override
  public boolean isRecording() {
    return recording;
  }
}
