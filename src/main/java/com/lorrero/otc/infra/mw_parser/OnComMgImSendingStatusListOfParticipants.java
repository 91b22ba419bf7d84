/*
 * Parses a participant-status message into three contact lists by presence category, plus the
 * request id and the call identifiers. The constructor does all the work. It reads the request id
 * and the identifiers first, then fills each list from its own optional array. Every array entry
 * is a plain user id string, wrapped in a new Contact with only the user id set. The getters hand
 * back the lists themselves.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnComMgImSendingStatusListOfParticipants extends OnComMgEvent {

    private CallIdentifiers callIdentifiers;

    /**
     * The lists start empty, so a missing key leaves an empty list rather than null.
     */
    private List<Contact> onlineContacts = new ArrayList<Contact>();
    private List<Contact> offlineContacts = new ArrayList<Contact>();
    private List<Contact> nonOtContacts = new ArrayList<Contact>();

    private String requestId = null;
    final private String ONLINE = "listOTUserOnline";
    final private String OFFLINE = "listOTUserOffline";
    final private String nonOtUserKey = "listNonOTUser";

    public OnComMgImSendingStatusListOfParticipants(OtcJsonObject jsonObject)
    {
        super();

        // The request id and the identifiers are read outside the try block, so the JSON catch
        // below does not cover them.
        requestId = jsonObject.getString("requestId");
        callIdentifiers=parseCallIdentifiers(jsonObject);
        // One try spans all three arrays. A failure in the second array keeps the contacts already
        // added from the first and skips the third array entirely.
        try {
            if (jsonObject.has(ONLINE)) {
                JSONArray jArrayOnline = jsonObject.getJSONArray(ONLINE);
                for (int i = 0; i < jArrayOnline.length(); i++) {
                    Contact aContactOnline = new Contact();
                    aContactOnline.setUserid(jArrayOnline.getString(i));
                    onlineContacts.add(aContactOnline);
                }
            }
            if (jsonObject.has(OFFLINE)) {
                JSONArray jArrayOnline = jsonObject.getJSONArray(OFFLINE);
                for (int i = 0; i < jArrayOnline.length(); i++) {
                    Contact aContactOffline = new Contact();
                    aContactOffline.setUserid(jArrayOnline.getString(i));
                    offlineContacts.add(aContactOffline);
                }
            }
            if (jsonObject.has(nonOtUserKey)) {
                JSONArray jArrayNonOT = jsonObject.getJSONArray(nonOtUserKey);
                for (int i = 0; i < jArrayNonOT.length(); i++) {
                    Contact aContactNonOtUserJSCIAParam = new Contact();
                    aContactNonOtUserJSCIAParam.setUserid(jArrayNonOT.getString(i));
                    nonOtContacts.add(aContactNonOtUserJSCIAParam);
                }
            }
        } catch (JSONException e) {
            OLog.getLogger().error("OnComMgImSendingStatusListOfParticipants", e.toString());
        }
    }

    public CallIdentifiers getIds()
    {
        return callIdentifiers;
    }

    public String getRequestId()
    {
        return requestId;
    }

    public List<Contact> getOnLineContacts()
    {
        return onlineContacts;
    }
    
    public List<Contact> getOffLineContacts()
    {
        return offlineContacts;
    }

    public List<Contact> getNonOtContacts()
    {
        return nonOtContacts;
    }
    
}
