/*
 * Connects native Android code to a JavaScript middleware that runs in a Cordova web view, for
 * connection management. The constructor and proxyChanged both subscribe to the middleware's
 * connectManager events and messages through the OTCDroidGap bridge. Incoming events reach
 * mwEventCallback, which parses the JSON "data" array and hands the result to every registered
 * observer on the UI thread. Outgoing commands such as login, logout, keep-alive and version
 * requests are JavaScript strings sent through the same bridge. The bridge and the application
 * object are the state that all methods share.
 */
package com.lorrero.otc.infra.mw_proxy;

import android.content.Context;
import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.ServerInformation;
import com.lorrero.otc.infra.mw_parser.OnConnectionMgrGetMiddlewareVersionSuccess;
import com.lorrero.otc.infra.mw_parser.OnConnectionMgrServerInfoLoaded;
import com.lorrero.otc.infra.mw_parser.OnErrorOccured;
import com.lorrero.otc.infra.mw_parser.OtcJsonObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers are stored by the base observable as OtcObserver and cast to ConnectionProxyObserver
 * inside each notify runnable, so every observer added must implement that interface.
 */
public class ConnectionProxy extends OtcObservable implements ImwEventCallback {
	private final String TAG = "ConnectionProxy";

	public static final String ERROR_AUTHENTICATION_FAILED = "ERROR_AUTHENTICATION_FAILED";
	public static final String ERROR_SERVICE_UNAVAILABLE = "ERROR_SERVICE_UNAVAILABLE";
	public static final String ERROR_SERVICE = "ERROR_SERVICE";
	public static final String ERROR_LOGOUT = "logout";
	public static final String ERROR_UNABLE_TO_CONNECT_TO_SERVER = "ERROR_UNABLE_TO_CONNECT_TO_SERVER";
	public static final String ERROR_LICENSE_REQUIRED = "ERROR_LICENSE_REQUIRED";
	public static final String ERROR_UNEXPECTED = "ERROR_UNEXPECTED";
	public static final String ERROR_BAD_PARAMETER_VALUE = "ERROR_BAD_PARAMETER_VALUE";
	public static final String TIMEOUT = "timeout";
	public static final String SERVER_REACHABLE_AGAIN = "onConnectionMgr_ServerReachable";
	public static final String SERVER_FAILURE_LOCATOR_SERVICE_TAGS = "SERVER_FAILURE_LOCATOR_SERVICE_TAGS";
	public static final String SERVER_FAILURE_FWK_SERVICE_LOGIN = "SERVER_FAILURE_FWK_SERVICE_LOGIN";
	public static final String LOCATOR_SERVICE_TAGS = "LOCATOR_SERVICE_TAGS";
	public static final String REMOTE_LOCATOR_SERVICE_TAGS = "REMOTE_LOCATOR_SERVICE_TAGS";
	public static final String PUBLIC_LOCATOR_SERVICE_TAGS = "PUBLIC_LOCATOR_SERVICE_TAGS";
	public static final String FAILED_TO_LOAD_HISTORY = "FAILED_TO_LOAD_HISTORY";
	public static final String SERVER_FAILURE_UNREACHABLE = "SERVER_FAILURE_UNREACHABLE";
	public static final String FAILED_TO_LOAD_MIDDLEWARE = "Failed to load Middleware";

	/**
	 * Names of events emitted by the middleware's connectManager; mwEventCallback compares them to
	 * the incoming name without regard to case.
	 */
	static final String CONNECT_ERROR_EVENT = "onConnectionMgr_ConnectError";
	static final String SERVER_UNREACHABLE_EVENT = "onConnectionMgr_ServerUnreachable";
	static final String SERVER_REACHABLE_EVENT = "onConnectionMgr_ServerReachable";
	static final String DISCONNECT_EVENT = "onConnectionMgr_Disconnect";
	static final String LOGIN_SUCCESS_EVENT = "onLoginSuccess";
	static final String LOGIN_FAILURE_EVENT = "onLoginFailure";
	static final String ACS_ERROR_EVENT = "onACSError";
	static final String MIDDLEWARE_VERSION_EVENT = "onConnectionMgr_GetMiddlewareVersionSuccess";
	static final String ERROR_OCCURRED_EVENT = "onConnectionMgr_ErrorOccurred";
	static final String SERVERS_INFOS_LOADED_EVENT = "onConnectionMgr_ServersInfosLoaded";
	/**
	 * Key passed with the connect event list so the bridge routes those events to this proxy.
	 */
	static final String CONNECT_MANAGER_KEY = "connectManager";

	static final String CONNECT_SUCCESS_EVENT = "onConnectionMgr_ConnectSuccess";

	/**
	 * Bridge used both for subscriptions and for sending JavaScript; proxyChanged replaces it.
	 */
	private OTCDroidGap droidGap;

