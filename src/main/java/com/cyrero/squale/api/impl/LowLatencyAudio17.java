/*
 * Reads the device's preferred output sample rate and buffer size from AudioManager and passes
 * them to the native layer and to SqualeAudioManager. It does this only when one of the two static
 * flags is already true. Callers must set useLowLatencyAudioForHP and/or useLowLatencyAudioForMIC
 * before calling init, because init reads the flags only once.
 */
package com.cyrero.squale.api.impl;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class LowLatencyAudio17 {
    public static boolean useLowLatencyAudioForHP = false;
    public static boolean useLowLatencyAudioForMIC = false;
    public static int sampleRate = 0;
    public static int bufferSizeForHP = 0;     /* Measured in frames */
    /**
     * This value is in bytes, not frames: for 16-bit mono one frame is 2 bytes, so 480 bytes equal
     * 240 frames.
     */
    public static int bufferSizeForMIC = 0;    /* Measured in bytes */
    
	public static void init(AudioManager am) {
		try {
			if (useLowLatencyAudioForHP || useLowLatencyAudioForMIC) {
				/* Get the sampleRate and buffer size */
				String rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
				String size = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
	    		
				// Integer.parseInt throws on a null or non-numeric property. The catch then logs
				// the error, and every field not yet assigned keeps its earlier value, so
				// sampleRate can stay 0.
				sampleRate = Integer.parseInt(rate);
				bufferSizeForHP = Integer.parseInt(size);
				bufferSizeForMIC = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		    
				if (useLowLatencyAudioForHP) {
					SqualeNative.setLowLatencyParamForHpAndroid(sampleRate, bufferSizeForHP);

					Log.d("Squale Interface", "LowLatencyAudio17::init sampleRateForHP="+sampleRate+" bufferSizeForHP="+bufferSizeForHP);
				}
				
				if (useLowLatencyAudioForMIC) {
					/* Stuff for Low Latency Audio For MIC */
					Log.d("Squale Interface", "LowLatencyAudio17::init  sampleRateForMIC="+sampleRate+" bufferSizeForMIC="+bufferSizeForMIC);
					SqualeAudioManager.SAMPLE_RATE_FOR_MIC = sampleRate;
					SqualeAudioManager.LOW_LATENCY_BUFFER_SIZE_FOR_MIC = bufferSizeForMIC;
	    		
					SqualeNative.setLowLatencyParamForMicAndroid(bufferSizeForMIC);
				}
			} else {
				Log.d("Squale Interface", "LowLatencyAudio17::init  Low Latency Audio Playback NOT USED");
			}
		} catch (Exception e) {
			Log.e("Squale Interface", "ERROR getting low latency audio parameters: " + e.getMessage());
		}
	}
	
}
