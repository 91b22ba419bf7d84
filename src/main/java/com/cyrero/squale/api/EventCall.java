/*
 * Pairs an EventType with the raw event string, both as public fields.
 */
package com.cyrero.squale.api;

public class EventCall {
	public EventType eventType;
	public String rawEvent;
}
