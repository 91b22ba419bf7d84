package com.lorrero.otc.infra.manager;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMHistoryLog;
import com.lorrero.otc.infra.data_model.IMItem;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.MwError;
import com.lorrero.otc.infra.data_model.PastWallItem;
import com.lorrero.otc.infra.data_model.VoiceMessagingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_proxy.HistoryProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.infra.mw_proxy.VoiceMessagingProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every wall item in one list sorted by begin date, oldest first. It also keeps the
 * per-contact unread counters and contact references in step with that list, and relays proxy
 * events to HistoryMgrObserver listeners.
 */
public class HistoryMgr extends OtcObservable implements HistoryProxy.HistoryProxyObserver,
		VoiceMessagingProxy.VoiceMessagingProxyObserver {

	private final String TAG = this.getClass().getSimpleName();

	private HistoryProxy historyProxy = null;
	private VoiceMessagingProxy voiceMessagingProxy;
	private final ContactMgr contactMgr;

	// 
	// Wall
	// 
	private final ArrayList<WallItem> wallItems;

	private int requestCounter;
	
	/**
	 * Set only when a call or IM item is created, never by voice messages. While true,
	 * onLoginSuccess skips the full history request; reset clears it.
	 */
	private boolean dataReceived;

	public HistoryMgr(ContactMgr contactMgr, MeetingMgr meetingMgr,
			VoiceMessagingMgr voiceMessagingMgr, CommunicationMgr communicationMgr,	ConnectionMgr connectionMgr) {
		OLog.getLogger().verbose(TAG, "<lc> HistoryMgr constructor");
		this.contactMgr = contactMgr;
		wallItems = new ArrayList<WallItem>();
		requestCounter = 0;
		dataReceived = false;
		
	}

	public void reset() {
		wallItems.clear();
		requestCounter = 0;
		dataReceived = false;
	}
	
	private boolean dataReceivedFromMW(){
		return dataReceived;
	}
	
	public void setVmProxy(VoiceMessagingProxy voiceMessagingProxy) {
		this.voiceMessagingProxy = voiceMessagingProxy;
		this.voiceMessagingProxy.addObserver(this);

	}

	public void setProxy(HistoryProxy historyProxy) {
		this.historyProxy = historyProxy;
		this.historyProxy.addObserver(this);
	}

	// 
	// Calls
	// 
	public void acknowledgeWallItem(WallItem wallItem) {

		// Any call, voice message or IM acknowledges only missed calls whose contact list equals
		// this one. List equality needs the same contacts in the same order.
		if (wallItem instanceof CallWallItem || wallItem instanceof VoiceMessagingWallItem
				|| wallItem instanceof IMWallItem) {
			List<WallItem> itemsToAcknowledge = new ArrayList<WallItem>();
			List<Contact> twRefContacts = wallItem.getContacts();

			// Find all missed calls with the same contacts
			for (WallItem wi : wallItems) {
				if (wi instanceof CallWallItem && wi.isMissedCall() && wi.getContacts().equals(twRefContacts)) {
					itemsToAcknowledge.add(wi);
				}
			}
			// With no match, no request is sent and no request id is used.
			if (!itemsToAcknowledge.isEmpty())
				historyProxy.acknowledgeWallItems(itemsToAcknowledge, nextRequestId());
		}
	}

	public void acknowledgeAllMissedCall() {
		List<WallItem> itemsToAcknowledge = new ArrayList<WallItem>();
		for (WallItem wallItem : wallItems) {
			if (wallItem instanceof CallWallItem && wallItem.isMissedCall()) {
				itemsToAcknowledge.add(wallItem);
			}
		}
		// Unlike acknowledgeWallItem, this sends the request even when the list is empty.
		historyProxy.acknowledgeWallItems(itemsToAcknowledge, nextRequestId());
	}

	/**
	 * An offline, non-missed IM goes to deleteOfflineIM. A missed call is deletable only once
	 * acknowledged, and a missed IM not at all. Only read voice messages are deleted. The local
	 * list changes only when the deletion events come back.
	 */
	public void deletelogs(WallItem wallItem) {
		if (isOfflineIMLog(wallItem))
			historyProxy.deleteOfflineIM(wallItem.getId(), nextRequestId());
		else if (isDeletableCallOrIM(wallItem))
		{
			List<WallItem> deletables = new ArrayList<WallItem>();
			deletables.add(wallItem);
			historyProxy.deleteLogs(deletables, nextRequestId(),false);
		}
		else if (isReadVoiceMessage(wallItem))
			OtcApplication.getVoiceMessagingMgr().deleteMessage(wallItem.getId());

	}
	
	/**
	 * Unlike the single-item variant, an offline IM log passes both tests here, so it is sent to
	 * deleteOfflineIM and also put in the deleteLogs batch.
	 */
	public void deletelogs(List<WallItem> wallItems) {
		List<WallItem> deletables = new ArrayList<WallItem>();
		for(WallItem wallItem : wallItems) {
			if (isOfflineIMLog(wallItem))
				historyProxy.deleteOfflineIM(wallItem.getId(), nextRequestId());
			if (isDeletableCallOrIM(wallItem))
				deletables.add(wallItem);
		}
		if (deletables.size() != 0)
			historyProxy.deleteLogs(deletables, nextRequestId(),false);
		deletables.clear();
		
		for(WallItem wallItem : wallItems) 
			if (isReadVoiceMessage(wallItem))
				OtcApplication.getVoiceMessagingMgr().deleteMessage(wallItem.getId());
	}

	/**
	 * A single-participant item expands to every past item of its contact; otherwise only the item
	 * itself is deleted.
	 */
	public void deleteAlllogsForContactList(List<WallItem> wallItems) {
		for (WallItem wi : wallItems)
		{
			if(wi.isSingleParticipants()){
				deletelogs(getPastWallItemsOfContact(wi.getContacts().get(0)));
			}else{
				List<WallItem> tempList = new ArrayList<WallItem>();
				tempList.add(wi);
				deletelogs(tempList);
			}
		}
	}
	
	public void deleteAllLog() {
		historyProxy.deleteLogs(null, nextRequestId(), true);
	}
	
	public void deleteAllVMLog(){
		List<WallItem> listAllVoiceMessages=getAllVoiceMessagesList();
		for(WallItem wallItem: listAllVoiceMessages){
			if (isReadVoiceMessage(wallItem))
				OtcApplication.getVoiceMessagingMgr().deleteMessage(wallItem.getId());
		}
	}

	/**
	 * Null or any type other than call or IM gives false.
	 */
	private boolean isDeletableCallOrIM(WallItem wallItem) {
		return wallItem == null ? false : (wallItem instanceof CallWallItem ? !((CallWallItem) wallItem).isMissedCall()
				|| ((CallWallItem) wallItem).isAcknowledged()
				: (wallItem instanceof IMWallItem ? !((IMWallItem) wallItem).isMissedCall() : false));
	}

	private boolean isReadVoiceMessage(WallItem wallItem) {
		return wallItem != null && wallItem instanceof VoiceMessagingWallItem
				&& !((VoiceMessagingWallItem) wallItem).isNew();
	}

	private boolean isOfflineIMLog(WallItem wallItem) {
		return wallItem != null && wallItem instanceof IMWallItem && ((IMWallItem) wallItem).isOffline()
				&& !((IMWallItem) wallItem).isMissedCall();
	}

	//
	// IM
	//
	public void getIMHistory(WallItem wallItem) {
		if (wallItem != null && !wallItem.getId().isEmpty()) {
			OLog.getLogger().verbose(TAG, "getIMHistory : id=" + wallItem.getId());
			historyProxy.loadIMFromHistory(wallItem.getId());
		}
	}

	public void acknowledgeIM(WallItem wallItem) {
		if (wallItem == null || wallItem.getId().isEmpty())
			return;
		// The caller must pass an IMWallItem; any other type throws ClassCastException.
		IMWallItem iMWallItem = (IMWallItem) wallItem;
		if (iMWallItem.isMissedCall())
			historyProxy.setIMRead(wallItem.getId(), nextRequestId());
	}

	public List<WallItem> getMissedCall() {
		List<WallItem> missedCalls = new ArrayList<WallItem>();
		for (WallItem wi : wallItems)
			if (wi instanceof CallWallItem && wi.isMissedCall())
				missedCalls.add(wi);
		return missedCalls;
	}

	// 
	// Voice Messaging
	// 
	public List<WallItem> getAllVoiceMessagesList() {
		List<WallItem> voiceMessageList = new ArrayList<WallItem>();
		for (WallItem wi : wallItems)
			if (wi instanceof VoiceMessagingWallItem)
				voiceMessageList.add(wi);
		return voiceMessageList;
	}
	
	public List<WallItem> getAllNewVoiceMessagesList() {
		List<WallItem> newVoiceMessageList = new ArrayList<WallItem>();
		for (WallItem wi : wallItems)
			if (wi instanceof VoiceMessagingWallItem && ((VoiceMessagingWallItem) wi).isNew())
				newVoiceMessageList.add(wi);
		return newVoiceMessageList;
	}

	public List<WallItem> getAllIMList() {
		List<WallItem> imList = new ArrayList<WallItem>();
		for (WallItem wi : wallItems)
			if (wi instanceof IMWallItem)
				imList.add(wi);
		return imList;
	}
	
	// 
	// Get History of a contact
	// 
	public ArrayList<WallItem> getPastWallItemsOfContact(Contact contact) {
		// Inserting at index 0 reverses the ascending list, so the newest comes first: dates 1,2,3
		// give 3,2,1. A null contact gives an empty list. The three methods below behave the same
		// way.
		ArrayList<WallItem> twOfSingleContact = new ArrayList<WallItem>();
		
		if(contact!=null){
			for (WallItem wi : wallItems) {
				if (wi instanceof PastWallItem && wi.isSingleParticipants()
						&& contact.equals(wi.getContacts().get(0))) {
					twOfSingleContact.add(0, wi);
				}
			}
		}
		return twOfSingleContact;
	}
	
	public ArrayList<WallItem> getIMWallItemsOfContact(Contact contact) {
		ArrayList<WallItem> twOfSingleContact = new ArrayList<WallItem>();
		if(contact!=null){
			for (WallItem wi : wallItems) {
				if (wi instanceof IMWallItem && wi.isSingleParticipants()
						&& contact.equals(wi.getContacts().get(0))) {
					twOfSingleContact.add(0, wi);
				}
			}
		}
		return twOfSingleContact;
	}

	public ArrayList<WallItem> getCallWallItemsOfContact(Contact contact) {
		ArrayList<WallItem> twOfSingleContact = new ArrayList<WallItem>();
		if(contact!=null){
			for (WallItem wi : wallItems) {
				if (wi instanceof CallWallItem && wi.isSingleParticipants()
						&& contact.equals(wi.getContacts().get(0))) {
					twOfSingleContact.add(0, wi);
				}
			}
		}
		return twOfSingleContact;
	}

	public ArrayList<WallItem> getVmWallItemsOfContact(Contact contact) {
		ArrayList<WallItem> twOfSingleContact = new ArrayList<WallItem>();		
			if(contact!=null){
				for (WallItem wi : wallItems) {
					if (wi instanceof VoiceMessagingWallItem && wi.isSingleParticipants()
							&& contact.equals(wi.getContacts().get(0))) {
						twOfSingleContact.add(0, wi);
					}
				}
			}
		return twOfSingleContact;
	}

	// 
	// HistoryProxyObserver
	// 

	@Override
	public void onWallItemCreated(final WallItem newWallItem) {
		// Invalid items are dropped without notification.
		if (!newWallItem.isValid()) {
			return;
		}
		// Search if the WallItem already exists
		int currWallItemIndex = wallItems.indexOf(newWallItem);

		// Case it does not exist, create it
		if (currWallItemIndex == -1) {
			// Resolve contacts
			for (int i = 0; i < newWallItem.getContacts().size(); i++) {
				// Each contact is swapped for the ContactMgr instance and gains one reference;
				// onWallItemDeleted releases one per contact.
				Contact contact = contactMgr.resolveContact(newWallItem.getContacts().get(i));
				newWallItem.getContacts().set(i, contact);
				contact.addRef();
			}

			// Search for the place to insert it (the list is ordered by begin date)
			int iinsert;
			// Scans from the end while the new date is less than or equal to the previous one. So
			// the item lands before any items with the same date. Example: dates [1,3,5] and a new
			// 3 stop at index 1, giving [1,new 3,3,5].
			for (iinsert = wallItems.size(); iinsert > 0
					&& newWallItem.getBeginDate().compareTo(wallItems.get(iinsert - 1).getBeginDate()) <= 0; iinsert--)
				;
			wallItems.add(iinsert, newWallItem);

			// Update the missed call counter
			if (newWallItem instanceof CallWallItem && ((CallWallItem) newWallItem).isMissedCall()
					&& !((CallWallItem) newWallItem).isAcknowledged() && newWallItem.getContacts().size() > 0) {
				// Counted only for unacknowledged missed calls that have at least one contact.
				newWallItem.getContacts().get(0).addOneMissedCallNotRead();
			}

			if (newWallItem instanceof CallWallItem) {
				CallWallItem cwi = (CallWallItem) newWallItem;
				cwi.setWhoAnswered(contactMgr.resolveContact(cwi.getWhoAnswered()));
				cwi.setInitialCalled(contactMgr.resolveContact(cwi.getInitialCalled()));
				cwi.getWhoAnswered().addRef();
				cwi.getInitialCalled().addRef();
			}

			// Update the missed IM Counter
			if (newWallItem instanceof IMWallItem && ((IMWallItem) newWallItem).isMissedCall()
					&& newWallItem.getContacts().size() > 0) {
				newWallItem.getContacts().get(0).addOneMissedIMNotRead();
			}

			if (newWallItem instanceof IMWallItem) {
				List<IMHistoryLog> logs = ((IMWallItem) newWallItem).getHistoryLogs();
				for (IMHistoryLog log : logs) {
					log.setSender(contactMgr.resolveContact(log.getSender()));
				}
			}

			if (newWallItem instanceof CallWallItem || newWallItem instanceof IMWallItem) {
				dataReceived = true;
			}
			
			// Observers get onWallItemUpdated for a creation too.
			notifyWallItemUpdated(newWallItem);
		} else {
			// The CreateWallItem has been received twice
			updateWallItem(newWallItem, currWallItemIndex);
		}
	}

	@Override
	public void onWallItemUpdated(final WallItem wallItem) {
		// find the wall Item
		int iWallItem = wallItems.indexOf(wallItem);
		// Updates never create items; unknown ones are ignored.
		if (iWallItem == -1)
			return;
		final WallItem currentWallItem = updateWallItem(wallItem, iWallItem);
		notifyWallItemUpdated(currentWallItem);
	}

	private WallItem updateWallItem(final WallItem wallItem, int currWallItemIndex) {
		// The counters compare the incoming state with the stored one, so they must be adjusted
		// before currWi.update overwrites the stored flags. Acknowledged false to true gives -1,
		// true to false gives +1, and no longer missed while still unacknowledged gives -1.
		WallItem currWi = wallItems.get(currWallItemIndex);

		if (currWi != null) {
			// Update the missed call counter
			if (wallItem instanceof CallWallItem && ((CallWallItem) currWi).isMissedCall()) {
				if (((CallWallItem) wallItem).isAcknowledged() && !((CallWallItem) currWi).isAcknowledged()) {
					currWi.getContacts().get(0).removeOneMissedCallNotRead();
				} else if (!((CallWallItem) wallItem).isAcknowledged() && ((CallWallItem) currWi).isAcknowledged()) {
					currWi.getContacts().get(0).addOneMissedCallNotRead();
				} else if (!((CallWallItem) wallItem).isMissedCall() && !((CallWallItem) currWi).isAcknowledged()) {
					currWi.getContacts().get(0).removeOneMissedCallNotRead();
				}
			}

			// Update the missed IM Counter
			if (currWi instanceof IMWallItem) {
				List<IMHistoryLog> logs = ((IMWallItem) currWi).getHistoryLogs();
				for (IMHistoryLog log : logs) {
					log.setSender(contactMgr.resolveContact(log.getSender()));
				}

				// Only the change from missed to not missed is counted, and the stored flag is
				// cleared here directly.
				if (((IMWallItem) currWi).isMissedCall() && !((IMWallItem) wallItem).isMissedCall()) {
					((IMWallItem) currWi).setMissed(false);
					currWi.getContacts().get(0).removeOneMissedIMNotRead();
				}
			}

			// The contacts of the incoming item are resolved without adding references, unlike on
			// creation.
			for (int j = 0; j < wallItem.getContacts().size(); j++) {
				Contact contact = OtcApplication.getContactMgr().resolveContact(wallItem.getContacts().get(j));
				wallItem.getContacts().set(j, contact);
			}

			currWi.update(wallItem);
		}
		return currWi;
	}

	@Override
	public void onWallItemDeleted(final WallItem wallItem) {
		if (wallItems.contains(wallItem)) {
			wallItems.remove(wallItem);
			// The counter is decided by the flags of the object passed in.
			if (wallItem instanceof CallWallItem && ((CallWallItem) wallItem).isMissedCall()
					&& !((CallWallItem) wallItem).isAcknowledged()) {
				wallItem.getContacts().get(0).removeOneMissedCallNotRead();
			}
			if (wallItem instanceof IMWallItem && ((IMWallItem) wallItem).isMissedCall()
					&& wallItem.getContacts().size() > 0) {
				wallItem.getContacts().get(0).removeOneMissedIMNotRead();
			}
			for (Contact contact : wallItem.getContacts()) {
				contact.removeRef();
			}
			notifyWallItemDeleted(wallItem);
		}
	}

	@Override
	public void onHistoryMgrErrorOccured(final MwError mwError) {
		String errorMsg = mwError.getCategoryErrorKey() + ": " + mwError.getComment();
		OLog.getLogger().error(TAG, "onHistoryMgrErrorOccured" + mwError.toString());
	}

	@Override
	public boolean equals(OtcObserver observer) {
		// Observer identity is by reference.
		return this == observer;
	}

	// Notify Observers
	private void notifyWallUpdated() {
		for (final OtcObserver observer : getObservers()) {
			((HistoryMgrObserver) observer).onWallUpdated();
		}
	}

	private void notifyWallItemUpdated(final WallItem wallItem) {
		for (final OtcObserver observer : getObservers()) {
			((HistoryMgrObserver) observer).onWallItemUpdated(wallItem);
		}
	}

	private void notifyWallItemDeleted(final WallItem wallItem) {
		OLog.getLogger().verbose(TAG,
				" notifyOnWallItemDeleted(" + wallItem.getId() + ") to " + getObservers().size() + " observers");
		for (final OtcObserver observer : getObservers()) {
			((HistoryMgrObserver) observer).onWallItemDeleted(wallItem);
		}
	}

	private void notifyErrorOccurred(final String errorMsg) {
		for (final OtcObserver observer : getObservers()) {
			((HistoryMgrObserver) observer).onHistoryMgrErrorOccured(errorMsg);
		}
	}

	private void notifyWallComplete() {
		for (final OtcObserver observer : getObservers()) {
			((HistoryMgrObserver) observer).onWallComplete();
		}
	}

	// 
	// Login
	// 
	public void onLoginSuccess(boolean isReconnect) {
		// Full history is requested only if no call or IM item has arrived since construction or
		// the last reset.
		if(!dataReceivedFromMW()){
			historyProxy.getAllWallItems();
		} else{
			OLog.getLogger().verbose(TAG, "<lc> onLoginSuccess data already received, history not asked");
		}
    }
	// 
	// VoiceMessagingProxyObserver
	// 

	@Override
	public void onVoiceMessageCreated(final VoiceMessagingWallItem wallItem) {
		OLog.getLogger().verbose(TAG, "<lc> onVoiceMessageCreated");

		updateVoiceMessage(wallItem);
	}

	@Override
	public void onVoiceMessageUpdated(final VoiceMessagingWallItem wallItem) {
		OLog.getLogger().verbose(TAG, "<lc> onVoiceMessageUpdated");

		updateVoiceMessage(wallItem);
	}

	private void updateVoiceMessage(final VoiceMessagingWallItem wallItem) {
		// Resolve contacts
		Contact contact = contactMgr.resolveContact(wallItem.getContacts().get(0));
		wallItem.getContacts().set(0, contact);
		contact.addRef();
		// Search if the WallItem already exists
		int currWallItemIndex = wallItems.indexOf(wallItem);
		if (currWallItemIndex == -1) {

			// Search for the place to insert it (the list is ordered by begin date)
			int iinsert;
			for (iinsert = wallItems.size(); iinsert > 0
					&& wallItem.getBeginDate().compareTo(wallItems.get(iinsert - 1).getBeginDate()) <= 0; iinsert--)
				;
			wallItems.add(iinsert, wallItem);

			// Update the New VM Counter
			if (wallItem.isNew()) {
				wallItem.getContacts().get(0).addOneVMNotRead();
			}
		} else {
			VoiceMessagingWallItem currVm = (VoiceMessagingWallItem) wallItems.get(currWallItemIndex);
			// Update the missed Vm Counter
			if (wallItem.isNew() && !currVm.isNew()) {
				wallItem.getContacts().get(0).addOneVMNotRead();
			} else if (!wallItem.isNew() && currVm.isNew()) {
				wallItem.getContacts().get(0).removeOneVMNotRead();
			}

			for (int j = 0; j < wallItem.getContacts().size(); j++) {
				contact = OtcApplication.getContactMgr().resolveContact(wallItem.getContacts().get(j));
				wallItem.getContacts().set(j, contact);
			}

			currVm.update(wallItem);
		}
		// In the update case, observers receive the incoming object, not the stored one.
		notifyWallItemUpdated(wallItem);
	}

	@Override
	public void onVoiceMessageDeleted(String vmId) {
		OLog.getLogger().verbose(TAG, "<lc> onVoiceMessageDeleted(" + vmId + ")");
		VoiceMessagingWallItem vm = null;
		// Voice messages are found by id, taking the first match.
		for (WallItem wi : wallItems)
			if (wi instanceof VoiceMessagingWallItem && wi.getId().equals(vmId)) {
				vm = (VoiceMessagingWallItem) wi;
				break;
			}
		if (vm != null) {
			wallItems.remove(vm);

			if (vm.isNew()) {
				vm.getContacts().get(0).removeOneVMNotRead();
			}
			for (Contact contact : vm.getContacts()) {
				contact.removeRef();
			}
			notifyWallItemDeleted(vm);
		}
	}

	@Override
	public void onVoiceMessagesNumber(int nb) {
		notifyWallUpdated();
	}

	@Override
	public void onMessagingMgrErrorOccured(MwError mwError) {
		// nothing to be done here.
	}

	/**
	 * This gives ids such as "Otc_Android_History_Mgr1", then "...2". Because reset sets the
	 * counter back to 0, ids repeat after a reset.
	 */
	private String nextRequestId() {
		requestCounter++;
		return "Otc_Android_History_Mgr" + requestCounter;
	}

	// HistoryMgrObserver interface
	public interface HistoryMgrObserver extends OtcObserver {
		public void onWallUpdated();

		public void onWallItemUpdated(WallItem wallItem);

		public void onWallItemDeleted(WallItem wallItem);

		public void onHistoryMgrErrorOccured(String errorDescription);

		public void onWallComplete();
	}

	@Override
	public void onUrlResponse(String url, String contactID) {

	}

	@Override
	public void onVmLoadFinished() {
		// nothing to be done here.
	}

	@Override
	public void onHistoryMgrLoadFinished() {
		notifyWallComplete();
	}

	@Override
	public void onMessagingMgrSystemInformation(String subject, String message, boolean popup, boolean reset) {
		// nothing to be done here.
	}

	//
	// IM
	//
	@Override
	public void onGetOldIMSession(final String id, final List<IMItem> imHistoryLogs) {
		// The probe carries only the id. indexOf finds the stored item only if WallItem equality
		// matches on that.
		IMWallItem wallWItem = new IMWallItem();
		wallWItem.setId(id);
		int idx = wallItems.indexOf(wallWItem);
		if (idx == -1)
			OLog.getLogger().error(TAG, "showIMLog error no corresponding Id in the wall");
		else {
			WallItem wallItem = wallItems.get(idx);
			if (wallItem instanceof IMWallItem) {
				wallWItem = (IMWallItem) wallItem;
				// The history log is filled once; later responses still notify observers but
				// change nothing.
				if (!wallWItem.isIMHistoryLogFilled()) {
					for (IMItem imLog : imHistoryLogs) {
						imLog.setSender(contactMgr.resolveContact(imLog.getSender()));
					}
					wallWItem.updateIMHistoryLog(imHistoryLogs);
				}
			}
			notifyWallUpdated();
		}
	}

	/**
	 * Adds the resolved contacts of wi2 that wi1 lacks, taking a reference for each one added.
	 * wi2's list is copied first so it is not iterated while being changed.
	 */
	private void mergeContacts(WallItem wi1, WallItem wi2) {
		List<Contact> wi2Contacts = new ArrayList<Contact>();
		wi2Contacts.addAll(wi2.getContacts());
		for (Contact contact : wi2Contacts) {
			if (contact != null) {
				contact = contactMgr.resolveContact(contact);
				if (!wi1.getContacts().contains(contact)) {
					contact.addRef();
					wi1.getContacts().add(contact);
				}
			}
		}
	}

	
}
