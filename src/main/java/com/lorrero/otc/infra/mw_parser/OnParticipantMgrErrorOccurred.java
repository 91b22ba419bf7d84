/*
 * Reads a participant-manager error into its request id and the kind of request that failed.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;

import org.json.JSONException;

public class OnParticipantMgrErrorOccurred extends OnParticipantMgrEvent {
	private String requestId;
	private RequestType requestType;
	
	public enum RequestType{
		ADD_FAVOURITE,
		DELETE_FAVOURITE,
		UNKNOWN;
	}
		
	/**
	 * Both keys are read without a presence check, after the implicit superclass constructor has
	 * run.
	 */
	public OnParticipantMgrErrorOccurred(OtcJsonObject body) throws JSONException {
		this.requestId 	= body.getString(REQUEST_ID);
		this.requestType= parseRequestType(body.getString(CALLED_API));
	}
	
	public String getRequestId() {
		return requestId;
	}

	public RequestType getRequestType() {
		return requestType;
	}
	
	/**
	 * Matching ignores case, so createFavourite or CREATEFAVOURITE gives ADD_FAVOURITE. Any other
	 * value, null included, gives UNKNOWN and logs a warning.
	 */
	private RequestType parseRequestType(String calledApi){
		RequestType myRequestType = RequestType.UNKNOWN;
		
		if(CREATE_FAVOURITE_ACTION.equalsIgnoreCase(calledApi)){
			myRequestType = RequestType.ADD_FAVOURITE;
		}else if(DELETE_FAVOURITE_ACTION.equalsIgnoreCase(calledApi)){
			myRequestType = RequestType.DELETE_FAVOURITE;
		}else{
			OLog.getLogger().warn(TAG, "untreated request type : "+calledApi);
		}
	
		return myRequestType;
	}
}
