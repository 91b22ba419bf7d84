/*
 * Parses a directory search result into its contacts and request id. When the participants array
 * is present, OnParticipantMgrEvent converts it; a failure there is logged and leaves the contact
 * list empty. The request id is read afterwards whatever that outcome.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OnDirectorySearchMgrEvent extends OnMiddlewareMgrEvent {
    
    static final String TAG = "OnDirectorySearchMgrEvent"; 

    /**
     * Empty by default, so a result without participants gives an empty list.
     */
    List<Contact> contacts = new ArrayList<Contact>();
    String requestId = "";

    public OnDirectorySearchMgrEvent(OtcJsonObject jsonObject)
    {
        super();
        OnParticipantMgrEvent onParticipantMgrEvent = null;
        if (jsonObject.has("participants")) {
            try {
                onParticipantMgrEvent = new OnParticipantMgrEvent(jsonObject.getJSONArray("participants"));
                contacts = onParticipantMgrEvent.getContacts();
            } catch (JSONException e) {
                OLog.getLogger().error("OnDirectorySearchMgrEvent", e.toString());
            }
        }
        requestId = jsonObject.getString("requestId");
    }
    
    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public String getRequestId() {
        return requestId;
    }
    
}
