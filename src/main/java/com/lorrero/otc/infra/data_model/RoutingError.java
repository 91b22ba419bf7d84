/*
 * Holds one routing error as reported for a routing request: a result code, a cause, a destination
 * type, an overflow type and a free-text comment, all kept as plain fields. It turns them into a
 * localized message. getErrorMessage first tries the message for the cause. If that is empty it
 * uses the message for the result code, and if the code is not recognized it uses the comment.
 * When a destination type other than UNKNOWN is set, its enum name becomes a field prefix. String
 * resources are resolved through the application instance held by each object.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.infra.data_model.OverflowRoute.OverflowType;
import com.lorrero.otc.infra.data_model.RoutingDestination.DestinationType;

public class RoutingError {

	/**
	 * Obtained once, when the object is created, and used only to resolve R.string resources in
	 * the two message lookups.
	 */
	OtcApplication application = OtcApplication.getInstance();
	/**
	 * Text fields default to empty strings rather than null, so a fresh instance's
	 * equalsIgnoreCase lookups and message fallbacks never hit null.
	 */
	String resultCode = "";
	String cause = "";
	/**
	 * UNKNOWN is the value that suppresses the field prefix in getErrorMessage.
	 */
	DestinationType destinationType = DestinationType.UNKNOWN;
	OverflowType overflowType = OverflowType.UNKNOWN;
	String comment = "";
	
	
	public String getResultCode() {
		return resultCode;
	}


	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}


	public String getCause() {
		return cause;
	}


	public void setCause(String cause) {
		this.cause = cause;
	}


	public DestinationType getDestinationType() {
		return destinationType;
	}


	/**
	 * Takes the destination as text, not as the enum, and matches it case-insensitively. "OTHER"
	 * maps to OTHER_NUMBER and "USER" maps to OTHER_USER. Any unmatched text, including an empty
	 * string, gives UNKNOWN. For example, "mobile" gives MOBILE. A null argument throws
	 * NullPointerException at the first equalsIgnoreCase.
	 */
	public void setDestinationType(String destinationType) {
		
		if(destinationType.equalsIgnoreCase("OFFICE"))
			this.destinationType = DestinationType.OFFICE;
		else if(destinationType.equalsIgnoreCase("MOBILE"))
			this.destinationType = DestinationType.MOBILE;
		else if(destinationType.equalsIgnoreCase("PC"))
			this.destinationType = DestinationType.PC;
		else if(destinationType.equalsIgnoreCase("TABLET"))
			this.destinationType = DestinationType.TABLET;
		else if(destinationType.equalsIgnoreCase("VIDEO"))
			this.destinationType = DestinationType.VIDEO;
		else if(destinationType.equalsIgnoreCase("HOME"))
			this.destinationType = DestinationType.HOME;
		else if(destinationType.equalsIgnoreCase("OTHER"))
			this.destinationType = DestinationType.OTHER_NUMBER;
		else if(destinationType.equalsIgnoreCase("VOICEMAIL"))
			this.destinationType = DestinationType.VOICEMAIL;
		else if(destinationType.equalsIgnoreCase("USER"))
			this.destinationType = DestinationType.OTHER_USER;
		else
			this.destinationType = DestinationType.UNKNOWN;
	}


	public OverflowType getOverflowType() {
		return overflowType;
	}


	public void setOverflowType(OverflowType overflowType) {
		this.overflowType = overflowType;
	}


	public String getComment() {
		return comment;
	}


	public void setComment(String comment) {
		this.comment = comment;
	}


	public RoutingError() {
		
	}


	/**
	 * The destination type prints through the enum's toString, so an unset type shows as UNKNOWN.
	 */
	public String toString() {
        return "Error code: " + this.getResultCode() + " Cause: " + this.getCause() +  " Comment: " + this.getComment() + " DestinationType: " + this.getDestinationType();
    }
	
	public boolean isValid() {
		return true;
	}
	
	/**
	 * Maps the result code to a localized string with a case-insensitive match. ERROR_SERVICE and
	 * ERROR_SERVICE_UNAVAILABLE resolve to the same resource. Any other code returns the comment,
	 * which is empty unless setComment was called, so the final message can be just the prefix.
	 */
	private String getResultCodeMessage() {
		String error = "";
		
		if (getResultCode().equalsIgnoreCase("ERROR_BAD_FRAMEWORK_SESSION_IDENTIFIER")) {
			error = application.getString(R.string.routing_error_bad_framework_session_id);
		} else if (getResultCode().equalsIgnoreCase("ERROR_INVALID_OPERATION")) {
			error = application.getString(R.string.routing_error_invalid_operation);
		} else if (getResultCode().equalsIgnoreCase("ERROR_LICENSE_REQUIRED")) {
			error = application.getString(R.string.routing_error_licence_required);
		} else if (getResultCode().equalsIgnoreCase("ERROR_SERVICE_UNAVAILABLE")) {
			error = application.getString(R.string.routing_error_service_unavailable);
		} else if (getResultCode().equalsIgnoreCase("ERROR_BAD_PARAMETER_VALUE")) {
			error = application.getString(R.string.routing_error_bad_parameter_value);
		} else if (getResultCode().equalsIgnoreCase("ERROR_UNAUTHORIZED")) {
			error = application.getString(R.string.routing_error_unauthorized);
		} else if (getResultCode().equalsIgnoreCase("ERROR_SERVICE")) {
			error = application.getString(R.string.routing_error_service_unavailable);
		} else if (getResultCode().equalsIgnoreCase("ERROR_UNEXPECTED")) {
			error = application.getString(R.string.routing_error_unexpected);
		} else if (getResultCode().equalsIgnoreCase("ERROR_INCOMPLETE_PHONE_NUMBER")) {
			error = application.getString(R.string.routing_error_incomplete_phone_number);
		} else if (getResultCode().equalsIgnoreCase("ERROR_MAX_PROFILE_REACHED")) {
			error = application.getString(R.string.routing_error_max_profile_reached);
		} else if (getResultCode().equalsIgnoreCase("ERROR_UNKNOWN_PHONE_NUMBER")) {
			error = application.getString(R.string.routing_error_unknown_phone_number);
		} else if (getResultCode().equalsIgnoreCase("ERROR_UNKNOWN_PROFILE")) {
			error = application.getString(R.string.routing_error_unknown_profile);
		} else {
			error = this.getComment();
		}
		return error;
	}
	
	/**
	 * Returns an empty string both for the null-parameter causes and for any unmatched cause. An
	 * empty result is what makes getErrorMessage fall back to the result-code message, so mapping
	 * a cause to "" routes it to that fallback.
	 */
	private String getCauseMessage() {
		String error = "";
		if (cause.equalsIgnoreCase("NULL_PARAMETER")) {
			error = "";
		} else if (cause.equalsIgnoreCase("NULL_PARAMETER")) {
			error = "";
		} else if (cause.equalsIgnoreCase("NULL_OR_EMPTY_PARAMETER")) {
			error = "";
		} else if (cause.equalsIgnoreCase("PROFILE_NOT_REMOVABLE")) {
			error =  application.getString(R.string.routing_profile_not_removable);
		} else if (cause.equalsIgnoreCase("DUPLICATE_PROFILE_NAME")) {
			error =  application.getString(R.string.routing_duplicate_profile_name);
		} else if (cause.equalsIgnoreCase("PROFILE_NOT_RENAMEABLE")) {
			error =  application.getString(R.string.routing_profile_not_renameateable);
		} else if (cause.equalsIgnoreCase("PROFILE_NOT_UPDATEABLE")) {
			error =  application.getString(R.string.routing_profile_not_updateable);
		} else if (cause.equalsIgnoreCase("UNAUTHORIZED_PROFILE")) {
			error =  application.getString(R.string.routing_profile_unauthorized);
		} else if (cause.equalsIgnoreCase("UNKNOWN_CURRENT_DEVICE")) {
			error =  application.getString(R.string.routing_unknown_current_device);
		} else if (cause.equalsIgnoreCase("BAD_PHONE_NUMBER_FORMAT")) {
			error =  application.getString(R.string.routing_bad_phone_number_format);
		} else if (cause.equalsIgnoreCase("UNAUTHORIZED_ICM_USER")) {
			error =  application.getString(R.string.routing_unauthorized_user);
		} else if (cause.equalsIgnoreCase("UNAUTHORIZED_PHONE_NUMBER")) {
			error =  application.getString(R.string.routing_unauthorized_phone_number);
		} else if (cause.equalsIgnoreCase("INVALID_PRESENTATION_ROUTE")) {
			error =  application.getString(R.string.routing_invalid_presentation_route);
		} else if (cause.equalsIgnoreCase("INVALID_FORWARD_ROUTE")) {
			error =  application.getString(R.string.routing_invalid_forward_route);
		} else if (cause.equalsIgnoreCase("INVALID_OVERFLOW_ROUTE")) {
			error =  application.getString(R.string.routing_invalid_overflow_route);
		} else if (cause.equalsIgnoreCase("UNAUTHORIZED_NOT_A_USER")) {
			error =  application.getString(R.string.routing_unauthorized_not_a_user);
		} else if (cause.equalsIgnoreCase("UNAUTHORIZED_CANCEL_OVERFLOW")) {
			error =  application.getString(R.string.routing_unauthorized_cancel_overflow);
		} else if (cause.equalsIgnoreCase("UNAUTHORIZED_OVERFLOW")) {
			error =  application.getString(R.string.routing_unauthorized_overflow);
		} else if (cause.equalsIgnoreCase("GLOBAL_ICS_ERROR")) {
			error =  application.getString(R.string.server_error);
		}
		
		return error;
	}
	
	/**
	 * Builds the message as prefix plus either the cause text or the result-code text. For
	 * example, with destination type MOBILE and cause "BAD_PHONE_NUMBER_FORMAT" the result is
	 * "MOBILE field: " followed by the bad-format string. With cause "NULL_PARAMETER" and result
	 * code "ERROR_UNKNOWN_PROFILE", the cause text is empty, so the unknown-profile string follows
	 * the prefix.
	 */
	public String getErrorMessage() {
		
		String error = "";
		String fieldPrefix = "";
		
		// The prefix uses the enum constant's name, for example "OTHER_USER field: ", not a
		// localized label.
		if(getDestinationType() != DestinationType.UNKNOWN)
			fieldPrefix = getDestinationType() + " field: ";
		
		// getCauseMessage is evaluated again on the next line; both calls read the same cause
		// field, so they yield the same text.
		if(!getCauseMessage().isEmpty()) {
			error = fieldPrefix + getCauseMessage();
		} else {
			error = fieldPrefix + getResultCodeMessage();
		}
		
		return error;
	}
}
