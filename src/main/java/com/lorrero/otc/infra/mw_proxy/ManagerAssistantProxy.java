/*
 * Relays manager/assistant requests to the JavaScript middleware and carries its events back to
 * local observers. Each request method serializes contacts with ParticipantBuilder and runs a
 * script call on the manager object through OTCDroidGap, passing the caller's callback id. Answers
 * and updates return as subscribed events, which mwEventCallback parses before notifying every
 * observer on the UI thread. The constructor makes the subscriptions, and proxyChanged redoes them
 * when the bridge changes.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.mw_builder.ParticipantBuilder;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnManagerAssitantMgrEvent;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerAssistantProxy extends OtcObservable implements
						ImwEventCallback {
	
	/**
	 * Name of the middleware object, used both for subscriptions and in the generated script path.
	 */
	static final String MANAGER         	= "managerAssistantManager";
	  
    /**
     * Matched ignoring case in mwEventCallback; subscribeToEvents subscribes all five.
     */
    static final String EVENT_FILTERING_LEVEL_UPDATED   = "onManagerAssistantMgr_filteringLevelUpdated";
    static final String EVENT_FILTERING_LEVEL_SUCCESS   = "onManagerAssistantMgr_setFilteringLevelSuccess";
    static final String EVENT_MANAGERS_LIST_UPDATED     = "onManagerAssistantMgr_managersListUpdated";
    static final String EVENT_ASSISTANTS_LIST_UPDATED   = "onManagerAssistantMgr_assistantsListUpdated";
    static final String EVENT_ERROR_OCCURRED            = "onManagerAssistantMgr_ErrorOccurred";
    
    private final String TAG = "ManagerAssistantProxy"; 
    private OTCDroidGap droidGap;
    
	public interface ManagerAssistantProxyObserver extends OtcObserver{
		public void onFilteringLevelUpdate(Contact manager, Contact assistant, ManagerAssistantMgr.FilteringLevel filteringLevel);
		
		public void onFilteringLevelSuccess(String requestId);
		
		public void onErrorOccurred(MwError err);
		
		public void OnManagerListUpdated(Contact assistant, List<Contact> mgrList);
		
		public void OnAssistantListUpdated(Contact manager, List<Contact> asstList);
	}
	
	
	/**
	 * Subscribes immediately, so odg must be non-null.
	 */
	public ManagerAssistantProxy(OTCDroidGap odg) {
		OLog.getLogger().verbose(TAG, "<lc> ManagerAssistantProxy constructor");
		droidGap = odg; 
		subscribeToEvents();
	}
	/**
	 * Call this after the bridge is replaced, so that subscriptions are made on the new one.
	 */
	public void proxyChanged(OTCDroidGap odg) {
		droidGap = odg; 
		subscribeToEvents();
	}

	
	/**
	 * Sends a script such as
	 * window.OTCGap.getRoot().managerAssistantManager.getFilteringLevel({"manager":{...}}, "cb1").
	 * The params JSON is inlined as a literal and the callback id is wrapped in double quotes. If
	 * building the params fails, the error is logged and nothing is sent.
	 */
	public void getFilteringLevel(Contact manager,String pluginResultCallbackId)
	{
		JSONObject paramsJSON = new JSONObject();
		try {
			paramsJSON.put("manager", (new ParticipantBuilder(manager)).getJson());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "GetFilteringLevel: problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}		

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot()."+ MANAGER + ".getFilteringLevel(" +
				paramsJSON.toString() +  ", \"" + pluginResultCallbackId + "\")");

	}
	
	
	/**
	 * filteringLevel is sent as a plain string. The setFilteringLevelSuccess event, which carries
	 * a requestId, reports completion.
	 */
	public void setFilteringLevel(Contact manager, Contact assistant,
			String filteringLevel, String pluginResultCallbackId)
	{
		JSONObject paramsJSON = new JSONObject();
		try {
			paramsJSON.put("manager", (new ParticipantBuilder(manager)).getJson());
			paramsJSON.put("assistant", (new ParticipantBuilder(assistant)).getJson());
			paramsJSON.put("filteringLevel", filteringLevel);		
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "SetFilteringLevel: problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}		

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot()."+ MANAGER + ".setFilteringLevel(" +
				paramsJSON.toString() +  ", \"" + pluginResultCallbackId + "\")");
	}
	
	/**
	 * Asks for the managers of an assistant; the list comes back through the managersListUpdated
	 * event.
	 */
	public void getManagers(Contact assistant, String pluginResultCallbackId)
	{
		JSONObject paramsJSON = new JSONObject();
		try {
			paramsJSON.put("assistant", (new ParticipantBuilder(assistant)).getJson());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "GetManagers: problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}		

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot()."+ MANAGER + ".getManagers(" +
				paramsJSON.toString() +  ", \"" + pluginResultCallbackId + "\")");

	}
	
	/**
	 * Asks for the assistants of a manager; the list comes back through the assistantsListUpdated
	 * event.
	 */
	public void getAssistants(Contact manager, String pluginResultCallbackId)
	{
		JSONObject paramsJSON = new JSONObject();
		try {
			paramsJSON.put("manager", (new ParticipantBuilder(manager)).getJson());
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "GetManagers: problem while building 'params' json structure !! ("+e.toString()+")");
			return;
		}		

		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot()."+ MANAGER + ".getAssistants(" +
				paramsJSON.toString() +  ", \"" + pluginResultCallbackId + "\")");

	}
	
	

	@Override
	public void readyToSubscribeMwEvent()
	{
	}

	@Override
	public PluginResult mwEventCallback(String event, JSONObject data)
	{
		PluginResult myPR;
		JSONArray dataSet;
		try
		{
			OLog.getLogger().info(TAG, "<From MW>Event: " + event.toString() + " Body: " + data.toString());			
			dataSet = new JSONArray(data.getString("data"));
			
			if (event.equalsIgnoreCase(EVENT_FILTERING_LEVEL_UPDATED))
			{	
				OnManagerAssitantMgrEvent fl = new OnManagerAssitantMgrEvent(new OtcJsonObject(dataSet.getString(0)));
				notifyFilteringLevelUpdated( fl.getManager(),
						                                fl.getAssistant(),
						                                fl.getFilteringLevel()
						);
			}
			else if (event.equalsIgnoreCase(EVENT_FILTERING_LEVEL_SUCCESS))
			{	    
				notifyFilteringLevelSuccess( dataSet.getJSONObject(0).getString("requestId"));	
			}	
			else if (event.equalsIgnoreCase(EVENT_MANAGERS_LIST_UPDATED))
			{	    
				OnManagerAssitantMgrEvent fl = new OnManagerAssitantMgrEvent(new OtcJsonObject(dataSet.getString(0)));
				notifyManagerListUpdated( fl.getAssistant(),
						fl.getManagerList()
                     );              	
			}				
			else if (event.equalsIgnoreCase(EVENT_ASSISTANTS_LIST_UPDATED))
			{	    
				OnManagerAssitantMgrEvent fl = new OnManagerAssitantMgrEvent(new OtcJsonObject(dataSet.getString(0)));
				notifyAssistantListUpdated( fl.getManager(),
						                  fl.getAssistantList()
	                     );              	
			}	
			else if (event.equalsIgnoreCase(EVENT_ERROR_OCCURRED))
			{           	
				OnErrorOccured oErr = new OnErrorOccured(new OtcJsonObject(dataSet.getString(0)));
				notifyErrorOccurred(oErr.getError());
			}	
			else
			{
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: "+ event.toString());
			}
			myPR  = new PluginResult(PluginResult.Status.OK, "");
		}
		catch (JSONException e)
		{
			OLog.getLogger().error(TAG, e.toString());
			myPR  = new PluginResult(PluginResult.Status.NO_RESULT, "");
		}
		return myPR;
	}

	@Override
	public PluginResult mwMessageCallback(String event, JSONObject data)
	{
		PluginResult myPR  = new PluginResult(PluginResult.Status.OK, "");
		return myPR;
	}
	
	private void subscribeToEvents() 
	{
		String[] events = {    EVENT_FILTERING_LEVEL_UPDATED,
				EVENT_FILTERING_LEVEL_SUCCESS,
				EVENT_MANAGERS_LIST_UPDATED,
				EVENT_ASSISTANTS_LIST_UPDATED,
				EVENT_ERROR_OCCURRED};
		
		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
		droidGap.subscribeEvent(MANAGER, events , this);
	}
	
	private void notifyFilteringLevelUpdated(final Contact manager, final Contact assistant, final ManagerAssistantMgr.FilteringLevel filteringLevel) {
		// Posts one UI-thread task per observer. Every registered observer must implement
		// ManagerAssistantProxyObserver, or the cast fails when the task runs.
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{					
				@Override
				public void run() 
				{
					((ManagerAssistantProxyObserver)observer).onFilteringLevelUpdate(manager,assistant,filteringLevel);
				}
			});

		}

	}
	/**
	 * Uses the same per-observer UI-thread dispatch, passing the request id from the success
	 * event.
	 */
	private void notifyFilteringLevelSuccess(final String requestId) {
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{					
				@Override
				public void run() 
				{
					((ManagerAssistantProxyObserver)observer).onFilteringLevelSuccess(requestId);
				}
			});

		}
	}
	/**
	 * Uses the same per-observer UI-thread dispatch, passing the parsed middleware error.
	 */
	private void notifyErrorOccurred(final MwError err) {
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{					
				@Override
				public void run() 
				{
					((ManagerAssistantProxyObserver)observer).onErrorOccurred(err);
				}
			});

		}
	}
	/**
	 * Uses the same per-observer UI-thread dispatch, passing the assistant and its manager list.
	 */
	private void notifyManagerListUpdated(final Contact assistant,final List<Contact> managers)
	{
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{					
				@Override
				public void run() 
				{
					((ManagerAssistantProxyObserver)observer).OnManagerListUpdated(assistant, managers);
				}
			});

		}

	}
	/**
	 * Uses the same per-observer UI-thread dispatch, passing the manager and its assistant list.
	 */
	private void notifyAssistantListUpdated(final Contact manager,final List<Contact> assistants)
	{
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{					
				@Override
				public void run() 
				{
					((ManagerAssistantProxyObserver)observer).OnAssistantListUpdated(manager, assistants);
				}
			});

		}

	}
	
}
