package com.cyrero.squale.api.impl;

/**
 * Interface for controlling phone network receiver
 */
public interface INetworkReceiverNotifier {

	/**
	 * Allow to activate or deactivate phone network receiver
	 */
    public void activateNetworkReceiver(boolean activate);

}