	/**
	 * Cast from the constructor's Context, so that context must be the OtcApplication instance;
	 * login reads the user's credentials and server URLs from it.
	 */
	private OtcApplication application;

	/**
	 * Subscribes right away through the given gap, so the gap must be ready to accept
	 * subscriptions when the proxy is built.
	 */
	public ConnectionProxy(Context context, OTCDroidGap gap) {
		super();
		OLog.getLogger().verbose(TAG, "<lc> ConnectionProxy constructor");
		application = (OtcApplication) context;
		this.droidGap = gap;
		subscribetoMW();
	}

	/**
	 * Swaps in the new bridge and subscribes again through it, so middleware events from the new
	 * gap reach this proxy.
	 */
	public void proxyChanged(OTCDroidGap gap) {
		this.droidGap = gap;
		subscribetoMW();
	}

	/**
	 * Left empty because subscription is done eagerly in the constructor and in proxyChanged.
	 */
	@Override
	public void readyToSubscribeMwEvent() {
	}

	/**
	 * Expects message to hold a "data" entry whose string is parsed as a JSON array; only element
	 * 0 is read. A JSONException in any branch stops before an observer is notified and yields
	 * NO_RESULT; any event that parses, handled or not, yields OK.
	 */
	@Override
	public PluginResult mwEventCallback(String event, JSONObject message) {
		PluginResult result;
		try {
			OLog.getLogger().info(TAG, "<From MW>Event: " + event.toString() + " Body: " + message.toString());
			JSONArray datas = new JSONArray(message.getString("data"));
			if (event.equalsIgnoreCase(CONNECT_SUCCESS_EVENT)) {
				JSONObject result2 = datas.getJSONObject(0);
				boolean isReconnect = result2.has("isReconnect") ? result2.getBoolean("isReconnect") : false;
				// ignoreReloadData falls back to isReconnect, e.g. {"isReconnect":true} gives
				// (true, true), {"isReconnect":true,"ignoreReloadData":false} gives (true, false),
				// and {} gives (false, false).
				boolean ignoreReloadData = result2.has("ignoreReloadData") ? result2.getBoolean("ignoreReloadData") : isReconnect;
				notifyLoginSuccess(isReconnect, ignoreReloadData);
			} else if (event.equalsIgnoreCase(CONNECT_ERROR_EVENT)) {
				JSONObject result2 = datas.getJSONObject(0);
				// Missing fields become empty strings rather than throwing, so a sparse error
				// payload still reaches observers.
				String code = result2.has("code") ? result2.getString("code"): "";
				String comment = result2.has("comment") ? result2.getString("comment"): "";
				String source = result2.has("source") ? result2.getString("source") : "";
				notifyConnectError(source, code, comment);
			} else if (event.equalsIgnoreCase(MIDDLEWARE_VERSION_EVENT)) {
				// Element 0 is read as a string and wrapped in OtcJsonObject; the parser class
				// extracts the version from it.
				final OnConnectionMgrGetMiddlewareVersionSuccess mwVersionSuccess = new OnConnectionMgrGetMiddlewareVersionSuccess(
						new OtcJsonObject(datas.getString(0)));
				notifyMiddlewareVersion(mwVersionSuccess.getMiddlewareVersion());
			} else if (event.equalsIgnoreCase(DISCONNECT_EVENT)) {
				JSONObject result2 = datas.getJSONObject(0);
				String code = result2.has("code") ? result2.getString("code") : "";
				String comment = result2.has("comment") ? result2.getString("comment") : "";
				String cause = result2.has("cause") ? result2.getString("cause") : "";
				notifyDisconnect(cause, code, comment);
			} else if (event.equalsIgnoreCase(SERVERS_INFOS_LOADED_EVENT)) {
				OnConnectionMgrServerInfoLoaded serverInfosLoaded = new OnConnectionMgrServerInfoLoaded(
						new OtcJsonObject(datas.getString(0)));
				// The server list comes from element 0 through the parser class and is passed on
				// unchanged.
				notifyInfoLoaded(serverInfosLoaded.getServerInfos());
			} else if (event.equalsIgnoreCase(SERVER_REACHABLE_EVENT)) {
				// Reachable and unreachable events share one observer callback, told apart by the
				// boolean.
				notifyServerReachable(true);
			} else if (event.equalsIgnoreCase(SERVER_UNREACHABLE_EVENT)) {
				notifyServerReachable(false);
			} else if (event.equalsIgnoreCase(ERROR_OCCURRED_EVENT)) {
				OnErrorOccured errorOccured = new OnErrorOccured(new OtcJsonObject(datas.getString(0)));
				// The error object built by OnErrorOccured from element 0 is forwarded as an
				// MwError.
				notifyErrorOccurred(errorOccured.getError());
			} else {
				// Unknown events are only logged and still answered with OK.
				OLog.getLogger().debug(TAG, "OTCDroidGap - Untreated Event: " + event.toString());
			}
			result = new PluginResult(PluginResult.Status.OK, "");
		} catch (JSONException ex) {
			// Parse failures are logged through java.util.logging under the OTCDroidGap class
			// name, not through OLog.
			Logger.getLogger(OTCDroidGap.class.getName()).log(Level.SEVERE, null, ex);
			result = new PluginResult(PluginResult.Status.NO_RESULT, "");
		}

		return result;
	}

