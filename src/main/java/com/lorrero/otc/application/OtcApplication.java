/*
 * Serves as the process-wide hub of the app: this Application subclass keeps a static instance and
 * static references to every infrastructure manager, so other code reaches them through static
 * getters. The constructor creates the connection manager and display state. onCreate then sets up
 * logging, preferences, the default SSL context and authenticator, builds the managers in
 * dependency order, derives the key phrase and starts background services. Once setCordovaPlugin
 * has supplied a plugin, createAllProxy builds or refreshes the ProxyManager and hands each
 * manager its proxies. loadUrl resets the managers and loads the MW page, and stopMW tears that
 * web view down.
 */
package com.lorrero.otc.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrero.common.numbering.AlcDialRulesItem;
import com.cyrero.common.numbering.AlcNumberingConfig;
import com.lorrero.otc.R;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.actionbar.ActionbarMgr;
import com.lorrero.otc.gui.stage.VmPlayer;
import com.lorrero.otc.gui.startup.MainActivity;
import com.lorrero.otc.gui.state_machine.OnScreenDisplayStateContext;
import com.lorrero.otc.gui.utils.OtcAlertDialog;
import com.lorrero.otc.gui.wall.WallFragment;
import com.lorrero.otc.infra.battery.BatteryMgr;
import com.lorrero.otc.infra.data_model.Settings;
import com.lorrero.otc.infra.data_model.User;
import com.lorrero.otc.infra.manager.CommunicationMgr;
import com.lorrero.otc.infra.manager.ConnectionMgr;
import com.lorrero.otc.infra.manager.ContactMgr;
import com.lorrero.otc.infra.manager.DownloadMgr;
import com.lorrero.otc.infra.manager.HistoryMgr;
import com.lorrero.otc.infra.manager.HuntingGroupMgr;
import com.lorrero.otc.infra.manager.ManagerAssistantMgr;
import com.lorrero.otc.infra.manager.MeetingMgr;
import com.lorrero.otc.infra.manager.NotificationMgr;
import com.lorrero.otc.infra.manager.RoutingMgr;
import com.lorrero.otc.infra.manager.SipMgr;
import com.lorrero.otc.infra.manager.SupervisionMgr;
import com.lorrero.otc.infra.manager.SystemMgr;
import com.lorrero.otc.infra.manager.ToneMgr;
import com.lorrero.otc.infra.manager.VoiceMessagingMgr;
import com.lorrero.otc.infra.manager.WallMgr;
import com.lorrero.otc.infra.mw_proxy.OTCDroidGap;
import com.lorrero.otc.infra.mw_proxy.ProxyManager;
import com.lorrero.otc.infra.native_contact.ContactContentObserver;
import com.lorrero.otc.infra.network.NetworkMgr;
import com.lorrero.otc.service.BluetoothService;
import com.lorrero.otc.service.JSWatchdogService;
import com.lorrero.otc.utils.CryptUtil;
import com.lorrero.otc.utils.StringsUtil;
import com.lorrero.otc.utils.common.ExecutorThreadPool;
import com.lorrero.otc.utils.log.AndroidLogger;
import com.lorrero.otc.utils.log.LogMailSender;
import com.lorrero.otc.utils.log.OtcMonitor;
import com.lorrero.otc.utils.ssl.SSLInitException;
import com.lorrero.otc.utils.ssl.SSLUtil;
import com.lorrero.otc.utils.ssl.TrustedCertificatesChangeListener;

import java.io.File;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Cette classe représente l'application OTC et constitue un singleton. Elle permet notamment de mettre à disposition l'accès au Context de
 * l'application de même que l'API de la couche infra (proxy et manager).
 * 
 */
public class OtcApplication extends Application {
	/**
	 * Tag used for every log line written by this class, through both Log and OLog.
	 */
	private static final String LOG_TAG = "OtcApplication";

	/**
	 * Set in the constructor rather than in onCreate, so getInstance already returns this object
	 * while onCreate is still running.
	 */
	private static OtcApplication instance = null;
	/**
	 * Both certificate flags start true and change only through their static setters; being
	 * static, they keep their values until the process ends.
	 */
	private static boolean certificateCancelledOrAccepted = true;
	private static boolean certificateValid = true;
	private static boolean displayHelp = true;

	/**
	 * Created once by the first successful createAllProxy call; later calls reuse it and only pass
	 * it the new plugin.
	 */
	private static ProxyManager proxyManager = null;
	/**
	 * Must be set through setCordovaPlugin before createAllProxy can wire any proxy; stopMW with
	 * destroy set clears it again.
	 */
	private static OTCDroidGap cordovaPlugin = null;

