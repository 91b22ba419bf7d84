package com.lorrero.otc.infra.manager;

import com.lorrero.otc.common.tool.log.OLog;

/**
 * Holds the SIP stack status as strings and flags. String fields stay null until clear() sets them
 * to "".
 */
public class SipStackStatus {
	// TAG for logger
	private static final String TAG = "Squale " + SipStackStatus.class.getSimpleName();
	
	private String sip;
	private String rtp;
	private String authentication;
	private String stackStatus;
	private boolean register = false;
	private boolean applyConfigStatus = false;
	private boolean initStatus = false;
	
	/**
	 * Clear all the stackstatus 
	 */
	public void clear() {
		sip = "";
		rtp = "";
		authentication = "";
		stackStatus = "";
		register = false;
		applyConfigStatus = false;
		initStatus = false;
	}
	
	/**
	 * @return get stackstatus
	 */
	public String getStackStatus() {
		return stackStatus;
	}
	
	/**
	 * @param stackStatus value for stackstatus
	 */
	public void setStackStatus(String stackStatus) {
		this.stackStatus = stackStatus;
	}
	
	/**
	 * @return get Sip for stackstatus
	 */
	public String getSip() {
		return sip;
	}
	
	/**
	 * @param sip value for Sip stackstatus
	 */
	public void setSip(String sip) {
		this.sip = sip;
	}
	
	/**
	 * @return get Rtp for stackstatus
	 */
	public String getRtp() {
		return rtp;
	}
	
	/**
	 * @param rtp value for Rtp stackstatus; "inserv" also sets the init status
	 */
	public void setRtp(String rtp) {
		this.rtp = rtp;
		
		// The init status follows rtp. Only "inserv" sets it, and any other value, including null,
		// clears it. Calling equals on the literal avoids a null check.
		if("inserv".equals(this.rtp)) {
			setInitStatus(true);	
		} else
			setInitStatus(false);
		OLog.getLogger().info(TAG,  "setRtp : " + this.rtp);
			
	}
	
	/**
	 * @return get register for stackstatus
	 */
	public boolean getRegister() {
		return register;
	}
	
	/**
	 * @param boolean value for register stackstatus
	 */
	public void setRegister(boolean register) {
		this.register = register;
	}
	
	/**
	 * @return get Authentication for stackstatus
	 */
	public String getAuthentication() {
		return authentication;
	}
	
	/**
	 * @param authentication value for Authentication stackstatus
	 */
	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}
	
	/**
	 * @return get Apply Config stackstatus
	 */
	public boolean getApplyConfigStatus() {
		return applyConfigStatus;
	}
	
	/**
	 * @param boolean value for Apply Config stackstatus
	 */
	
	public void setApplyConfigStatus(boolean applyConfigStatus) {
		this.applyConfigStatus = applyConfigStatus;
	}

	/**
	 * @return get Init Status stackstatus
	 */
	public boolean getInitStatus() {
		return initStatus;
	}
	
	/**
	 * @param boolean value for Init Status stackstatus
	 */
	
	public void setInitStatus(boolean initStatus) {
		this.initStatus = initStatus;
	}
}
