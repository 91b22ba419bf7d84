/*
 * Callbacks that receive call events, SIP phone information and network readiness changes as text.
 */
package com.cyrero.squale.api;

public interface ISqualeCallListener {

	void onCallEvent(String textMessage);

	void onSipphoneInformation(String info);

	void onNetworkConnectivityChange(String networkName, boolean ready);
}
