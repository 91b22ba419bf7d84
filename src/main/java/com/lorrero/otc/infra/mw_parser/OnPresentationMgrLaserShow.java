/*
 * Reads the event's owner contact, callId and docId, plus a drawing annotation.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnPresentationMgrLaserShow extends OnPresentationMgrEvent {

    private final static String OWNER = "owner";
    private final static String DATA = "data";

    private Contact owner;

    public OnPresentationMgrLaserShow(OtcJsonObject obj) throws JSONException {

        OnParticipantMgrEvent parser = new OnParticipantMgrEvent(new OtcJsonObject(obj.getString(OWNER)));
        owner = (Contact) parser.getContacts().get(0);

        this.readCallId(obj);
        this.readDocId(obj);
        // Unlike the release and take events, the data object is parsed here and fills the
        // inherited annotationDraw.
        this.fillAnnotation(new OtcJsonObject(obj.getString(DATA)));
    }

    public Contact getOwner() {
        return owner;
    }
}
