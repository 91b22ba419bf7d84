/*
 * Tracks the local user's supervision group and the user's log and right roles, driven by
 * callbacks from the SupervisionProxy registered through setProxy. Group snapshots replace the
 * stored group, member deltas patch it, and onGroupMemberRemoved clears it. Each member's contact
 * is resolved through the contact manager and reference-counted with addRef and removeRef as it
 * enters or leaves the group. After each change refreshLocalRole finds the local user among the
 * members and, when the log role differs, notifies the SupervisionMgrObserver observers. The GUI
 * methods read the same state, and changeSupervisionState needs setProxy to have been called
 * first.
 */
package com.lorrero.otc.infra.manager;

import static com.lorrero.otc.infra.data_model.SupervisionMemberInfo.SupervisionRole.NONE;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.SupervisionGroup;
import com.lorrero.otc.infra.data_model.SupervisionMemberInfo;
import com.lorrero.otc.infra.data_model.SupervisionMemberInfo.SupervisionRole;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.SupervisionProxy;

import java.util.List;

/**
 * Main class of Supervision Manager. Interacts with supervision proxy.
 */
public class SupervisionMgr extends OtcObservable implements SupervisionProxy.SupervisionProxyObserver {

	private final String TAG = getClass().getSimpleName();
	/**
	 * Incremented only by nextRequestId and set back to 0 by init, so request ids restart after
	 * reset.
	 */
	private int requestCounter;
	private SupervisionGroup group;
	/**
	 * Role the local user is logged in with; NONE means logged off, which isLoggedIn and
	 * changeSupervisionState both test.
	 */
	private SupervisionRole logRole;
	/**
	 * Role the user is entitled to, refreshed from the group and passed to loginGroup when logging
	 * in.
	 */
	private SupervisionRole rightRole;
	private SupervisionProxy proxy = null;

	public SupervisionMgr() {
		OLog.getLogger().verbose(TAG, "<lc> SupervisionMgr constructor");
		init();	
	}
	
	/**
	 * Replaces the group and roles with initial values; observers are not notified.
	 */
	public void reset() {
		init();
	}

	/**
	 * Registers this manager for proxy callbacks; proxy starts null, so GUI calls that reach the
	 * proxy need this first.
	 */
	public void setProxy(SupervisionProxy newProxy) {
		proxy = newProxy;
		proxy.addObserver(this);
	}
	
	private void init() {
		requestCounter = 0;
		group = new SupervisionGroup();
		logRole = NONE;
		rightRole = NONE;
	}
	
	/**
	 * The counter is incremented before use, so the first id ends in 1, the second in 2, and so
	 * on.
	 */
	private String nextRequestId()
	{
		requestCounter ++ ;
		return "Ot_Android_Supervision_Mgr" + requestCounter;
	}

	public void onLoginSuccess(boolean sslUsed) {
		
	}

	/**
	 * Overload taking an OtcObserver, not Object.equals; it returns false for every argument.
	 */
	@Override
	public boolean equals(OtcObserver other) {
		return false;
	}

	@Override
	public void onErrorOccurred(MwError error) {
		// Every error is logged, but only the label key GLOBAL_ICS_ERROR also raises the server
		// error popup.
		OLog.getLogger().error(TAG, "onErrorOccurred" + error.toString());
		if("GLOBAL_ICS_ERROR".equals(error.getLabelKey()))
			OtcApplication.getInstance().showPopup((OtcApplication.getInstance().getString(R.string.server_error)));
	}

	@Override
	public void onCapabilitiesResponse(boolean canLogin, boolean canLogoff,
			boolean canRefresh) {
		
	}

	@Override
	public void onMyGroupsResponse(List<SupervisionGroup> groups, String requestId) {
		// A null or empty list is only logged; the stored group and roles stay as they were.
		if(null == groups  ||  groups.isEmpty()) {
			OLog.getLogger().error(TAG, "onMyGroupsResponse response with empty group set");
		}
		else {
			// Several groups are logged as an error, but the first one is still stored below.
			if(groups.size() != 1) {
				OLog.getLogger().error(TAG, "onMyGroupsResponse() : local user belongs to more than one supervision group !!!");
			}
			// Only the first group is handled
			onGroupMemberInserted(groups.get(0));
		}
	}

