/*
 * Parses an instant-message typing notification into identifiers, the typing participant and a
 * typing flag, then logs the result at verbose level. The participant is the first contact that
 * OnParticipantMgrEvent produces from the participant string after it is parsed again.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnComMgUserTypingIm extends OnComMgEvent {

    private CallIdentifiers callIdentifiers;
    private Contact participant;
    /**
     * Stays false when the isTyping key is missing.
     */
    private Boolean isTyping = false;

    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }

    public Contact getParticipant() 
    {
        return participant;
    }

    public boolean getIsTyping() 
    {
        return isTyping;
    }

    public OnComMgUserTypingIm(OtcJsonObject jsonObject) throws JSONException
    {
        super();
        
        callIdentifiers = parseCallIdentifiers(jsonObject);
        participant = (new OnParticipantMgrEvent(new OtcJsonObject(jsonObject.getString("participant")))).getContacts().get(0);
        if (jsonObject.has("isTyping")) {
            isTyping = jsonObject.getBoolean("isTyping");
        }
        // The participant must be non-null here, because toShortString is called on it.
        OLog.getLogger().verbose(TAG, "OnComMgUserTypingIm ids:"+callIdentifiers+" participant:"+participant.toShortString()+" "+isTyping);
    }
}
