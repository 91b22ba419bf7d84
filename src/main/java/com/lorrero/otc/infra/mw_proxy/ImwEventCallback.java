/*
 * Contract for receiving middleware events and messages as JSON, each answered with a Cordova
 * PluginResult, plus a subscription-ready hook.
 */
package com.lorrero.otc.infra.mw_proxy;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public interface ImwEventCallback 
{
	public void readyToSubscribeMwEvent();
	public PluginResult mwEventCallback(String event, JSONObject data);	
	public PluginResult mwMessageCallback(String event, JSONObject data);
}
