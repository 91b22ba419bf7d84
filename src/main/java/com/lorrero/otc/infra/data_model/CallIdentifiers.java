/*
 * Groups up to three identifiers under which one call can be known (a call id, a SIP session id
 * and a GSM id) and decides whether two such groups denote the same call. Constructors and setters
 * turn null into "", so the fields are never null and isValid and equals can call isEmpty on them
 * directly.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;

public class CallIdentifiers {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG            = this.getClass().getSimpleName();
	private String	    callId;
	private String	    sipSessionId;
    private String      gsmId;
	
	public CallIdentifiers() {
		this.callId = "";
		this.sipSessionId = "";
        this.gsmId = "";
	}
	
	public CallIdentifiers(String callId, String sipSessionId, String gsmId) {
		this.callId =(callId==null)? "" : callId;
		this.sipSessionId =(sipSessionId==null)? "" : sipSessionId;
		this.gsmId =(gsmId==null)? "" : gsmId;
	}

	public String getCallID() {
		return this.callId;
	}

	public void setCallID(String aCallID) {
		this.callId =(aCallID==null)? "" : aCallID;
	}

	public String getSipSessionId(){
		return this.sipSessionId;
	}
	
	public void setSipSessionId(String aSipSessionId) {
		this.sipSessionId = (aSipSessionId==null)? "" : aSipSessionId;
	}
	
    public String getGsmId(){
        return this.gsmId;
    }
    
    public void setGsmId(String aGsmId) {
        this.gsmId = (aGsmId==null)? "" : aGsmId;
    }
	
	@Override
	public String toString() {
		return "callID="+this.callId+", sipSessionId="+this.sipSessionId+", gsmId="+this.gsmId;
	}
	
	/**
	 * The identifiers are valid when at least one of the three ids is non-empty; the all-empty
	 * case also logs a warning.
	 */
	public boolean isValid() {
		boolean res = true;
		
		if(   (this.callId.isEmpty())
		   && (this.sipSessionId.isEmpty())
		   && (this.gsmId.isEmpty())
		   ) {
			OLog.getLogger().warn(LOG_TAG, "CallIdentifiers are not valid :  all 3 ids are empty");
			res = false;
		}
		
		return res;
	}
	
	// The first id (in order callId, sipSessionId, gsmId) that is non-empty on both sides decides equality;
	// inconsistencies on the other ids are only logged
	@Override
	public boolean equals(Object obj) {
	    // Stays false when no id is non-empty on both sides, so two distinct all-empty instances
	    // are unequal.
	    boolean isEqual = false ;
	    
	    if (this == obj) {
            isEqual = true;
        }
	    else if ((null != obj) && (obj instanceof CallIdentifiers)) {
	        CallIdentifiers interlocutor = (CallIdentifiers) obj;
	        
	        // An id counts only when it is present on both sides; an id that is empty on either
	        // side is ignored both for matching and for the warnings.
	        boolean areCallIdNonEmpty          = (!this.getCallID().isEmpty() && !interlocutor.getCallID().isEmpty());
	        boolean areSipSessionNonEmpty      = (!this.getSipSessionId().isEmpty() && !interlocutor.getSipSessionId().isEmpty());
	        boolean areGsmNonEmpty             = (!this.getGsmId().isEmpty() && !interlocutor.getGsmId().isEmpty());
	        
	        boolean areCallIdMatching          = (areCallIdNonEmpty && this.getCallID().equals(interlocutor.getCallID()));
	        boolean areSipSessionIdMatching    = (areSipSessionNonEmpty && this.getSipSessionId().equals(interlocutor.getSipSessionId()));
	        boolean areGsmIdMatching           = (areGsmNonEmpty && this.getGsmId().equals(interlocutor.getGsmId()));
	        
            boolean areCallIdDifferent         = (areCallIdNonEmpty && !this.getCallID().equals(interlocutor.getCallID()));
            boolean areSipSessionIdDifferent   = (areSipSessionNonEmpty && !this.getSipSessionId().equals(interlocutor.getSipSessionId()));
            boolean areGsmIdDifferent          = (areGsmNonEmpty && !this.getGsmId().equals(interlocutor.getGsmId()));
	        
	        // For example, {c1, s1, ""} against {c1, s2, g1} is equal by callId, with a warning
	        // about the differing sip ids. Against {c2, s1, ""} it is unequal, with a warning that
	        // the sip ids match.
	        if (areCallIdNonEmpty) {
	            if (areCallIdMatching) {
	                isEqual = true;
	                
                    if (areSipSessionIdDifferent) 
                        OLog.getLogger().warn(LOG_TAG, "calls with same callId (" + this.getCallID() + ") but different sipSessionId (" + this.getSipSessionId() + " and " + interlocutor.getSipSessionId() + ")");
                    if (areGsmIdDifferent) 
                        OLog.getLogger().warn(LOG_TAG, "calls with same callId (" + this.getCallID() + ") but different gsmId (" + this.getGsmId() + " and " + interlocutor.getGsmId() + ")");
	            }
	            else {
                    if (areSipSessionIdMatching) 
                        OLog.getLogger().warn(LOG_TAG, "calls with different callIds (" + this.getCallID() + " and " + interlocutor.getCallID() + ") but same sipSessionId (" + this.getSipSessionId() + ")");
                    if (areGsmIdMatching) 
                        OLog.getLogger().warn(LOG_TAG, "calls with different callIds (" + this.getCallID() + " and " + interlocutor.getCallID() + ") but same gsmId (" + this.getGsmId() + ")");
	            }
	        }
	    	else if (areSipSessionNonEmpty) {
	            // Reached only when a callId is empty on at least one side; for example, {"", s1,
	            // ""} and {c9, s1, ""} are equal through the sip id.
	            if (areSipSessionIdMatching) {
	                isEqual = true;
	                
                    if (areGsmIdDifferent)
                        OLog.getLogger().warn(LOG_TAG, "calls with same sipSessionId (" + this.getSipSessionId() + ") but different gsmId (" + this.getGsmId() + " and " + interlocutor.getGsmId() + ")");
	            }
	            else {
                    if (areGsmIdMatching) 
                        OLog.getLogger().warn(LOG_TAG, "calls with different sipSessionIds (" + this.getSipSessionId() + " and " + interlocutor.getSipSessionId() + ") but same gsmId (" + this.getGsmId() + ")");
	            }
	        }
	        else if (areGsmNonEmpty) {
                // As a last resort, the two are equal when both gsm ids match, and nothing is
                // logged.
                isEqual = areGsmIdMatching;
            }
        }
	    
		return isEqual;
	}
}
