/*
 * Parses a conversation information message into its identifiers, an owner contact, a subject and
 * two mode flags. The subject and both flags are read as required keys, and any exception
 * propagates out of the constructor. The owner key is optional.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;

import org.json.JSONException;

public class OnComMgInformation extends OnComMgEvent {

    private CallIdentifiers callIdentifiers;

    private String subject = "";
    private Contact owner;
    private boolean lectureMode = false;
    private boolean vcsConference = false;

    private String OWNER = "owner";
    private String SUBJECT = "subject";
    private String lectureModeKey = "lecture_mode";
    private String vcsConferenceKey = "vcs_conference";

    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }

    public String getSubject()
    {
        return subject;
    }

    public Contact getOwner()
    {
        return owner;
    }
    
   
    public boolean isLecture_mode() {
        return lectureMode;
    }

    
    public boolean isVcs_conference() {
        return vcsConference;
    }
    

    public OnComMgInformation(OtcJsonObject jsonObject) throws JSONException
    {
        super();

        callIdentifiers = parseCallIdentifiers(jsonObject);
        
        // The owner is always a non-null Contact. When the key is absent, it keeps no user id.
        owner=new Contact();
        if (jsonObject.has(OWNER))
        {
            owner.setUserid(jsonObject.getString(OWNER));
        }

        subject=jsonObject.getString(SUBJECT);
        
        lectureMode=jsonObject.getBoolean(lectureModeKey);
        vcsConference=jsonObject.getBoolean(vcsConferenceKey);

    }
    
    /**
     * Returns the event itself, so callers reach the parsed fields through this object's getters.
     */
    public OnComMgInformation getInformation() {
        return this;
    }

}
