/*
 * Adds, removes one or all, and displays the listeners that receive VoIP statistics events.
 */
package com.cyrero.squale.api;

public interface ISqualeVoipStatManager {

	void addVoipStatListener(ISqualeVoipStatListener listener);

	void removeVoipStatListener(ISqualeVoipStatListener listener);

	void removeAllVoipStatListener();

	void displayVoipStatListener();
}