	// InfraMgr
	protected static HistoryMgr historyMgr = null;
	/**
	 * Manager fields are static and protected, so the initManagers override point and the static
	 * getters share the same instances.
	 */
	protected static NotificationMgr notificationMgr = null;
	protected static ContactMgr contactMgr = null;
	protected static BatteryMgr batteryMgr = null;
	protected static ConnectionMgr connectionMgr = null;
	protected static CommunicationMgr communicationMgr = null;
	protected static MeetingMgr meetingMgr = null;
	protected static VoiceMessagingMgr voiceMessagingMgr = null;
	protected static RoutingMgr routingMgr = null;
	protected static SipMgr sipMgr = null;
	protected static NetworkMgr networkMgr = null;
	protected static ActionbarMgr actionbarMgr = null;
	protected static WallMgr wallMgr = null;
	protected static SupervisionMgr supervisionMgr = null;
	protected static ManagerAssistantMgr managerAssistantMgr = null;
	protected static SystemMgr systemMgr = null;
	protected static ToneMgr toneMgr = null;
	protected static DownloadMgr downloadMgr = null;
	protected static HuntingGroupMgr huntingGroupMgr = null;

	/**
	 * Assigned in the constructor; runOnUiThread, showPopup and getGapLoader read the current
	 * activity from it.
	 */
	private static OnScreenDisplayStateContext onScreenDisplayStateContext;
	/**
	 * Both ready flags are cleared by the constructor and by stopMW, and are set only through
	 * their static setters.
	 */
	private static boolean middlewareReady;
	private static boolean webViewReady;

	private static OtcMonitor otcMonitor;
	private static HockeyApp hockeyApp;

	/**
	 * Created by killApplication on the calling thread, so that thread must have a Looper for the
	 * delayed kill to run.
	 */
	private static Handler killHandler;
	/**
	 * Built in initManagers and cleaned in onTerminate on the UI process only.
	 */
	protected static InfraObserver infraObserver;

	// key phrase generation: random bits written in base 32
	private static final int PHRASE_RADIX = 32;
	/**
	 * new BigInteger(130, random) yields a value from 0 to 2^130 - 1; each base-32 digit holds 5
	 * bits, so the phrase is at most 130 / 5 = 26 characters, fewer when the high bits are zero.
	 */
	private static final int PHRASE_BITS = 130;

	/**
	 * Static loader used by loadUrl, cancelLoadUrl and stopMW; it is only assigned through
	 * setOtcGapLoader, and getGapLoader keeps its own separate instance in gapLoader.
	 */
	private static OtcGapLoader otcGapLoader;

	// Uris kept while taking a photo in the application
	private static Uri capturedPhotoUri;
	private static Uri croppedPhotoUri;

	public static WallFragment wallFragment;

	/**
	 * Pool of two worker threads, while singleExecutor has one thread, so tasks given to
	 * singleExecutor run one at a time.
	 */
	private ExecutorThreadPool executor;
	private ExecutorThreadPool singleExecutor;

	/**
	 * Single-thread pool created in onCreate; stopMW shuts it down, after which it rejects new
	 * tasks until onCreate runs again.
	 */
	private static ExecutorService cordovaExecutor;

	/**
	 * Created in onCreate before initSsl and initAuthenticator, which both read it.
	 */
	private User user = null;
	private static OtcDevice otcDevice;
	private ContactContentObserver contactContentObserver;

	private String versionName = "";
	private AndroidLogger androidLogger = null;
	private AlcDialRulesItem dialingRule = null;

