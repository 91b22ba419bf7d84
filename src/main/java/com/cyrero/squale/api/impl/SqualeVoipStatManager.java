/*
 * Holds the stat listener collection for both sides: the public add, remove and display methods,
 * and the onStatEvent callback, which passes a sender address to the registered listeners. The
 * synchronized methods share the instance lock, so changes and dispatch made through them do not
 * overlap. getListeners() hands out the collection directly, outside that lock.
 */
package com.cyrero.squale.api.impl;

import com.cyrero.squale.api.ISqualeVoipStatListener;
import com.cyrero.squale.api.ISqualeVoipStatManager;
import com.cyrero.squale.api.listeners.SqualeVoipStatListener;

public class SqualeVoipStatManager implements ISqualeVoipStatManager, IVoipStatCallback {

	private static final String TAG = SqualeVoipStatManager.class.getSimpleName();
	private SqualeVoipStatListener listeners = null;

	public SqualeVoipStatManager() 
	{
		listeners = new SqualeVoipStatListener();       
	}
	
    public void stop()
    {
    	// Empties the listener collection; the service drops this object afterwards.
    	listeners.removeAllListener();
    }

	public SqualeVoipStatListener getListeners() {
		return listeners;
	}
	   
    @Override
    public synchronized void addVoipStatListener(ISqualeVoipStatListener listener) {
        getListeners().addListener(listener);
    }
 
    @Override
    public synchronized void removeVoipStatListener(ISqualeVoipStatListener listener) { 
    	getListeners().removeListener(listener);
    }
    
    @Override
    public synchronized void removeAllVoipStatListener() {
    	getListeners().removeAllListener();
    }
    
    @Override
    public synchronized void displayVoipStatListener() {    
    	getListeners().displayListener();
    }
    
    // forwards a voip stat event to the listeners
    @Override
    public synchronized void onStatEvent(String senderAddress) {
    	listeners.notifyListenerOnStatEvent(senderAddress);
    }
}
