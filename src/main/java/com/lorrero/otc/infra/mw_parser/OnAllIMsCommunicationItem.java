/*
 * Parses an event carrying the instant-message history of one call. The constructor reads the call
 * id, then populateIMs walks the allImDatas array. Each element is a string holding a JSON object,
 * which parseIMItem turns into an IMItem with the sender contact, the date string and the message
 * text.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OnAllIMsCommunicationItem extends OnMiddlewareMgrEvent {

    private String TAG = "OnIMCommunicationItem";

    private String CALL_ID_KEY           = "callId";
    private String ALL_IMS_KEY           = "allImDatas";
    private String IMS_KEY               = "imDatas";
    private String SENDER_PARTICIPANT_KEY= "senderParticipant";
    /**
     * The date is passed on as the string found under this key, without conversion.
     */
    private String DATE                  = "msSinceFirstOf1970";
    private String MESSAGE               = "message";

    private List<IMItem> imItems;
    private String       callId;

    
    public OnAllIMsCommunicationItem(OtcJsonObject json) {
        callId = json.getString(CALL_ID_KEY);
        populateIMs(json);
    }
    
    public List<IMItem> getAllIMs() {
        return imItems;
    }

    private void populateIMs(OtcJsonObject json) {
        // The list is created before parsing, so getAllIMs returns an empty list when the key is
        // absent.
        imItems = new ArrayList<IMItem>();
        
        // A parse error ends the loop and is logged; items added before it stay in the list.
        try {
            
            if (json.has(ALL_IMS_KEY)) {
                JSONArray allIMsKeyList = json.getJSONArray(ALL_IMS_KEY);
                for (int i=0; i<allIMsKeyList.length(); i++) {
                    imItems.add(parseIMItem(new OtcJsonObject(allIMsKeyList.getString(i))));
                }
            }
            
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, e.toString());
        }
    }
    
    private IMItem parseIMItem(OtcJsonObject json) {
        // If reading the sender, date or message throws a JSONException, it is logged and null is
        // returned.
        IMItem im = null;
        try {            
            // The sender participant is itself a JSON string, parsed with OnParticipantMgrEvent;
            // only its first contact is kept.
            OnParticipantMgrEvent onParticipantMgrEvent = new OnParticipantMgrEvent(new OtcJsonObject(json.getString(SENDER_PARTICIPANT_KEY)));
            Contact c = onParticipantMgrEvent.getContacts().get(0);
            im = new IMItem(c, json.getString(DATE), json.getString(MESSAGE));        
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, e.toString());
        }
        
        return im;
    }

    public String getCallId() {
        return callId;
    }

}