	/**
	 * The three known messages are recognised but trigger no action. DISCONNECT_EVENT is
	 * subscribed as a message too, yet it falls into the warning branch here.
	 */
	@Override
	public PluginResult mwMessageCallback(String message, JSONObject datas) {
		OLog.getLogger().verbose(TAG, "dispatchJSEvent: " + message.toString());
		if (message.equalsIgnoreCase(LOGIN_SUCCESS_EVENT)) {

		} else if (message.equalsIgnoreCase(LOGIN_FAILURE_EVENT)) {

		} else if (message.equalsIgnoreCase(ACS_ERROR_EVENT)) {

		} else {
			OLog.getLogger().warn(TAG, "OTCDroidGap - Untreated Message: " + message.toString() + datas.toString());
		}
		return new PluginResult(PluginResult.Status.OK, "");
	}

	private void subscribeConnectEvents() {
		// These eight events match the eight branches of mwEventCallback one to one; a new event
		// needs both an entry here and a branch there.
		final String[] events = { CONNECT_SUCCESS_EVENT,
				CONNECT_ERROR_EVENT,
				MIDDLEWARE_VERSION_EVENT,
				DISCONNECT_EVENT,
				SERVERS_INFOS_LOADED_EVENT,
				SERVER_UNREACHABLE_EVENT,
				SERVER_REACHABLE_EVENT, 
				ERROR_OCCURRED_EVENT,
		};

		OLog.getLogger().debug(TAG, "Request subscribeEvent : " + TextUtils.join(", ", events));
		droidGap.subscribeEvent(CONNECT_MANAGER_KEY, events, this);
	}

	public void setMdwLoggingLevel(int level) {
		// The integer level is placed directly into the JavaScript call on the middleware logger.
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().logger.setLevel("+level+");");
	}

	public void login() {
		// Middleware logging is switched on before the credential check, so it happens even when
		// login returns early.
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().server.enableLog = true;");
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().enableLibLogging(\"logger\");");
		String sendLoginCommand;
		String sendLoginCommandLogs;
		// Nothing is sent when either the login or the password is empty.
		if (application.getUser_2().getOtLogin().isEmpty() || application.getUser_2().getPassword().isEmpty())
			return;
		String theServer = application.getUser_2().getPublicServerUrl();
		// The public server URL is preferred; with public "" and private "p", the server sent is
		// "p".
		if (theServer.isEmpty())
			theServer = application.getUser_2().getPrivateServerUrl();

		// Carries the server and the reverse-login credentials. If a put throws, the error is
		// logged and the partly filled object is still sent.
		JSONObject jsonPublicInfo = new JSONObject();
		try {
			jsonPublicInfo.put("server", theServer);
			jsonPublicInfo.put("username", application.getUser_2().getReverseLogin());
			jsonPublicInfo.put("password", application.getUser_2().getReversePassword());
		} catch (JSONException e) {
			e.printStackTrace();
			OLog.getLogger().verbose(TAG, "Can't set publicInfo JSON Object");
		}
		// Login and password are quoted as JS string literals so that special characters cannot break the script
		sendLoginCommand = "window.OTCGap.getRoot().connectManager.login(" + JSONObject.quote(application.getUser_2().getOtLogin()) + ", "
				+ JSONObject.quote(application.getUser_2().getPassword()) + ", true, " + jsonPublicInfo.toString() + ")";
		// A separate form for the log in which the password is replaced by placeholder text; the
		// bridge receives both forms.
		sendLoginCommandLogs = "window.OTCGap.getRoot().connectManager.login('"
				+ application.getUser_2().getOtLogin() + "', 'Passwd Not displayed', true, "
				+ application.getUser_2().getPublicServerUrl() + ", "
				+ application.getUser_2().getReverseLogin() + "));";
		droidGap.sendJavascript(TAG, sendLoginCommand, sendLoginCommandLogs);
	}

	public void logout() {
		// Asks the middleware to log out; the result comes back as connectManager events.
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().connectManager.logout()");
	}

	public void login_After_GetServers() {
		// Continues the middleware's login sequence through its login_After_GetServers call.
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().connectManager.login_After_GetServers()");
	}

