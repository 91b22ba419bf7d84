/*
 * Keeps the list of hunting groups reported by a HuntingGroupProxy and tracks which one the user
 * is logged into through each group's own logged flag, not a separate field. The proxy calls back
 * the create, modify and remove handlers, which update the list and then notify registered
 * HuntingGroupMgrObserver instances. Login and logout rewrite the flags through
 * setCurrentHuntingGroup before notifying.
 */
package com.lorrero.otc.infra.manager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.HuntingGroup;
import com.lorrero.otc.infra.mw_parser.OnHuntingGroupMgrGroupCreated;
import com.lorrero.otc.infra.mw_parser.OnHuntingGroupMgrGroupModified;
import com.lorrero.otc.infra.mw_proxy.HuntingGroupProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;

public class HuntingGroupMgr extends OtcObservable implements HuntingGroupProxy.HuntingGroupProxyObserver {
 
    private HuntingGroupProxy huntingGroupProxy;
    private ArrayList<HuntingGroup> huntingGroups = new ArrayList<HuntingGroup>();

	public void reset() {
		huntingGroups = new ArrayList<HuntingGroup>();
	}
 
    /**
     * If several groups are flagged, the earliest in list order wins; returns null when none are
     * flagged.
     */
    public HuntingGroup getCurrentHuntingGroup() {

    	for (HuntingGroup hunt : huntingGroups)
    	{
			if(hunt.isLogged())
				return hunt;
    	}
	 	return null;
    }

	/**
	 * Sets the flag on the group equal to h and clears it on every other group; logoutGroup passes
	 * null to clear the flags.
	 */
	public void setCurrentHuntingGroup(HuntingGroup h)
	{
	 	for (HuntingGroup hunt : huntingGroups)
    	{
			// update internals
			if(hunt.equals(h))
	 			hunt.setLogged(true);
	 		else
	 			hunt.setLogged(false);
    	}
	}

    public HuntingGroupProxy getHuntingGroupProxy() {
        return huntingGroupProxy;
    }

    public void setHuntingGroupProxy(HuntingGroupProxy huntingGroupProxy) {
        this.huntingGroupProxy = huntingGroupProxy;
    }

    /**
     * Returns the live list, so changes made by callers change this manager's state.
     */
    public ArrayList<HuntingGroup> getHuntingGroups() {
        return huntingGroups;
    }

    public void setHuntingGroups(ArrayList<HuntingGroup> huntingGroups) {
        this.huntingGroups = huntingGroups;
    }
    
    public ArrayList<String> getGroupNames() {
		ArrayList<String> r = new ArrayList<String>();
		for (HuntingGroup hunt : huntingGroups)
		{
			r.add(hunt.getName());
		}
		return r;
	}

    public HuntingGroup getHuntingGroupById(String id) {

    	for (HuntingGroup hunt : huntingGroups)
    	{
			// Matching is by id, so contains treats two distinct objects with the same id as one
			// group.
			if(hunt.getId().equals(id)) 
				return hunt;
    	}
	 	return null;
    }

    public boolean contains(HuntingGroup hgToCheck) {
    	return getHuntingGroupById(hgToCheck.getId()) != null;
    	 
    }

	public boolean hasAtLeastOneHuntingGroup() {
		return huntingGroups.size()>0;
	}

	// 
	// Login/logout Group
	// 
	public void showDialog() {
		notifyShowDialog();
	}

    public boolean isLogged() {
		return getCurrentHuntingGroup()!=null;
    }
    
    public void loginGroup(HuntingGroup huntingGroup) {
    	setCurrentHuntingGroup(huntingGroup);
    	notifyLoginGroup(huntingGroup);
    }
    
    public void logoutGroup() {
		setCurrentHuntingGroup(null);
		notifyLogoutGroup();
	}

