/*
 * Turns system connectivity broadcasts into network-change reports for the VoIP service and call
 * manager. onReceive handles Wi-Fi and mobile connect and disconnect events, works out an IPv4
 * address for each, and passes it to squaleService.onDataNetworkChange and
 * callManager.onNetworkConnectivityChange. The constructor registers the receiver with the
 * service's notifier and starts a TelephonyManagerWorker thread. That thread writes
 * cellularConnected and oldCellularConnected through the setters, and onReceive reads them.
 * networkReceiverActive is switched from outside, and onDataNetworkChange always gets its negation
 * as the third argument. releaseLooper stops the worker thread.
 */
package com.cyrero.squale.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.cyrero.squale.api.impl.INetworkReceiverNotifier;
import com.cyrero.squale.api.impl.SqualeCallManager;
import com.cyrero.squale.api.impl.SqualeServiceImpl;
import com.cyrero.squale.api.utils.LogUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkReceiver extends BroadcastReceiver implements INetworkReceiverNotifier{

	private static final String TAG = "Squale "+NetworkReceiver.class.getSimpleName();
	private SqualeServiceImpl squaleService = null;
	private SqualeCallManager callManager = null;

	/**
	 * Needs a non-null service, because it is used right away to register this listener. The
	 * worker thread starts before the constructor returns, so its callbacks may call the setters
	 * below as soon as telephony events arrive.
	 */
	public NetworkReceiver(SqualeServiceImpl _squaleService, SqualeCallManager _callManager) {
		this.squaleService = _squaleService;
		this.callManager = _callManager;
		this.squaleService.getNetworkReceiverNotifier().addListener(this);
		telephonyWorker = new TelephonyManagerWorker(this);
		thread = new Thread(telephonyWorker);
		thread.start();
		this.squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver] Thread started" );

	}
	/**
	 * Interrupts the worker thread and waits at most 1000 ms for it to end. After that it returns
	 * whether the thread has finished or not. An InterruptedException during the wait is printed
	 * and not rethrown.
	 */
	public void releaseLooper() {
		if(thread!=null){
			squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:releaseLooper] interrupt Thread" );
			thread.interrupt();
			try {
				squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:releaseLooper] join Thread" );
				thread.join(1000);
				squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:releaseLooper] Thread joined" );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * These flags are volatile because the worker thread writes them while onReceive reads them on
	 * the broadcast thread. Active false makes every onDataNetworkChange call below pass true as
	 * its last argument.
	 */
	private volatile boolean networkReceiverActive = false;
	private volatile boolean cellularConnected = false;
	/**
	 * Last cellular state the worker reported to the service, used to spot a change between 2G and
	 * 3G/4G.
	 */
	private volatile boolean oldCellularConnected = false;
	private Thread thread = null;
	private TelephonyManagerWorker telephonyWorker = null;

	/**
	 * Synchronized, so overlapping broadcasts are handled one at a time on this instance.
	 */
	@Override
	public synchronized void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// The NetworkInfo from the extras supplies the state, detailed state and type names used
		// in every branch below. The intent must carry extras here, because getExtras() is
		// dereferenced directly.
		NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
		String actionName = "NoAction";
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"<--------------------------------------------[NetworkReceiver:onReceive]" );
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] intent:"+intent.toString());
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] action:"+action.toString());
		Bundle bundle = intent.getExtras();
		if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				actionName = "NETWORK_STATE_CHANGED_ACTION";
			}
			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				actionName = "CONNECTIVITY_ACTION";
				
			}
			// -1 stays when there is no bundle or no type key. It matches neither TYPE_MOBILE nor
			// TYPE_WIFI, so only the logging further down runs.
			int networkType = -1;
			if(bundle!= null) {				
				networkType = bundle.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE,-1);
				squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] "+actionName+" networkType (0 mobile; 1 wifi) " + networkType);
			}
			if(squaleService==null){
				squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_ERROR,"[NetworkReceiver:onReceive] "+actionName+" but squaleService not started" + " squaleService:" + squaleService + " activateNetworkReceiver:" +networkReceiverActive);
			}else{
				// A mobile event while active and with cellular disabled by the service is only
				// logged, so the mobile branch below is skipped.
				if (networkType == ConnectivityManager.TYPE_MOBILE && networkReceiverActive && squaleService.isDisableCellularNetwork()){
					        			
					squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] -----> Voip cellular disabled!!!" );
				}else if(networkType == ConnectivityManager.TYPE_WIFI) {
					if ("DISCONNECTED".equals(ni.getState().toString())) {
              	     squaleService.onDataNetworkChange("0.0.0.0", cellularConnected, networkReceiverActive?false:true);
							squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_INFO,"[NetworkReceiver:onReceive] onwifidown 0.0.0.0");
							callManager.onNetworkConnectivityChange(ni.getTypeName() + ni.getSubtypeName(),false);

					}
					if("CONNECTED".equals(ni.getDetailedState().toString())) {

							WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							int ipAddress = wifiInfo.getIpAddress();

							String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
									(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
							// A zero address is not reported, so listeners are never told Wi-Fi is
							// up without a usable address. When it is reported, the cellular flag
							// is passed as true.
							if(!"0.0.0.0".equals(ip)){
							   squaleService.onDataNetworkChange(ip, true, networkReceiverActive ? false : true);
								squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK, LogUtils.LOG_INFO, "[NetworkReceiver:onReceive] onwifiup ipaddress: " +ip + " from network : " + ni.getExtraInfo());
								callManager.onNetworkConnectivityChange(ni.getTypeName() + ni.getSubtypeName(), true);
							}
						}
					squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK, LogUtils.LOG_DEBUG, "[NetworkReceiver:onReceive] " + actionName + " and squaleService started " + squaleService + " " + ni.getState());
				}else if(networkType == ConnectivityManager.TYPE_MOBILE){
					if ("DISCONNECTED".equals(ni.getState().toString())) {
						if(bundle.get("reason")!=null && "dataDisabled".equals(bundle.get("reason")) && bundle.get("otherNetwork")!=null && "CONNECTED".equals(((NetworkInfo)bundle.get("otherNetwork")).getState().toString())){
							squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_WARN,"[NetworkReceiver:onReceive] marcel on peut eviter de faire onwifidown 0.0.0.0 : dataDisabled othernetwork connected");
						}else{
							squaleService.onDataNetworkChange("0.0.0.0", cellularConnected, networkReceiverActive?false:true);
						}
						squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_INFO,"[NetworkReceiver:onReceive] GSM onwifidown 0.0.0.0");
					}
					if("CONNECTED".equals(ni.getDetailedState().toString())) {
						// The mobile address comes from the interface scan and not from
						// WifiManager, which only knows the Wi-Fi address.
						final String ip = getLocalIpAddress();
						squaleService.onDataNetworkChange(ip, cellularConnected, networkReceiverActive?false:true);
						squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_INFO,"[NetworkReceiver:onReceive] GSM onwifiup ipaddress: "+ip+" from network : "+ni.getExtraInfo());
						callManager.onNetworkConnectivityChange(ni.getTypeName() + ni.getSubtypeName(),true);
					}
					squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] "+actionName+" mobile network");
				}
			}
	
			// Dumps every extra at trace level, for any network type.
			if(bundle!=null){
				for (String key : bundle.keySet()) {
					squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_TRACE,"[NetworkReceiver:onReceive] CONNECTIVITY_ACTION : key ["+key+"]: " +  bundle.get(key));
				}
			}else{
				squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_TRACE,"[NetworkReceiver:onReceive] CONNECTIVITY_ACTION : no extras");

			}
			squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] "+actionName+" : " +ni.getExtraInfo()+" "+ni.getState()+"/"+ni.getDetailedState()+" "+ni.describeContents());

		}else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:onReceive] NETWORK_STATE_CHANGED_ACTION : " +ni.getExtraInfo()+" "+ni.getState()+"/"+ni.getDetailedState()+" "+ni.describeContents());

		}
	}

	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress != null && !inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
						squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_ERROR,"network interfaces :" + intf.getDisplayName() + " IP:"+ inetAddress.getHostAddress() );
						return inetAddress.getHostAddress().toString();
					}
				}
			}

		}
		catch (SocketException ex) {
			squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_ERROR,ex.toString() );
		}
		return "0.0.0.0";
	}

	/**
	 * Notifier callback; it has the same effect as setActivateNetworkReceiver.
	 */
	@Override
	public void activateNetworkReceiver(boolean activate) {
		networkReceiverActive = activate;
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver:activateNetworkReceiver] activateNetworkReceiver : "+networkReceiverActive);
	}

	public boolean isActivateNetworkReceiver (){
		return this.networkReceiverActive;
	}

	public void setActivateNetworkReceiver(boolean _networkReceiverActive){
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver] setActivateNetworkReceiver to "+ _networkReceiverActive);
		this.networkReceiverActive = _networkReceiverActive;
	}

	/**
	 * True after the worker saw a 3G or LTE data connection, false for 2G or unknown types.
	 */
	public boolean isCellularConnected (){
		return this.cellularConnected;
	}
	public void setCellularConnected(boolean _cellularConnected){
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver] setCellularConnected to "+ _cellularConnected);
		this.cellularConnected = _cellularConnected;
	}

	/**
	 * Read by the worker to decide whether a 2G/3G change must be reported.
	 */
	public boolean isOldCellularConnected (){
		return this.oldCellularConnected;
	}
	public void setOldCellularConnected(boolean _oldCellularConnected){
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[NetworkReceiver] setOldCellularConnected to "+ _oldCellularConnected);
		this.oldCellularConnected = _oldCellularConnected;
	}


	

	
	
}
