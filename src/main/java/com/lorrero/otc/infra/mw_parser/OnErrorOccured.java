/*
 * Builds an MwError from a middleware error message. Diagnostic details inside the optional
 * middleWareInfo object, and the optional calledApi, are copied only when present.
 * category_errorKey, labelKey and requestId are read unconditionally, and any read failure
 * propagates from the constructor.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.MwError;

import org.json.JSONException;
import org.json.JSONObject;

public class OnErrorOccured extends OnMiddlewareMgrEvent {

    private MwError error;

    public OnErrorOccured(OtcJsonObject jsonObject) throws JSONException
    {
        super();
        error = new MwError();
        JSONObject jsonPartObj;

        // Each detail field is checked separately, so a partial middleWareInfo fills only the
        // fields it contains.
        if (jsonObject.has("middleWareInfo"))
        {
            jsonPartObj=jsonObject.getJSONObject("middleWareInfo");
            
            if (jsonPartObj.has("comment"))
            {
                error.setComment(jsonPartObj.getString("comment"));
            }
            if (jsonPartObj.has("className"))
            {
                error.setClassName(jsonPartObj.getString("className"));
            }
            if (jsonPartObj.has("functionName"))
            {
                error.setFunctionName(jsonPartObj.getString("functionName"));
            }
        }
        
        error.setCategoryErrorKey(jsonObject.getString("category_errorKey"));
        error.setLabelKey(jsonObject.getString("labelKey"));
        
        if (jsonObject.has("calledApi"))
        {
            error.setCalledApi(jsonObject.getString("calledApi"));
        }
        error.setRequestId(jsonObject.getString("requestId"));       
    }

    public MwError getError() 
    {
        return error;
    }

    
}