	public void getMiddlewareVersion() {
		// The version comes back asynchronously as MIDDLEWARE_VERSION_EVENT and is handled in
		// mwEventCallback.
		droidGap.sendJavascript(TAG, "window.OTCGap.getRoot().connectManager.getMiddlewareVersion()");
	}

	public void send_onNativeInterface_networkChange() {
		// Dispatches the network-change event into the middleware with a payload of one empty
		// object.
		droidGap.sendJavascript(TAG,"window.OTCGap.getRoot().nativeInterface.dispatch(\"onNativeInterface_networkChange\", [{}]);");
	}
	
	/**
	 * Turns on the middleware's keep-alive in connectManager; disableKeepAlive turns it off.
	 */
	public void enableKeepAlive() {
		droidGap.sendJavascript(TAG,
				"window.OTCGap.getRoot().connectManager.enableKeepAlive()");
	}
	
	public void disableKeepAlive() {
		droidGap.sendJavascript(TAG,
				"window.OTCGap.getRoot().connectManager.disableKeepAlive()");
	}

	/**
	 * Messages are subscribed without the connectManager key and are delivered to
	 * mwMessageCallback.
	 */
	private void subscribeMessageEvents() {
		final String[] messages = { LOGIN_FAILURE_EVENT,
				LOGIN_SUCCESS_EVENT,
				DISCONNECT_EVENT
		};

		OLog.getLogger().debug(TAG, "Request subscribeMessage : " + TextUtils.join(", ", messages));
		droidGap.subscribeMessage(messages, this);
	}

	/*
	 * Notify observer connection method
	 */
	private void notifyLoginSuccess(final boolean isReconnect, final boolean ignoreReloadData) {
		// Each observer gets its own runnable posted to the UI thread, so callbacks run after
		// mwEventCallback has returned and not on the calling thread.
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onLoginSuccess(isReconnect, ignoreReloadData);
				}
			});
		}
	}

	/**
	 * Posts onLogoutSuccess with the cause and code to each observer on the UI thread.
	 */
	private void notifyLogoutSuccess(final String logoutCause, final String logoutCode) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onLogoutSuccess(logoutCause, logoutCode);
				}
			});
		}
	}

	/**
	 * Passes source, code and comment in the same order as the interface's source, code and cause
	 * parameters.
	 */
	private void notifyConnectError(final String source, final String code, final String comment) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onConnectError(source, code, comment);
				}
			});
		}
	}

	/**
	 * Hands the same list instance to every observer.
	 */
	private void notifyInfoLoaded(final List<ServerInformation> serverInfos) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onInfoLoaded(serverInfos);
				}
			});
		}
	}

	/**
	 * Posts the version string to each observer on the UI thread.
	 */
	private void notifyMiddlewareVersion(final String version) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onGetMiddlewareVersionSuccess(version);
				}
			});
		}
	}

	/**
	 * Posts the reachability flag to each observer on the UI thread.
	 */
	private void notifyServerReachable(final boolean reachable) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onServerReachable(reachable);
				}
			});
		}
	}

	/**
	 * Posts the error object to each observer on the UI thread.
	 */
	private void notifyErrorOccurred(final MwError error) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onConnectionMgrErrorOccured(error);
				}
			});
		}
	}

	/**
	 * The cause, code and comment map to the interface's cause, errorCode and errorMessage
	 * parameters.
	 */
	private void notifyDisconnect(final String cause, final String code, final String comment) {
		for (final OtcObserver observer : this.getObservers()) {
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					((ConnectionProxyObserver) observer).onConnectionMgrDisconnect(cause, code, comment);
				}
			});
		}
	}

	/**
	 * Callbacks that every observer of this proxy must implement; notify methods call them on the
	 * UI thread.
	 */
	public interface ConnectionProxyObserver extends OtcObserver {
		public void onLoginSuccess(final boolean isReconnect, final boolean ignoreReloadData);

		public void onLogoutSuccess(final String logoutCause, final String logoutCode);

		public void onConnectError(String source, String code, String cause);

		public void onInfoLoaded(List<ServerInformation> serverInfos);

		public void onGetMiddlewareVersionSuccess(String version);

		public void onServerReachable(boolean reachable);

		public void onConnectionMgrErrorOccured(MwError error);

		public void onConnectionMgrDisconnect(String cause, String errorCode, String errorMessage);

	}

	/**
	 * Subscribes events first, then messages; it is public, so a caller can redo both
	 * subscriptions on the current bridge.
	 */
	public void subscribetoMW() {
		OLog.getLogger().verbose(TAG, "<lc> ConnectionProxy subscribetoMW");
		subscribeConnectEvents();
		subscribeMessageEvents();
	}

}