	@Override
	public void onGroupMemberInserted(SupervisionGroup newGroup) {
		// A null or empty group is ignored, so the existing group and its contact references are
		// kept.
		if(newGroup == null || newGroup.isEmpty()) {
			OLog.getLogger().error(TAG, "onGroupMemberInserted response with empty group.");
		}
		else {
			// Releases the references taken when the old members were resolved, before those
			// members are dropped.
			if(!group.isEmpty()) {
				for(SupervisionMemberInfo oldMemberItem : group.getMembersInfo()) {
					oldMemberItem.getContact().removeRef();
				}
			}
			group = newGroup;
			
			// Resolving SupervisionMemberInfo objects
			for(SupervisionMemberInfo memberInfoItem : group.getMembersInfo()) {
				// Swapping in the resolved contact means later equality checks in the delta
				// handlers and refreshLocalRole compare against the contact manager's instance.
				Contact contactItem = OtcApplication.getContactMgr().resolveContact(memberInfoItem.getContact());
				memberInfoItem.setContact(contactItem);
				contactItem.addRef();
			}
			// Runs after resolution because the local user is matched against the resolved
			// contacts.
			refreshLocalRole();
			
			// Log
			OLog.getLogger().info(TAG, "Name of the supervision group : " + group.getName() + "(" + group.getId() + ")");
			OLog.getLogger().info(TAG, "Members of the group are :");
			// Members are numbered from 1 in the log.
			int index = 1;
			for (SupervisionMemberInfo memberItem : group.getMembersInfo()) {
				OLog.getLogger().info(TAG, " " + index + ". " +  memberItem.getContact().toShortString());
				index++;
			}
		}
		
	}

	@Override
	public void onGroupMemberModified(String groupId, List<SupervisionMemberInfo> addedContacts, List<SupervisionMemberInfo> deletedContacts, List<SupervisionMemberInfo> modifiedContacts) {
		// Group ids match case-insensitively. Added, deleted and modified lists are applied in
		// that order, so a member both added and deleted in one event ends up removed.
		if(group.getId().equalsIgnoreCase(groupId)) {
			// Resolving SupervisionMemberInfo objects, and adding added members to the group
			for(SupervisionMemberInfo memberInfoItem : addedContacts) {
				Contact contactItem = OtcApplication.getContactMgr().resolveContact(memberInfoItem.getContact());
				memberInfoItem.setContact(contactItem);
				contactItem.addRef();
				group.getMembersInfo().add(memberInfoItem);
				
				OLog.getLogger().info(TAG, "One member added : " + contactItem.toShortString());
			}
			
			// Resolving SupervisionMemberInfo objects, and removing deleted members from the group
			for(SupervisionMemberInfo memberInfoItem : deletedContacts) {
				// The deleted entry is resolved again so equals can match the stored member; only
				// the first match is released and removed, and an unmatched entry changes nothing.
				Contact contactItem = OtcApplication.getContactMgr().resolveContact(memberInfoItem.getContact());
				for(int i=0; i<group.getMembersInfo().size(); i++) {
					if(contactItem.equals(group.getMembersInfo().get(i).getContact())) {
						group.getMembersInfo().get(i).getContact().removeRef();
						group.getMembersInfo().remove(i);
						
						OLog.getLogger().info(TAG, "One member removed : " + contactItem.toShortString());
						
						// Stopping after remove also keeps the index loop off the shifted list.
						break;
					}
				}
			}
			
			// Resolving SupervisionMemberInfo objects, and modifying modified members into the group
			for(SupervisionMemberInfo memberInfoItem : modifiedContacts) {
				Contact contactItem = OtcApplication.getContactMgr().resolveContact(memberInfoItem.getContact());
				for(int i=0; i<group.getMembersInfo().size(); i++) {
					if(contactItem.equals(group.getMembersInfo().get(i).getContact())) {
						// Only the two roles are copied; the stored member keeps its resolved
						// contact.
						group.getMembersInfo().get(i).setLogRole(memberInfoItem.getLogRole());
						group.getMembersInfo().get(i).setRightRole(memberInfoItem.getRightRole());
						
						OLog.getLogger().info(TAG, "One member modified : " + contactItem.toShortString());
						
						break;
					}
				}
			}
			
			// If the local user is no longer a member, no match is found and both roles keep their
			// values.
			refreshLocalRole();
		}
		else {
			OLog.getLogger().error(TAG, "onGroupMemberModified() : local user does not belong to the group id :" + groupId);
		}
	}

