/*
 * A snapshot of the routing state: the applied profile summary, the profiles that can be
 * activated, presentation, forward, overflow and advanced routes, and the current device id. The
 * constructor gives every field an empty, non-null value. isValid accepts the state only when a
 * device id is set and at least one activable profile exists. The dial-from helpers map between
 * currentDeviceId and a destination type through the first presentation route only, as
 * RoutingProfile does.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.RoutingDestination.DestinationType;

import java.util.ArrayList;
import java.util.List;

public class RoutingState {

	RoutingProfileSummary appliedProfile;
	List<RoutingProfileSummary> activableProfiles;
	List<PresentationRoute>presentationRoutes;
	List<ForwardRoute> forwardRoutes;
	List<OverflowRoute> overflowRoutes;
	List<AdvancedRoute> advancedRoutes;
	String currentDeviceId;
	
	public RoutingProfileSummary getAppliedProfile() {
		return appliedProfile;
	}


	public void setAppliedProfile(RoutingProfileSummary appliedProfile) {
		this.appliedProfile = appliedProfile;
	}
	
	
	public List<RoutingProfileSummary> getActivableProfiles() {
		return activableProfiles;
	}


	public void setActivableProfiles(List<RoutingProfileSummary> activableProfiles) {
		this.activableProfiles = activableProfiles;
	}
	
	public List<PresentationRoute> getPresentationRoutes() {
		return presentationRoutes;
	}


	public void setPresentationRoutes(List<PresentationRoute> presentationRoutes) {
		this.presentationRoutes = presentationRoutes;
	}


	public List<ForwardRoute> getForwardRoutes() {
		return forwardRoutes;
	}


	public void setForwardRoutes(List<ForwardRoute> forwardRoutes) {
		this.forwardRoutes = forwardRoutes;
	}


	public List<OverflowRoute> getOverflowRoutes() {
		return overflowRoutes;
	}
	
	
	public void setOverflowRoutes(List<OverflowRoute> overflowRoutes) {
		this.overflowRoutes = overflowRoutes;
	}
	
	
	public List<AdvancedRoute> getAdvancedRoutes() {
		return advancedRoutes;
	}
	
	
	public void setAdvancedRoutes(List<AdvancedRoute> advancedRoutes) {
		this.advancedRoutes = advancedRoutes;
	}
	
	
	public String getCurrentDeviceId() {
		return currentDeviceId;
	}


	public void setCurrentDeviceId(String currentDeviceId) {
		this.currentDeviceId = currentDeviceId;
	}

	/**
	 * A freshly constructed state is invalid, because its activable list is empty. A null
	 * currentDeviceId or a null list would throw here.
	 */
	public boolean isValid() {
		if (currentDeviceId.isEmpty() || (activableProfiles.size()== 0))
			return false;
		else
			return true;
	}

	public RoutingState() {
		appliedProfile = new RoutingProfileSummary();
		activableProfiles = new ArrayList<RoutingProfileSummary>();
		presentationRoutes = new ArrayList<PresentationRoute>();
		forwardRoutes = new ArrayList<ForwardRoute>();
		overflowRoutes = new ArrayList<OverflowRoute>();
		advancedRoutes = new ArrayList<AdvancedRoute>();
		currentDeviceId = "";
	}
		
	/**
	 * Returns the number of the first OTHER_NUMBER destination in presentation-route order, or ""
	 * when there is none.
	 */
	public String getOtherNumber() {
		
    	for(PresentationRoute route: presentationRoutes) {
        	for (RoutingDestination destination : route.getDestinations()) {
                if( destination.getType() == DestinationType.OTHER_NUMBER) {
                	return destination.getNumber();
                }
            }
    	}
		return "";
	}
	
	/**
	 * Needs at least one presentation route, since get(0) throws on an empty list. It returns the
	 * type of the first destination whose device id equals currentDeviceId. It returns null, not a
	 * default type, when nothing matches or currentDeviceId is null.
	 */
	public RoutingDestination.DestinationType getDialFromDestination() {
		
		for (RoutingDestination destination : this.presentationRoutes.get(0).getDestinations()) {
            if((currentDeviceId != null) && (currentDeviceId.equals(destination.getDeviceId()))) {
            	DestinationType destinationType = destination.getType();
            	OLog.getLogger().verbose("RoutingStatle", "getDialFromDestination() ="+destinationType.toString()+")");
            	return destinationType;
            }
        }
		return null;
	}

	/**
	 * Stores the device id of the first destination of the given type in the first presentation
	 * route. It does nothing when there are no presentation routes or no destination of that type.
	 */
	public void setDialFrom(RoutingDestination.DestinationType destinationType) {
		
		if(this.getPresentationRoutes().size() > 0) {
			for (RoutingDestination destination : this.getPresentationRoutes().get(0).getDestinations()) {
	            if(destination.getType() == destinationType) {
	            	OLog.getLogger().verbose("RoutingProfile", "setDialFrom(destinationType="+destinationType.toString()+")");
	            	this.setCurrentDeviceId(destination.getDeviceId());
	            	break;
	            }
	        }
		}
	}
}
