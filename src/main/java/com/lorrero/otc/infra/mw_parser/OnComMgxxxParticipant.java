/*
 * Parses participant change messages for a call into identifiers and a list of contacts that
 * leaves out the local user. parseParticipants checks four optional keys in a fixed order: new
 * participant, removed participant, all participants, then a single participant. It appends the
 * kept contacts from each into one list, so a message with several keys yields their union in that
 * order.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OnComMgxxxParticipant extends OnComMgEvent {
    
    private final String LOG_TAG = this.getClass().getSimpleName();

    CallIdentifiers callIdentifiers;
    List<Contact> participants;

    public OnComMgxxxParticipant(OtcJsonObject jsonObject)
    {
        super();
        
        callIdentifiers = parseCallIdentifiers(jsonObject);
        participants = parseParticipants(jsonObject);
    }
    
    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }
    
    public List<Contact> getParticipants()
    {
        return participants;
    }
    
    /**
     * Each contact's OT user id is compared with that of the application's current user, fetched
     * through OtcApplication, and the contact is skipped on a match. For example,
     * allParticipantsInfo with three entries, one of them the local user, yields two contacts.
     */
    private List<Contact> parseParticipants(OtcJsonObject jsonObject) {
        Contact contact;
        List<Contact> contacts = new ArrayList<Contact>();
        OnParticipantMgrEvent event;
        
        // A single try covers all four keys. If a later key fails to parse, the failure is logged
        // and the contacts gathered from earlier keys are still returned.
        try {
            if (jsonObject.has("newParticipantInfo")) {
                event =  new OnParticipantMgrEvent(new OtcJsonObject(jsonObject.getString("newParticipantInfo")));
                // Keys that hold a single object keep only the first contact that
                // OnParticipantMgrEvent produces.
                contact = event.getContacts().get(0);
                if (contact != null && !OtcApplication.getInstance().getUser_2().getOtUserid().equals(contact.getOtUserid())) {
                    contacts.add(contact);
                }
            }

            if (jsonObject.has("removedParticipant")) {
                event =  new OnParticipantMgrEvent(new OtcJsonObject(jsonObject.getString("removedParticipant")));
                contact = event.getContacts().get(0);
                if (contact != null && !OtcApplication.getInstance().getUser_2().getOtUserid().equals(contact.getOtUserid())) {
                    contacts.add(contact);
                }
            }
            
            if (jsonObject.has("allParticipantsInfo")) {
                event =  new OnParticipantMgrEvent(jsonObject.getJSONArray("allParticipantsInfo"));
                for (Contact participant : event.getContacts() ) {
                    if (participant != null && !OtcApplication.getInstance().getUser_2().getOtUserid().equals(participant.getOtUserid())) {
                        contacts.add(participant);
                    }
                }
            } 
            
            if (jsonObject.has("participantInfo")) {
                event =  new OnParticipantMgrEvent(new OtcJsonObject(jsonObject.getString("participantInfo")));
                contact = event.getContacts().get(0);
                if (contact != null && !OtcApplication.getInstance().getUser_2().getOtUserid().equals(contact.getOtUserid())) {
                    contacts.add(contact);
                }
            }
            
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, e.toString());
        }
        
        // Never null. The list is empty when no key is present or when every contact was the local
        // user.
        return contacts;
    }
}