	/**
	 * Clears notifications before killing the process, because once killProcess runs nothing else
	 * in this process executes.
	 */
	private final Runnable killRunnable = new Runnable() {

		@Override
		public void run() {

			if (notificationMgr != null) {
				notificationMgr.reset();
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	/**
	 * False when the process name contains ":squaleService"; onTerminate uses it to decide whether
	 * to release the UI-side resources.
	 */
	private boolean uiProcess;
	private OtcGapLoader gapLoader;
	private static VmPlayer vmPlayer = null;
	private LogMailSender logMailSender;
	/**
	 * Only assigned when initSsl has to generate a new keystore password; otherwise it stays null.
	 */
	private String keystorePassword;

    private NetworkAccess networkAccess;

	/**
	 * Constructeur par défaut de la classe.
	 */
	public OtcApplication() {
		// Runs before onCreate, so only work that needs no Context is done here.
		super();

		Log.i(LOG_TAG, "<lc> constructor");

		// Although written through this, the field is static and is shared by every caller of
		// getInstance.
		this.instance = this;

		// Created here rather than in initManagers because onCreate sets its logging level before
		// initManagers runs, and initManagers passes this same instance to the managers it builds.
		connectionMgr = new ConnectionMgr();
		this.onScreenDisplayStateContext = new OnScreenDisplayStateContext();
		middlewareReady = false;
		webViewReady = false;

	}

	public static OtcApplication getInstance() {

		return instance;
	}

	/**
	 * Startup order matters: the logger must exist before checkVersionChange and initSsl log, user
	 * must exist before initSsl and the authenticator read it, and the managers must exist before
	 * the key phrase step may delete voice messages and before the contact observer takes the
	 * contact manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Computed first so onTerminate later knows which process it runs in.
		uiProcess = isUiProcess();

		hockeyApp = new HockeyApp();

		Log.i(LOG_TAG, "<lc> onCreate() on UI process");

		// Logger

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);

		// Stored as a string; on the first run it defaults to "0", and initDefaultPreferences then
		// writes that same default.
		String loglevels = prefs.getString("pref_log_level", "0");

		androidLogger = new AndroidLogger(this, loglevels, true);

		// Integer.parseInt below needs a decimal integer string, so the stored value and the
		// default "5" must keep that form or onCreate throws NumberFormatException.
		String mwlogLevel = prefs.getString("pref_logging_level", "5");

		// release builds always use middleware log level 5
		if (!isInDebugMode()) {
			mwlogLevel = "5";
		}

		// Works before initManagers because connectionMgr was already created in the constructor.
		connectionMgr.setMdwLoggingLevel(Integer.parseInt(mwlogLevel));

		// Forces automatic answering off at every start, whatever was saved before.
		prefs.edit().putBoolean("pref_auto_answer_call", false).commit();

		// Both pools and cordovaExecutor are recreated on each onCreate.
		executor = new ExecutorThreadPool(2);
		singleExecutor = new ExecutorThreadPool(1);
		cordovaExecutor = Executors.newFixedThreadPool(1);
		logMailSender = null;
		activity = null;

		OLog.setLogger(androidLogger);

		androidLogger.setFileLogging(true);

		androidLogger.info(LOG_TAG, ">>>> OTC Application start " + (isInDebugMode() ? "(DEBUG)" : "(RELEASE)") + " <<<<");

		try {
			// versionName must be set before checkVersionChange, which compares it with the stored
			// value; if the lookup fails it stays "".
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			androidLogger.info(LOG_TAG, ">>>> Version: " + versionName);
		} catch (PackageManager.NameNotFoundException e) {

			androidLogger.warn(LOG_TAG, "Unknown version");
		}

		// Suppression des fichiers de config squale si la version a changé
		checkVersionChange();

		androidLogger.info(LOG_TAG, ">>>> MW log level: " + mwlogLevel + "Appli log level: " + loglevels + " <<<<");

		Context context = getApplicationContext();
		// Uses the application context, which lives as long as the process.
		this.user = new User(context);
		this.networkAccess = new NetworkAccess();

		/* Récupération des informations du périphérique */
		this.otcDevice = new OtcDevice(context);

		OLog.getLogger().info(LOG_TAG, "Type of the device is " + otcDevice.getDeviceType());

		// get default settings if not just saved by the user

		initDefaultPreferences();

		// Disables HTTP keep-alive for the whole process, since this is a JVM-wide system
		// property.
		System.setProperty("http.keepAlive", "false");

		// SSL
		initSsl();

		// Authentication
		initAuthenticator();

		// Must run before createAllProxy, which calls setProxy on every manager built here.
		initManagers();

		// The phrase is persisted, so CryptUtil gets the same key on each start until the
		// preference is removed.
		String phraseKey = getOrCreateKeyPhrase();
		CryptUtil.initWithKeyPhrase(phraseKey);
		// The numbering config loader is static, so one loader serves every later
		// AlcNumberingConfig caller.
		AlcNumberingConfig.setNumberingConfigLoader(new NumberingConfigLoader(this.getBaseContext()));

		// Demarrage des services

		Intent watchDogServiceIntent = new Intent(OtcApplication.getInstance(), JSWatchdogService.class);
		// Both services are started with explicit intents; stopService(boolean) stops these same
		// two.
		this.startService(watchDogServiceIntent);

		Intent bluetoothServiceIntent = new Intent(this, BluetoothService.class);
		this.startService(bluetoothServiceIntent);

		// Registered after initManagers, since getContactMgr returns null before that.
		this.contactContentObserver = new ContactContentObserver(getContactMgr());
		this.contactContentObserver.register(this);
	}

	/**
	 * Passing null, as stopMW does, leaves createAllProxy only logging an error until a new plugin
	 * is set.
	 */
	public static void setCordovaPlugin(OTCDroidGap cordovaPlugin) {
		OLog.getLogger().info(LOG_TAG, "<lc> setCordovaPlugin()");
		OtcApplication.cordovaPlugin = cordovaPlugin;
	}

	/**
	 * Managers are built in dependency order: contactMgr and connectionMgr first, then the
	 * managers that take them, then historyMgr and wallMgr, which take several of those.
	 */
	protected void initManagers() {
		huntingGroupMgr = new HuntingGroupMgr();

		contactMgr = new ContactMgr();
		meetingMgr = new MeetingMgr(contactMgr, connectionMgr);
		voiceMessagingMgr = new VoiceMessagingMgr(contactMgr, connectionMgr);
		communicationMgr = new CommunicationMgr(contactMgr);
		historyMgr = new HistoryMgr(contactMgr, meetingMgr, voiceMessagingMgr, communicationMgr, connectionMgr);
		wallMgr = new WallMgr(historyMgr, meetingMgr, voiceMessagingMgr, communicationMgr, connectionMgr);
		// Links connectionMgr back to wallMgr, which could not be passed at construction because
		// connectionMgr exists earlier.
		connectionMgr.setWallMgr(wallMgr);
		routingMgr = new RoutingMgr(contactMgr, connectionMgr);
		sipMgr = new SipMgr();
		actionbarMgr = new ActionbarMgr();
		networkMgr = new NetworkMgr();
		// networkMgr needs a Context and is initialised here, unlike the other managers.
		networkMgr.init(this);

		// Created before notificationMgr; onTerminate relies on it being set when it calls clean.
		infraObserver = new InfraObserver(this);
		notificationMgr = new NotificationMgr(this, wallMgr, communicationMgr, historyMgr, meetingMgr, sipMgr);

		supervisionMgr = new SupervisionMgr();
		managerAssistantMgr = new ManagerAssistantMgr();
		systemMgr = new SystemMgr();
		toneMgr = new ToneMgr();

		batteryMgr = new BatteryMgr(this);

		downloadMgr = new DownloadMgr();

	}

	public void attachWebViewsToActivity(Activity activity) {
	}

	/**
	 * First call: builds the ProxyManager and starts monitoring. Later calls: proxyChanged passes
	 * the new plugin to the same ProxyManager. In both cases every manager is then given its
	 * proxies again.
	 */
	public static void createAllProxy() {

		// Without a plugin no proxy is created and the managers keep their previous proxies.
		if (cordovaPlugin == null) {

			OLog.getLogger().error(LOG_TAG, "problem in createManagers() : cordovaPlugin is null");

		} else {
			if (proxyManager == null) {
				proxyManager = new ProxyManager(cordovaPlugin, OtcApplication.getInstance());

				// MONITORING

				otcMonitor = new OtcMonitor();
				// otcMonitor is only created here, on the first successful call, and stopMW cleans
				// it.
				otcMonitor.startMonitor();
			} else {
				proxyManager.proxyChanged(cordovaPlugin);
			}

			// Rewiring happens after both branches, so after a plugin change each manager gets
			// proxies from the updated ProxyManager.
			connectionMgr.setProxy(proxyManager.getConnectionProxy());

			contactMgr.setProxy(proxyManager.getContactProxy(), proxyManager.getDirectoryProxy(), proxyManager.getNativeContactProxy(),
					proxyManager.getSystemProxy());

			meetingMgr.setProxy(proxyManager.getMeetingProxy());

			voiceMessagingMgr.setProxy(proxyManager.getVoiceMessagingProxy());
			// historyMgr gets the voice messaging proxy as well as its own history proxy.
			historyMgr.setVmProxy(proxyManager.getVoiceMessagingProxy());

			historyMgr.setProxy(proxyManager.getHistoryProxy());

			communicationMgr.setProxys(proxyManager.getCommunicationProxy(), proxyManager.getPresentationProxy(),
					proxyManager.getSharingProxy(), proxyManager.getNativePhoneProxy());

			routingMgr.setProxy(proxyManager.getRoutingProxy());

			sipMgr.setProxy(proxyManager.getSipProxy());

			supervisionMgr.setProxy(proxyManager.getSupervisionProxy());

			managerAssistantMgr.setProxy(proxyManager.getManagerAssistantProxy());

			// systemMgr uses the SIP proxy together with the system proxy.
			systemMgr.setProxy(proxyManager.getSipProxy(), proxyManager.getSystemProxy());

			// toneMgr is given no proxy.
			toneMgr.setProxy(null);

			huntingGroupMgr.setProxy(proxyManager.getHuntingGroupProxy());

		}
	}

	public static ProxyManager getProxyManager() {
		return proxyManager;
	}

	/**
	 * Does nothing when the user has no local URL; otherwise every manager is reset before the
	 * page loads, so no state from an earlier session remains.
	 */
	public void loadUrl() {

		if (this.user.getLocalURL() != null) {

			this.resetManager();

			OLog.getLogger().verbose(LOG_TAG, "load MW URL" + this.user.getLocalURL());
			// isUnderUT returns false here, so the web view load always happens.
			if (isUnderUT() == false) {
				getOtcGapLoader().getOtcGapWebView().loadUrl(this.user.getLocalURL());
			}
		}
	}

	/**
	 * Clears both ready flags and the web view caches; with destroy set it also destroys the web
	 * view and drops the loader and plugin, so setCordovaPlugin and createAllProxy must run again
	 * before proxies can be rebuilt.
	 */
	public static void stopMW(boolean destroy) {
		OLog.getLogger().verbose(LOG_TAG, "Stop MW");

		// shutdown lets queued tasks finish but refuses new ones.
		getCordovaExecutor().shutdown();

		OtcApplication.setMiddlewareReady(false);
		OtcApplication.setWebViewReady(false);

		if (getOtcGapLoader() != null) {
			getOtcGapLoader().getOtcGapWebView().clearHistory();
			getOtcGapLoader().getOtcGapWebView().clearCache(true);
			getOtcGapLoader().getOtcGapWebView().clearView();

			// Without destroy the web view is kept for reuse, and only its history, cache and view
			// are cleared.
			if (destroy == true) {

				getOtcGapLoader().destroyOtcGapWebView();
				setOtcGapLoader(null);

				setCordovaPlugin(null);
			}
		}

		// otcMonitor is assigned only by createAllProxy, so this call needs that method to have
		// completed once.
		otcMonitor.clean();
	}

	public void cancelLoadUrl() {
		getOtcGapLoader().getOtcGapWebView().stopLoading();
	}

	public static OTCDroidGap getCordovaPlugin() {
		return cordovaPlugin;
	}

	public static HistoryMgr getHistoryMgr() {
		return historyMgr;
	}

	public static WallMgr getWallMgr() {
		return wallMgr;
	}

	public static NotificationMgr getNotificationMgr() {
		return notificationMgr;
	}

	public static ContactMgr getContactMgr() {
		return contactMgr;
	}

	public static ConnectionMgr getConnectionMgr() {
		return connectionMgr;
	}

	public static CommunicationMgr getCommunicationMgr() {
		return communicationMgr;
	}

	public static SupervisionMgr getSupervisionMgr() {
		return supervisionMgr;
	}

	public static ActionbarMgr getActionBarMgr() {
		return actionbarMgr;
	}

	public static OnScreenDisplayStateContext getOnScreenDisplayStateContext() {
		return onScreenDisplayStateContext;
	}

	public static OtcGapLoader getOtcGapLoader() {
		return otcGapLoader;
	}

	public static void setOtcGapLoader(final OtcGapLoader otcGapLoader) {
		OtcApplication.otcGapLoader = otcGapLoader;
	}

	public ContactContentObserver getContactContentObserver() {
		return this.contactContentObserver;
	}

	public static OtcDevice getOtcDevice() {
		return otcDevice;
	}

	/**
	 * Logs a warning when user is null, but still returns that null to the caller.
	 */
	public User getUser_2() {

		if (this.user == null) {
			OLog.getLogger().warn(LOG_TAG, "problem: user is null");
		}
		return this.user;
	}

	/**
	 * Only the UI process releases the infra observer, SSL state and contact observer, and only it
	 * calls super.onTerminate.
	 */
	@Override
	public void onTerminate() {

		if (!uiProcess) {
			OLog.getLogger().info(LOG_TAG, "<lc> onTerminate() on Squale process");
		} else {
			OLog.getLogger().info(LOG_TAG, "<lc> onTerminate() on UI process");

			infraObserver.clean();
			SSLUtil.reset();

			this.contactContentObserver.unregister();

			super.onTerminate();
		}

	}

	/**
	 * Each default is written only when its key is missing, so values saved by the user are never
	 * overwritten.
	 */
	protected void initDefaultPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (!prefs.contains("pref_display_name_choice")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_display_name_choice", "0");
			editor.commit();
		}

		if (!prefs.contains("pref_favorites_list_grid")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_favorites_list_grid", "0");
			editor.commit();
		}

		if (!prefs.contains("pref_log_level")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_log_level", "0");
			editor.commit();
		}
	}

	/**
	 * Resets each manager built in initManagers except actionbarMgr, networkMgr, batteryMgr and
	 * downloadMgr.
	 */
	public void resetManager() {
		OLog.getLogger().info(LOG_TAG, "Reset all managers");

		connectionMgr.reset();
		contactMgr.reset();
		meetingMgr.reset();
		voiceMessagingMgr.reset();
		historyMgr.reset();
		routingMgr.reset();
		notificationMgr.reset();
		wallMgr.reset();
		sipMgr.reset();
		supervisionMgr.reset();
		managerAssistantMgr.reset();
		systemMgr.reset();
		toneMgr.reset();
		huntingGroupMgr.reset();
	}

	public void setDialingRule(AlcDialRulesItem dialItem) {

		this.dialingRule = dialItem;
	}

	public AlcDialRulesItem getDialingRule() {
		return this.dialingRule;
	}

	public ExecutorThreadPool getExecutor() {
		return executor;
	}

	public ExecutorThreadPool getSingleExecutor() {
		return singleExecutor;
	}

	public static boolean isMiddlewareReady() {
		return middlewareReady;
	}

	public static void setMiddlewareReady(final boolean middlewareReady) {
		OtcApplication.middlewareReady = middlewareReady;
	}

	public static ExecutorService getCordovaExecutor() {
		return cordovaExecutor;
	}

	/*****************************************************************************************************************************************
	 * Gestion des services (watchdog, bluetooth, Squale)
	 *****************************************************************************************************************************************/
	public void stopService() {

		this.stopService(true);
	}

	/**
	 * Stops the watchdog and Bluetooth services started in onCreate; passing true also asks sipMgr
	 * to stop its own service, which the no-argument form always does.
	 */
	public void stopService(boolean stopSqualeService) {

		Intent watchDogServiceIntent = new Intent(OtcApplication.getInstance(), JSWatchdogService.class);
		this.stopService(watchDogServiceIntent);

		Intent bluetoothServiceIntent = new Intent(OtcApplication.getInstance(), BluetoothService.class);
		this.stopService(bluetoothServiceIntent);

		if (stopSqualeService) {
			this.getSipMgr().stopSqualeService();
		}
	}

	public int return0() {
		if (systemMgr != null) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * The kill is delayed by 300 ms through a Handler, letting code that follows this call in the
	 * current message finish first.
	 */
	public void killApplication() {
		OLog.getLogger().verbose(LOG_TAG, "killApplication");
		// the process is killed after a short delay
		killHandler = new Handler();
		killHandler.postDelayed(killRunnable, 300);
	}

	/**
	 * Reads the keystore password from user settings; when it is null or empty, a new one is
	 * generated and saved in settings and in keystorePassword before SSLUtil is initialised with
	 * the files directory.
	 */
	private void initSsl() {
		try {
			String keyPassword = "";
			// If user or its settings are null, keyPassword stays "" and is passed as is to
			// SSLUtil.initialize after an error is logged.
			if (this.user != null) {
				final Settings settings = this.user.getSettings();
				if (settings != null) {
					keyPassword = settings.getKeystorePassword();
					if (StringsUtil.isNullOrEmpty(keyPassword)) {
						OLog.getLogger().info(LOG_TAG, "generating a new password for keystore");

						keyPassword = SSLUtil.generatePassword();
						settings.setKeystorePassword(keyPassword);
						setKeyStorePassword(keyPassword);
					}
				}
			}

			if (StringsUtil.isNullOrEmpty(keyPassword)) {
				OLog.getLogger().error(LOG_TAG, "PROBLEM : keyStore password is empty");
			}
			SSLUtil.initialize(getFilesDir(), keyPassword);

			// When a certificate is added, the SSL context is rebuilt and installed again as the
			// default socket factory, so HttpsURLConnection instances opened afterwards use the
			// new trust set.
			SSLUtil.addTrustedCertificatesChangeListener(new TrustedCertificatesChangeListener() {

				@Override
				public void certificateAdded() {
					try {
						SSLUtil.getSecurityContext().initializeSslContext();
					} catch (SSLInitException e) {
						OLog.getLogger().error(LOG_TAG, "Unable to initialize SSL", e);
					}
					HttpsURLConnection.setDefaultSSLSocketFactory(SSLUtil.getSecurityContext().getSslContext().getSocketFactory());
				}

				@Override
				public void certificateRejected() {
					OLog.getLogger().info(LOG_TAG, "rejected");

				}
			});

			// initialize default connection ssl options
			final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			// The platform verifier is captured before replacement, so this wrapper delegates
			// every check to it.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					return platformVerifier.verify(hostname, session);
				}
			});

			// Installs the socket factory for every HttpsURLConnection in the process; an
			// SSLInitException from any step above skips the remaining steps.
			HttpsURLConnection.setDefaultSSLSocketFactory(SSLUtil.getSecurityContext().getSslContext().getSocketFactory());

		} catch (SSLInitException e) {
			OLog.getLogger().error(LOG_TAG, "Unable to initialize SSL", e);
		}
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeyStorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public static RoutingMgr getRoutingMgr() {
		return routingMgr;
	}

