/*
 * Parses a media status message into identifiers, a nested media status block and an optional
 * local-SIP flag. The nested block is read as a string and parsed again before parseMediaStatus.
 * On a JSON failure it is logged and mediaStatus stays null, but the local-SIP flag is still read
 * afterwards.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.MediaStatus;

import org.json.JSONException;

public class OnComMgMediaStatus extends OnComMgEvent {
    
    final String TAG = getClass().getSimpleName();

    /**
     * Stays false when the message has no localSipUsed key.
     */
    boolean localSipUsed=false;
    private CallIdentifiers callIdentifiers;
    private MediaStatus mediaStatus;

    public OnComMgMediaStatus(OtcJsonObject jsonObject)
    {
        super();
        callIdentifiers=parseCallIdentifiers(jsonObject);

        OtcJsonObject ojo=null;
        try {
            ojo= new OtcJsonObject(jsonObject.getString("mediasStatus"));
            mediaStatus = parseMediaStatus(ojo);
        } catch (JSONException e) {
            OLog.getLogger().error(TAG, "problem while parsing MediaStatus."+e.toString());
        }
        if (jsonObject.has("localSipUsed")) {
            this.localSipUsed=jsonObject.getBoolean("localSipUsed");
        }
    }

    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }
    
    public MediaStatus getMediaStatus()
    {
        return mediaStatus;
    }

    public boolean getLocalSipUsed() 
    {
        return localSipUsed;
    }
}
