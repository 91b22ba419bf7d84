/*
 * Carries the fields of an error reported by the server. Every field starts as an empty string,
 * and toString prints only the category, comment, label key and request id. getTranslatedKeyLable
 * maps the label key to text for the user.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;

public class MwError {

	String comment="";
	String className = "";
	String functionName = "";
	String calledApi = "";
	String categoryErrorKey = "";
	String labelKey = "";
	String requestId = "";


	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getCalledApi() {
		return calledApi;
	}

	public void setCalledApi(String calledApi) {
		this.calledApi = calledApi;
	}

	public String getCategoryErrorKey() {
		return categoryErrorKey;
	}

	public void setCategoryErrorKey(String categoryErrorKey) {
		this.categoryErrorKey = categoryErrorKey;
	}

	public String getLabelKey() {
		return labelKey;
	}

	public void setLabelKey(String labelKey) {
		this.labelKey = labelKey;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String request_id) {
		this.requestId = request_id;
	}

	public String toString(){
		return "categoryErrorKey: " + categoryErrorKey + " comment: " + comment + " labelKey: " + labelKey + " requestId: " + requestId;
	}

	/**
	 * The key is compared ignoring case. NO_ACS_CONNECTION returns the localized lost-connection
	 * string, every other listed key returns an empty string, and any unlisted key returns the key
	 * itself. Examples: "disk_quota_exceeded" gives "", "FOO" gives "FOO". A null labelKey stored
	 * through the setter makes the first comparison throw.
	 */
	public String getTranslatedKeyLable()
	{
		return (labelKey.equalsIgnoreCase("MISSING_CALLID_PARAMETER")) ? "" :
			(labelKey.equalsIgnoreCase("ASSOCIATED_CONVERSATION_NOT_FOUND")) ? "" :
				(labelKey.equalsIgnoreCase("ACS_PHONES_RULES_RETURN_NULL")) ? "" :
					(labelKey.equalsIgnoreCase("MISSING_NUMBER_PARAMETER")) ? "" :
						(labelKey.equalsIgnoreCase("MISSING_IDENTIFIER_PARAMETER")) ? "" :
							(labelKey.equalsIgnoreCase("MISSING_PARTICIPANT_PARAMETER")) ? "" :
								(labelKey.equalsIgnoreCase("MISSING_SEARCH_PARAMETER")) ? "" :
									(labelKey.equalsIgnoreCase("WRONG_CALLID_PARAMETER")) ? "" :
										(labelKey.equalsIgnoreCase("LOGGED_USER_PARAMETER")) ? "" :
											(labelKey.equalsIgnoreCase("EXISTING_FAVOURITE")) ? "" :
												(labelKey.equalsIgnoreCase("NON_EXISTING_FAVOURITE")) ? "" :
													(labelKey.equalsIgnoreCase("SAME_FAVOURITE")) ? "" :
														(labelKey.equalsIgnoreCase("CREATE_FAVOURITE_IN_PROGRESS")) ? "" :
															(labelKey.equalsIgnoreCase("UPDATE_FAVOURITE_FORBIDDEN")) ? "" :
																(labelKey.equalsIgnoreCase("MEETING.CONTACT.CONTACT_CAN_NOT_BE_INVITED")) ? "" :
																	(labelKey.equalsIgnoreCase("MEETING.AUDIO_PASSWORD_REQUIRED")) ? "" :
																		(labelKey.equalsIgnoreCase("MEETING.WEB_PASSWORD_REQUIRED")) ? "" :
																			(labelKey.equalsIgnoreCase("MEETING.AUDIO_PASSWORD_INVALID")) ? "" :
																				(labelKey.equalsIgnoreCase("MEETING.WEB_PASSWORD_INVALID")) ? "" :
																					(labelKey.equalsIgnoreCase("MEETING.MAX_NUMBER_USER_CONF_REACHED")) ? "" :
																						(labelKey.equalsIgnoreCase("MEETING.MAX_NUMBER_CONF_REACHED")) ? "" :
																							(labelKey.equalsIgnoreCase("MEETING.NO_ACCESS_CODES_AVAILABLE")) ? "" :
																								(labelKey.equalsIgnoreCase("MEETING.SCHEDULE_FAILED")) ? "" :
																									(labelKey.equalsIgnoreCase("MAX_LINES_NUMBER_REACHED")) ? "" :
																										(labelKey.equalsIgnoreCase("INVALID_RECORDID")) ? "" :
																											(labelKey.equalsIgnoreCase("GLOBAL_CONVERSION_ERROR")) ? "" :
																												(labelKey.equalsIgnoreCase("FILE_CONVERSION_PROCESS_FAILED")) ? "" :
																													(labelKey.equalsIgnoreCase("INVALID_FILE_UPLOADED")) ? "" :
																														(labelKey.equalsIgnoreCase("EMPTY_FILE_UPLOADED")) ? "" :
																															(labelKey.equalsIgnoreCase("DOCUMENT_PASSWORD_PROTECTED")) ? "" :
																																(labelKey.equalsIgnoreCase("DISK_QUOTA_EXCEEDED")) ? "" :
																																	(labelKey.equalsIgnoreCase("NO_ACS_CONNECTION")) ? OtcApplication.getInstance().getString(R.string.connection_lost_with_server) :
																																		(labelKey.equalsIgnoreCase("MISSING_SESSIONID_PARAMETER")) ? "" : 
																																			(labelKey.equalsIgnoreCase("SEARCH_MISSING_PARAMETER")) ? "" :
																																				(labelKey.equalsIgnoreCase("SEARCH_UNKNOWN_PARAMETER")) ? "" :
																																					(labelKey.equalsIgnoreCase("SEARCH_ICS_DISCONNECTED")) ? "" :	
																																						(labelKey.equalsIgnoreCase("PROMOTE_TO_LEADER_FORBIDDEN")) ? "" :
																																							(labelKey.equalsIgnoreCase("IM_SESSION_NOT_READY")) ? "" :
																																								(labelKey.equalsIgnoreCase("CREATE_FAVOURITE_FORBIDDEN")) ? "" :
																																									(labelKey.equalsIgnoreCase("ERROR_SEND_IM_LOCALUSER_OFFLINE")) ? "" :"" + labelKey;
	}	
}
