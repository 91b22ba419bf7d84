/*
 * Keeps the event's owner, which is the first contact parsed from the owner JSON text, plus the
 * callId and docId read from the outer event.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnPresentationMgrLaserTake extends OnPresentationMgrEvent {

    private final static String OWNER = "owner";
    private final static String DATA = "data";

    private Contact owner;

    public OnPresentationMgrLaserTake(OtcJsonObject obj) throws JSONException {

        OnParticipantMgrEvent parser = new OnParticipantMgrEvent(new OtcJsonObject(obj.getString(OWNER)));
        owner = (Contact) parser.getContacts().get(0);

        this.readCallId(obj);
        this.readDocId(obj);
    }

    public Contact getOwner() {
        return owner;
    }
}
