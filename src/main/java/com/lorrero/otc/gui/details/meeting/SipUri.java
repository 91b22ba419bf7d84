/*
 * Wraps one invitation phone so the adapter can recognize SIP number rows by class and the
 * fragment can sort them by format and phone.
 */
package com.lorrero.otc.gui.details.meeting;

import com.lorrero.otc.infra.data_model.SystemParameters;

public class SipUri {
	private SystemParameters.InvitationPhone invitationPhone;
	
	public SipUri(SystemParameters.InvitationPhone phone) {
		invitationPhone = phone;
	}
	
	@Override
	public String toString() {
		return invitationPhone.getPhone();
	}

	public SystemParameters.InvitationPhone getInvitationPhone() {
		return invitationPhone;
	}

	public void setSipUri(SystemParameters.InvitationPhone invitationPhone) {
		this.invitationPhone = invitationPhone;
	}
}
