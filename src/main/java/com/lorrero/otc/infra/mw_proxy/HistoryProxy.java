/*
 * Connects the app's history and offline instant-message screens to a JavaScript middleware
 * reached through OTCDroidGap. Outgoing requests are JavaScript call strings sent with
 * sendJavascript, with ids and types JSON-quoted. Incoming events reach mwEventCallback after
 * subscribeEvents registers them with the gateway. For each recognised event the "data" field is
 * parsed into a WallItem, an IM list or an error, and that result is posted to every registered
 * observer on the UI thread. The constructor and proxyChanged both store the gateway and then
 * subscribe, so a replacement gateway must be passed through proxyChanged to receive events.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.IMItem;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OnHistoryMgrDeleteItem;
import com.lorrero.otc.infra.mw_parser.OnHistoryMgrLoadIMComplete;
import com.lorrero.otc.infra.mw_parser.OnHistoryMgrUpdateItem;
import com.lorrero.otc.infra.mw_parser.OnHistoryMgrnewItem;
import com.lorrero.otc.infra.mw_parser.OnOfflineIMCommunicationItem;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryProxy  extends OtcObservable implements ImwEventCallback{
	
	

	/**
	 * Component names passed to subscribeEvent: history events are registered under historyMgrName
	 * and offline-IM events under communicationManagerName.
	 */
	static final String communicationManagerName = "communicationManager";
	static final String historyMgrName = "historyMgr";
	/**
	 * mwEventCallback matches these event names with equalsIgnoreCase, so a change in letter case
	 * from the middleware still matches.
	 */
	static final String newItemEvent = "onHistoryMgr_newItem";
	static final String updateItemEvent = "onHistoryMgr_updateItem";
	static final String deleteItemEvent = "onHistoryMgr_deleteItem";
	static final String loadCompleteEvent = "onHistoryMgr_loadComplete";
	static final String errorOccurredEvent = "onHistoryManager_ErrorOccurred";
	static final String loadIMsHistoryCompleteEvent = "onHistoryMgr_loadIMsHistoryComplete";

	/**
	 * Offline-IM event names that subscribeEvents registers under the communication manager rather
	 * than the history manager.
	 */
	private final String offlineImCountEvent = "onComMg_offlineImCount";
	private final String offlineImAddedEvent = "onComMg_offlineImAdded";
	private final String offlineImDeletedEvent = "onComMg_offlineImDeleted";
	private final String offlineImUpdatedEvent = "onComMg_offlineImUpdated";
	
	/**
	 * Taken from the runtime class, so a subclass logs under its own name; it is also the first
	 * argument of every sendJavascript call.
	 */
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Carries every outgoing command and every subscription; proxyChanged replaces it.
	 */
	private OTCDroidGap otcDroidGap;
	
	//Proxy Callbacks
	public interface HistoryProxyObserver extends OtcObserver{
		/**
		 * Every callback in this interface runs on the UI thread, because the notify methods post
		 * each call with runOnUiThread.
		 */
		void onWallItemCreated(WallItem wallItem);
		void onWallItemUpdated(WallItem wallItem);
		void onWallItemDeleted(WallItem wallItem);
		void onHistoryMgrLoadFinished();
		/**
		 * Receives the id and the IM list parsed from a loadIMsHistoryComplete event, which
		 * answers loadIMFromHistory.
		 */
		void onGetOldIMSession(String  itemId ,List<IMItem> imList );
		public void onHistoryMgrErrorOccured(MwError error);

	}
	
	/**
	 * Subscribes during construction, so the gateway must be usable before this object is fully
	 * set up.
	 */
	public HistoryProxy(OTCDroidGap otcDroidGap){
		OLog.getLogger().verbose(TAG, "<lc> HistoryProxy constructor");

		this.otcDroidGap = otcDroidGap;
		subscribeEvents();
		initObservers();
	}
	
	/**
	 * Subscribes again on the new gateway; without this call the new gateway would not deliver
	 * history events to this proxy.
	 */
	public void proxyChanged(OTCDroidGap otcDroidGap){
		this.otcDroidGap = otcDroidGap;
		subscribeEvents();
		initObservers();
	}
	/**
	 * get History from MW
	 */
	public void getAllWallItems(){
		// Returns nothing directly; the history arrives later as events handled by
		// mwEventCallback.
		otcDroidGap.sendJavascript(TAG, "window.OTCGap.getRoot().historyMgr.sendHistory()");
	}
	
	/**
	 * Acknowledge displayed history WallItems.
	 * @param wallItems - The acknowledged WallItems.
	 */
	public void acknowledgeWallItems(List<WallItem> wallItems, String historyType){
		// Sends only the item ids, for example ids "a" and "b" give ["a","b"]; an empty list sends
		// []. The list must not be null.
		JSONArray jsonRecords = new JSONArray();
		for(int count=0; count < wallItems.size(); count++){
			jsonRecords.put(wallItems.get(count).getId());
		}
		// JSONObject.quote turns historyType into a valid JavaScript string literal and escapes
		// any quotes inside it.
		otcDroidGap.sendJavascript(TAG, "window.OTCGap.getRoot().historyMgr.acknowledgeHistoryItems(" + jsonRecords.toString() + "," + JSONObject.quote(historyType) + ")");
	}

	public void setIMRead(String id){
	}	
	
	/**
	 * Set IM as read.
	 */
	public void setIMRead(String id, String type){
		// Read state for offline IMs belongs to the communication manager, not to historyMgr.
		otcDroidGap.sendJavascript(TAG, "window.OTCGap.getRoot().communicationManager.setOfflineImRead(" + JSONObject.quote(id) + "," + JSONObject.quote(type) + ")");
	}	
	
	/**
	 * Set IM as deleted.
	 */
	public void deleteOfflineIM(String id, String type){
		otcDroidGap.sendJavascript(TAG, "window.OTCGap.getRoot().communicationManager.deleteOfflineIm(" + JSONObject.quote(id) + "," + JSONObject.quote(type) + ")");
	}
	
	public void loadIMFromHistory(String contactIdentifier){
		// The loaded messages come back in a loadIMsHistoryComplete event and reach observers
		// through onGetOldIMSession.
		otcDroidGap.sendJavascript(TAG, "window.OTCGap.getRoot().historyMgr.loadInstantMessagesFromHistory(" + JSONObject.quote(contactIdentifier) + ")");
	}
	
	/**
	 * Delete WallItems.
	 * @param wallItems - The deleted WallItems.
	 */
	public void deleteLogs(List<WallItem> wallItems, String historyType, boolean isAll){
		// When isAll is true the ids are skipped and an empty array is sent with deleteAll true. A
		// null list with isAll false also sends an empty array.
		JSONArray recordsArray = new JSONArray();
		if(!isAll){
			if(wallItems != null){
				for(int count=0; count < wallItems.size(); count++){
					recordsArray.put(wallItems.get(count).getId());
				}
			}
		}
		JSONObject myObject = new JSONObject();
		try {
			// For example, ids 7 and 9 with isAll false build
			// {"recordIdArray":[7,9],"deleteAll":false}.
			myObject.put("recordIdArray",recordsArray);
			myObject.put("deleteAll",isAll);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building delete logs!! (" + e.toString() + ")");
			// If the payload cannot be built, nothing is sent to the middleware.
			return;
		}
		String command= "window.OTCGap.getRoot().historyMgr.deleteElementsInHistory(" + myObject.toString() + "," + JSONObject.quote(historyType) + ")";
		otcDroidGap.sendJavascript(TAG, command);
	}
	
	// ---------------- ON EVENT -------------- //
	@Override
	public void readyToSubscribeMwEvent() {
		//Do nothing
	}
	
	/**
	 * Handles an event received from the MW
	 * @return PluginResult
	 */
	@Override
	public PluginResult mwEventCallback(String action, JSONObject data) {
		PluginResult pluginResult = null;
		try {
			OLog.getLogger().info(TAG, "<From MW>Event: " + action.toString() + " Body: " + data.toString());
			WallItem wallItem = null;
			JSONArray arrayData = null;
			// Each payload branch reads data["data"] as the text of a JSON array and parses only
			// element 0. A missing key or malformed text throws JSONException, which is caught
			// below.
			if ( action.equalsIgnoreCase (newItemEvent) ) {
				arrayData = new JSONArray(data.getString("data"));
				OnHistoryMgrnewItem onHistoryMgrnewItem = new OnHistoryMgrnewItem(new OtcJsonObject(arrayData.getString(0)));
				wallItem = onHistoryMgrnewItem.getWallItem();
				// A parser that returns no WallItem suppresses the notification.
				if (wallItem != null){
					notifyWallItemCreated(wallItem);
				}
			} else if ( action.equalsIgnoreCase (updateItemEvent) ) {
				arrayData = new JSONArray(data.getString("data"));
				OnHistoryMgrUpdateItem onHistoryMgrUpdateItem = new OnHistoryMgrUpdateItem(new OtcJsonObject(arrayData.getString(0)));
				wallItem = onHistoryMgrUpdateItem.getWallItem();
				if (wallItem != null){
					notifyWallItemUpdated(wallItem);
				}
			} else if ( action.equalsIgnoreCase (deleteItemEvent) ) {
				arrayData = new JSONArray(data.getString("data"));
				OnHistoryMgrDeleteItem onHistoryMgrDeleteItem = new OnHistoryMgrDeleteItem(new OtcJsonObject(arrayData.getString(0)));
				wallItem = onHistoryMgrDeleteItem.getWallItem();
				if (wallItem != null){
					notifyWallItemDeleted(wallItem);
				}
			} else if ( action.equalsIgnoreCase (loadCompleteEvent) ){
				notifyHistoryLoadFinished();
			} else if( action.equalsIgnoreCase (loadIMsHistoryCompleteEvent) ){
				arrayData = new JSONArray(data.getString("data"));
				OnHistoryMgrLoadIMComplete onHistoryMgrLoadIMComplete=new OnHistoryMgrLoadIMComplete(new OtcJsonObject (arrayData.getString(0)));
				if (onHistoryMgrLoadIMComplete!=null){
					notifyOldIMSession(onHistoryMgrLoadIMComplete.getId(), onHistoryMgrLoadIMComplete.getAllIMs());
				}
			} else if ( action.equalsIgnoreCase (offlineImAddedEvent) ) {
				arrayData = new JSONArray(data.getString("data"));
				OnOfflineIMCommunicationItem onOfflineIMCommunicationItem = new OnOfflineIMCommunicationItem(new OtcJsonObject(arrayData.getString(0)));
				if (onOfflineIMCommunicationItem != null){
					// An offline IM that is added is flagged as missed before the creation
					// notification; the update branch below clears that flag.
					onOfflineIMCommunicationItem.getIMWallItem().setMissed(true);
					notifyWallItemCreated(onOfflineIMCommunicationItem.getIMWallItem());
				}
			} else if ( action.equalsIgnoreCase (offlineImDeletedEvent) ) {
				// Deletion passes the parsed item on without changing its missed flag.
				arrayData = new JSONArray(data.getString("data"));
				OnOfflineIMCommunicationItem onOfflineIMCommunicationItem = new OnOfflineIMCommunicationItem(new OtcJsonObject(arrayData.getString(0)));
				if (onOfflineIMCommunicationItem != null){
					notifyWallItemDeleted(onOfflineIMCommunicationItem.getIMWallItem());
				}
			} else if ( action.equalsIgnoreCase (offlineImUpdatedEvent) ) {
				arrayData = new JSONArray(data.getString("data"));
				OnOfflineIMCommunicationItem onOfflineIMCommunicationItem = new OnOfflineIMCommunicationItem(new OtcJsonObject(arrayData.getString(0)));
				if (onOfflineIMCommunicationItem != null){
					onOfflineIMCommunicationItem.getIMWallItem().setMissed(false);
					notifyWallItemUpdated(onOfflineIMCommunicationItem.getIMWallItem());
				}
			} else if ( action.equalsIgnoreCase (errorOccurredEvent) ){
				arrayData = new JSONArray(data.getString("data"));
				OnErrorOccured onErrorOccured = new OnErrorOccured(new OtcJsonObject(arrayData.getString(0)));
				notifyErrorOccurred(onErrorOccured.getError());
			}else{
          	// Unknown events are only logged and still answer OK.
          	OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: "+action.toString());
			}
			// OK is returned for every handled or unknown event that parsed without a
			// JSONException.
			pluginResult = new PluginResult(PluginResult.Status.OK,"");
		} catch (final JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
			// Only JSONException is caught here; other runtime exceptions from the parsers
			// propagate to the caller.
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT,"");
		}
		return pluginResult;
	}
	
	/**
	 * Handles a message received from the MW; nothing to do here
	 * @return PluginResult
	 */
	@Override
	public PluginResult mwMessageCallback(String remoteId, JSONObject data) {
		// Direct middleware messages are acknowledged with OK and otherwise ignored.
		return new PluginResult(PluginResult.Status.OK,"");
	}	

	
	//---------------- METHOD -------------- //
	
	private void subscribeEvents(){
		// Request subscription of HistoryMgr event to the MW
		String[] events = { loadCompleteEvent,
				newItemEvent,
				updateItemEvent,
				deleteItemEvent,
				loadIMsHistoryCompleteEvent,
				errorOccurredEvent};
		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
		// Registers this object as the callback, so the six history events arrive at
		// mwEventCallback.
		otcDroidGap.subscribeEvent(historyMgrName, events, this);
		String[] events2 = { offlineImAddedEvent,
				offlineImDeletedEvent,
				offlineImUpdatedEvent};
		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events2));
		// A second subscription covers the three offline-IM events that come from the
		// communication manager.
		otcDroidGap.subscribeEvent(communicationManagerName, events2, this);
	}
	
	private void initObservers() {
	}

	//---------------- NOTIFY -------------- //
	
	// Send the received event to each observer on the UI thread //
	private void notifyWallItemCreated(final WallItem wallItem) {
		// One Runnable is posted per observer. The observer list is read on the calling thread, so
		// an observer removed after posting still receives the queued call.
		for (final OtcObserver finalObs:getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((HistoryProxyObserver)finalObs).onWallItemCreated(wallItem);
				}
			});
	}

	/**
	 * Same posting pattern as creation; each observer must implement HistoryProxyObserver or the
	 * cast fails on the UI thread.
	 */
	private void notifyWallItemUpdated(final WallItem wallItem) {
		for (final OtcObserver finalObs:getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((HistoryProxyObserver)finalObs).onWallItemUpdated(wallItem);
				}
			});
	}

	/**
	 * Posts the deletion, including offline-IM deletions, to each observer on the UI thread.
	 */
	private void notifyWallItemDeleted(final WallItem wallItem) {
		for (final OtcObserver finalObs:getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((HistoryProxyObserver)finalObs).onWallItemDeleted(wallItem);
				}
			});
	}

	/**
	 * Posts a load-finished signal with no arguments to each observer.
	 */
	private void notifyHistoryLoadFinished(){
		for (final OtcObserver finalObs:getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((HistoryProxyObserver)finalObs).onHistoryMgrLoadFinished();
				}
			});
	}
	
	/**
	 * itemId and imList are captured as final so the posted Runnable can use them after this
	 * method returns.
	 */
	private void notifyOldIMSession(final String  itemId ,final List<IMItem> imList){
		for (final OtcObserver finalObs:getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((HistoryProxyObserver)finalObs).onGetOldIMSession(itemId, imList);
				}
			});
	}
	
	/**
	 * The error is forwarded as parsed and is not checked for null.
	 */
	private void notifyErrorOccurred(final MwError error){
		for (final OtcObserver finalObs:getObservers())
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((HistoryProxyObserver)finalObs).onHistoryMgrErrorOccured(error);
				}
			});
	}

}
