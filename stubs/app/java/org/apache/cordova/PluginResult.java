/*
 * Stand-in for Apache Cordova's org.apache.cordova.PluginResult: a status and a text message
 * that a plugin sends back to the page for one exec call.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {

    /** The statuses the app uses, with the numbers the page receives. */
    public enum Status {
        NO_RESULT(0),
        OK(1),
        ERROR(9);

        private final int code;

        Status(int code) {
            this.code = code;
        }
    }

    private final Status status;
    private final String message;

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    /** The number of the status, as the page receives it. */
    public int getStatus() {
        return status.code;
    }

    /** The message as a JavaScript string literal. */
    public String getMessage() {
        return JSONObject.quote(message);
    }

    /** OK and NO_RESULT are successes, anything else a failure. */
    public boolean isSuccess() {
        return status == Status.OK || status == Status.NO_RESULT;
    }
}
