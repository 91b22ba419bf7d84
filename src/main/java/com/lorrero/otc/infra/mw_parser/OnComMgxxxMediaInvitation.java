/*
 * Turns a media invitation message into a Conversation holding call identifiers, answer
 * capabilities and the contact list. The constructor delegates to createConversation. That method
 * returns an empty Conversation for null input and otherwise fills it step by step in
 * fillConversation.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CommunicationCapabilities;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;

import java.util.List;

import org.json.JSONException;

public class OnComMgxxxMediaInvitation extends OnComMgEvent {
    
    private Conversation conversation;

    public OnComMgxxxMediaInvitation(OtcJsonObject jsonObject)
    {
        super();
        conversation = createConversation(jsonObject);
    }

    private Conversation createConversation(OtcJsonObject jsonObject) {
        Conversation conversation = new Conversation();
        if (jsonObject != null) {
            fillConversation(conversation, jsonObject);
        }
        return conversation;
    }

    public Conversation getConversation()
    {
        return conversation;
    }

    private void fillConversation(Conversation conversation, OtcJsonObject jsonObject) {
        conversation.setCallIds(parseCallIdentifiers(jsonObject));
        
        // Capabilities are set before contacts inside one try. If the capabilities block or one of
        // its required flags fails to parse, the contacts are never set and the failure is only
        // logged.
        try {
            conversation.setCapabilities(parseCommunicationCapabilities(new OtcJsonObject(jsonObject.getString("capabilities"))));

            // Participants come first and the caller is appended as the last contact. For example,
            // two participants plus the caller give a list of three, with the caller at index 2.
            List<Contact> contacts = (new OnParticipantMgrEvent(jsonObject.getJSONArray("participants"))).getContacts();
            contacts.add((new OnParticipantMgrEvent(new OtcJsonObject(jsonObject.getString("callerInfo")))).getContacts().get(0));
            conversation.setContacts(contacts);
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, e.toString());
        }
    }

    /**
     * Reads all six ability flags as required keys. The divert keys are named
     * ableToDivert_to_VoiceMail and ableToDivert_to_Device.
     */
    private CommunicationCapabilities parseCommunicationCapabilities(OtcJsonObject json) {

        CommunicationCapabilities capabilities = new CommunicationCapabilities();

        capabilities.setAbleToAnswer(json.getBoolean("ableToAnswer"));
        capabilities.setAbleToAnswerUsingIM(json.getBoolean("ableToAnswerUsingIM"));
        capabilities.setAbleToReject(json.getBoolean("ableToReject"));
        capabilities.setAbleToDivertToVoiceMail(json.getBoolean("ableToDivert_to_VoiceMail"));
        capabilities.setAbleToDivertToDevice(json.getBoolean("ableToDivert_to_Device"));
        capabilities.setAbleToRelease(json.getBoolean("ableToRelease"));

        return capabilities;
    }
}
