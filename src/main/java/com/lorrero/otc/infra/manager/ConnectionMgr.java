/*
 * Runs login and logout against a middleware connection proxy and passes each outcome to
 * registered observers. login() arms a timeout, marks a login as ongoing and asks the proxy to log
 * in. Success, error and disconnect callbacks from the proxy clear that flag, cancel timers, store
 * a login status in the user settings and fan the event out through the notify helpers. When the
 * server list arrives, each distinct server not yet joinable is probed with a background HTTP(S)
 * request, and the proxy is told to continue login only once all are joinable. While a login runs,
 * a handler-driven loop also rereads network info on one background thread.
 */
package com.lorrero.otc.infra.manager;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.ServerInformation;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.ConnectionProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.ssl.SSLUtil;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

public class ConnectionMgr extends OtcObservable implements WallMgr.WallMgrObserver,
		ConnectionProxy.ConnectionProxyObserver {

	private final String TAG = getClass().getSimpleName();

	// mdw logs verbosity
	public static final int LEVEL_FATAL = 1;
	public static final int LEVEL_ERROR = 2;
	public static final int LEVEL_WARNING = 3;
	public static final int LEVEL_INFO = 4;
	public static final int LEVEL_DEBUG = 5;

	/**
	 * 3 * 60 * 1000 = 180000 ms. It is armed on login success and cancelled by onWallLoaded or
	 * logout. When it fires, the runnable only logs an error.
	 */
	private final long Wall_Load_TimeOut = 3 * 60 * 1000; // 3 min. //=if no
															// "loadComplete"
															// event have been
															// received after
															// this time

	private ConnectionProxy connectionProxy;
	/**
	 * serverList keeps the list as received, duplicates included, and getServerInformation
	 * searches it. uniqueServerList keeps the first of each set of equal entries and is what the
	 * joinability probes walk. Both are null until onInfoLoaded runs and again after reset.
	 */
	private List<ServerInformation> serverList;
	private List<ServerInformation> uniqueServerList;
	/**
	 * True from login() or forceLogin() until success, a connect error or logout. While it is
	 * true, logout events are not forwarded and reachability callbacks end the attempt as connect
	 * errors.
	 */
	private boolean loginOngoing = false;
	private String middlewareVersion = "?";
	/**
	 * Starts at LEVEL_WARNING (3). It is pushed to the proxy on every login, and at once by
	 * setMdwLoggingLevel when a proxy is set.
	 */
	private int mdwLoggingLevel = LEVEL_WARNING;
	private final String acsName = "Teamwork ACS";
	private final String keepAliveErrorKey = "KEEPALIVE_ERROR";
	/**
	 * Created with new Handler(), so each binds to the Looper of the thread that creates it.
	 */
	Handler loginTimeoutHandler;
	Handler wallLoadTimeoutHandler;

	public ConnectionMgr() {
		OLog.getLogger().verbose(TAG, "<lc><c> ConnectionMgr constructor");
		init();
		initWifiLevelReader();
	}

	public void reset() {
		OLog.getLogger().verbose(TAG, "<c> reset");

		init();
	}

	/**
	 * Clears only the flag and the server lists; the proxy, observers and any pending timers are
	 * left as they are.
	 */
	private void init() {
		loginOngoing = false;
		serverList = null;
		uniqueServerList = null;
	}

	/**
	 * The manager registers as observer before requesting the version, so the reply reaches
	 * onGetMiddlewareVersionSuccess, which stores it and forwards it.
	 */
	public void setProxy(ConnectionProxy connectionProxy) {
		this.connectionProxy = connectionProxy;
		this.connectionProxy.addObserver(this);
		this.connectionProxy.getMiddlewareVersion();
	}

	public void setWallMgr(WallMgr wallMgr) {
		wallMgr.addObserver(this);
	}

	@Override
	public boolean equals(OtcObserver obs) {
		return (this == obs);
	}

	// / ------ Observer implementations

	public void onLoginSuccess(boolean autoLogin, boolean viaLocalServer) {
		OLog.getLogger().verbose(TAG, "<lc><c> onLoginSuccess()");
		// Login status 1 is what loginIfNotDone treats as already logged in.
		OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(1);
		loginOngoing = false;
		// stop login timeout timer
		if (loginTimeoutHandler != null)
			loginTimeoutHandler.removeCallbacks(loginTimeoutRunnable);

		// A fresh handler is made on each success; the earlier one is not cancelled here.
		wallLoadTimeoutHandler = new Handler();
		wallLoadTimeoutHandler.postDelayed(wallLoadTimeoutRunnable, Wall_Load_TimeOut);

		notifyLoginSuccess(autoLogin);
		synchronized (this) {
			// Setting the countdown to 0 ends the wifi polling loop: the next read decrements it
			// to -1, which is not above 0, so nothing is rescheduled.
			wifiReadCountdown = 0;
		}
	}

	public void onLogoutSuccess(String errorKey, String comment) {
		OLog.getLogger().verbose(TAG, "<lc><c> onLogoutSuccess()");
		OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(0);
		// A logout that arrives while a login is in progress is recorded in the settings but not
		// sent to observers.
		if (!loginOngoing)
			notifyLogoutSuccess(errorKey, comment);
	}

	public void onGetMiddlewareVersionSuccess(String version) {
		middlewareVersion = version;
		notifyMiddlewareVersion(version);
	}

	public void onInfoLoaded(List<ServerInformation> serverList) {
		OLog.getLogger().info(TAG, "<c> onInfoLoaded() : " + serverList.size() + " servers)");
		this.serverList = serverList;
		this.uniqueServerList = new ArrayList<ServerInformation>();

		// contains relies on ServerInformation.equals, so for [A, B, A2] where A2 equals A the
		// result is [A, B].
		for (ServerInformation server : serverList) {
			if (!uniqueServerList.contains(server))
				uniqueServerList.add(server);
		}
		joinAllServerForCertificateAcceptation();

	}

	public void onServerReachable(boolean reachable) {
		OLog.getLogger().info(TAG, "<c> onServerReachable() loginOngoing: " + loginOngoing + " state = " + reachable);

		// With no login in progress, a reachable server starts a new login and observers hear of a
		// retry; an unreachable one is ignored. During a login, either answer ends the attempt
		// through onConnectError, with a key naming the result.
		if (!loginOngoing) {
			if (reachable) {
				login();
				notifyLoginRetried();
			}
		} else {

			if (reachable) {
				onConnectError("", "onConnectionMgr_ServerReachable", "");
			} else {
				onConnectError("", "SERVER_FAILURE_UNREACHABLE", "");
			}

		}
	}

	public void onWallUpdated(WallItem shortcut) {

	}

	public void onWallComplete() {

	}

	public void onWallLoaded() {
		OLog.getLogger().verbose(TAG, "<c> onWallLoaded()");
		if (wallLoadTimeoutHandler != null)
			wallLoadTimeoutHandler.removeCallbacks(wallLoadTimeoutRunnable);
	}

	public void onWallErrorOccured(String errorMsg) {
	}

	public void onConnectError(String errorDetail, String errorKey, String comment) {
		OLog.getLogger().error(TAG, "<lc><c> onConnectError(" + errorDetail + ", " + errorKey + ")");
		// Clearing the flag first means only the first error of an attempt is forwarded; later
		// errors, including a late timeout, are dropped.
		if (loginOngoing) {
			loginOngoing = false;
			OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(2);
			notifyConnectError(errorDetail, errorKey, comment);
		}
	}

	public void onConnectionMgrErrorOccured(MwError mwError) {
		String errorMsg = mwError.getCategoryErrorKey() + ":" + mwError.getComment();
		OLog.getLogger().error(TAG, "<c> onConnectionMgrErrorOccured" + mwError.toString());
		notifyConnectionMgrErrorOccured(errorMsg);
	}

	public void onConnectionMgrDisconnect(String Cause, String code, String comment) {
		String errorMsg = Cause;
		OLog.getLogger().warn(TAG,
				"<c> onConnectionMgrDisconnect Cause: " + Cause + "code: " + code + " comment: " + comment);
		// The disconnect is handled first as a logout, which sets status 0 and notifies observers
		// unless a login is ongoing.
		onLogoutSuccess(Cause, comment);

		if (Cause.equalsIgnoreCase("ACS_BREAKDOWN")) {
			errorMsg = OtcApplication.getInstance().getString(R.string.connection_lost_with_server);
		} else if (Cause.equalsIgnoreCase("ICS_BREAKDOWN")) {
			errorMsg = OtcApplication.getInstance().getString(R.string.connection_lost_with_server);
		} else if (Cause.equalsIgnoreCase("LOGOUT")) {
			errorMsg = OtcApplication.getInstance().getString(R.string.logged_out);
		} else {
			// Only causes other than ACS_BREAKDOWN, ICS_BREAKDOWN and LOGOUT reach observers, as a
			// message joining cause, comment and code.
			errorMsg = "Connection Problem" +" cause: "+ Cause +" comment: "+ comment +" code: "+ code;

			notifyConnectionMgrErrorOccured(errorMsg);
		}
	}

	// /////////////////////////////////////////////////////

	/** Send login when offline or unable to connect to the server */
	public void loginWhenMwReady() {
		OLog.getLogger().verbose(TAG, "<c> loginWhenMwReady()");
		// Status 2 is set by onConnectError, so this lets a new attempt start after a failed one
		// even when the ongoing flag has not been cleared.
		if (OtcApplication.getInstance().getUser_2().getConfigAvailability()
				&& (!loginOngoing || OtcApplication.getInstance().getUser_2().getSettings()
						.getLoginStatus() == 2)) {
			login();
		}
	}

	public void loginIfNotDone() {
		OLog.getLogger().verbose(TAG, "<c> loginIfNotDone()");
		if (OtcApplication.getInstance().getUser_2().getConfigAvailability()
				&& !loginOngoing
				&& OtcApplication.getInstance().getUser_2().getSettings()
						.getLoginStatus() != 1) {
			// ready to be (re)connected
			login();
		}else{
			// When no login is needed, the probes are run again, so servers still pending can
			// unlock login continuation.
			joinAllServerForCertificateAcceptation();
		}

	}

	public void logout() {
		OLog.getLogger().verbose(TAG, "<c> logout()");
		// The flag is cleared before proxy.logout, so the logout callback that follows is
		// forwarded to observers.
		loginOngoing = false;
		if (connectionProxy != null)
			connectionProxy.logout();

		// disable login timeout timer
		if (loginTimeoutHandler != null)
			loginTimeoutHandler.removeCallbacks(loginTimeoutRunnable);

		// disable wall load timeout timer
		if (wallLoadTimeoutHandler != null)
			wallLoadTimeoutHandler.removeCallbacks(wallLoadTimeoutRunnable);
	}

	public void enableKeepAlive() {
		if (connectionProxy != null)
			connectionProxy.enableKeepAlive();
	}

	public void disableKeepAlive() {
		if (connectionProxy != null)
			connectionProxy.disableKeepAlive();
	}

	private void allowLoginAfterGetServers() {
		OLog.getLogger().verbose(TAG, "<c> allowMWToContinueLogin() ; call login_After_GetServers()");
		// This can run more than once per server list, once from
		// joinAllServerForCertificateAcceptation and once from each probe that completes the set.
		connectionProxy.login_After_GetServers();
	}

	public String getMiddlewareVersion() {
		return middlewareVersion;
	}

	/** Send NetworkChange to middleware */
	public void send_onNativeInterface_networkChange() {
		if (connectionProxy != null) {
			// The proxy call is posted to the UI thread whatever thread calls this method.
			OtcApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionProxy.send_onNativeInterface_networkChange();
				}
			});
		}
	}
	
	

	public ConnectionProxy getConnectionProxy() {
		return connectionProxy;
	}

	public ServerInformation getServerInformation(String serviceName) {

		ServerInformation serverInformation = null;
		// Returns the first case-insensitive service name match, or null. serverList must already
		// be loaded, because iterating a null list throws NullPointerException.
		for (ServerInformation info : serverList) {
			if (info.getServiceName().equalsIgnoreCase(serviceName)) {
				serverInformation = info;
				break;
			}
		}
		return serverInformation;
	}

	//
	// ///////////////////////////////////////////// Observers
	//
	public interface ConnectionMgrObserver extends OtcObserver {
		public void onLoginSuccess(boolean autoLogin);

		public void onConnectError(String errorDetail, String errorKey, String comment);

		public void onLogoutSuccess(String errorKey, String comment);

		public void onLoginRetried();

		public void onReconnectSuccess();

		public void onGetMiddlewareVersionSuccess(String version);

		public void onGetMiddlewareVersionError();

		public void onConnectionMgrErrorOccured(String errorMsg);

	}

	// ///////////////////////////////////////////////
	// private call

	private final Runnable loginTimeoutRunnable = new Runnable() {
		public void run() {
			OLog.getLogger().error(TAG, "<c> login time out: MW is not loaded.");
			// TAG is passed as the error detail. Because onConnectError ignores calls outside a
			// login, a timeout that fires after success has no effect.
			onConnectError(TAG, "ERROR_UNABLE_TO_CONNECT_TO_SERVER", "");
		}
	};

	private final Runnable wallLoadTimeoutRunnable = new Runnable() {
		public void run() {
			OLog.getLogger().error(TAG,
					"<c> onWallLoaded timeout: MW did not sent all 3 'loadComplete' events. (VM - meeting - history)");
		}
	};

	private void login() {
		OLog.getLogger().verbose(TAG, "<c> login()");

		// removeCallbacksAndMessages(null) drops any earlier pending timeout, so only one is
		// armed. The delay is 5 * 60 * 1000 = 300000 ms.
		if (loginTimeoutHandler == null)
			loginTimeoutHandler = new Handler();
		else
			loginTimeoutHandler.removeCallbacksAndMessages(null);
		loginTimeoutHandler.postDelayed(loginTimeoutRunnable, 5 * 60 * 1000); // wait
																				// for
																				// 5
																				// min
																				// max
		loginOngoing = true;

		connectionProxy.login();
		OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(3);
		connectionProxy.setMdwLoggingLevel(mdwLoggingLevel);
		
		// refresh signal level during login
		wifiReadCountdown = 12;
		if (wifiLevelHandler.sendEmptyMessageDelayed(0, 1000) == false) {
			OLog.getLogger().info(TAG, "[ConnectionMgr:login] send failure");
		}
		
		SSLUtil.getSecurityContext().getSslContext();
	}

	/**
	 * Same sequence as login() but with a 60000 ms timeout, and without the wifi polling or the
	 * SSL context call.
	 */
	public void forceLogin() {
		OLog.getLogger().verbose(TAG, "<c> forceLogin()");

		if (loginTimeoutHandler == null)
			loginTimeoutHandler = new Handler();
		else
			loginTimeoutHandler.removeCallbacksAndMessages(null);
		loginTimeoutHandler.postDelayed(loginTimeoutRunnable, 60 * 1000); // wait for 1 min max
		loginOngoing = true;

		connectionProxy.login();
		OtcApplication.getInstance().getUser_2().getSettings().setLoginStatus(3);
		connectionProxy.setMdwLoggingLevel(mdwLoggingLevel);
	}

	public void setMdwLoggingLevel(int level) {
		OLog.getLogger().info(TAG, "middleware logging level changed to " + level);
		mdwLoggingLevel = level;
		if (connectionProxy != null)
			connectionProxy.setMdwLoggingLevel(level);
	}

	private void notifyLoginSuccess(boolean autoLogin) {
		// Each notify helper casts every observer to ConnectionMgrObserver, so an observer of any
		// other type throws ClassCastException here.
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onLoginSuccess(autoLogin);
		}
	}

	private void notifyConnectError(String errorDetail, String errorKey, String comment) {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onConnectError(errorDetail, errorKey , comment);
		}

	}

	private void notifyLogoutSuccess(String errorKey, String comment) {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onLogoutSuccess(errorKey, comment);
		}
	}

	private void notifyMiddlewareVersion(String version) {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onGetMiddlewareVersionSuccess(version);
		}
	}

	private void notifyMiddlewareVersionError() {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onGetMiddlewareVersionError();
		}
	}

	private void notifyLoginRetried() {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onLoginRetried();
		}
	}

	private void notifyReconnectSuccess() {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onReconnectSuccess();
		}
	}

	private void notifyConnectionMgrErrorOccured(String errorMsg) {
		for (OtcObserver obs : getObservers()) {
			((ConnectionMgrObserver) obs).onConnectionMgrErrorOccured(errorMsg);
		}
	}

	///Doing Connectivity check for server Certificate Acceptance
	private void markServerJoinable(ServerInformation serverInfo) {
		// Every unique entry whose hostname matches is marked, even if its port or protocol
		// differs. Joinability is then ANDed over the whole list. Example: with [h1:80, h1:443,
		// h2], a successful probe of h1:80 marks both h1 entries, but h2 still blocks
		// continuation.
		boolean mwCanContinueLogin = true;
		if(serverInfo != null){
			for (ServerInformation info : uniqueServerList) {
				if(info !=null && info.getHostname().equals(serverInfo.getHostname())){
					info.setJoinable(true);
				}
				mwCanContinueLogin = mwCanContinueLogin && info.isJoinable();
			}
			if(mwCanContinueLogin)
				allowLoginAfterGetServers();
			}
	}
	
	public void joinAllServerForCertificateAcceptation() {
		OLog.getLogger().verbose(TAG, "<c> joinAllServerForCertificateAcceptation()");
		if (uniqueServerList != null) {
			boolean mwCanContinueLogin = true;
			// Each entry not yet joinable gets its own probe task. An empty list, or one where
			// every entry is already joinable, continues login at once.
			for (ServerInformation info : uniqueServerList) {
				if (!info.isJoinable()) {
					mwCanContinueLogin = false;
					ConnectivityCheckTask connecitivityCheckTask = new ConnectivityCheckTask(info);
					// The empty-string argument is not read; the task works from its serverInfo.
					connecitivityCheckTask.execute(new String[] { "" });
				}
			}
			
			if(mwCanContinueLogin)
				allowLoginAfterGetServers();
		}
	}

	
	/* SERVER CONNECTIVITY CHECK ASYNC TASK */
	private class ConnectivityCheckTask extends AsyncTask {

		ServerInformation serverInfo;

		@Override
		protected Object doInBackground(Object[] params) {
			return checkConnectivity((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			handleConnectivityResult((Integer) result);
		}

		public ConnectivityCheckTask(ServerInformation serverInfo) {
			this.serverInfo = serverInfo;
		}

		/**
		 * Returns 1 or 0, and only 1 marks the server joinable. Any HTTP response, a malformed URL
		 * or a generic exception gives 1. An SSL handshake failure or an unknown host gives 0.
		 */
		protected synchronized Integer checkConnectivity(String... urls) {
			URL l_url = null;
			HttpURLConnection h_urlConn = null;
			int responseCode = -1 ;
			int ret = 1;
			try {
				OLog.getLogger().info(TAG, "<c> Check connectivity for URL " + serverInfo.getHostname());
				String protocol = "http";
				// Any protocol string containing "https" selects https; everything else uses http.
				if(serverInfo.getProtocol().contains("https")){
					protocol = "https";
				}
				
				// With no port the URL is the bare host with an empty path; otherwise it is
				// host:port/index.html.
				if (serverInfo.getPort().isEmpty()) {
					l_url = new URL(protocol, serverInfo.getHostname(),"");
				} else {
					
					l_url = new URL(protocol, serverInfo.getHostname(),
							 Integer.valueOf(serverInfo.getPort()), "index.html");
				}

			} catch (MalformedURLException ex) {
				OLog.getLogger().info(
						TAG,
						"<c> Exception while getting binary URL : "
								+ serverInfo.getHostname() + " Exception: "
								+ ex.toString());
				ret =  1;
				return ret;
			}

			try {
				h_urlConn = (HttpURLConnection) l_url.openConnection();
				h_urlConn.setDoInput(true);
				h_urlConn.setUseCaches(false);
				h_urlConn.connect();
				responseCode = h_urlConn.getResponseCode();
				OLog.getLogger().info(TAG,"Unable to connect URL :" + serverInfo.getHostname()+" response code "+ responseCode);
				ret = 1 ; 
			} catch (SSLHandshakeException exception) {
				
				OLog.getLogger()
				.info(TAG,"<c> Unable to connect URL :"
								+ serverInfo.getHostname()+ " try using javascript " + " ;Exception: "
								+ exception.toString()+" response "+ responseCode);				
				
				// Result 0 leaves the server unjoinable, so login continuation waits until a later
				// joinAllServerForCertificateAcceptation probes it again.
				ret = 0 ;
			} catch (UnknownHostException exception) {
				OLog.getLogger().info(
						TAG,
						"<c> Unable to connect URL :"
								+ serverInfo.getHostname() + " ;Exception: "
								+ exception.toString()+" response "+ responseCode);
				ret = 0 ;
			} catch (Exception exception) {
				
				OLog.getLogger().info(
						TAG,
						"<c> Unable to connect URL :"
								+ serverInfo.getHostname() + " ;Exception: "
								+ exception.toString()+" response "+ responseCode);
				
				ret = 1 ;
			} finally {
				// The connection is released whether the request succeeded or threw.
				if (h_urlConn != null)
					h_urlConn.disconnect();
			}


			return ret;

		}

		protected void handleConnectivityResult(Integer result) {
			OLog.getLogger().info(TAG,"<c> Service Name :" + serverInfo.getServiceName() + " URL :" + serverInfo.getHostname() + " result " + result);
			// result is unboxed, so a null result would throw NullPointerException.
			if(result == 1){
				markServerJoinable(serverInfo);
			}
			super.onPostExecute(result);
		}

		private void runJavascriptGet(String theurl) {
			String js = "{var xmlHttp = null;"
					+ "xmlHttp = new XMLHttpRequest();"
					+ "xmlHttp.open( \"GET\", theUrl , false );"
					+ "xmlHttp.send( null ); }";
			// The placeholder theUrl is replaced with the quoted URL. replaceAll treats '$' and
			// '\' in the replacement specially, so a URL containing them is not copied literally.
			js = js.replaceAll("theUrl", "\"" + theurl + "\"");
			if (OtcApplication.getCordovaPlugin() != null) {
				OtcApplication.getCordovaPlugin().sendJavascript(TAG, js);
			}

		}

	}
	
	//signal level lookup
	private int wifiReadCountdown = 0;
	private Handler wifiLevelHandler;
	private Runnable wifiLevelReadRunnable;
	private void initWifiLevelReader(){
		// A single-thread executor runs the reads one at a time off the main thread. The handler,
		// bound to the constructor thread's Looper, only schedules them.
		final Executor wifiReadExecutor = Executors.newSingleThreadExecutor();
		wifiLevelHandler = new Handler()
		{
			public void handleMessage(Message msg) 
			{
				OLog.getLogger().info(TAG,"[ConnectionMgr:wifiLevelReadRunnable]");
				wifiReadExecutor.execute(wifiLevelReadRunnable);
			}
		};
		wifiLevelReadRunnable = new Runnable() {
			public void run() {
				try {
					OtcApplication.getNetworkMgr().getNetworkInfo();
					boolean readAgain;
					synchronized (ConnectionMgr.this) {
						// Decrementing and testing under one lock keeps the decision consistent
						// with a concurrent reset to 0 from onLoginSuccess.
						wifiReadCountdown --;
						readAgain = wifiReadCountdown > 0;
					}
					if(readAgain) {
						if(wifiLevelHandler.sendEmptyMessageDelayed(0, 10000) == false) {
							OLog.getLogger().info(TAG,"[ConnectionMgr:wifiLevelReadRunnable] send failure");
						}
					} 
				} catch(Exception e) {
					// If the network read throws, the countdown is not decremented and no reread
					// is scheduled, so the polling loop stops until the next login.
					e.printStackTrace();
					OLog.getLogger().info(TAG,"[ConnectionMgr:wifiLevelReadRunnable] exception:"+e.toString());
				}
			}
		};
	}

}
