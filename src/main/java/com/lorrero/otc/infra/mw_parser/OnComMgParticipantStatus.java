/*
 * Parses a participant status message into identifiers, one participant contact and a
 * StatusInformation of boolean flags. The participant string is parsed again and run through
 * OnParticipantMgrEvent, of which only the first contact is kept. The status block is parsed again
 * and mapped key by key in populateStatusInformation. Any exception from these steps propagates
 * out of the constructor.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.StatusInformation;

import org.json.JSONException;

public class OnComMgParticipantStatus extends OnComMgEvent {

    private CallIdentifiers callIdentifiers;

    private Contact participant;
    private StatusInformation statusInformation;

    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }

    public Contact getParticipant() 
    {
        return participant;
    }

    public StatusInformation getStatusInformation() 
    {
        return statusInformation;
    }

    public OnComMgParticipantStatus(OtcJsonObject jsonObject) throws JSONException
    {
        super();
        
        callIdentifiers = parseCallIdentifiers(jsonObject);
        // Takes element 0 of the parsed contacts. An empty result therefore fails with an index
        // error instead of giving a null participant.
        participant = (new OnParticipantMgrEvent(new OtcJsonObject(jsonObject.getString("participant")))).getContacts().get(0);
        statusInformation=populateStatusInformation(new OtcJsonObject(jsonObject.getString("statusInformation")));
    }
    
    /**
     * Assigns the field directly as well as returning it, so the constructor's assignment stores
     * the same object. Each key is optional, and an absent key leaves that flag at the
     * StatusInformation default. Some JSON names differ from their setters: for example, imLeg
     * sets hasActiveIM, and isAudioDroppedOnError sets hasDroppedAudioOnError.
     */
    private StatusInformation populateStatusInformation(OtcJsonObject json) { 

        statusInformation = new StatusInformation();
        
        if (json.has("leader")) {
            statusInformation.setLeader(json.getBoolean("leader"));
        }
        
        if (json.has("imLeg")) {
            statusInformation.setHasActiveIM(json.getBoolean("imLeg"));
        }
        
        if (json.has("audioLeg")) {
            statusInformation.setHasActiveAudio(json.getBoolean("audioLeg"));
        }
        
        if (json.has("appshareLeg")) {
            statusInformation.setHasActiveSharingApp(json.getBoolean("appshareLeg"));
        }
        
        if (json.has("appshareViewerLeg")) {
            statusInformation.setHasActiveSharingAppView(json.getBoolean("appshareViewerLeg"));
        }
        
        if (json.has("audioMuted")) {
            statusInformation.setAudioMuted(json.getBoolean("audioMuted"));
        }
        
        if (json.has("sipMuted")) {
            statusInformation.setSIPMuted(json.getBoolean("sipMuted"));
        }
        
        if (json.has("videoMuted")) {
            statusInformation.setVideoMuted(json.getBoolean("videoMuted"));
        }
        
        if (json.has("speaker")) {
            statusInformation.setSpeaker(json.getBoolean("speaker"));
        }
        
        if (json.has("isAudioAnswered")) {
            statusInformation.setHasAnsweredAudio(json.getBoolean("isAudioAnswered"));
        }
        
        if (json.has("isAudioDroppedOnError")) {
            statusInformation.setHasDroppedAudioOnError(json.getBoolean("isAudioDroppedOnError"));
        }
        
        return statusInformation;

    }    

}
