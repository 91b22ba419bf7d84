package com.cyrero.squale.api.receivers;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cyrero.squale.api.impl.SqualeCallManager;
import com.cyrero.squale.api.impl.SqualeServiceImpl;

/**
 * The Class NetworkManager.
 */
public class NetworkManager implements IReceiverManager{
	
	/** The Constant TAG. */
	final private static String TAG = "Squale "+NetworkManager.class.getSimpleName();
	
	/** The network receiver. */
	private NetworkReceiver networkReceiver;
	
	/** The network filter. */
	private IntentFilter networkFilter;

	/** The context. */
	private Context context;
	
	/** The registered. */
	private boolean registered = false;
	
	/** The service. */
	private SqualeServiceImpl service;
	
	/** The call manager. */
	private SqualeCallManager callManager;

	/**
	 * Instantiates a new network manager.
	 * 
	 * @param service
	 *            the service
	 * @param callManager
	 *            the call manager
	 */
	public NetworkManager ( SqualeServiceImpl service,SqualeCallManager callManager) {
		this.service = service;
		this.callManager = callManager;
	}

	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#init(android.content.Context)
	 */
	@Override
	public void init(Context context) {
		// Every call replaces the context and receiver and clears the registered flag.
		this.context = context;
		this.registered = false;
		// The receiver gets the service and call manager passed to this manager's constructor.
		networkReceiver = new NetworkReceiver(service,callManager);

		// Only connectivity changes are listened to.
		networkFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
	
	}
	
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#registerReceiver()
	 */
	@Override
	synchronized public void registerReceiver() {

		// The registered flag makes repeat calls no-ops. A null context, before init, registers
		// nothing.
		if (context != null && !registered) {
			context.registerReceiver(networkReceiver, networkFilter);
			registered = true;
		}

	}
	/* (non-Javadoc)
	 * @see com.cyrero.squale.api.receivers.IReceiverManager#unregisterReceiver()
	 */
	@Override
	synchronized public void unregisterReceiver() {

		// The flag prevents the IllegalArgumentException Android throws when unregistering a
		// receiver that is not registered.
		if (context != null && registered) {
			// Release the receiver's looper before unregistering it
			networkReceiver.releaseLooper();
			context.unregisterReceiver(networkReceiver);
			// Clearing the flag lets a later registerReceiver call add the same receiver instance
			// again without re-running init.
			registered = false;
		}

	}


	
}
