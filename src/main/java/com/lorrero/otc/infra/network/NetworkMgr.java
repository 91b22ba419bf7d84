/*
 * Tracks network connectivity, probes the server for reachability and reports Wi-Fi SSID and
 * signal strength to observers. setIsNetworkConnected acts only when the state flips, switching
 * the keep-alive and informing the notification and connection managers. checkNetworkAvailability
 * enables network access only when connected and the last probe succeeded; when connected but
 * unreachable it schedules a probe with a growing delay. The probe runs on the application
 * executor, sets serverReachable and calls checkNetworkAvailability again. The RSSI receiver is
 * registered on the first added observer and unregistered when the last one leaves; init must run
 * before any method that uses the managers it fetches.
 */
package com.lorrero.otc.infra.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.ServerInformation;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkMgr extends OtcObservable {
	private static final String TAG = NetworkMgr.class.getSimpleName();
	
    /**
     * Every observer added here must implement this interface, since notifyRssiChanged2 casts each
     * one to it.
     */
    public interface NetworkMgrObserver extends OtcObserver {
    	public void onRssiChanged(String ssid, String rssi);
    }
    
	private boolean networkConnected = false;
	/**
	 * Starts true so the first check after connecting enables access without waiting for a probe.
	 */
	private boolean serverReachable = true;
	ConnectivityManager connectivityManager;
	WifiManager wifiManager;
	private IntentFilter networkFilter;
	private BroadcastReceiver rssiReceiver;
	private boolean rssiReceiverRegistered = false;
	/**
	 * canProbeNow doubles the delay before posting, so the first retry waits 10 s, then 20, 40,
	 * 80, 160, 320 s; the next doubling to 640 s is capped at 600 s, so the seventh and later
	 * retries wait 10 minutes.
	 */
	private static final long initialRetryDelay = 5000;
	private static final long maxRetryDelay = 600000;  // 10 minutes
	private Handler retryHandler;
	private long retryDelay;

	public NetworkMgr() {
		OLog.getLogger().verbose(TAG, "<lc><c> NetworkMgr constructor");
		// Bound to the constructing thread's looper; retryRunnable only hands the probe to the
		// executor so no network I/O runs on this thread.
		retryHandler = new Handler();
		retryDelay = initialRetryDelay;
	}

    public void init(Context context) {
		OLog.getLogger().verbose(TAG, "<c> init(" + context.toString() + ")");
		
		// Both managers come from the application instance; the context argument is only logged.
		wifiManager = (WifiManager) OtcApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) OtcApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
	    networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	    networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	    networkFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
	    rssiReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context c, Intent intent) {
	        	// use the new rssi value carried by the broadcast
	        	int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
	        	String ssidStr = "SSID: " + wifiManager.getConnectionInfo().getSSID();
	        	String rssiStr = "RSSI: " + String.valueOf(newRssi) + "dBm signal :" 
                          + String.valueOf(WifiManager.calculateSignalLevel(newRssi, 101)) + "%";
	        	notifyRssiChanged2(ssidStr, rssiStr);
	        }
	     };
	}

	/**
	 * Enable or disable the Network Connectivity debugging information.
	 * @param enable enable if true
	 */

	public void setWifiDebugMode(boolean enable) {
		
		if (enable) {
	        String ssidStr, rssiStr;

	        if (wifiManager.isWifiEnabled()) {
		        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        	ssidStr = "SSID: " + wifiInfo.getSSID();
	        	rssiStr = "RSSI: " + String.valueOf(wifiInfo.getRssi()) + "dBm signal :" 
                          + String.valueOf(WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101)) + "%";
	        } else {
	        	ssidStr = "Wifi is disabled";
	        	rssiStr = "";
	        }
		    // addObserver calls this for every observer, so the flag keeps the receiver from being
		    // registered more than once.
		    if (!rssiReceiverRegistered) {
			    OtcApplication.getInstance().registerReceiver(rssiReceiver, 
                                      new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
			    rssiReceiverRegistered = true;
		    }
	    	notifyRssiChanged2(ssidStr, rssiStr);
		} else {
			// The flag is cleared first and any exception from unregistering, such as when the
			// receiver was never registered, is ignored.
			rssiReceiverRegistered = false;
			try {
				OtcApplication.getInstance().unregisterReceiver(rssiReceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	* 
	* Register an observer for network connectivity status change
	* and enable the wifi debugging information.
	* 
	* @param observer the observer to register
	*/

	@Override
	public synchronized void addObserver(OtcObserver observer) {
		super.addObserver(observer);
		// The receiver is registered only once; every added observer immediately gets the current
		// SSID and RSSI.
		setWifiDebugMode(true);
	}

	/**
	* 
	* Unregister an observer; the wifi debugging information is disabled
	* when no observer is left.
	* 
	* @param observer the observer to unregister
	*/

	@Override
	public synchronized void deleteObserver(OtcObserver observer) {
		super.deleteObserver(observer);
		// Wi-Fi reporting stays on while at least one observer remains.
		if (getObservers().size() == 0)
			setWifiDebugMode(false);
	}

	private void notifyRssiChanged2(String ssid, String rssi) {
    	OLog.getLogger().verbose(TAG, "<c> notifyRssiChanged("+ssid+", "+rssi+")");

		// Observers are called on whatever thread delivered the broadcast or called
		// setWifiDebugMode.
		for (OtcObserver obs : getObservers())
			((NetworkMgrObserver)obs).onRssiChanged(ssid, rssi);
	}

    /**
     * Get the current network connectivity status
     * @return true if the network is connected
     */
    public boolean isNetworkConnected() {
    	return networkConnected;
    }
	
    public void setIsNetworkConnected(boolean networkConnected) {
		// Repeated reports of the same state are ignored, so the keep-alive and notifications
		// change only on a real transition.
		if (this.networkConnected != networkConnected) {
			this.networkConnected = networkConnected;
			
            // Network and Wi-Fi details are logged only; either may be null when there is no
            // active network.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if(null != networkInfo){
                OLog.getLogger().info(TAG, "<c> setIsNetworkConnected("+networkConnected+") Network type (" + networkInfo.getTypeName() + ")");
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(null != wifiInfo){
                OLog.getLogger().info(TAG, 
                        "<c> WiFi info: SSID (" + wifiInfo.getSSID() + ") signal (" + WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101) + 
                        ") speed (" + wifiInfo.getLinkSpeed() + ")");
            }
            
			if (networkConnected) {
				OtcApplication.getConnectionMgr().enableKeepAlive();
			} else {
				OtcApplication.getConnectionMgr().disableKeepAlive();
			}
	
			OtcApplication.getNotificationMgr().onNetworkConnectivityChanged(networkConnected);
			
			OtcApplication.getConnectionMgr().send_onNativeInterface_networkChange();
		}
	}

    public void checkNetworkAvailability() {
		if (networkConnected == false) {
			// Setting serverReachable false below means the next connected check schedules a probe
			// instead of enabling access at once.
			OtcApplication.getInstance().getNetWorkAccess().disableNetworkAccess();
			// next time we reconnect to the network, force a re check of the server as it may have changed
			serverReachable = false;
		} else {
			// canProbeNow either resets the delay and allows access, or schedules a probe and
			// keeps access disabled until it succeeds.
			if (canProbeNow() == false)
				OtcApplication.getInstance().getNetWorkAccess().disableNetworkAccess();
			else
				OtcApplication.getInstance().getNetWorkAccess().enableNetworkAccess();
		}
    }

	private final Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			OtcApplication.getInstance().getExecutor().execute(serverCheckRunnable);
		}
	};
	
    private boolean canProbeNow() {
		if (serverReachable) {
			// A success resets the backoff, so the next outage starts again from the 10 s first
			// retry.
			retryDelay = initialRetryDelay;
			return true;
		} else {
			retryDelay = retryDelay * 2;
			if (retryDelay > maxRetryDelay)
				retryDelay = maxRetryDelay;
			
			retryHandler.postDelayed(retryRunnable, retryDelay);
			return false;
		}
    }
    
	private final Runnable serverCheckRunnable = new Runnable() {
		@Override
		public void run() {
	        // With no server of this name there is nothing to probe, and the network is treated as
	        // usable.
	        ServerInformation serverInfo = OtcApplication.getConnectionMgr().getServerInformation("Teamwork ACS");
	        if (serverInfo != null) {
	    		String url = "https://" + serverInfo.getHostname();
	    		url += "/cgi-bin/vcs_user_settings";
				if (isUrlReachable(url))
					serverReachable = true;
				else
					serverReachable = false;
	        } else {
	        	// no server to check, don't disable the network
	        	// assume the network is fine
	        	serverReachable = true;
	        }
	        
	        // Runs on the executor thread and may schedule the next retry if the probe failed.
	        checkNetworkAvailability();
		}
	};
	
    /**
     * Reachability means only that a connection could be opened; no response code or body is read.
     */
    private boolean isUrlReachable(String urlstring) {
        URL url;
		try {
			url = new URL(urlstring);
		} catch (MalformedURLException e) {
			OLog.getLogger().info(TAG, "Unreachable URL : "+ urlstring + " Exception: " + e.toString());
			return false;
		}
        
        HttpURLConnection urlConnection;
        
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setDoInput(true);
		    urlConnection.setDoOutput(true);
		    
		    // Any IOException here, such as an unknown host, a refused connection or a TLS
		    // failure, counts as unreachable.
		    urlConnection.connect(); // this throws UnknownHostException
		} catch (IOException e) {
			OLog.getLogger().info(TAG, "Exception while trying to connect to : "+ urlstring + " Exception: " + e.toString());
			return false;
		}
		
        urlConnection.disconnect();
		OLog.getLogger().info(TAG, "reachable : " + urlstring);
		
        return true;
    }


    /**
     * Logs the active network state and Wi-Fi details without changing any stored state.
     */
    public void getNetworkInfo() {

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(null != networkInfo){
            OLog.getLogger().info(TAG, "<c> Connexion status(" + networkInfo.getState() + ") Network type (" + networkInfo.getTypeName() + ")");
        }else{
            OLog.getLogger().info(TAG, "<c> Connexion status(DISCONNECTED)");
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(null != wifiInfo){
            OLog.getLogger().info(TAG, 
                    "<c> WiFi info: SSID (" + wifiInfo.getSSID() + ") signal (" + WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101) + 
                    ") speed (" + wifiInfo.getLinkSpeed() + ")");
        }

    }

}
