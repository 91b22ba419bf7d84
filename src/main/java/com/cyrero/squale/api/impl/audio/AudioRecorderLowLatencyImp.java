/*
 * Captures mono 16-bit voice audio on a background thread into a two-slot ring buffer and hands it
 * out in fixed frames. The thread fills one slot of minBufferSize samples, applies mic gain and
 * adds to a locked sample count. getRecordedBuffer copies frameSize samples from the read offset
 * and wraps at the end of the ring. Call initRecorder, then startRecorder, then getRecordedBuffer;
 * stopRecorder ends the thread.
 */
package com.cyrero.squale.api.impl.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.cyrero.squale.api.impl.SqualeAudioManager;

import java.util.Arrays;

public class AudioRecorderLowLatencyImp implements IAudioRecorder {
  private boolean recording = false;
  private AudioRecord audioRecord = null;
  /**
   * The ring holds bufferCount slots of minBufferSize samples each, and the writer always fills a
   * whole slot.
   */
  int bufferCount = 2;
  short [] ringBuffer = null;
  int minBufferSize = 0;
  int writeSlot = 0;
  short [] outputBuffer = null;

  int readOffset = 0;
  int frameSize;
  int ringSize;

  /**
   * Counts samples written but not yet read. It is changed only while holding availableLock,
   * because both the writer thread and the reader touch it.
   */
  Integer availableSamples = 0;
  private final Object availableLock = new Object();


  private int getWriteOffset() {
    return minBufferSize * writeSlot;
  }

  private void advanceWriteSlot() {
    writeSlot = (writeSlot + 1) % bufferCount;
  }

  private int getReadOffset() {
    return readOffset;
  }

  private void advanceReadOffset() {
    // Wraps within the ring: with ringSize 2000 and frameSize 480, offset 1920 advances to 400.
    readOffset = (readOffset + frameSize) % ringSize;
  }



  @Override
  public void initRecorder(int sampleRate, int framesize) {
    Log.d("Squale Interface", "AudioRecorderLowLatencyImp::initRecorder" + " sampleRate=" + sampleRate + " framesize=" + framesize);
    frameSize = framesize;
    outputBuffer = new short[frameSize];

    minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    // The ring is reallocated only when its size changes, so a repeated init with the same rate
    // keeps the same array.
    if (ringBuffer == null || ringSize != minBufferSize * bufferCount) {
      ringSize = minBufferSize * bufferCount;
      ringBuffer = new short[ringSize];
      Arrays.fill(ringBuffer, (short) 0);
    }

    try {
      audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate,
              AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    } catch (Exception e) {
      Log.e("Squale Interface", "[AudioRecorderLowLatencyImp::initRecorder] failed :"+e);
    }
    if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
      Log.e("Squale Interface", "[AudioRecorderLowLatencyImp::initRecorder] failed. STATE_UNINITIALIZED");
    }

    writeSlot = 0;
    readOffset = 0;
    availableSamples = 0;
  }


  @Override
  public void startRecorder() {
    Log.d("Squale Interface", "AudioRecorderLowLatencyImp::startRecorder");
    if (audioRecord != null) {
      audioRecord.startRecording();
      recording = true;
    }

    // Read audio into the ring buffer in the background
    Thread thrd = new Thread() {
      public void run() {
        // The loop runs until stopRecorder clears recording, and each pass fills one ring slot.
        while (recording) {
          fillRecordedBuffer();
        }
      }
    };

    thrd.start();
  }


  @Override
  public void stopRecorder() {
    Log.d("Squale Interface", "AudioRecorderLowLatencyImp::stopRecorder");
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
    int buffOff = getWriteOffset();
    for (short i = 0; i < minBufferSize; i++){
      // A left shift multiplies by two to the power GAIN_FOR_MIC; with a shift of 1, 20000 becomes
      // 40000 and is clipped to 32767.
      int value = ((int) ringBuffer[buffOff + i]) << SqualeAudioManager.GAIN_FOR_MIC;
      if (value > max) {
        value = max;
      } else if (value < min) {
        value = -min; // wraps to Short.MIN_VALUE in the cast below
      }
      ringBuffer[buffOff + i] = (short) value;
    }
  }

  public void fillRecordedBuffer() {
    // A local copy keeps the null check and the reads on one instance, even if stopRecorder clears
    // the field in the meantime.
    AudioRecord rec = audioRecord;
    if (rec != null && recording) {
      int samplesToGet = minBufferSize;
      int offset = 0;
      int nSamples = 0;
      // read may return fewer samples than asked for, so the loop keeps reading until the slot is
      // full.
      while (samplesToGet > 0 && recording) {
        nSamples = rec.read(ringBuffer, getWriteOffset() + offset, samplesToGet);
        // A negative error code abandons the slot without advancing to the next slot or counting
        // its samples.
        if (nSamples < 0) {
          return;
        }
        offset += nSamples;
        samplesToGet -= nSamples;
      }

      applyGainWithClipping();

      advanceWriteSlot();
      synchronized(availableLock) {
        availableSamples += minBufferSize;
      }
    }
  }

  @Override
  public short[] getRecordedBuffer() {
    if (audioRecord == null || !recording) {
      return null;
    }

    boolean enoughData;
    synchronized(availableLock) {
      enoughData = availableSamples >= frameSize;
    }

    if (enoughData) {

      int srcRinBufStart = getReadOffset();
      if ((srcRinBufStart + frameSize) <= ringSize) {
        System.arraycopy(ringBuffer, srcRinBufStart, outputBuffer, 0, frameSize);
      } else {
        // Frame wraps around the end of the ring buffer: copy it in two parts
        int size = ringSize - srcRinBufStart;
        // With ringSize 2000, offset 1920 and frameSize 480, 80 samples come from the end of the
        // ring and 400 from its start.
        System.arraycopy(ringBuffer, srcRinBufStart, outputBuffer, 0, size);
        size = frameSize - size;
        System.arraycopy(ringBuffer, 0, outputBuffer, frameSize - size, size);
      }


      advanceReadOffset();

      synchronized(availableLock) {
        availableSamples -= frameSize;
      }
    } else {
      Log.e("Squale Interface", "AudioRecorderLowLatencyImp::getRecordedBuffer NO DATA AVAILABLE");
      // When there is not a full frame, the caller gets a zeroed frame instead of waiting.
      Arrays.fill(outputBuffer, (short) 0);
    }
    // The same array is returned on every call and is overwritten by the next one.
    return outputBuffer;
  }


  @Override
  public int getAudioSessionId() {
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
