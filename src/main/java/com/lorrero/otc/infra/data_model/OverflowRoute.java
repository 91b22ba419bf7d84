/*
 * Describes an overflow route: a list of routing destinations plus the condition that triggers it,
 * parsed from a string.
 */
package com.lorrero.otc.infra.data_model;

import java.util.ArrayList;
import java.util.List;

public class OverflowRoute{
	List<RoutingDestination> destinations;
	OverflowType overflowType = OverflowType.UNKNOWN;

	public OverflowRoute()
	{
		destinations = new ArrayList<RoutingDestination>();
	}
	
	
	
	public List<RoutingDestination> getDestination() {
		return destinations;
	}
	public void setDestination(List<RoutingDestination> destination) {
		// Stores the caller's list itself, not a copy.
		this.destinations = destination;
	}
	public OverflowType getOverflowType() {
		return overflowType;
	}
	public void setOverflowType(String overflowType) {
		// Matching ignores case, and any other string, empty included, sets UNKNOWN, overwriting
		// an earlier value.
		if (overflowType.equalsIgnoreCase("BUSY")) {
			this.overflowType = OverflowType.BUSY;
		} else if (overflowType.equalsIgnoreCase("NO_ANSWER")) {
			this.overflowType = OverflowType.NO_ANSWER;
		} else if (overflowType.equalsIgnoreCase("BUSY_NO_ANSWER")) {
			this.overflowType = OverflowType.BUSY_NO_ANSWER;
		}else{
			this.overflowType = OverflowType.UNKNOWN;
		}
	}
	
	public static enum OverflowType{ BUSY, NO_ANSWER, BUSY_NO_ANSWER, UNKNOWN}

	
	public boolean isValid()
	{
		boolean ret = true;
		return ret;
	}
}
