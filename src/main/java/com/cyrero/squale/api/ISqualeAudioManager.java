package com.cyrero.squale.api;

/**
 * getAudioInfo returns nothing directly, so listeners must be added before calling it or its
 * result is missed.
 */
public interface ISqualeAudioManager {

	void addAudioListener(ISqualeAudioListener listener);

	void removeAudioListener(ISqualeAudioListener listener);

	void removeAllAudioListener();

	void displayAudioListener();

	void setMicrophoneVolume(int newVolume);

	/**
	 * This method is called to get the audio info; the result is delivered
	 * through the audio listeners
	 */
	void getAudioInfo();

	/**
	 * This method is called to get the bluetooth status
	 * 
	 * @return true if the bluetooth is enabled, false otherwise
	 */
	boolean isBluetoothEnabled();

	/**
	 * This method is called to get all loudspeaker status
	 * 
	 * @return true if the loudspeaker is activated, false otherwise
	 */
	boolean isLoudSpeakerEnabled();

	void increaseMicrophoneVolume();

	void decreaseMicrophoneVolume();

	boolean isAecAllowed();

	void setAecAllowed(boolean aecAllowed);

}
