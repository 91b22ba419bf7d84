/*
 * Base model for every item on the wall: an id, begin and end dates and a list of contacts, plus
 * an observable so subclasses can push changes to WallItemObserver listeners. Identity rests on
 * the id alone, so equals and hashCode ignore dates and contacts. The joinable checks combine the
 * contacts with communication-manager state to decide which ways of reaching the item are offered.
 * update is the merge entry point that subclasses extend, copying non-null fields from another
 * instance of the same item.
 */
package com.lorrero.otc.infra.data_model;

import android.text.TextUtils;

import com.lorrero.otc.application.OtcApplication;
import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.gui.contextual_action_bar.IMultiSelectable;
import com.lorrero.otc.infra.mw_proxy.OtcObservable;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;
import com.lorrero.otc.utils.StringsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class WallItem extends OtcObservable implements IMultiSelectable{
	/**
	 * Resolved from the runtime class, so log lines carry the subclass name.
	 */
	final String TAG = this.getClass().getSimpleName();

	String id;
	Date beginDate;
	Date endDate;
	List<Contact> contacts;

	/**
	 * Callbacks that wall items and their subclasses fire on change; VoiceMessagingWallItem uses
	 * onReadCall when its unread flag flips.
	 */
	public interface WallItemObserver extends OtcObserver {
		void onConversationDurationChanged(Conversation conversation);
		void onPendingStateChanged(boolean actionsOnGoing);
		void onDocumentUploadStatusChanged(boolean actionsOnGoing);
		void onMediaStatusChanged(Conversation conversation);
		void onCommunicationCapabilitiesChanged(Conversation conversation);
		void onImRead(Conversation conversation);
		void onCallStateChanged(Conversation.CallState callState);
		void onParticipantStatusUpdate(Contact participant, StatusInformation status);
		void onParticipantListChanged(List<Contact> participants);
		void onReadCall();
		void onIMLoaded();
		void onLogListChanged();
	}

	public WallItem(){
		init();
	}

	/**
	 * The defaults from init are overwritten here, so a caller passing null ends up with null
	 * fields, which toString and the contact checks guard against.
	 */
	public WallItem(String id, Date beginDate, Date endDate, List<Contact> contacts){
		init();
		this.id = id;
		this.beginDate = beginDate;
		this.endDate = endDate;
		this.contacts = contacts;
	}

	/**
	 * Gives every field a non-null value: empty id, both dates at the epoch, and an empty mutable
	 * contact list.
	 */
	private void init(){
		this.id = "";
		this.beginDate = new Date(0L);
		this.endDate = new Date(0L);
		this.contacts = new ArrayList<Contact>();
	}

	@Override
	public String toString() {
		String ba = beginDate == null ? "undefined" :  beginDate.toString();
		String da = endDate == null ? "undefined" :  endDate.toString();
		return "WallItem [id=" + id + ", beginDate=" + ba + ", endDate=" + da + ", contacts=" + Arrays.toString(contacts.toArray()) + "]";
	}

	public String toShortString() {
		String ba = beginDate == null ? "undefined" :  beginDate.toString();
		return "WallItem [id=" + id + ", beginDate=" + ba + ", contacts=" + Arrays.toString(contacts.toArray()) + "]";
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if(this == obj){
			result = true;
		}else if(obj == null){
			result = false;
		}else if(!(obj instanceof WallItem)){
			result = false;
		}else{
			WallItem other = (WallItem) obj;
			if(id == null){
				if(other.id != null)
					result = false;
				else
					result = true;
			}else if(!id.equals(other.id)){
				result = false;
			}else{
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getBeginDate() {
		return beginDate;
	}

	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	
	/**
	 * An empty string leaves the date unchanged; any other value must parse as epoch milliseconds,
	 * otherwise it throws NumberFormatException.
	 */
	public void setBeginDate(String beginDate) {
		if (!beginDate.isEmpty())
			this.beginDate = new Date(Long.parseLong(beginDate));
	}
	
	/**
	 * Both arguments are in seconds: start 1000 with duration 60 gives begin at 1,000,000 ms and
	 * end at 1,060,000 ms.
	 */
	public void setMeetingDate(long startDateInSeconds,long duration){
		this.beginDate = new Date(startDateInSeconds*1000);
		this.endDate = new Date((startDateInSeconds*1000)+(duration*1000));
	}
	
	public void setMeetingDate(Date startDate,long duration){
		this.beginDate = startDate;
		this.endDate = new Date(startDate.getTime()+(duration*1000));
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public void setEndDate(String endDate) {
		if (!endDate.isEmpty())
			this.endDate = new Date(Long.parseLong(endDate));
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public boolean isMissedCall(){
		return false;
	}
	
	/**
	 * True only when both items hold exactly one contact, neither null nor empty, and those
	 * contacts are equal; nextItem itself must not be null.
	 */
	public boolean isSameContact(WallItem nextItem){
		boolean isSameContact = contacts != null &&
				!contacts.isEmpty() &&
				contacts.size() == 1 && 
				contacts.get(0) != null && 
				!contacts.get(0).isEmpty() &&
				nextItem.contacts != null &&
				!nextItem.contacts.isEmpty() &&
				nextItem.contacts.size() == 1 && 
				nextItem.contacts.get(0) != null &&
				!nextItem.contacts.get(0).isEmpty() &&
				contacts.get(0).equals(nextItem.contacts.get(0));
		return isSameContact;
	}
	
	/**
	 * True when the list is empty, that is, no other party is attached.
	 */
	public boolean isOnlyParticipant(){
		return contacts != null && contacts.size()==0;
	}

	public boolean isSingleParticipants(){
		return contacts != null && contacts.size()==1;
	}

	/**
	 * Requires exactly one contact with a non-empty phone number.
	 */
	public boolean isSingleCallableParticipants() {
		return contacts != null && contacts.size()==1 ? !StringsUtil.isNullOrEmpty(contacts.get(0).getPhoneNumber()): false;
	}
	
	public boolean isValid(){
		boolean valid = false;
		// A valid item needs at least one contact and a non-null first contact.
		if(contacts == null || contacts.size()==0 || contacts.get(0) == null){
			OLog.getLogger().warn(TAG, "CallWallItem without contacts is not valid");	
		}else{
			valid = true;
		}
		return valid;
	}

	public boolean isJoinableByIM(){
		boolean joinable = false;
		// IM must be allowed globally and at least one contact must be reachable by IM.
		if(contacts != null && OtcApplication.getCommunicationMgr().isIMallowed()){
			for(Contact c : contacts){
				if(c.isJoignableByIM()){
					joinable = true;
					break;
				}
			}
		}
		return joinable;
	}

	public boolean isJoinableByData(){
		boolean joinable = true;
		return joinable;
	}

	public boolean isJoinableByAudio(){
	// If a call is ongoing in MW, NO
		return !OtcApplication.getCommunicationMgr().isThereAlreadyActiveAudioCall();
	}
	
	public boolean isJoinableByEmail(){
		boolean joinable = false;
		if(contacts != null){
			for(Contact c : contacts){
				// One contact with a non-empty email address is enough.
				if(!TextUtils.isEmpty(c.getOtEmail())){
					joinable = true;
					break;
				}
			}
		}
		return joinable;
	}

	public boolean isMeetingJoinable(){
		return true;
	}

	public void update(WallItem wallItem) {
		//overridable method, always call up to this method
		if(this != wallItem){
			// Null fields in the source are skipped, and the contacts list is assigned by
			// reference, so both items then share the same list.
			if(wallItem.getBeginDate() != null)
				this.setBeginDate(wallItem.getBeginDate());
			if(wallItem.getEndDate() != null)
				this.setEndDate(wallItem.getEndDate());
			if(wallItem.getContacts() != null)
				this.setContacts(wallItem.getContacts());
		}
	}

}
