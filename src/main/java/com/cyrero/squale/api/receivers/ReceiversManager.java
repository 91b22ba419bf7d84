/*
 * Creates the headset, network and media-button receiver managers and registers or unregisters
 * them as one group. initReceivers must run before registerReceivers or unregisterReceivers,
 * otherwise the list is empty and both do nothing. Each extra call to initReceivers appends
 * another set of managers.
 */
package com.cyrero.squale.api.receivers;

import android.content.Context;

import com.cyrero.squale.api.impl.SqualeAudioManager;
import com.cyrero.squale.api.impl.SqualeCallManager;
import com.cyrero.squale.api.impl.SqualeServiceImpl;

import java.util.ArrayList;
import java.util.List;

public class ReceiversManager {
	
	private static final String TAG = "Squale " + ReceiversManager.class.getSimpleName();
	private List<IReceiverManager> receiverManagers = new ArrayList<IReceiverManager>();
	private SqualeAudioManager audioManager = null;
	private SqualeCallManager callManager = null;
	private SqualeServiceImpl squaleService = null;
	/**
	 * The service comes from the singleton and is cast to SqualeServiceImpl, so the singleton must
	 * already be created.
	 */
	public ReceiversManager(SqualeAudioManager _audioManager, SqualeCallManager _callManager) {
		this.audioManager = _audioManager;
		this.callManager = _callManager;
		this.squaleService = (SqualeServiceImpl) SqualeServiceImpl.getInstance();
	}

	/**
	 * Each manager is initialised with the context before it joins the list, so a manager whose
	 * init throws is never registered.
	 */
	public void initReceivers(Context context){
		
		HeadsetManager headsetManager = new HeadsetManager(squaleService,audioManager);
		headsetManager.init(context);
		receiverManagers.add(headsetManager);
		
		NetworkManager networkManager = new NetworkManager(squaleService, callManager);
		networkManager.init(context);
		receiverManagers.add(networkManager);
		
		MediaButtonManager mediaButtonManager = new MediaButtonManager();
		mediaButtonManager.init(context);
		receiverManagers.add(mediaButtonManager);
		
	}
	
	/**
	 * Managers are registered in the order they were added: headset, network, media button.
	 */
	public void registerReceivers(){
		for (IReceiverManager manager : receiverManagers) {
			manager.registerReceiver();
		}
		
	}

	public void unregisterReceivers(){
		for (IReceiverManager manager : receiverManagers) {
			manager.unregisterReceiver();
		}
	}
}
