/*
 * Kinds of call event: created, modified, removed, or unknown.
 */
package com.cyrero.squale.api;

public enum EventType {
	CET_UNKNOWN, CET_CREATED, CET_MODIFIED, CET_REMOVED
}
