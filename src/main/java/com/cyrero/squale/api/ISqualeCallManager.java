/*
 * Adds, removes one or all, and displays the registered call listeners.
 */
package com.cyrero.squale.api;

public interface ISqualeCallManager {

	void addCallListener(ISqualeCallListener listener);

	void removeCallListener(ISqualeCallListener listener);

	void removeAllCallListener();

	void displayCallListener();

}
