/*
 * Keeps the app's list of meeting wall items in step with events from a MeetingProxy and passes
 * each change on to registered MeetingMgrObserver instances. Create, modify, delete and document
 * requests go out through the proxy, tagged with ids from a local counter. Those ids key
 * pendingMeetings, meetingsUnderCreation and documentList, so the matching done or error callback
 * can find what the request left behind. Files attached before the server has answered are queued
 * and uploaded once onMeetingCreateDone or onMeetingModifyDone supplies the meeting id. setProxy
 * must be called before any method that uses the proxy, and contacts placed on a wall item are
 * reference counted through addRef and removeRef.
 */
package com.lorrero.otc.infra.manager;

import com.lorrero.otc.R;
import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Conversation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingContact;
import com.lorrero.otc.infra.data_model.MeetingError;
import com.lorrero.otc.infra.data_model.MeetingItem;
import com.lorrero.otc.infra.data_model.MeetingWallItem;
import com.lorrero.otc.infra.data_model.WallItem;
import com.lorrero.otc.infra.mw_parser.OnMeetingMgrEvent_meetingDocumentUpdated;
import com.lorrero.otc.infra.mw_proxy.MeetingProxy;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.DateConverter;
import com.lorrero.otc.utils.StringsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingMgr extends OtcObservable implements MeetingProxy.MeetingProxyObserver {

	/**
	 * Callbacks fanned out by the notify helpers, which cast every registered observer to this
	 * interface, so each observer added to this manager has to implement it.
	 */
	public interface MeetingMgrObserver extends OtcObserver {
		void meetingUpdate(MeetingWallItem meetingItem);

		void meetingDelete(MeetingWallItem meetingItem);

		void onMeetingsLoadFinished();

		public void onMeetingCreationDone(MeetingItem meetingItem);

		public void onMeetingCreationInProgress(MeetingWallItem meeting);

		void onMeetingMgrErrorOccured(String errorMessage);

	}

	private final String TAG = "MeetingMgr";

	/**
	 * These texts are compared exactly with MeetingError.getComment() in onMeetingMgrErrorOccured
	 * to pick a branch; an error whose comment differs in any character takes the generic branch.
	 */
	private static final String MODIFICATION_FAILED_COMMENT = "Conference modification failed !!!";
	private static final String SCHEDULE_FAILED_COMMENT = "Conference schedule failed !!!";
	private static final String LOADING_CONFERENCES_FAILED_COMMENT = "Loading conferences failed !!!";
	/**
	 * Stays null until setProxy is called.
	 */
	private MeetingProxy proxy;

	private final ContactMgr contactMgr;

	/**
	 * Sorted by begin date through the insertion in updateMeetingWallItem2; indexOf and contains
	 * on this list rely on MeetingWallItem.equals.
	 */
	private final List<MeetingWallItem> meetingWallItems;
	/**
	 * Requests sent to the proxy and waiting for their done callback; an entry outlives the
	 * callback while its documentsUnderCreation list is not empty, flagged through
	 * setIsModifyOrCreateDone.
	 */
	private final List<MeetingItem> pendingMeetings;

	/**
	 * Request id to wall item for meetings built locally; these are left out of
	 * getUpcomingWallItems until deleteFromMeetingsUnderCreation drops the entry.
	 */
	private Map<String, MeetingWallItem> meetingsUnderCreation;

	/**
	 * Holds the upload options of a file chosen for a meeting the server has not acknowledged yet,
	 * together with the placeholder Document shown locally; uploadDocumentsUnderCreation hands the
	 * whole object to proxy.addDocument.
	 */
	public class MeetingDocumentUnderCreation {
		private final MeetingItem meetingItem;
		private final File file;
		boolean noParticDownload;
		boolean noSave;
		String uploadType;
		private Document doc;

		MeetingDocumentUnderCreation(MeetingItem item, File file,
				String uploadType, boolean noParticDownload, boolean noSave,
				Document doc) {
			this.meetingItem = item;
			this.file = file;
			this.noParticDownload = noParticDownload;
			this.noSave = noSave;
			this.uploadType = uploadType;
			this.doc = doc;
		}

		public MeetingItem getItem() {
			return meetingItem;
		}

		public File getFile() {
			return file;
		}

		public boolean isNoParticDownload() {
			return noParticDownload;
		}

		public boolean isNoSave() {
			return noSave;
		}

		public String getUploadType() {
			return uploadType;
		}

		public Document getDoc() {
			return doc;
		}

		public void setDoc(Document doc) {
			this.doc = doc;
		}

		/**
		 * Without a placeholder document there is no status to change, so the call does nothing.
		 */
		public void setDocStatus(Document.DocStatus s) {
			if (doc != null) {
				doc.setStatus(s);
			}
		}
	}

	/*
	 * Request id ==> list of documents under creation
	 */
	private final Map<String, List<MeetingDocumentUnderCreation>> documentList;

	/**
	 * Together with loadFailed and meetingReloadNumber, decides in onLoginSuccess whether a failed
	 * initial load is requested again.
	 */
	private boolean meetingsLoaded;
	private int meetingReloadNumber;
	private boolean loadFailed;
	
	/**
	 * Defaults in seconds, replaced by setMaxConferenceDurations when it gets a non-empty map.
	 */
	private int maxConferenceDurationRecurring = 16070400; // seconds
	private int maxConferenceDurationReservationLess = 16070400; // seconds
	private int maxConferenceDurationScheduled = 86400; // seconds

	public MeetingMgr(ContactMgr contactMgr, ConnectionMgr connectionMgr) {
		OLog.getLogger().verbose(TAG, "<lc> MeetingMgr constructor");
		proxy = null;
		this.contactMgr = contactMgr;

		meetingWallItems = new ArrayList<MeetingWallItem>();
		pendingMeetings = new ArrayList<MeetingItem>();
		meetingsUnderCreation = new HashMap<String, MeetingWallItem>();
		documentList = new HashMap<String, List<MeetingDocumentUnderCreation>>();
		meetingsLoaded = false;
		meetingReloadNumber = 0;
		loadFailed = false;
		requestCounter = 0;
		
	}

	/**
	 * Returns to the constructor's state but keeps the proxy and the observers; the request
	 * counter restarts, so the next generated id ends in 1 again.
	 */
	public void reset() {
		meetingWallItems.clear();
		meetingsUnderCreation.clear();
		documentList.clear();
		pendingMeetings.clear();
		meetingsLoaded = false;
		meetingReloadNumber = 0;
		loadFailed = false;
		requestCounter = 0;

	}

	/**
	 * Registers this manager as the proxy's observer, so proxy events start arriving here.
	 */
	public void setProxy(MeetingProxy proxy) {
		this.proxy = proxy;
		this.proxy.addObserver(this);
	}

	/**
	 * return list of meeting Items
	 */
	public List<MeetingWallItem> getMeetingItems() {
		// Returns the manager's own list object, not a copy, so callers see later changes and any
		// change they make alters the manager's state.
		return meetingWallItems;
	}

	/**
	 * return a meeting Item
	 */
	public MeetingWallItem getMeeting(String requestId) {
		// A null or empty id gives null; otherwise the first item whose meeting id matches,
		// ignoring case, is returned.
		if (requestId == null || requestId.isEmpty()) {
			return null;
		}
		for (MeetingWallItem item : meetingWallItems) {
			if (requestId.equalsIgnoreCase(item.getMeetingItem().getId())) {
				return item;
			}
		}
		return null;
	}

	List<WallItem> getWallItems() {
		return getUpcomingWallItems();
	}

	/**
	 * An item is kept when its begin or end date is within 24 hours of now, or when it is ACTIVE
	 * and not reservation-less whatever its dates; items still under creation are always skipped.
	 */
	List<WallItem> getUpcomingWallItems() {
		List<WallItem> dateFilteredItems = new ArrayList<WallItem>();
		DateConverter dateConv = new DateConverter(new Date());
		for (MeetingWallItem item : meetingWallItems) {
			if(isMeetingUnderCreation(item.getMeetingItem())){
				continue;
			}
			if (dateConv.isWithin24hour(item.getBeginDate()) || dateConv.isWithin24hour(item.getEndDate())) { 
				dateFilteredItems.add(item);
			} else {
				if (item.getMeetingItem().getState() == MeetingItem.MeetingState.ACTIVE && !item.getMeetingItem().isReservationLess()) { // Display all active meetings that are not reservation-less (event if date is not within 24 hours)
					dateFilteredItems.add(item);
				}
			}
		}
		return dateFilteredItems;
	}
	
	public int getMaxConferenceDurationRecurring() {
		return maxConferenceDurationRecurring;
	}
	
	public int getMaxConferenceDurationReservationLess() {
		return maxConferenceDurationReservationLess;
	}
	
	public int getMaxConferenceDurationScheduled() {
		return maxConferenceDurationScheduled;
	}

	/**
	 * A non-empty map is expected to carry the keys "recurring", "reservationless" and
	 * "scheduled"; an empty map leaves all three limits unchanged.
	 */
	public void setMaxConferenceDurations(HashMap<String,Integer> maxConferenceDurations) {
		if (!maxConferenceDurations.isEmpty()) {
			maxConferenceDurationRecurring = maxConferenceDurations.get("recurring");
			maxConferenceDurationReservationLess = maxConferenceDurations.get("reservationless");
			maxConferenceDurationScheduled = maxConferenceDurations.get("scheduled");
		}
	}
	
	@Override
	public void onMeetingUpdated(MeetingItem meetingItem) {
		// Items with no owner phone number are dropped here with a warning and never reach the
		// wall list.
		if (meetingItem == null || !meetingItem.hasOwnerWithValidPhoneNumber()) {
			if (meetingItem == null) {
				OLog.getLogger().warn(TAG, "onMeetingUpdated : problem : meetingItem is null");
			} else {
				OLog.getLogger().warn(TAG, "onMeetingUpdated : problem : meetingItem without owner phoneNumber");
			}
			return;	
		}
		// A fresh wall item is built each time; if an equal one is already listed, it replaces it
		// in updateMeetingWallItem2.
		updateMeetingWallItem2(new MeetingWallItem(meetingItem), meetingItem);
	}

	/**
	 * Resolves the invitees and the owner through ContactMgr, adds a reference for each, inserts
	 * or replaces the item in meetingWallItems, re-dates inactive recurrent meetings and notifies
	 * observers.
	 */
	private void updateMeetingWallItem2(MeetingWallItem meetingWallItem2,
			MeetingItem meetingItem2) {
		for (int i = 0; i < meetingItem2.getListInvited().size(); i++) {
			MeetingContact meetingContact = meetingItem2.getListInvited().get(
					i);
			Contact resolvedContact = contactMgr.resolveContact(meetingContact
					.getContact());
			meetingContact.setContact(resolvedContact);

			// Each resolved contact is added to the item once, and only then does it get a
			// reference.
			if (!meetingWallItem2.getContacts().contains(resolvedContact)) {
				meetingWallItem2.getContacts().add(i, resolvedContact);
				resolvedContact.addRef();
			}

		}
		meetingWallItem2.getMeetingItem().setOwner(
				contactMgr.resolveContact(meetingItem2.getOwner()));
		meetingWallItem2.getMeetingItem().getOwner().addRef();

		if (meetingWallItem2.getMeetingItem().getState() == MeetingItem.MeetingState.UNKNOWN) {
			OLog.getLogger().warn(
					TAG,
					"updateMeetingWallItem() wallItem MeetingState is UNKNOWN"
							+ " (other meeting state is "
							+ meetingItem2.getState() + ")");
		}
		// A match means the server sent a new copy of a meeting already shown, so it replaces the
		// old one instead of being added.
		int indexOfItem = meetingWallItems.indexOf(meetingWallItem2);
		if (indexOfItem == -1) {
			int insertPosition = meetingWallItems.size(); 
			boolean found = false;
			// The scan starts at the end and moves left past every item whose begin date is equal
			// or later. With begin dates 1, 5, 9 and a new item at 6, position 3 moves to 2 and
			// stops, giving 1, 5, 6, 9; a new item equal to 9 lands before it.
			while (insertPosition > 0 && !found) { // We are inserting meeting items on a descending order based on their begin date
				if (meetingWallItem2.getBeginDate().compareTo(meetingWallItems.get(insertPosition - 1).getBeginDate()) <= 0) {
					insertPosition--;
				} else {
					found = true;
				}
			}
			meetingWallItems.add(insertPosition, meetingWallItem2);
		} else {
			// keep the state of the item already in the list
			MeetingWallItem replacedItem = meetingWallItems.get(indexOfItem);
			// The new copy takes over the state of the listed item, and the old item's owner and
			// contacts lose the references it held.
			meetingWallItem2.setState(replacedItem.getState());
			// Release the references held by the replaced item.
			replacedItem.getMeetingItem().getOwner().removeRef();
			for (Contact contact : replacedItem.getContacts()) {
				contact.removeRef();
			}
			meetingWallItems.set(indexOfItem, meetingWallItem2);
		}
		
		// A recurrent meeting that is not active is re-dated from its begin date
		if (meetingWallItem2.getMeetingItem().isRecurrent()  && (meetingWallItem2.getMeetingItem().getState() != MeetingItem.MeetingState.ACTIVE) ) { 
				// Uses the begin date with the duration of the received item.
				meetingWallItem2.setMeetingDate(meetingWallItem2.getBeginDate(), meetingItem2.getDuration());
		}
		notifyMeetingUpdated(meetingWallItem2);
	}

	@Override
	public void onMeetingActiveStatusChanged(MeetingItem meetingItem) {
		// Only meetings already in the wall list are updated here; others are looked up among the
		// conversations.
		MeetingWallItem updatedItem = findMeetingWallItemById(meetingItem
				.getId());
		if (updatedItem != null) {
			updatedItem.setState(meetingItem.getState());

			// When a recurrent meeting is not active, display his next
			// occurrence
			if (updatedItem.getMeetingItem().isRecurrent()
					&& (updatedItem.getMeetingItem().getState() != MeetingItem.MeetingState.ACTIVE && updatedItem
							.getMeetingItem().getState() != MeetingItem.MeetingState.EXPIRED)) {

				// Asks the proxy for the next occurrence; a result of 0 keeps the current date.
				// Each call uses up one request id.
				long time = proxy.getNextRecurringMeeting(
						meetingItem.getId(), generateRequestId());
				if (time != 0) {
					updatedItem.setMeetingDate(time, updatedItem
							.getMeetingItem().getDuration());
				}
			}
			notifyMeetingUpdated(updatedItem);

		} else {
			// A meeting that is not on the wall may still belong to a conversation, whose meeting
			// state is then updated.
			Conversation
					hasWaitingConversation = OtcApplication.getCommunicationMgr()
							.findConversationByMeetingItemId(meetingItem.getId());
			if (hasWaitingConversation != null) {
				OtcApplication.getCommunicationMgr().findConversationByMeetingItemId(meetingItem.getId()).
				updateMeetingState(meetingItem.getState());
			} else  {
				OLog.getLogger().warn(TAG, "onMeetingActiveStatusChanged : problem : meeting not found in history");
			}
		}
	}

	
	/**
	 * Copies the request id into the id field and then runs the same removal as a server deletion
	 * event.
	 */
	public void deleteLocalMeeting(MeetingItem meetingItem){
		meetingItem.setId(meetingItem.getRequestId());
		onMeetingDeleted(meetingItem);
	}
	
	
	@Override
	public void onMeetingDeleted(MeetingItem meetingItem) {
		// A probe item built from the event finds the stored item through equals; the stored
		// item's references are released and it is removed, but observers receive the probe
		// instance.
		MeetingWallItem meetingWallItem = new MeetingWallItem(meetingItem);
		int indexOfItem = meetingWallItems.indexOf(meetingWallItem);
		if (indexOfItem != -1) {

			MeetingWallItem item = meetingWallItems.get(indexOfItem);
			item.getMeetingItem().getOwner().removeRef();
			for (Contact contact : item.getContacts()) {
				contact.removeRef();
			}
			meetingWallItems.remove(meetingWallItem);
			notifyMeetingDeleted(meetingWallItem);
		}

	}

	@Override
	public void onMeetingsLoadFinished() {
		// A successful load marks meetings as loaded and clears the retry counter used by
		// onLoginSuccess.
		meetingsLoaded = true;
		meetingReloadNumber = 0;
		notifyMeetingsLoadFinished();
	}

	@Override
	public void onMeetingMgrErrorOccured(MeetingError error){
		OLog.getLogger().error(TAG, "onMeetingMgrErrorOccured" + error.toString());
		String reqId = error.getRequestId();
		// A load failure is counted only while no load has succeeded; once meetings are loaded,
		// the same comment falls through to the generic branch.
		if (error.getComment().equals(LOADING_CONFERENCES_FAILED_COMMENT) && !meetingsLoaded) {
			loadFailed = true;
			meetingReloadNumber++;
			OLog.getLogger().info(TAG, LOADING_CONFERENCES_FAILED_COMMENT + " reqId="+ reqId+ " meetingReloadNumber=" +  meetingReloadNumber);
		} else if (error.getComment().equals(MODIFICATION_FAILED_COMMENT)) {
			OtcApplication.getInstance().showPopup(OtcApplication.getInstance().getString(R.string.meeting_error_modification_failed));
			OLog.getLogger().info(TAG, MODIFICATION_FAILED_COMMENT + " reqId=" + reqId);
		} else if (error.getComment().equals(SCHEDULE_FAILED_COMMENT) && (!reqId.isEmpty())) {
			OtcApplication.getInstance().showPopup(OtcApplication.getInstance().getString(R.string.meeting_error_schedule_failed));
			OLog.getLogger().info(TAG, SCHEDULE_FAILED_COMMENT + " reqId="+ reqId);
			deleteFromMeetingsUnderCreation(reqId);
			//remove from pending list
			for (int i=0; i< pendingMeetings.size();i++){
				if (pendingMeetings.get(i).getRequestId().equalsIgnoreCase(reqId)){
					pendingMeetings.remove(i);
					break;
				}
			}
			//remove from wallitems
			MeetingWallItem meetingWallItemToRemove = findMeetingByRequestId(reqId);
			if(meetingWallItems.contains(meetingWallItemToRemove)){
				meetingWallItems.remove(meetingWallItemToRemove);
				notifyMeetingDeleted(meetingWallItemToRemove);
			}
		} else {
			//Set all uploading documents status to unknown
			if ((!reqId.isEmpty())) {
				for (MeetingItem pendingItem : pendingMeetings) {
					if (pendingItem != null) {
						if (error.getRequestId().equals(pendingItem.getRequestId())) {
							List<Document> documents = pendingItem.getDocumentsUnderCreation();
							for (Document doc : documents ) {
								doc.setStatus(Document.DocStatus.UNKNOWN);
							}
						}
					}
				}
			}
			notifyMeetingMgrError(error.getErrorMessage());
		}
	}

	/**
	 * An overload taking OtcObserver, not an override of Object.equals; it compares by identity.
	 */
	@Override
	public boolean equals(OtcObserver o) {
		return this == o;
	}

	/**
	 * The document list is only gathered for the log; every observer then gets meetingUpdate with
	 * the same item.
	 */
	private void notifyMeetingUpdated(MeetingWallItem item) {
		
		String log = " documents: ";
		 for  (Document d :  item.getMeetingItem().getListDocuments()) {
			 log += " id:" +d.getDocId() + "[" +d.getName() + "]"; 
		 }
		OLog.getLogger().verbose(TAG, "notifyObserversMeetingUpdate("+item.getMeetingItem().getSubject()+ ")"+log);
		for (OtcObserver o : getObservers()) {
			((MeetingMgrObserver) o).meetingUpdate(item);
		}
	}

	private void notifyMeetingDeleted(MeetingWallItem meetingItem) {
		for (OtcObserver o : getObservers()) {
			((MeetingMgrObserver) o).meetingDelete(meetingItem);
		}
	}

	private void notifyMeetingsLoadFinished() {
		for (OtcObserver o : getObservers()) {
			((MeetingMgrObserver) o).onMeetingsLoadFinished();
		}
	}

	private void notifyMeetingMgrError(String errorMessage) {
		for (OtcObserver o : getObservers()) {
			((MeetingMgrObserver) o).onMeetingMgrErrorOccured(errorMessage);
		}
	}

	private void notifyMeetingCreationDone(MeetingItem meetingItem) {
		for (OtcObserver o : getObservers()) {
			((MeetingMgrObserver) o).onMeetingCreationDone(meetingItem);
		}
	}

	private void notifyMeetingCreationInProgress(MeetingWallItem meeting) {
		for (OtcObserver o : getObservers()) {
			((MeetingMgrObserver) o).onMeetingCreationInProgress(meeting);
		}
	}

	/**
	 * Reuses a request id already set on the item, as by getMeetingUnderCreation or
	 * setMeetingUnderCreation, and generates one otherwise. A valid item whose id differs from its
	 * request id is sent as a modification, any other item as a creation. Both branches add the
	 * item to pendingMeetings first, so the done or error callback can find it.
	 */
	public void createUpdateMeeting(MeetingItem meetingItem) {

		generateRequestId();
		String reqId;

		if (meetingItem.getRequestId().isEmpty()) {
			reqId = generateRequestId();
			meetingItem.setRequestId(reqId);
		} else {
			reqId = meetingItem.getRequestId();
		}

		if (meetingItem.isValid()
				&& (!meetingItem.getId().equalsIgnoreCase(reqId))) {
			pendingMeetings.add(meetingItem);

			proxy.modifyMeeting(meetingItem, reqId);
		} else {
			pendingMeetings.add(meetingItem);
			proxy.createMeeting(meetingItem, reqId);
		}
	}

	/**
	 * @return true if the meeting is under creation
	 */
	public boolean isMeetingUnderCreation(MeetingItem meetingItem) {
		// Items are looked up by request id, not by meeting id.
		return meetingsUnderCreation.containsKey(meetingItem.getRequestId());
	}

	/**
	 * Matches ids exactly and case-sensitively; several pending requests can share one meeting id,
	 * and all of them are returned.
	 */
	public List<MeetingItem> findPendingMeetingsById(String id) {

		List<MeetingItem> allPendingMeeting = new ArrayList<MeetingItem>();

		for (MeetingItem Item : pendingMeetings) {
			if (id.equals(Item.getId()))
				allPendingMeeting.add(Item);
		}

		return allPendingMeeting;
	}

	private boolean hasPendingRequest(String reqId) {
		boolean res = false;
		for (int i = 0; i < pendingMeetings.size(); i++) {
			if (pendingMeetings.get(i).getRequestId().equalsIgnoreCase(reqId)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Only the current user may delete a meeting they own; an Outlook meeting also needs Exchange
	 * synchronisation on. Refusals reach observers as error messages, and the delete request is
	 * sent with an empty request id.
	 */
	public void deleteMeeting(MeetingItem meetingItem) {
		if (!OtcApplication.getInstance().getUser_2().equals(meetingItem.getOwner())) {
			notifyMeetingMgrError(OtcApplication.getInstance().getResources().getString(R.string.can_not_delete_meeting));
		} else if( meetingItem.isOutlookMeeting() && (!meetingItem.isExchangeSynchroOn() || 
				!OtcApplication.getInstance().getUser_2().equals(meetingItem.getOwner())) ) {
			notifyMeetingMgrError(OtcApplication.getInstance().getResources().getString(R.string.can_not_delete_meeting_outlook));
		} else {
			proxy.deleteMeeting(meetingItem, "");
		}
	}

	/**
	 * The cast assumes every joinable wall item passed here is a MeetingWallItem.
	 */
	public void joinMeeting(WallItem meetingItem) {
		if (meetingItem.isMeetingJoinable()) {
			proxy.joinMeeting(((MeetingWallItem) meetingItem).getMeetingItem());
		} else {
			notifyMeetingMgrError(OtcApplication.getInstance().getResources()
					.getString(R.string.meeting_not_currently_active));
		}
	}

	/**
	 * Audio-only joining goes through the communication proxy by meeting id instead of through the
	 * meeting proxy.
	 */
	public void joinMeetingAudioOnly(WallItem meetingItem) {

		if (meetingItem.isMeetingJoinable()) {
			OtcApplication
					.getProxyManager()
					.getCommunicationProxy()
					.joinMeetingAudioOnly(
							((MeetingWallItem) meetingItem).getMeetingItem()
									.getId());
		} else {
			notifyMeetingMgrError(OtcApplication.getInstance().getResources()
					.getString(R.string.meeting_not_currently_active));
		}
	}

	/**
	 * Both flags give a downloadable, savable "document"; document alone or neither flag gives a
	 * "document" nobody can download or save; attachment alone gives a downloadable "attachment".
	 * Unlike the MeetingWallItem overload, this one sends the upload at once and keeps no local
	 * placeholder.
	 */
	public void addDocument(Conversation c, File file, boolean asDocument,
			boolean asAttachment) {

		String uploadType;
		boolean noParticDownload;
		boolean noSave;

		if (asDocument & asAttachment) {
			uploadType = "document";
			noParticDownload = false;
			noSave = false;
		} else if (asDocument) {
			uploadType = "document";
			noParticDownload = true; // Nobody can download.
			noSave = true; // The document cannot be saved
		} else if (asAttachment) {
			uploadType = "attachment";
			noParticDownload = false;
			noSave = false;
		} else {
			uploadType = "document";
			noParticDownload = true; // Nobody can download.
			noSave = true;
		}
		proxy.addDocument(c, file, uploadType, noParticDownload, noSave,
				generateRequestId());
	}

	/**
	 * Documents still waiting for upload are dropped locally from the item and from documentList,
	 * and only that case notifies observers; documents already on the server get a delete request.
	 */
	public void deleteDocuments(MeetingWallItem wallItem, ArrayList<Document> docs) {
		boolean modified = false;
		for (Document d : docs) {
			// Documents still under creation are only removed locally
			if (wallItem.getMeetingItem().getDocumentsUnderCreation()
					.contains(d)) {
				wallItem.getMeetingItem().getDocumentsUnderCreation().remove(d);
				
				List<MeetingDocumentUnderCreation> docsUnderCreation = documentList
						.get(wallItem.getMeetingItem().getRequestId());
				if ( docsUnderCreation!= null ) {
					for (MeetingDocumentUnderCreation md : docsUnderCreation) {
						// The queued entry is matched by file name, ignoring case; the break
						// leaves the loop right after the removal, so iteration never goes on over
						// the changed list.
						if (d.getName()
								.equalsIgnoreCase(md.getFile().getName())) {
							docsUnderCreation.remove(md);
							break;
						}
					}
				}	
				modified = true;
			} else {
				// Otherwise delete it on the server
				proxy.deleteDocument(wallItem.getId(), d.getId(), generateRequestId());
			}
		}
		if (modified) {
			notifyMeetingUpdated(wallItem);
		}

	}

	/**
	 * Queues the file locally: a placeholder Document named after the file, with a generated id,
	 * is shown at once, and the upload options are stored under the meeting's request id. The
	 * upload itself waits for uploadDocumentsUnderCreation, run by the done callbacks for that
	 * request id.
	 */
	public void addDocument(MeetingWallItem meetingWallItem, File file,
			boolean asDocument, boolean asAttachment) {

		String uploadType;
		boolean noParticDownload;
		boolean noSave;

		if (asDocument & asAttachment) {
			uploadType = "document";
			noParticDownload = false;
			noSave = false;
		} else if (asDocument) {
			uploadType = "document";
			noParticDownload = true; // Nobody can download.
			noSave = true; // The document cannot be saved
		} else if (asAttachment) {
			uploadType = "attachment";
			noParticDownload = false;
			noSave = false;
		} else {
			uploadType = "document";
			noParticDownload = true; // Nobody can download.
			noSave = true;
		}

		Document doc = new Document();
		doc.setName(file.getName());
		doc.setId(generateRequestId());
		meetingWallItem.getMeetingItem().getDocumentsUnderCreation().add(doc);

		MeetingDocumentUnderCreation meetingDocuemnntUnderCreation = new MeetingDocumentUnderCreation(
				meetingWallItem.getMeetingItem(), file, uploadType,
				noParticDownload, noSave, doc);

		if (!documentList.containsKey(meetingWallItem.getMeetingItem()
				.getRequestId()))

		{
			List<MeetingDocumentUnderCreation> newList = new ArrayList<MeetingDocumentUnderCreation>();
			documentList.put(meetingWallItem.getMeetingItem().getRequestId(),
					newList);
		}

		documentList.get(meetingWallItem.getMeetingItem().getRequestId()).add(
				meetingDocuemnntUnderCreation);

		notifyMeetingUpdated(meetingWallItem);
	}

	/**
	 * Names are equal as given, or after removing everything from the first " (" to the last ")."
	 * before the extension. For example "report.pdf" matches "report (1).pdf", and "a (b) c
	 * (2).pdf" becomes "a.pdf". Either argument being null gives false.
	 */
	private boolean isSameDocumentName(final String name,
			final String originalName) {

		if (name != null && originalName != null) {

			if (name.equals(originalName)) {
				// EQUALS
				return true;
			}
			// NOT EQUALS : retry comparison without the extra token " (...)"
			// placed before the extension
			String actual_name = originalName.replaceAll(" \\(.*\\)\\.", ".");
			if ( name.equals(actual_name) ) {
				// EQUALS after removing extra token
				return true;
			}
		}

		// NOT EQUALS
		return false;
	}	
  
	
	/**
	 * Only the first document of the event is handled, so the event's document list must not be
	 * empty. Pending copies of that document are removed first, then the wall item's document list
	 * is changed, and either an error or an update goes to observers.
	 */
	@Override
	public void onDocumentChanged(MeetingItem meetingItem, OnMeetingMgrEvent_meetingDocumentUpdated.DocumentError docError,
			boolean deleted) {
		
		if (meetingItem.getListDocuments().size() > 1) {
			OLog.getLogger().warn(TAG, "onDocumentChanged() WARNING 'item' contains "
					+ meetingItem.getListDocuments().size()
					+ "  documents. Only the first one is treated by this method");
		}
		OLog.getLogger().verbose(TAG, "onDocumentChanged()  " + meetingItem.getListDocuments().get(0).getName()
				+ " isDeleted=" + deleted);
		
		MeetingWallItem wallItem = findMeetingWallItemById(meetingItem.getId());

		if (wallItem == null) {
			OLog.getLogger().warn(TAG,"onDocumentChanged() WARNING : found no matching WallItem for meeting "
					 				+ meetingItem.getId() + " '" + meetingItem.getSubject() + "'");
			return;
		}
		
		MeetingItem selectedItem =  wallItem.getMeetingItem();

		if (selectedItem != null) {
			Document receivedDocument = meetingItem.getListDocuments().get(0);
			// Only the first received document is treated.
			String docName = receivedDocument.getName();

			List<Document> selectedItemDocList = selectedItem
					.getListDocuments();

			// DESTROY DOCUMENTS-UNDER-CREATION

			// In a 1st step, pending documents matching the received one are
			// destroyed. In the second step, the remaining pending documents
			// are added to the selected item.
			for (MeetingItem pendingItem 
					: findPendingMeetingsById(selectedItem.getId())) {

				// Walks backwards so that removing by index does not shift entries that are still
				// to be checked.
				for (int i = pendingItem.getDocumentsUnderCreation().size() - 1; i >= 0; --i) {
					Document d=pendingItem.getDocumentsUnderCreation().get(i);
					// The received name may carry an added " (1)" style
					// token ==> use a loose match.
					if (isSameDocumentName(d.getName(),
							docName)) {
						pendingItem.getDocumentsUnderCreation().remove(i);
					}
				}
				
				// A pending request is dropped only when its create or modify callback has come
				// and no documents remain; otherwise its remaining documents are copied onto the
				// shown item.
				if (pendingItem.isModifyOrCreateDone()
						&& pendingItem.getDocumentsUnderCreation().size() == 0) {
					// Destroy pending meeting only once create/update is done
					// and its document list is empty.
					pendingMeetings.remove(pendingItem);
				} else {

					List<Document> pdocs = pendingItem
							.getDocumentsUnderCreation();

					for (Document doc : pdocs) {
						if (!selectedItem.getDocumentsUnderCreation().contains(
								doc)) {
							selectedItem.getDocumentsUnderCreation().add(doc);
						}
					}
				}
			}

			// DOCUMENT DELETED
			if (deleted) {
				// Deleted documents are matched by id, ignoring case.
				for (int i = 0; i < selectedItemDocList.size(); i++) {
					if (selectedItemDocList.get(i).getId()
							.equalsIgnoreCase(receivedDocument.getId())) {
						selectedItemDocList.remove(i);
					}
				}
			}
			// DOCUMENT ADDED OR UPDATED
			else {
				// Finding and replacing an existing document rely on Document.equals.
				if (selectedItemDocList.contains(receivedDocument)) {
					selectedItemDocList.set(
							selectedItemDocList.indexOf(receivedDocument),
							receivedDocument);
				} else {
					selectedItemDocList.add(receivedDocument);
				}
			}
			// Remove selectedItem documents-under-creation
			for (Document d : selectedItem
					.getDocumentsUnderCreation()) {
				if (isSameDocumentName(d.getName(),docName)) {
					// The break leaves the for-each right after the removal, so the iterator never
					// advances over the changed list.
					selectedItem.getDocumentsUnderCreation().remove(d);
					break;
				}
			}
			// A non-empty result code sends observers the error instead of an update, even though
			// the document lists have already been changed above.
			if (!docError.getResultCode().isEmpty()) {
				notifyMeetingMgrError(docError.getResultCode() + ": "
						+ docError.getComment());
				OLog.getLogger().error(TAG,  "Error on Document Changed"
						+ docError.getComment() + " " + docError.getResultCode());
			} else {
				notifyMeetingUpdated(wallItem);
			}
		}
	}

	@Override
	public void onMeetingModifyDone(MeetingItem meetingItem, String reqIdd) {
		uploadDocumentsUnderCreation(reqIdd, meetingItem.getId());

		deleteFromMeetingsUnderCreation(reqIdd);

		for (int i = 0; i < pendingMeetings.size(); i++) {


            MeetingItem modifyItem = pendingMeetings.get(i);

			if (modifyItem.getRequestId().equalsIgnoreCase(reqIdd)) {

				onMeetingUpdated(meetingItem);

				notifyMeetingCreationDone(modifyItem);

				if (modifyItem.getDocumentsUnderCreation().size() == 0) {
					pendingMeetings.remove(i);
				} else {
					modifyItem.setIsModifyOrCreateDone(true);
				}
				break;

			}
		}
	}

	@Override
	public void onMeetingCreateDone(MeetingItem meetingItem, String reqId) {
		deleteFromMeetingsUnderCreation(reqId);
		if (meetingItem.hasOwnerWithValidPhoneNumber()) {
			for (int i = 0; i < pendingMeetings.size(); i++) {
				if (pendingMeetings.get(i).getRequestId()
						.equalsIgnoreCase(reqId)) {

					MeetingWallItem meetingWallItem = findMeetingByRequestId(reqId);
					if (meetingWallItem != null) {
						for (int it = 0; it < meetingItem.getListInvited().size(); it++) {
							MeetingContact meetingContact = meetingItem
									.getListInvited().get(it);
							Contact resolvedContact = contactMgr
									.resolveContact(meetingContact.getContact());
							meetingContact.setContact(resolvedContact);

							if (!meetingWallItem.getContacts().contains(
									resolvedContact)) {
								meetingWallItem.getContacts().add(
										resolvedContact);
								resolvedContact.addRef();
							}
						}
						meetingItem.setOwner(contactMgr
								.resolveContact(meetingItem.getOwner()));
						meetingItem.getOwner().addRef();

						meetingWallItem.update(meetingItem);

						// Puts the local request id on the stored item after the update, so later
						// lookups by request id keep finding it.
						meetingWallItem.getMeetingItem().setRequestId(reqId);
						notifyMeetingUpdated(meetingWallItem);
					}

					if (pendingMeetings.get(i).getDocumentsUnderCreation()
							.size() == 0) {
						pendingMeetings.remove(i);
					} else {
						pendingMeetings.get(i).setIsModifyOrCreateDone(true);
					}
					break;

				}
			}
			// Runs after the pending request is handled, so uploads start only for creations with
			// a valid owner.
			uploadDocumentsUnderCreation(reqId, meetingItem.getId());
		} else {
			OLog.getLogger().warn(TAG, "onMeetingCreateDone : problem : meetingItem without owner phoneNumber");
		}
	}

	/**
	 * Matches the request id exactly and case-sensitively; a null or empty id gives null.
	 */
	private MeetingWallItem findMeetingByRequestId(String meetingRequestId) {
		MeetingWallItem meetingWallItem = null;
		if (!StringsUtil.isNullOrEmpty(meetingRequestId)) {
			for (MeetingWallItem item : meetingWallItems) {
				if (meetingRequestId.equals(item.getMeetingItem().getRequestId())) {
					meetingWallItem = item;
					OLog.getLogger().verbose(TAG, "findMeetingByReqId(" + meetingRequestId + ")");
					break;
				}
			}
			if (meetingWallItem == null){
				OLog.getLogger().verbose(TAG, "findMeetingByReqId(" + meetingRequestId + ") : no item found");
			}
		}
			
		return meetingWallItem;
	}

	/**
	 * Compares with the wall item's own id, not the request id; a null or empty id gives null.
	 */
	public MeetingWallItem findMeetingWallItemById(String meetingId) {
		MeetingWallItem meetingWallItem = null;
		if (!StringsUtil.isNullOrEmpty(meetingId)) {
			for (MeetingWallItem item : meetingWallItems) {
				
				if (meetingId.equals(item.getId())){
					meetingWallItem = item;
					OLog.getLogger().verbose(TAG, "findMeetingWallItemById(" + meetingId + ")");
					break;
				}
			}

			if (meetingWallItem == null)
			{
				OLog.getLogger().verbose(TAG, "findMeetingWallItemById(" + meetingId + ") : no item found");
			}
		}

		return meetingWallItem;
	}

	public MeetingItem findMeetingItemById(String meetingId) {
		MeetingWallItem meetingItem = findMeetingWallItemById(meetingId);
		return (meetingItem == null) ? null : meetingItem.getMeetingItem();
	}

	/**
	 * Builds a new INACTIVE meeting owned by the current user, starting now, and registers it as
	 * under creation before inserting it. That way it is in the wall list but stays out of
	 * getUpcomingWallItems.
	 */
	public MeetingWallItem getMeetingUnderCreation() {

		MeetingItem meetingItem = new MeetingItem();

		String reqId = generateRequestId();

		meetingItem.setRequestId(reqId);
		// The id equals the request id only while updateMeetingWallItem2 inserts the item; it is
		// cleared afterwards, so the returned item has an empty id until the server assigns one.
		meetingItem.setId(reqId);
		meetingItem.setOwner(OtcApplication.getInstance().getUser_2());
		meetingItem.setState(MeetingItem.MeetingState.INACTIVE);
		meetingItem.setSubject(OtcApplication.getInstance().getString(R.string.new_meeting));

		MeetingWallItem meetingUnderCreation = new MeetingWallItem(meetingItem);
		meetingUnderCreation.setBeginDate(new Date());

		meetingsUnderCreation.put(reqId, meetingUnderCreation);

		updateMeetingWallItem2(meetingUnderCreation, meetingItem);

		meetingItem.setId("");

		return meetingUnderCreation;
	}

	/**
	 * Gives an existing wall item a new request id and registers it under that id, so it is hidden
	 * from the upcoming list and the next createUpdateMeeting reuses the id.
	 */
	public void setMeetingUnderCreation(MeetingWallItem meetingUnderCrteation) {
		String reqId = generateRequestId();
		meetingUnderCrteation.getMeetingItem().setRequestId(reqId);
		meetingsUnderCreation.put(reqId, meetingUnderCrteation);
	}

	/**
	 * Marks each queued document UPLOADING and sends it with the server-side meeting id, then
	 * drops the queue, so a later callback with the same request id uploads nothing again.
	 */
	private void uploadDocumentsUnderCreation(String reqId, String itemId) {
		if (documentList.containsKey(reqId)) {
			for (MeetingDocumentUnderCreation item : documentList.get(reqId)) {
				item.setDocStatus(Document.DocStatus.UPLOADING);
				proxy.addDocument(itemId, item, generateRequestId());
			}
			documentList.remove(reqId);
		}
	}

	private int requestCounter = 0;

	/**
	 * Successive calls give "Otc_Android_Meeting_Mgr1", "Otc_Android_Meeting_Mgr2" and so on; one
	 * counter serves every kind of request.
	 */
	private String generateRequestId() {
		requestCounter++;
		return "Otc_Android_Meeting_Mgr" + requestCounter;
	}

	public void deleteFromMeetingsUnderCreation(String reqId) {
		OLog.getLogger().verbose(TAG, "deleteFromMeetingsUnderCreation(" + reqId + ")");
		meetingsUnderCreation.remove(reqId);
	}

	public void logMemoryUsage() {
		OLog.getLogger().verbose(TAG, "meetingWallItems: " + meetingWallItems);
		OLog.getLogger().verbose(TAG, "documentList: " + documentList);
		OLog.getLogger().verbose(TAG, "meetingsUnderCreation: " + meetingsUnderCreation);
		OLog.getLogger().verbose(TAG, "pendingMeetings: " + pendingMeetings);
	}

	/**
	 * A reload is requested only after a failed load, while meetings are not loaded and fewer than
	 * 5 failures have been counted. loadFailed is cleared either way, so each retry needs a new
	 * failure.
	 */
	public void onLoginSuccess(boolean isAMCloginVersion) {
		if (loadFailed) {
			if ((meetingReloadNumber < 5) && (!meetingsLoaded)) {
				proxy.getAllMeetingItems();
			}
		}
		loadFailed = false;
	}

}
