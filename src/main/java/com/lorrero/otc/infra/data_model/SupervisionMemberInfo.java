/*
 * Pairs a contact with two supervision roles, a right role and a log role, each defaulting to
 * NONE. Each role has a string setter that parses text case-insensitively and an enum setter that
 * assigns directly. Unrecognised text is logged as an error and stored as NONE, replacing whatever
 * role was set before.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;

public class SupervisionMemberInfo {

	/**
	 * Each constant carries text equal to its own name, and toString returns that text.
	 */
	public enum SupervisionRole
	{
		SUPERVISED("SUPERVISED"),
		SUPERVISOR("SUPERVISOR"),
		BOTH("BOTH"),		
		NONE("NONE");
		private String role;
		
		private SupervisionRole(String role)
		{
			this.role = role;
		}
		
		@Override
		public String toString()
		{
			return this.role;
		}
	}
	
	private static final String TAG = "SupervisionMemberInfo";
	
	
	Contact contact;
	SupervisionRole rightRole = SupervisionRole.NONE;
	SupervisionRole logRole = SupervisionRole.NONE;
	
	public Contact getContact() {
		return contact;
	}
	
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public SupervisionRole getRightRole() {
		return rightRole;
	}
	
	/**
	 * The argument is the receiver of equalsIgnoreCase, so it must not be null. For example,
	 * "both" sets BOTH. "admin" logs an error and sets NONE, discarding the previous right role.
	 */
	public void setRightRole(String rightRole) {
		SupervisionRole newRole = SupervisionRole.NONE;
		if(rightRole.equalsIgnoreCase("SUPERVISED"))
		{
			newRole = SupervisionRole.SUPERVISED;
		}		
		else if(rightRole.equalsIgnoreCase("SUPERVISOR"))
		{
			newRole = SupervisionRole.SUPERVISOR;
		}
		else if(rightRole.equalsIgnoreCase("BOTH"))
		{
			newRole = SupervisionRole.BOTH;
		}
		else if(rightRole.equalsIgnoreCase("NONE"))
		{
			newRole = SupervisionRole.NONE;
		}	
		else
		{
			OLog.getLogger().error(TAG, "Bad supervision role :" + rightRole);
		}
		
		this.rightRole = newRole;
	}
	
	public SupervisionRole getLogRole() {
		return logRole;
	}
	
	/**
	 * Follows the same parsing rules as setRightRole but updates only the log role, so the two
	 * roles can differ.
	 */
	public void setLogRole(String logRole) {
		SupervisionRole newRole = SupervisionRole.NONE;
		if(logRole.equalsIgnoreCase("SUPERVISED"))
		{
			newRole = SupervisionRole.SUPERVISED;
		}		
		else if(logRole.equalsIgnoreCase("SUPERVISOR"))
		{
			newRole = SupervisionRole.SUPERVISOR;
		}	
		else if(logRole.equalsIgnoreCase("BOTH"))
		{
			newRole = SupervisionRole.BOTH;
		}
		else if(logRole.equalsIgnoreCase("NONE"))
		{
			newRole = SupervisionRole.NONE;
		}
		else
		{
			OLog.getLogger().error(TAG, "Bad supervision role :" + logRole);
		}
		this.logRole = newRole;
	}
	
	public void setRightRole(SupervisionRole rightRole)
	{
		this.rightRole = rightRole;
	}
	
	public void setLogRole(SupervisionRole logRole)
	{
		this.logRole = logRole;
	}
	
}
