/*
 * Carries hunting-group events from the middleware, reached through an OTCDroidGap, to local
 * observers. It subscribes to the created, modified and removed events when constructed, and again
 * whenever the bridge is replaced. mwEventCallback parses the first payload entry of each event
 * and notifies every observer on the UI thread. loginGroup and logoutGroup build a modified-group
 * payload for the current user and feed it through that same callback, so observers see the
 * membership change as if the middleware had reported it.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.HuntingGroup;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.mw_builder.ParticipantBuilder;
import com.lorrero.otc.infra.mw_parser.OnHuntingGroupMgrGroupCreated;
import com.lorrero.otc.infra.mw_parser.OnHuntingGroupMgrGroupModified;
import com.lorrero.otc.infra.mw_parser.OnHuntingGroupMgrGroupRemoved;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuntingGroupProxy extends OtcObservable implements ImwEventCallback
{
	/**
	 * These names must match what the middleware publishes; incoming events are compared ignoring
	 * case.
	 */
	static final String HUNTING_GROUP_MANAGER_NAME  = "huntingGroupManager";
	static final String EVENT_GROUP_CREATED			= "onHuntingGroupMgr_groupCreated";
	static final String EVENT_GROUP_REMOVED			= "onHuntingGroupMgr_groupRemoved";
	static final String EVENT_GROUP_MODIFIED		= "onHuntingGroupMgr_groupModified";	
	
	private final String TAG = "HuntingGroupProxy";
	private OTCDroidGap droidGap;

	
	
	public interface HuntingGroupProxyObserver extends OtcObserver
	{		
		public void onHuntingGroupCreated(OnHuntingGroupMgrGroupCreated group);
		public void onHuntingGroupModified(OnHuntingGroupMgrGroupModified data);
		public void onHuntingGroupRemoved(HuntingGroup group);
	}
	
	
	/**
	 * Subscribes right away, so odg must not be null.
	 */
	public HuntingGroupProxy(OTCDroidGap odg)
	{		
		droidGap = odg ;
		subscribeToEvents();	
	}

	@Override
	public void readyToSubscribeMwEvent() 
	{	
	}

	/**
	 * Call this after the bridge object is replaced, so that subscriptions are made on the new
	 * one.
	 */
	public void proxyChanged(OTCDroidGap odg)
	{
		droidGap = odg ;
		subscribeToEvents();		
	}
	
		
	@Override
	public PluginResult mwEventCallback(String event, JSONObject data) 
	{
		OLog.getLogger().info(TAG, "<From MW>Event: " + event.toString() + " Body: " + data.toString());
		PluginResult myPR;
		JSONArray dataSet;
		try 
		{
			dataSet = new JSONArray(data.getString("data"));
			if (event.equalsIgnoreCase(EVENT_GROUP_CREATED)) 
			{
				JSONObject param = dataSet.getJSONObject(0);
				OnHuntingGroupMgrGroupCreated group = new OnHuntingGroupMgrGroupCreated(param);	
				notifyGroupCreated(group);
			} 
			else if (event.equalsIgnoreCase(EVENT_GROUP_REMOVED)) 
			{
				JSONObject param = dataSet.getJSONObject(0);
				OnHuntingGroupMgrGroupRemoved group = new OnHuntingGroupMgrGroupRemoved(param);
				notifyGroupRemoved(group.getHuntingGroup());
			} 
			else if (event.equalsIgnoreCase(EVENT_GROUP_MODIFIED)) 
			{
				JSONObject param = dataSet.getJSONObject(0);
				OnHuntingGroupMgrGroupModified group = new OnHuntingGroupMgrGroupModified(param);
				notifyGroupModified(group);
			} 
			else 
			{
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: "+ event.toString());
			}
			myPR  = new PluginResult(PluginResult.Status.OK, "");
		} 
		catch (JSONException e) 
		{
			OLog.getLogger().error(TAG, event.toString() + e.toString());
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
		String[] events = { EVENT_GROUP_CREATED, EVENT_GROUP_MODIFIED,
				EVENT_GROUP_REMOVED};
		OLog.getLogger().debug(TAG, "Request subscribeEvent : "+ TextUtils.join(", ", events));
		droidGap.subscribeEvent(HUNTING_GROUP_MANAGER_NAME, events , this);
	}

	/**
	 * Joins the given group with the AGENT role.
	 */
	public void loginGroup(HuntingGroup group)
	{
		sendMembershipChange("AGENT", group);
	}

	/**
	 * Leaves the group the hunting group manager currently holds by sending the role NONE.
	 */
	public void logoutGroup()
	{
		HuntingGroup current = OtcApplication.getHuntingGroupMgr().getCurrentHuntingGroup() ;
		sendMembershipChange("NONE", current);
	}

	/**
	 * Builds {"data": "[{identifier, name, groupType, membersModified:[{participant, roles}]}]"},
	 * with the array serialized as a string. That is the shape mwEventCallback expects, and the
	 * result is dispatched as a groupModified event. A JSONException while building means no event
	 * is dispatched.
	 */
	private void sendMembershipChange(String role, HuntingGroup current)
	{
		try
		{
			JSONObject jsonMember = new JSONObject();
			
			User user = OtcApplication.getInstance().getUser_2();
			jsonMember.put("participant", (new ParticipantBuilder(user)).getJson());
			jsonMember.put("roles", role);
			
			JSONArray jsonMembers = new JSONArray();			
			jsonMembers.put(jsonMember);

			JSONObject  jsonGroup = new JSONObject();
			jsonGroup.put("identifier", current.getId());
			jsonGroup.put("name", current.getName());		
			jsonGroup.put("groupType", current.getType());			
			jsonGroup.put("membersModified", jsonMembers);
			
			
			JSONArray jsonArr = new JSONArray();
			jsonArr.put(jsonGroup);

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("data", jsonArr.toString());
			
			mwEventCallback(
					EVENT_GROUP_MODIFIED, jsonObj);

		}
		catch (JSONException e) 
		{
		}


	}

	private void notifyGroupCreated(final OnHuntingGroupMgrGroupCreated group)
	{
		// Posts one UI-thread task per observer. Every registered observer must implement
		// HuntingGroupProxyObserver, or the cast fails when the task runs.
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					((HuntingGroupProxyObserver)observer).onHuntingGroupCreated(group);
				}
			});

		}
	}	

	/**
	 * Uses the same per-observer UI-thread dispatch as notifyGroupCreated.
	 */
	private void notifyGroupModified(final OnHuntingGroupMgrGroupModified group)
	{
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					((HuntingGroupProxyObserver)observer).onHuntingGroupModified(group);
				}
			});

		}
	}		
	/**
	 * Uses the same per-observer UI-thread dispatch, passing the group taken from the removal
	 * event.
	 */
	private void notifyGroupRemoved(final HuntingGroup group)
	{
		for(final OtcObserver observer : getObservers())
		{
			OtcApplication.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					((HuntingGroupProxyObserver)observer).onHuntingGroupRemoved(group);
				}
			});

		}
	}	
	
}
