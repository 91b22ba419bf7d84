/*
 * Holds one call's id, state, video flags, video handles and participant number, all as strings.
 */
package com.cyrero.squale.api;

public class CallContext {
	public String callId;
	public String callState;
	public String videoAllowed;
	public String videoState;
	public String localVideoHandle;
	public String remoteVideoHandle;
	public String participantNumber;
}
