/*
 * Connects Java callers to a JavaScript directory search manager. The search methods build
 * statements rooted at window.OTCGap.getRoot().directorySearchManager and send them through the
 * gap. mwEventCallback turns the subscribed event names into observer callbacks posted through
 * OtcApplication.runOnUiThread. Server and local results carry a parsed contact list and the
 * requestId from the payload, while the too-many-results and error events carry nothing. The
 * constructor and proxyChanged both store the gap and register the event list.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.mw_parser.OnDirectorySearchMgrEvent;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryProxy extends OtcObservable implements	ImwEventCallback {

	/**
	 * Each dispatch method casts every registered observer to this interface, so observers that do
	 * not implement it fail with ClassCastException inside the posted Runnable.
	 */
	public	interface DirectoryProxyObserver extends OtcObserver{
		void onDirectorySearchManager_SearchComplete(List<Contact> contacts, String requestId);
		void onDirectorySearchManager_LocalSearchResult(List<Contact> contacts, String requestId);
		void onDirectorySearchManager_SearchTooManyResults();
		void onDirectorySearchManager_ErrorOccurred();
	}

	private final String TAG = this.getClass().getSimpleName();
	private OTCDroidGap gap;

	/**
	 * Serves both as the subscription namespace and as the JavaScript property name that every
	 * command starts from.
	 */
	static final String DIRECTORY_SEARCH_MANAGER = "directorySearchManager";
	static final String EVENT_SEARCH_ON_SERVER_RESULT = "onDirectorySearchMgr_SearchOnServerResult";
	static final String EVENT_SEARCH_ON_LOCAL_RESULT = "onDirectorySearchMgr_SearchOnLocalResult";
	/**
	 * Neither subscribed in subscribeEvents nor matched in mwEventCallback.
	 */
	static final String EVENT_SEARCH_ON_NATIVE_RESULT = "onDirectorySearchMgr_SearchOnNativeResult";
	static final String EVENT_SEARCH_ON_SERVER_TOO_MANY_RESULTS = "onDirectorySearchMgr_SearchOnServerTooManyResults";
	static final String EVENT_DIRECTORY_ERROR_OCCURRED = "onDirectorySearchMgr_ErrorOccurred";

	/**
	 * Re-registers the four event names on the new gap; the old gap's subscriptions are left as
	 * they are.
	 */
	public void proxyChanged(OTCDroidGap gap) {
		this.gap = gap;
		subscribeEvents();
	}

	public DirectoryProxy(OTCDroidGap gap) {
		OLog.getLogger().verbose(TAG, "<lc> " + "DirectoryProxy constructor");
		this.gap = gap;
		subscribeEvents();
	}

	@Override
	public void readyToSubscribeMwEvent() {
	}

	/**
	 * The result events expect "data" to be a string holding a JSON array whose element 0 is the
	 * payload. A JSONException gives NO_RESULT, and every other outcome, including unknown names,
	 * gives OK.
	 */
	@Override
	public PluginResult mwEventCallback(String eventName, JSONObject json) {
		PluginResult result;

		try {
			OLog.getLogger().info(TAG, "<From MW>" + "Event: " + eventName.toString() + " Body: " + json.toString() );
			if (eventName.equalsIgnoreCase(EVENT_SEARCH_ON_SERVER_RESULT)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnDirectorySearchMgrEvent event = new OnDirectorySearchMgrEvent(new OtcJsonObject(jArray.getString(0)));
				dispatchServerSearchResult(event.getContacts(), event.getRequestId());
			} else if (eventName.equalsIgnoreCase(EVENT_SEARCH_ON_LOCAL_RESULT)){
				JSONArray jArray = new JSONArray(json.getString("data"));
				OnDirectorySearchMgrEvent event = new OnDirectorySearchMgrEvent(new OtcJsonObject(jArray.getString(0)));
				dispatchLocalSearchResult(event.getContacts(), event.getRequestId());
			} else if (eventName.equalsIgnoreCase(EVENT_SEARCH_ON_SERVER_TOO_MANY_RESULTS)){
				// This branch and the error branch read nothing from json, so they cannot raise
				// JSONException.
				dispatchTooManyResults();
			} else if (eventName.equalsIgnoreCase(EVENT_DIRECTORY_ERROR_OCCURRED)){
				dispatchDirectoryErrorOccurred();
			} else {
				OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Event: " + eventName.toString());
			}

			result = new PluginResult(PluginResult.Status.OK,"");
		}
		catch (JSONException exception) {
			OLog.getLogger().error(TAG, exception.toString());
			result = new PluginResult(PluginResult.Status.NO_RESULT,"");
		}

		return result;
	}

	/**
	 * Messages are ignored and always acknowledged with OK.
	 */
	@Override
	public PluginResult mwMessageCallback(String msgType, JSONObject json) {
		return new PluginResult(PluginResult.Status.OK,"");
	}

	/**
	 * With name "Ann" and requestId "r1", this sends
	 * window.OTCGap.getRoot().directorySearchManager.searchOnServer({"searchCriteria":{"name":"Ann"}},
	 * "r1"). The catch covers any Exception, so a failure while sending is also only logged.
	 */
	public void startServerSearch(String name, String requestId){
		JSONObject jobj = new JSONObject();
		JSONObject searchCriteria = new JSONObject();
		try {
			searchCriteria.put("name", name);
			jobj.put("searchCriteria", searchCriteria);
			String command = "" + DIRECTORY_SEARCH_MANAGER + ".searchOnServer("
					+ jobj.toString() + ", \"" + requestId + "\")";

			gap.sendJavascript(TAG,"window.OTCGap.getRoot()."+command);
		} catch (Exception e) {
			OLog.getLogger().error(TAG, ""+"startServerSearch : Can't build json object for: "+name);
		}

	}

	/**
	 * Produces the same payload shape as startServerSearch, with the entered text under
	 * searchCriteria.name, but calls searchOnLocal.
	 */
	public void startLocalSearch(String numberEntered, String requestId){
		JSONObject number = new JSONObject();
		JSONObject searchCriteria = new JSONObject();
		try {
			number.put("name", numberEntered);
			searchCriteria.put("searchCriteria", number);
			String command = "" + DIRECTORY_SEARCH_MANAGER +".searchOnLocal("
					+ searchCriteria.toString() + ", \"" + requestId + "\")";

			gap.sendJavascript(TAG, "window.OTCGap.getRoot()."+command);
		} catch (Exception e) {
			OLog.getLogger().error(TAG, ""+"startLocalSearch : Can't build json object for: "+numberEntered);
		}
	}

	public void searchNativeContacts(String numberEntered){
		// quote() escapes the entered text so it stays a single JavaScript string literal
		String address = JSONObject.quote(numberEntered);
		// The second argument is always an empty string, so no caller requestId is passed along.
		String command = DIRECTORY_SEARCH_MANAGER + ".searchNativeContacts(" + address + ",\"\")";
		gap.sendJavascript(TAG, "window.OTCGap.getRoot()."+command);
	}

	/**
	 * Takes the observer list at call time and gives each observer a Runnable via
	 * OtcApplication.runOnUiThread. The same contacts list instance is handed to every observer.
	 * The other dispatch methods follow this pattern.
	 */
	private void dispatchServerSearchResult(final List<Contact> contacts, final String requestId){
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((DirectoryProxyObserver) observer).onDirectorySearchManager_SearchComplete(contacts, requestId);
				}
			});
		}
	}

	private void dispatchLocalSearchResult(final List<Contact> contacts, final String requestId){
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((DirectoryProxyObserver) observer).onDirectorySearchManager_LocalSearchResult(contacts, requestId);
				}
			});
		}
	}

	private void dispatchTooManyResults() {
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((DirectoryProxyObserver) observer).onDirectorySearchManager_SearchTooManyResults();
				}
			});
		}
	}

	private void dispatchDirectoryErrorOccurred() {
		List<? extends OtcObserver> observers = getObservers();
		for (final OtcObserver observer: observers) {
			((OtcApplication) OtcApplication.getInstance()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((DirectoryProxyObserver) observer).onDirectorySearchManager_ErrorOccurred();
				}
			});
		}
	}

	/**
	 * The registered names match exactly the four branches handled in mwEventCallback.
	 */
	private void subscribeEvents(){
		String[] events = {EVENT_SEARCH_ON_SERVER_RESULT, EVENT_SEARCH_ON_LOCAL_RESULT,
				EVENT_SEARCH_ON_SERVER_TOO_MANY_RESULTS, EVENT_DIRECTORY_ERROR_OCCURRED};

		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
		gap.subscribeEvent(DIRECTORY_SEARCH_MANAGER, events, this);
	}

}
