/*
 * Reads the event's owner contact, callId and docId, plus a drawing annotation.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

@Deprecated
public class OnPresentationMgrLaserPoints extends OnPresentationMgrEvent {

    private final static String OWNER = "owner";
    private final static String ANNOTATION_DATA = "annotationData";

    private Contact owner;

    public OnPresentationMgrLaserPoints(OtcJsonObject obj) throws JSONException {

        // The owner value is parsed as its own JSON object, and only the first contact returned is
        // kept.
        OnParticipantMgrEvent parser = new OnParticipantMgrEvent(new OtcJsonObject(obj.getString(OWNER)));
        owner = (Contact) parser.getContacts().get(0);

        this.readCallId(obj);
        this.readDocId(obj);
        // The annotationData value is parsed as a separate JSON object whose keys fill the
        // inherited annotationDraw.
        this.fillAnnotation(new OtcJsonObject(obj.getString(ANNOTATION_DATA)));

    }

    public Contact getOwner() {
        return owner;
    }
}
