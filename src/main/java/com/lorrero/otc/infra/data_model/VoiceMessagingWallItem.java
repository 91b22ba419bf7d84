/*
 * Holds one voice message on the wall: its date text, its length in seconds as text, whether it
 * can be called back, whether it is unread, and an epoch-millisecond timestamp that also feeds the
 * inherited begin date. The unread flag is the only state that notifies anyone: setUnRead, whether
 * called directly or from update, fires onReadCall on every registered observer. update merges a
 * fresher copy of the same message field by field, and getDuration renders the length as minutes
 * and seconds.
 */
package com.lorrero.otc.infra.data_model;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.mw_proxy.OtcObserver;

import java.util.ArrayList;

public class VoiceMessagingWallItem extends PastWallItem  {

	String date;
	String length;
	Boolean callable;
	Boolean unRead;
	String msSinceFirstOf1970;
	
	@Override
	public String toString() {
		return "VoiceMessage [ "+super.toString()+" date=" + date + ", length=" + length
				+ ", isCallable=" + callable + ", isNew=" + unRead + " sender="+(contacts.isEmpty() ? "null" : contacts.get(0).toString())+" ]";
	}

	public VoiceMessagingWallItem(){
		super();
		OLog.getLogger().verbose(TAG, "this "+hashCode()+" constructor");
		this.date = "";
		this.length = "0";
		this.callable = false;
		this.unRead = false;
		msSinceFirstOf1970 = "";
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public Boolean getCallable() {
		return callable;
	}

	public void setCallable(Boolean callable) {
		this.callable = callable;
	}
	
	public Boolean isNew(){
		return unRead;
	}
	
	/**
	 * Observers are notified only when the passed value is not the stored one, so repeating the
	 * current state triggers no onReadCall.
	 */
	public void setUnRead(Boolean unRead) {
		if(unRead != this.unRead){
			this.unRead = unRead;
			OLog.getLogger().verbose(TAG, "setUnRead() : isNew changed to "+unRead);
			VoiceMessagingWallItem.this.notifyOnReadCall2();
		}
	}

	public String getMsSinceFirstOf1970() {
		return msSinceFirstOf1970;
	}

	/**
	 * The string must be empty or parse as a long, because the inherited setter ignores an empty
	 * value and otherwise parses it as epoch milliseconds.
	 */
	public void setMsSinceFirstOf1970(String msSinceFirstOf1970) {
		this.msSinceFirstOf1970 = msSinceFirstOf1970;
		super.setBeginDate(msSinceFirstOf1970);
	}
	
	public void setSender(Contact sender){
		// Replaces any previous contact list, so the sender is always the single contact.
		contacts = new ArrayList<Contact>();
		contacts.add(sender);
	}
	
	void notifyOnReadCall2() {
		OLog.getLogger().verbose(TAG, "<t> this "+hashCode()+" notifyOnReadCall() to "+getObservers().size()+" observers");
        // Every registered observer must implement WallItemObserver or the cast throws.
        for (OtcObserver o : getObservers()) {
            ((WallItem.WallItemObserver) o).onReadCall();
        }
    }

	@Override
	public void update(WallItem wallItem) {
		// wallItem must be a VoiceMessagingWallItem or the cast below throws; an empty date is
		// still copied, but an empty length or timestamp keeps the current value.
		if(this != wallItem){
			super.update(wallItem);
			VoiceMessagingWallItem wi = (VoiceMessagingWallItem)wallItem;
			if(wi.getDate() != null)  
				this.setDate(wi.getDate());
			if(wi.getLength() != null && !wi.getLength().isEmpty()) 
				this.setLength(wi.getLength());
			if(wi.getCallable() != getCallable() ) 
				this.setCallable(wi.getCallable());
			if(wi.isNew() != isNew() ) 
				this.setUnRead(wi.isNew());
			if(wi.getMsSinceFirstOf1970() != null && !wi.getMsSinceFirstOf1970().isEmpty()) 
				setMsSinceFirstOf1970(wi.getMsSinceFirstOf1970());
		}
	}
	
	private String milliSecondsToString(long ms) {
		// For length "125": 125000 ms gives 125 seconds, minutes (125 - 5) / 60 = 2, seconds 5, so
		// "02:05".
		int seconds = (int) ms / 1000;
		int minutes = (int) (seconds - (seconds % 60)) / 60;
		seconds = seconds % 60;
		return String.format("%1$02d:%2$02d", minutes, seconds);
	}
	
	public String getDuration() {
		String l = "";
		// The length is in seconds and must parse as a long; otherwise the error is logged and ""
		// is returned, while the default "0" gives "00:00".
		try{
			l = milliSecondsToString(Long.valueOf(length)*1000);
		}catch (Exception e) {
			OLog.getLogger().error(TAG, "getDuration exception ");
		}
		return l;
	}
	
}
