/*
 * Runs on the thread started by NetworkReceiver and watches mobile data connection changes through
 * TelephonyManager. run prepares a Looper, registers a PhoneStateListener, and then blocks in
 * Looper.loop so the callbacks arrive on this thread. On each DATA_CONNECTED event the network
 * type is sorted into cellularConnected, false for 2G and unknown types and true for 3G and LTE.
 * The current IPv4 address is then reported to onDataNetworkChange. All state is shared through
 * the NetworkReceiver getters and setters.
 */
package com.cyrero.squale.api.receivers;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cyrero.squale.api.impl.SqualeServiceImpl;
import com.cyrero.squale.api.utils.LogUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class TelephonyManagerWorker implements Runnable {


	private SqualeServiceImpl squaleService = null;
	private TelephonyManager telephonyManager = null;
	private NetworkReceiver networkReceiver = null;
	private Looper looper = null;
	public TelephonyManagerWorker(NetworkReceiver _networkReceiver) {
		this.networkReceiver = _networkReceiver;
	}


	@Override
	public void run() {
		// The service is fetched here, on the worker thread, not in the constructor.
		this.squaleService = (SqualeServiceImpl) SqualeServiceImpl.getInstance();
		// initialize the current Looper
		if(Looper.myLooper() == null){
			Looper.prepare();
			looper = Looper.myLooper();
		}
		telephonyManager = (TelephonyManager) squaleService.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null){

			// The listener is created after Looper.prepare because PhoneStateListener delivers its
			// callbacks on the Looper of the thread that creates it.
			telephonyManager.listen(new PhoneStateListener() {

				@Override
				public void onDataConnectionStateChanged(int state, int networkType) {				   
					squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"<--------------------------------------------[TelephonyManagerWorker:onDataConnectionStateChanged]" );
					squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] state:"+state+" network type:"+networkType);
					// Only DATA_CONNECTED is handled; disconnections here are ignored and left to
					// the broadcast path in NetworkReceiver.
					switch(state) {
					case TelephonyManager.DATA_CONNECTED:
						if(squaleService != null){
							switch(networkType){
							// 2G types: cellular is marked as not connected.
							case TelephonyManager.NETWORK_TYPE_1xRTT:
							case TelephonyManager.NETWORK_TYPE_CDMA:
							case TelephonyManager.NETWORK_TYPE_EDGE:
							case TelephonyManager.NETWORK_TYPE_GPRS:
							case TelephonyManager.NETWORK_TYPE_IDEN:
								squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] networkType 2G" );
								networkReceiver.setCellularConnected(false);
								break;
							// 3G types count as a usable cellular connection.
							case TelephonyManager.NETWORK_TYPE_EHRPD:
							case TelephonyManager.NETWORK_TYPE_EVDO_0:
							case TelephonyManager.NETWORK_TYPE_EVDO_A:
							case TelephonyManager.NETWORK_TYPE_EVDO_B:
							case TelephonyManager.NETWORK_TYPE_HSDPA:
							case TelephonyManager.NETWORK_TYPE_HSPA:
							case TelephonyManager.NETWORK_TYPE_HSPAP:
							case TelephonyManager.NETWORK_TYPE_HSUPA:
							case TelephonyManager.NETWORK_TYPE_UMTS:
								squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] 3G" );
								networkReceiver.setCellularConnected(true);
								break;
							case TelephonyManager.NETWORK_TYPE_LTE:
								squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] 4G" );
								networkReceiver.setCellularConnected(true);
								break;
							// Any other type, including unknown, is treated as not connected.
							default:
								networkReceiver.setCellularConnected(false);
								squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] unknown" );
								break;
							}
							final String ip = getLocalIpAddress();
							if(networkReceiver.isActivateNetworkReceiver()){
								// do this only if there is a change between 2G and 3G
								if(!(networkReceiver.isOldCellularConnected()==networkReceiver.isCellularConnected())){
									squaleService.onDataNetworkChange(ip, networkReceiver.isCellularConnected(), false);
									squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] Change 2G<->3G");
									networkReceiver.setOldCellularConnected(networkReceiver.isCellularConnected());
								}
							}else{
								// While inactive, every DATA_CONNECTED event is reported with true
								// as the last argument. Old is synced so the first check after
								// activation compares against the last reported value.
								squaleService.onDataNetworkChange(ip, networkReceiver.isCellularConnected(), true);
								squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker:onDataConnectionStateChanged] Starting");
								networkReceiver.setOldCellularConnected(networkReceiver.isCellularConnected());
							}				
						}
						break;
					default:
						break;
					}

				}
			},PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		}else{
			squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker] context TELEPHONY_SERVICE not available or null " );
		}
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker] before Looper.Loop");
		// Blocks here until the Looper is quit, so the next log line runs only after the loop
		// ends.
		Looper.loop();
		squaleService.print(LogUtils.SECTION_VOIP_ABERS_NETWORK,LogUtils.LOG_DEBUG,"[TelephonyManagerWorker] after Looper.Loop");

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

	
}