    // 
    // proxy
    // 
	public void setProxy(HuntingGroupProxy proxy) {
		this.huntingGroupProxy = proxy;
		// Registering here is what routes proxy events to this manager; setHuntingGroupProxy only
		// stores the reference.
		this.huntingGroupProxy.addObserver(this);
	}
	
	@Override
	public void onHuntingGroupCreated(OnHuntingGroupMgrGroupCreated ennuplet) {
		
		// The contact is resolved before the duplicate check, so it happens even for a group
		// already listed.
		OtcApplication.getContactMgr().resolveContact(ennuplet.getContactToResolve());
		HuntingGroup hg = ennuplet.getHuntingGroup();
		if (!contains(hg)) {
			// add the group if not already in the list
			huntingGroups.add(hg);
			// isLogged runs after the add, so a flagged hg is itself found as logged and the
			// condition reduces to hg.isLogged(). Login then clears the flags on all other groups.
			if (hg.isLogged() && isLogged()) {
				loginGroup(hg);
			}
			notifyGroupCreated(hg);
		}
	}

    @Override
    public void onHuntingGroupModified(OnHuntingGroupMgrGroupModified ennuplet) {

    	OtcApplication.getContactMgr().resolveContact(ennuplet.getContactToResolve());
        // Events for unknown ids are ignored; the stored instance is logged in, while the logged
        // state comes from the event's copy.
        HuntingGroup hg = getHuntingGroupById(ennuplet.getHuntingGroup().getId());
        if (null != hg) {
            if (ennuplet.hasToBeRemoved()) {
                // the modification means the group has to be removed
                onHuntingGroupRemoved(hg);
            } else {
                if (ennuplet.getHuntingGroup().isLogged()) {
                    loginGroup(hg);
                } else {
                    // Logs out whichever group is current, even if it differs from the event's
                    // group.
                    logoutGroup();
                }
            }
        }
    }

    @Override
    public void onHuntingGroupRemoved(HuntingGroup hg) {
        if (null != hg) {
            // Logging out first means observers get the logout notification before the removal
            // one.
            if (hg.equals(getCurrentHuntingGroup())) {
                logoutGroup();
            }
            huntingGroups.remove(hg);
            notifyGroupRemoved();
        }
    }
	
	@Override
	public boolean equals(OtcObserver groupMgrProxyObserver) {
		// Compares identity, and overloads with an OtcObserver parameter rather than overriding
		// Object.equals.
		return this == groupMgrProxyObserver;
	}


    // HuntingGroupMgrObserver interface
    public interface HuntingGroupMgrObserver extends OtcObserver {
    	public void showDialog();
        public void onHuntingGroupCreated(HuntingGroup huntingGroup);
        public void onHuntingGroupRemoved();
        public void onLoginGroup(HuntingGroup huntingGroup);
        public void onLogoutGroup();
    }
 
    // Notify Observers
    private void notifyShowDialog() {
		// Each of these casts throws ClassCastException if a registered observer does not
		// implement HuntingGroupMgrObserver.
		for (final OtcObserver observer : getObservers()) {
    		((HuntingGroupMgrObserver) observer).showDialog();
    	}
	}
    
    private void notifyGroupCreated(HuntingGroup huntingGroup) {
    	for (final OtcObserver observer : getObservers()) {
    		((HuntingGroupMgrObserver) observer).onHuntingGroupCreated(huntingGroup);
    	}
	}
    private void notifyGroupRemoved() {
    	for (final OtcObserver observer : getObservers()) {
    		((HuntingGroupMgrObserver) observer).onHuntingGroupRemoved();
    	}
	}

    private void notifyLoginGroup(HuntingGroup huntingGroup) {
    	for (final OtcObserver observer : getObservers()) {
    		((HuntingGroupMgrObserver) observer).onLoginGroup(huntingGroup);
    	}
	}
    private void notifyLogoutGroup() {
    	for (final OtcObserver observer : getObservers()) {
    		((HuntingGroupMgrObserver) observer).onLogoutGroup();
    	}
	}

    
}
