/*
 * Parses the local participant's capabilities for a call. The nested capabilities value is read as
 * a JSON string, parsed again into its own object and handed to the inherited parseCapabilities. A
 * parse failure is logged and leaves the capabilities null, while the identifiers stay set.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.LocalParticipantCapabilities;

import org.json.JSONException;

public class OnComMgLocalParticipantCapabilities extends OnComMgEvent {
    final String TAG = getClass().getSimpleName();
    
    private CallIdentifiers callIdentifiers;
    private LocalParticipantCapabilities capabilities;
    
    public OnComMgLocalParticipantCapabilities(OtcJsonObject jsonObject)
    {
        super();
        callIdentifiers=parseCallIdentifiers(jsonObject);

        OtcJsonObject ojo=null;
        try {
            // The nested object arrives as a string, so it has to be parsed again before use.
            ojo= new OtcJsonObject(jsonObject.getString("capabilities"));
            capabilities = parseCapabilities(ojo);
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while parsing MediaStatus."+e.toString());
        }
    }

    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }
    
    public LocalParticipantCapabilities getLocalParticipantCapabilities()
    {
        return capabilities;
    }

}
