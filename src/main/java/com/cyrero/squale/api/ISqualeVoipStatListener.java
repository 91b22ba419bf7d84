package com.cyrero.squale.api;

/**
 * <p>
 * Title: OTC
 * </p>
 * <p>
 * Description: This interface contains the voipstat listener
 * </p>
 * 
 */
public interface ISqualeVoipStatListener {

	/**
	 * Statistics arrive as one string; parsing is left to the listener.
	 */
	void onStatEvent(String stats);

}
