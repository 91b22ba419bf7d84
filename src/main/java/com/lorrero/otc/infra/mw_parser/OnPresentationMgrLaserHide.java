/*
 * Reads the event's owner as the first contact OnParticipantMgrEvent parses from the owner JSON
 * text, then reads callId and docId from the outer event.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnPresentationMgrLaserHide extends OnPresentationMgrEvent {

    private final static String OWNER = "owner";

    private Contact owner;

    public OnPresentationMgrLaserHide(OtcJsonObject obj) throws JSONException {

        OnParticipantMgrEvent parser = new OnParticipantMgrEvent(new OtcJsonObject(obj.getString(OWNER)));
        owner = (Contact) parser.getContacts().get(0);

        this.readCallId(obj);
        this.readDocId(obj);
    }

    public Contact getOwner() {
        return owner;
    }
}