	@Override
	public void onGroupMemberRemoved(String groupId) {
		if(group.getId().equalsIgnoreCase(groupId)) {
			OLog.getLogger().info(TAG, "Local user is removed from the supervision group.");
			// Iterate backwards so that removing does not skip members
			for(int i=group.getMembersInfo().size()-1; i>=0; i--) {
				// Each contact's reference is released before its member leaves the list.
				group.getMembersInfo().get(i).getContact().removeRef();
				group.getMembersInfo().remove(i);
			}
			// A fresh empty group makes isMemberOfASupervisionGroup false and getGroupId return an
			// empty id.
			group = new SupervisionGroup();
			
			rightRole = NONE;
			logRole = NONE;
			// Observers are told NONE here even if the user was already logged off.
			notifyRoleChanged(NONE);
		}
		else {
			OLog.getLogger().error(TAG, "onGroupMemberRemoved() : local user does not belong to the group id :" + groupId);
		}
	}
	
	/**
	 * Matches the application's user against each member's contact. rightRole is updated on every
	 * match; observers are notified and the loop ends only when the log role actually changes,
	 * e.g. NONE to a member role of X notifies X.
	 */
	private void refreshLocalRole() {
		for(int i=0; i<group.getMembersInfo().size(); i++) {
			if(OtcApplication.getInstance().getUser_2().equals(group.getMembersInfo().get(i).getContact())) {
				SupervisionRole newLogRole = group.getMembersInfo().get(i).getLogRole();
				rightRole = group.getMembersInfo().get(i).getRightRole();
				// Notify only if changed
				if(logRole != newLogRole) {
					logRole = newLogRole;
					notifyRoleChanged(logRole);
					return;
				}
			}
		}
	}
	
	private void notifyRoleChanged(SupervisionRole newLogRole) {
		if(newLogRole == NONE) {
			OLog.getLogger().info(TAG, "Local user has logged off group.");
		}
		else {
			OLog.getLogger().info(TAG, "Local user has logged in group (" + newLogRole + ")");
		}
		// Each registered observer is cast to SupervisionMgrObserver, so any observer added to
		// this manager must implement it or the cast throws.
		for (OtcObserver observerIter : getObservers()) {
			((SupervisionMgrObserver) observerIter).onSupervisedStateChanged(newLogRole);
		}
	}
	
	
	/*
	 *  Public methods for GUI
	 */
	public boolean isLoggedIn() {
		return logRole != NONE;
	}
	
	/**
	 * Only sends the request; logRole is not changed here and follows the later group callbacks.
	 */
	public void changeSupervisionState() {
		String message;
		if (logRole == NONE) {
			message = "<From GUI> local user is logging in the supervision group with a " + rightRole + " role.";
			proxy.loginGroup(getGroupId(), rightRole, nextRequestId());
		}
		else {
			message = "<From GUI> local user " + "is logging off the supervision group.";
			proxy.logoffGroup(getGroupId(), nextRequestId());
		}
		OLog.getLogger().info(TAG, message);
	}
	
	public boolean isMemberOfASupervisionGroup() {
		return !group.isEmpty();
	}
	
	private String getGroupId() {
		// With no group an empty id is returned and logged, and changeSupervisionState still
		// forwards it to the proxy.
		String groupId = "";
		if(!group.isEmpty()) {
			groupId = group.getId();
		}
		else {
			OLog.getLogger().error(TAG, "No supervision group defined");
		}
		return groupId;
	}
	
	public String getMyGroupName() {
		// Returns an empty name, with an error logged, when there is no group.
		String groupName = "";
		if(!group.isEmpty()) {
			groupName = group.getName();
		}
		else {
			OLog.getLogger().error(TAG, "No supervision group name defined");
		}
		return groupName;
	}
	
	
	/*
	 * Interface for supervision manager observers
	 */
	public interface SupervisionMgrObserver extends OtcObserver {
		
		/**
		 * Receives the new log role, NONE when the local user logged off or left the group.
		 */
		public void onSupervisedStateChanged(SupervisionRole newLogRole);
		
	}


	private class SupervisionFlags {
		boolean pendingLogin;
		boolean pendingLogoff;
		boolean pendingRefresh;
		
		private SupervisionFlags() {
			pendingLogin = false;
			pendingLogoff = false;
			pendingRefresh = false;
		}
	}

}
