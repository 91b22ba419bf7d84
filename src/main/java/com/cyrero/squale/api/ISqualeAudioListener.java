package com.cyrero.squale.api;

/**
 * Each callback carries a boolean, so one method reports both the on and the off change.
 */
public interface ISqualeAudioListener {
	/**
	 * This method is called when the Bluetooth device is connected or
	 * disconnected
	 * 
	 * @params isConnected True if the Bluetooth is connected Could be called by
	 *         the native code
	 */
	void onBluetoothHeadsetConnected(boolean isConnected);

	/**
	 * This method is called when the wired device is connected or disconnected
	 * 
	 * @params isConnected True if the wired device is connected Could be called
	 *         by the native code
	 */
	void onWiredHeadsetConnected(boolean isConnected);

	/**
	 * This method is called when the loudspeaker is activated or deactivated
	 * 
	 * @params isLspkActivated True if the loudspeaker is activated Could be
	 *         called by the native code
	 */
	void onLoudspeakerActivated(boolean isLspkActivated);

	/**
	 * This method is called when the Bluetooth is activated or deactivated
	 * 
	 * @params isBtHeadsetActivated True if the Bluetooth is activated Could be
	 *         called by the native code
	 */
	void onBluetoothHeadsetActivated(boolean isBtHeadsetActivated);
}
