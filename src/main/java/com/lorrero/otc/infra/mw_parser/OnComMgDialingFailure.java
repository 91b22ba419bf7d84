/*
 * Holds a dialing-failure event: call identifiers plus cause, reason and request id. Each of the
 * three strings defaults to empty when its key is missing.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.CallIdentifiers;

public class OnComMgDialingFailure extends OnComMgEvent {
    
    private CallIdentifiers callIdentifiers = null;
    private String cause = "";
    private String reason = "";
    private String requestId = "";    
    final String TAG = getClass().getSimpleName();
    
    public OnComMgDialingFailure(OtcJsonObject json) {
        
        // Ids are filled only for the keys present, through the shared OnComMgEvent helper.
        callIdentifiers = parseCallIdentifiers(json);
        
        if(json.has(CAUSE)){
            cause = json.getString(CAUSE);
        }
        
        if(json.has(REASON)){
            reason = json.getString(REASON);
        }
        
        // The request id key is written as a literal rather than taken from the shared constants.
        if(json.has("requestId")){
            requestId = json.getString("requestId");
        }
        
    }

    public CallIdentifiers getCallIdentifiers() {
        return callIdentifiers;
    }
    public String getCause() {
        return cause;
    }
    public String getReason() {
        return reason;
    }
    public String getRequestId() {
        return requestId;
    }
  
    
}
