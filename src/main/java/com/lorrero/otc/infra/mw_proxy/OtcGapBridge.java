/*
 * Bridges native Android code and JavaScript middleware running in the Cordova WebView. Calls from
 * JavaScript arrive in execute, which picks a branch by action name. These branches start the
 * loader, write to the log, hand event objects to EventRouter's event listeners, start a timed
 * poll loop, or treat any other action as a message name. subscribeEvent sends subscribe calls to
 * JavaScript and registers the native callbacks that later receive those events. pollTask and
 * retryCount are shared by startPolling, pollData, PollTask and onDestroy, which start, count and
 * stop the poll loop on the handler's thread.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.os.Handler;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtcGapBridge extends CordovaPlugin implements OTCDroidGap {

	private static final String TAG = "OTCDroidGap";
	
	private final EventRouter eventRouter;
	private final static long POLL_INTERVAL_MS = 500;
	/**
	 * Works out to 120 * 1000 / 500 = 240 polls, about two minutes at one poll every 500 ms.
	 */
	private final static int MAX_POLLS = (int) (120 * 1000 / POLL_INTERVAL_MS);
	/**
	 * Handler() binds to the Looper of the thread that constructs the plugin, so every PollTask
	 * run happens on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Replaced by each startPolling call and set to null in onDestroy; an old task is stopped
	 * through its cancelled flag.
	 */
	PollTask pollTask = null;
	/**
	 * Counts pollData calls since the last startPolling; compared against MAX_POLLS to end the
	 * loop.
	 */
	private int retryCount;
	private boolean logEnabled;
	
	public OtcGapBridge() {
		OLog.getLogger().verbose(TAG, "<lc> OTCDroidGap constructor");
		eventRouter = new EventRouter();
		OtcApplication.setCordovaPlugin(this);
		logEnabled = true;
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		OLog.getLogger().verbose(TAG, "onMessage(" + id + "," + data + ")");
		
	
        if (id.startsWith("onNativeReady")) {
        }
	    return null;
	}
	
	
	public CordovaWebView getCordovaView() {
		return webView;
	}
	
	/** 
	 * Subscribe to Slim Events by notifying the Slim Tb code with an event set. 
	 * This method also stores the ImwEventCallback object to be able to dispatch events to it.
	 * 
	 * @param eventSet a name of a set of events
	 * @param events the Slim event list belonging to the set of events given by "eventSet" parameter.
	 * @param obs callback to be used to dispatch MW-SLIM events
	 */
	@Override
	public void subscribeEvent(String eventSet, String[] events, ImwEventCallback obs) {
		
		// Sends one window.OTCGap.subscribe call per event before recording listeners; the event
		// set and event names are placed inside single quotes as they are.
		final int length = events.length;
		for(int i=0; i < length; i++)
		{
			OLog.getLogger().info(TAG, "<To MW> window.OTCGap.subscribe('" + eventSet + "', '" + events[i] + "')");
			webView.sendJavascript("window.OTCGap.subscribe('" + eventSet + "', '" + events[i] + "')");
		}
		
		// recordSubscription replaces any earlier array for the same event set, while listeners
		// keep accumulating.
		eventRouter.recordSubscription(eventSet, events);
		eventRouter.addEventListeners(events, obs);
	}
	
	@Override
	public void subscribeMessage(String[] msgs, ImwEventCallback obs) {
		eventRouter.addMessageListeners(msgs, obs);
	}
	
	/**
	 * Manage exchanges with callbacks from JS.
	 *
	 * @param action The same as js function name called.
	 * @param args Javascript is converted into JSONArray object to be usefully used here.
	 * @param callbackContext Cordova attr to be used returning a result to js function caller.
	 * @return always true
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
	{
		PluginResult.Status status = PluginResult.Status.OK;
		
		try {
			// Branches are tested in order: onCordovaInit is an exact, case-insensitive match, and
			// the others match by prefix, so an action such as "logX" takes the log branch.
			// Anything unmatched is dispatched as a message.
			if (action.equalsIgnoreCase("onCordovaInit"))
			{
				OLog.getLogger().verbose(TAG, "OTCDroidGap - execute onCordovaInit");
				
				// Posted to the activity's UI thread because execute may run off it.
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						OtcApplication.getOtcGapLoader().onMiddlewareReady();
					}
				});
			}
			else if (action.startsWith("log"))
			{
				if (logEnabled)
					OLog.getLogger().info(TAG, "<Log From MW> : " + args.getString(0));
			}
			else if (action.startsWith("dispatcherEvent"))
			{
				// Only the first event object of the first non-empty inner array is dispatched,
				// and the early return ends the call. For [[{name:"a"},{name:"b"}]] only "a"
				// reaches a listener. If every inner array is empty, the code falls through to the
				// empty OK result.
				JSONArray argsRet = new JSONArray();
				for(int iterArgs = 0; iterArgs < args.length(); iterArgs++) {
					JSONArray arg = args.getJSONArray(iterArgs);
					JSONObject output = new JSONObject();
					for(int iterArg = 0; iterArg < arg.length(); iterArg++) {
						JSONObject eventObj = arg.getJSONObject(iterArg);
						String name = eventObj.getString("name");
						OLog.getLogger().verbose(TAG, "OTCDroidGap - dispatch: " + action + " & " + name);
						callbackContext.sendPluginResult(eventRouter.dispatchEvent(name, eventObj));
						return true;
					}
				}
			}
			else if (action.startsWith("pollMiddleware")) //Need to be the last action before 'default'
			{
				OLog.getLogger().verbose(TAG, "pollMiddleware");
				// Restarts the poll loop on the UI thread; execute then answers with the empty OK
				// result.
				cordova.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						startPolling();
					}
				});
			}
			else // mw
			{
				// args[0] must be a JSONObject; otherwise the JSONException is logged and the
				// empty OK result is sent instead.
				callbackContext.sendPluginResult(eventRouter.dispatchMessage(action, args.getJSONObject(0)));
				return true;
			}
		} catch (JSONException e) {
			OLog.getLogger().error("OTCDroidGap", "OTCDroidGap execute: " + e.toString());
		}
		
		// Requests 
		callbackContext.sendPluginResult(new PluginResult(status, ""));
		return true;
	}
	
	/**
	 * Maps event and message names to the callbacks registered for them.
	 */
	private class EventRouter {
		String TAG = "OTCDroidProxy";
		// Track listeners for custom events from JS.
	    private final Map<String, List<ImwEventCallback>> eventCallbacks;
	    private final Map<String, List<ImwEventCallback>> messageCallbacks;
	    private final Map<String, String[]> eventSubscriptions;
	    
	    public EventRouter() {
	    	eventCallbacks = new HashMap<String, List<ImwEventCallback>>();
	    	messageCallbacks = new HashMap<String, List<ImwEventCallback>>();
	    	eventSubscriptions = new HashMap<String, String[]>();
	    }
	    
	    /**
	     * Appends obs to each event's list and creates the list on first use; duplicates are not
	     * filtered, so the same obs registered twice appears twice.
	     */
	    public void addEventListeners(String[] events, ImwEventCallback obs) {
	    	String event;
	    	
	    	List<ImwEventCallback> callbacks;
	    	
	    	final int length = events.length;
	    	for (int i=0; i < length; i++) {
		    	event = events[i];
		    	
		    	callbacks = eventCallbacks.get(event);
		    	if (callbacks != null) {
		    		callbacks.add(obs);
		    	} else {
		    		callbacks = new ArrayList<ImwEventCallback>();
			    	callbacks.add(obs);
		    		eventCallbacks.put(event, callbacks);
		    	}
	    	}
	    }
	    
	    public void recordSubscription(String eventSet, String[] events) {
	    	eventSubscriptions.put(eventSet, events);
	    }
	    
	    public void addMessageListeners(String[] msgs, ImwEventCallback obs) {
	    	String msg;
	    	
	    	List<ImwEventCallback> callbacks;
	    	
	    	final int length = msgs.length;
	    	for (int i=0; i < length; i++) {
		    	msg = msgs[i];
		    	
		    	callbacks = messageCallbacks.get(msg);
		    	if (callbacks != null) {
		    		callbacks.add(obs);
		    	} else {
		    		callbacks = new ArrayList<ImwEventCallback>();
			    	callbacks.add(obs);
		    		messageCallbacks.put(msg, callbacks);
		    	}
	    	}
	    }
	    
	    /**
	     * Only the most recently registered callback for a name receives the event, and its
	     * PluginResult is returned. If A and then B subscribe to "x", only B handles "x". An
	     * unknown name logs a warning and yields NO_RESULT.
	     */
	    PluginResult dispatchEvent(String msg, JSONObject params) {
	    	List<ImwEventCallback> callbacks;
	    	
	    	callbacks = eventCallbacks.get(msg);
	    	
	    	if (callbacks != null) {
	    		final int size = callbacks.size();
	    		if (size > 0) {
	    			return callbacks.get(size-1).mwEventCallback(msg, params);
	   			} 
	    	} else {
	    		OLog.getLogger().warn(TAG, "Untreated Event: " + msg.toString());
	    	}
	    	return new PluginResult(PluginResult.Status.NO_RESULT, "");
	    }
	    
	    /**
	     * Follows the same last-registered-wins rule as dispatchEvent, applied to message
	     * listeners.
	     */
	    PluginResult dispatchMessage(String msg, JSONObject params) {
    		List<ImwEventCallback> callbacks;

	    	callbacks = messageCallbacks.get(msg);
	    	
	    	if (callbacks != null) {
	    		final int size = callbacks.size();
	    		if (size > 0) {
    			return callbacks.get(size-1).mwMessageCallback(msg, params);
	    		} 
	    	} else {
	    		OLog.getLogger().warn(TAG, "Untreated Message: " + msg.toString());
	    	}
	    	return new PluginResult(PluginResult.Status.NO_RESULT, "");
	    }
	}

	void startPolling() {
		// The old task is flagged so that a run already queued for it does nothing; a new task
		// then starts with the count reset to zero, and its first poll comes after 500 ms.
		if (pollTask != null) {
			pollTask.cancelled = true;
		}
		
		if (handler != null) {
			handler.removeCallbacksAndMessages(PollTask.class);
		}
		
		pollTask = new PollTask();
		retryCount = 0;
		handler.postDelayed(pollTask, POLL_INTERVAL_MS);
	}
	
	// Returns true if polling should continue
	boolean pollData() {
		OtcApplication.getOtcGapLoader().stringByEvaluatingJavaScriptInOTCGap("JSON.stringify(window.otcPgSrv.getData())");
		
		boolean ret = true;
		if (++retryCount > MAX_POLLS) {
			handler.removeCallbacksAndMessages(PollTask.class);
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Reposts itself every 500 ms while pollData returns true; the cancelled flag lets
	 * startPolling and onDestroy stop a run that is already queued.
	 */
	private class PollTask implements Runnable {
		public boolean cancelled = false;

		@Override
		public void run() {
			if (!cancelled)
				if (pollData()) {
					handler.postDelayed(this, POLL_INTERVAL_MS);
				} else {
					cancelled = true;
				}
		}
	}
	
	
	@Override
	public void onDestroy() {
		OLog.getLogger().debug(TAG, "<lc> onDestroy()");
		
		// Uses the same teardown as startPolling but starts no new task, so no poll runs after
		// destruction.
		if (pollTask != null) {
			pollTask.cancelled = true;
		}
		
		if (handler != null) {
			handler.removeCallbacksAndMessages(PollTask.class);
		}
		
		pollTask = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onPause(boolean multitasking) {
		OLog.getLogger().debug(TAG, "<lc> onPause()");
		super.onPause(multitasking);
	}

	@Override
	public void sendJavascript(String callerClassName, String event) {
		// When the WebView is not ready, the script is dropped without logging.
		if (OtcApplication.isWebViewReady()) {
			OLog.getLogger().info(callerClassName, "<To MW> " + event.toString());
			
			this.getCordovaView().sendJavascript(event);
		}
	}

	@Override
	public void sendJavascript(String callerClassName, String cmd, String event) {
		if (OtcApplication.isWebViewReady()) {
			OLog.getLogger().info(callerClassName, "<To MW> " + event);
			
			this.getCordovaView().sendJavascript(cmd);
		}
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		// Delegates to the host activity's UI thread.
		cordova.getActivity().runOnUiThread(runnable);
	}

}
