/*
 * Describes a meeting error by key, cause, comment and request ID, and turns it into a message for
 * the user. getErrorMessage maps nine known keys, ignoring case, to localized strings from the
 * application's resources. For any other key it falls back to the comment.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;

public class MeetingError {
    /**
     * The application instance is fetched when the object is built, so OtcApplication must already
     * exist; it supplies the localized strings.
     */
    OtcApplication application = OtcApplication.getInstance();
    String errorKey = "";
    String cause = "";
    String comment = "";
    String requestId = "";

    public String getErrorKey() {
        return errorKey;
    }

    public void setErrorKey(String errorKey) {
        this.errorKey = errorKey;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // The request ID is not included in this text.
        return "Error code: " + this.getErrorKey() + " Cause: " + this.getCause() + " Comment: " + this.getComment();
    }
    
    private String localizeErrorKey() {
        // Keys match case-insensitively, so "meeting.schedule_failed" maps like its upper-case
        // form. The nine keys are all different, so the order of the tests does not change the
        // result. A key set to null through setErrorKey throws NullPointerException here.
        if (getErrorKey().equalsIgnoreCase("MEETING.WEB_PASSWORD_REQUIRED")) {
            return application.getString(R.string.meeting_error_web_password_required);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.CONTACT.CONTACT_CAN_NOT_BE_INVITED")) {
            return application.getString(R.string.meeting_error_contact_can_not_be_invited);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.AUDIO_PASSWORD_REQUIRED")) {
            return application.getString(R.string.meeting_error_audio_password_required);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.AUDIO_PASSWORD_INVALID")) {
            return application.getString(R.string.meeting_error_audio_password_invalid);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.MAX_NUMBER_USER_CONF_REACHED")) {
            return application.getString(R.string.meeting_error_max_number_user_conf_reached);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.NO_ACCESS_CODES_AVAILABLE")) {
            return application.getString(R.string.meeting_error_no_access_codes_available);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.MAX_NUMBER_CONF_REACHED")) {
            return application.getString(R.string.meeting_error_max_number_conf_reached);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.WEB_PASSWORD_INVALID")) {
            return application.getString(R.string.meeting_error_web_password_invalid);
        } else if (getErrorKey().equalsIgnoreCase("MEETING.SCHEDULE_FAILED")) {
            return application.getString(R.string.meeting_error_schedule_failed);

        } else {
            
            // Any other key returns the comment unchanged, which is the empty string if no comment
            // was set. For example, the key "MEETING.OTHER" with the comment "x" yields "x".
            return getComment();
        }
    }
    
    public String getErrorMessage() {
        return localizeErrorKey();
    }

    public boolean isValid() {
        return true;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
