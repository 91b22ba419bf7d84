/*
 * Builds a Conversation from a call-media event. The constructor always yields a Conversation,
 * left unfilled when the JSON is null. Otherwise fillConversation sets the call ids through the
 * shared parser, the remote party as the only contact, and the call state and local SIP flag
 * together.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OnComMgCallMedia extends OnComMgEvent {

	private Conversation conversation;

	public OnComMgCallMedia(OtcJsonObject json) {
		conversation = buildConversation(json);
	}
	
	private Conversation buildConversation(OtcJsonObject json) {
		Conversation conv = new Conversation();
		
		if (json != null) {
			fillConversation (conv, json);
		}
	
		return conv;
	}

	public Conversation getConversation() {
		return conversation;
	}
	
	private void fillConversation (Conversation conv, OtcJsonObject json) {
	    
        conv.setCallIds(parseCallIdentifiers(json));

        // RemotePartyInfo
        if (json.has(REMOTE_PARTY_INFO)) {
            try {
                List<Contact> participants = new ArrayList<Contact>();
                // The remote party info arrives as a JSON string and is parsed with
                // OnParticipantMgrEvent; only its first contact is used.
                OnParticipantMgrEvent onParticipantMgrEvent = new OnParticipantMgrEvent(new OtcJsonObject(json.getString(REMOTE_PARTY_INFO)));
                Contact contact = onParticipantMgrEvent.getContacts().get(0);
                
                // The contact is left out when it is empty or has the same OT user id as the
                // current user from getUser_2, so such an event yields an empty contact list.
                if (!contact.isEmpty() && !OtcApplication.getInstance().getUser_2().getOtUserid().equals(contact.getOtUserid())) {
                    participants.add(contact);
                }
                
                // The list is set even when empty, but only when the remotePartyInfo key is
                // present.
                conv.setContacts(participants);
                
            } catch (JSONException e) {
                OLog.getLogger().error(TAG, e.toString());
            }
        }

        // CallState and LocalSipUsed
        if (json.has(CALL_STATE) && json.has(LOCAL_SIP_USED)) {
           
            conv.setCallStateAndLocalSipUsed(
                    parseCallState(json.getString(CALL_STATE)),
                    json.getBoolean(LOCAL_SIP_USED)
            );
            
        } else if (json.has(LOCAL_SIP_USED)) {
            
            conv.setCallStateAndLocalSipUsed(conv.getCallState(), json.getBoolean(LOCAL_SIP_USED));
            
        } else if (json.has(CALL_STATE)) {
            
            conv.setCallStateAndLocalSipUsed(
                    parseCallState(json.getString(CALL_STATE)),
                    conv.isLocalSipUsed()
            );
        }

    }

}