	public static MeetingMgr getMeetingMgr() {
		return meetingMgr;
	}

	public static SipMgr getSipMgr() {
		return sipMgr;
	}

	public static NetworkMgr getNetworkMgr() {
		return networkMgr;
	}

	public static DownloadMgr getDownloadMgr() {
		return downloadMgr;
	}

	public static HuntingGroupMgr getHuntingGroupMgr() {
		return huntingGroupMgr;
	}

	public static Uri getCapturedPhotoUri() {
		return capturedPhotoUri;
	}

	public static void setCapturedPhotoUri(Uri capturedPhotoUri) {
		OtcApplication.capturedPhotoUri = capturedPhotoUri;
	}

	public static Uri getCroppedPhotoUri() {
		return croppedPhotoUri;
	}

	public static void setCroppedPhotoUri(Uri croppedPhotoUri) {
		OtcApplication.croppedPhotoUri = croppedPhotoUri;
	}

	/**
	 * A NameNotFoundException leaves debuggable false, so a failed lookup counts as a release
	 * build.
	 */
	public boolean isInDebugMode() {
		// checks whether the apk was built in debug or release mode
		boolean debuggable = false;
		String packageName = getPackageName();
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo;
		try {
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			// ANDs the flags with FLAG_DEBUGGABLE; any non-zero result means the debuggable bit is
			// set.
			debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			// debuggable variable will remain false
		}

		return debuggable;

	}

