/*
 * Holds the middleware version string, read from the required version key in the constructor. Any
 * read failure propagates to the caller.
 */
package com.lorrero.otc.infra.mw_parser;

import org.json.JSONException;

public class OnConnectionMgrGetMiddlewareVersionSuccess extends OnMiddlewareMgrEvent {
    
    static final String VERSION = "version";

    String middlewareVersion = null;

    public OnConnectionMgrGetMiddlewareVersionSuccess(OtcJsonObject jsonObject) throws JSONException
    {
        super();
        middlewareVersion = jsonObject.getString(VERSION);
    }

    public String getMiddlewareVersion()
    {
        return middlewareVersion;
    }

}
