/*
 * A common recorder contract: initialize, start, pull frames, stop, and expose the session id.
 */
package com.cyrero.squale.api.impl.audio;

public interface IAudioRecorder {

  void initRecorder(int sampleRate, int framesize);

  void startRecorder();

  void stopRecorder();

  short[] getRecordedBuffer();

  int getAudioSessionId();

  boolean isRecording();

}