	/**
	 * Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
	 */
	public boolean isExternalStorageWritable() {
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			mExternalStorageWriteable = false;
		}

		return mExternalStorageWriteable;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Both read-write and read-only mounts count as readable.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the path under the external storage root and creates any missing folders before
	 * returning it, ending with a slash.
	 */
	public String getSqualeDirectoryForLog() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OpenTouch/squale/";

		File file = new File(path);

		if (file.exists() == false) {
			OLog.getLogger().info(LOG_TAG, "init() path " + path + " not found, creating it");
			file.mkdirs();
		}

		return path;

	}

	/**
	 * @return the voiceMessagingMgr
	 */
	public static VoiceMessagingMgr getVoiceMessagingMgr() {
		return voiceMessagingMgr;
	}

	public boolean isUnderUT() {
		boolean ret = false;

		return ret;
	}

	/**
	 * The authenticator reads user each time a server asks for credentials, so later changes to
	 * the reverse login or password apply without reinstalling it.
	 */
	private void initAuthenticator() {

		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {

				return new PasswordAuthentication(user.getReverseLogin(), user.getReversePassword().toCharArray());

			}
		});
	}

	public static boolean isWebViewReady() {
		return webViewReady;
	}

	public static void setWebViewReady(final boolean providerReady) {
		OtcApplication.webViewReady = providerReady;
	}

	/**
	 * Returns the saved phrase, or generates, saves and returns a new one when the saved value is
	 * null or empty.
	 */
	private String getOrCreateKeyPhrase() {

		OLog.getLogger().verbose(LOG_TAG, "getOrGenerateKeyPhrase()");
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String keyPhrase = preferences.getString("pref_phrase", "");

		if (StringsUtil.isNullOrEmpty(keyPhrase)) {

			SecureRandom random = new SecureRandom();
			// SecureRandom supplies the 130 random bits.
			BigInteger bigIntPw = new BigInteger(PHRASE_BITS, random);
			keyPhrase = bigIntPw.toString(PHRASE_RADIX);

			// a new key phrase: voice messages saved on the device are deleted
			if (voiceMessagingMgr != null) {
				// Saved voice messages are removed when a new phrase is made; voiceMessagingMgr is
				// set because onCreate calls this after initManagers.
				voiceMessagingMgr.deleteAllVoiceMessages();
			}

			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_phrase", keyPhrase);
			// commit writes synchronously, so the phrase is stored before CryptUtil uses it.
			editor.commit();
		}
		return keyPhrase;

	}

	/**
	 * Returns the matching process name, a space and the pid, such as "name:squaleService 1234";
	 * if no running process matches the pid, the result is only " 1234".
	 */
	private String getCurrentProcessName() {
		int pid = android.os.Process.myPid();

		String retStr = "";

		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			// The loop keeps the last match; pids are unique among the running processes, so at
			// most one entry matches.
			retStr = (processInfo.pid == pid) ? processInfo.processName : retStr;
		}

		return retStr + " " + String.valueOf(pid);

	}

	private boolean isUiProcess() {

		String processName = getCurrentProcessName();

		// A name with no match, like " 1234", does not contain the suffix and is treated as the UI
		// process.
		return !processName.contains(":squaleService");
	}

	public static boolean isCertificateCancelledOrAccepted() {
		return certificateCancelledOrAccepted;
	}

	public static void setCertificateCancelledOrAccepted(boolean done) {
		OtcApplication.certificateCancelledOrAccepted = done;
	}

	public static boolean isCertificateValid() {
		return certificateValid;
	}

	public static void setCertificateValid(boolean valid) {
		OtcApplication.certificateValid = valid;
	}

	/**
	 * Created lazily with the activity current at the first call; later calls return that same
	 * loader even if the activity changed.
	 */
	public OtcGapLoader getGapLoader() {

		if (gapLoader == null) {
			gapLoader = new OtcGapLoader(this.onScreenDisplayStateContext.getActivity());
		}

		return gapLoader;
	}

	/**
	 * Lazily creates one shared player and keeps it for the rest of the process.
	 */
	public static VmPlayer getVmPlayer() {

		if (vmPlayer == null) {
			vmPlayer = new VmPlayer();
		}

		return vmPlayer;
	}

	public static HockeyApp getHockeyApp() {

		return hockeyApp;
	}

	/**
	 * Shows nothing when no activity is on screen; the OK button only closes the dialog.
	 */
	public void showPopup(final String message) {

		final MainActivity activity = this.onScreenDisplayStateContext.getActivity();
		if (activity != null) {

			AlertDialog.Builder builder = new OtcAlertDialog.Builder(activity);

			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface pDialog, int pId) {
				}
			}).show();

		}

	}

	public static ManagerAssistantMgr getManagerAssistantMgr() {
		return managerAssistantMgr;
	}

	public static SystemMgr getSystemMgr() {
		return systemMgr;
	}

	public static ToneMgr getToneMgr() {
		return toneMgr;
	}

	public String getVersionName() {
		return versionName;
	}

	@Override
	public void onTrimMemory(int level) {

		OLog.getLogger().verbose(LOG_TAG, "onTrimMemory( " + level + " )");

		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {

		OLog.getLogger().verbose(LOG_TAG, "onLowMemory()");

		super.onLowMemory();
	}



	public static boolean isDisplayHelp() {

		return displayHelp;
	}

	/**
	 * Once cleared, isDisplayHelp returns false until the process restarts, since the flag is
	 * static and not saved.
	 */
	public static void clearDisplayHelpFlag() {

		displayHelp = false;

	}

	/**
	 * Returns false until setEulaAccepted(true) has been saved.
	 */
	public boolean isEulaAccepted() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("EulaAccepted", false);
	}

	public void setEulaAccepted(boolean accepted) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("EulaAccepted", accepted);
		editor.commit();
	}

	/**
	 * The activity that the current logMailSender was built with.
	 */
	private Activity activity;

	/**
	 * A new sender is built on the first call and whenever a different activity is passed, as
	 * compared by equals; otherwise the cached one is returned.
	 */
	public LogMailSender getLogMailSender(Activity activity) {

		if (logMailSender == null) {
			logMailSender = new LogMailSender(activity);
            this.activity = activity;
        } else if (!activity.equals(this.activity)) {
			logMailSender = new LogMailSender(activity);
            this.activity = activity;
        }
		return logMailSender;
	}

	public NetworkAccess getNetWorkAccess() {
		return networkAccess;
	}

	/**
	 * Reports whether the keyguard is currently restricting input.
	 */
	public boolean isApplicationLocked() {
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	/**
	 * Prefers the activity on screen; otherwise it falls back to the plugin; when neither exists
	 * the runnable is dropped and an error is logged.
	 */
	public void runOnUiThread(Runnable runnable) {

		if ((this.getOnScreenDisplayStateContext() != null) && (this.getOnScreenDisplayStateContext().getActivity() != null)) {

			this.getOnScreenDisplayStateContext().getActivity().runOnUiThread(runnable);
		} else {

			if (cordovaPlugin != null) {
				cordovaPlugin.runOnUiThread(runnable);
			} else {

				OLog.getLogger().error(LOG_TAG, "No way to run on UI thread");
			}
		}
	}

	/**
	 * On the first run the stored version is "", so it differs from any real version and the two
	 * config files are deleted; after that they are deleted only when the app version changes.
	 */
	private void checkVersionChange() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		String previousVersion = prefs.getString("version_name", "");

		// If versionName is "" because the package lookup failed, it equals the default on a first
		// run and no files are deleted.
		if (!previousVersion.equals(versionName)) {
			androidLogger.warn(LOG_TAG, "change version" + previousVersion);

			// Deletes ua.cnf only if it exists; the log config file below is handled the same way.
			String uaConfPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OpenTouch/squale/ua.cnf";
			File uaConfFile = new File(uaConfPath);
			if (uaConfFile.exists()) {
				uaConfFile.delete();
			}

			String logConfPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OpenTouch/squale/log4cxx.xml";
			File logConfFile = new File(logConfPath);
			if (logConfFile.exists()) {
				logConfFile.delete();
			}

			// Saving the new version makes later starts skip the deletion until the version
			// changes again.
			editor.putString("version_name", versionName);
			editor.commit();
			prefs.getString("version_name", "");
		} else {
			androidLogger.warn(LOG_TAG, "no change version" + previousVersion);
		}
	}
}
