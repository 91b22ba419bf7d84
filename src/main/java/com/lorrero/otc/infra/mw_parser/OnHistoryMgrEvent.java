/*
 * Turns one history JSON entry into a WallItem when the object is built. An "audio" entry becomes
 * a CallWallItem with its call flags, an optional initially called contact, an optional answering
 * contact and a redirect reason. An "im" entry becomes an IMWallItem whose call id is the entry
 * id. Both paths share populateItem for dates, id and participants, and parseContact reads
 * single-contact sub-objects through OnParticipantMgrEvent. A null entry or any other type logs an
 * error and stores null.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallWallItem;
import com.lorrero.otc.infra.data_model.CallWallItem.RedirectReason;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMWallItem;
import com.lorrero.otc.infra.data_model.PastWallItem;
import com.lorrero.otc.infra.data_model.WallItem;

import org.json.JSONException;

public class OnHistoryMgrEvent extends OnMiddlewareMgrEvent{

	/*****************/
	/* Json keywords */
	/* **************/
	static final String BUSY = "BUSY";
	/**
	 * Used both as the wall item id and, for IM entries, as the call id.
	 */
	static final String ID = "id";
	static final String IM_TYPE = "im";
	static final String AUDIO_TYPE = "audio";
	static final String BEGIN_DATE_KEY = "beginDateInMs";
	static final String END_DATE_KEY = "endDateInMs";
	static final String ANSWERED_KEY = "answered";
	static final String ACKNOWLEDGED_KEY = "acknowledged";
	static final String IS_MISSED_KEY = "isMissed";
	static final String OUTGOING_KEY = "outgoing";
	static final String REASON_KEY = "reason";
	static final String INITIAL_CALLED_KEY = "initialCalled";
	static final String WHO_FINALLY_ANSWERED_KEY = "participantWhoFinallyAnswered";
	// redirection reasons
	static final String ABANDONED_REASON = "ABANDONED";
	static final String ALL_TRUNK_BUSY_REASON = "ALL_TRUNK_BUSY";
	static final String CLEARED_REASON = "CLEARED";
	static final String CONFERENCED_REASON = "CONFERENCED";
	static final String INVALID_NUMBER_REASON = "INVALID_NUMBER";
	static final String FORWARDED_REASON = "FORWARDED";
	static final String PICKED_UP_REASON = "PICKED_UP";
	static final String REDIRECTED_REASON = "REDIRECTED";
	static final String TRANSFERRED_REASON = "TRANSFERRED";
	static final String VOICEMAIL_REASON = "VOICEMAIL";
	static final String TYPE = "type";
	static final String UNKNOWN = "UNKNOWN";
	
	/**
	 * Set by the constructor and replaceable through setWallItem; null when the entry could not be
	 * mapped.
	 */
	private WallItem wallItem;
	
	private WallItem parseHistoryItem(final OtcJsonObject jsonHistoryItem) {
		if(jsonHistoryItem != null ) {
			
			final String type = jsonHistoryItem.getString(TYPE);

			// Types are compared ignoring case, so "AUDIO" and "audio" both take this branch.
			if(type.equalsIgnoreCase(AUDIO_TYPE)) {
				// Create the callWallItem
				final CallWallItem callWallItem = new CallWallItem();
				// populates the item
				populateItem(callWallItem, jsonHistoryItem);
				
				// These four flags are read with no has() check, unlike the optional keys below.
				callWallItem.setAcknowledged(jsonHistoryItem.getBoolean(ACKNOWLEDGED_KEY));
				
				callWallItem.setAnswered(jsonHistoryItem.getBoolean(ANSWERED_KEY));
				
				callWallItem.setMissed(jsonHistoryItem.getBoolean(IS_MISSED_KEY));
				
				callWallItem.setOutgoing(jsonHistoryItem.getBoolean(OUTGOING_KEY));

				// initially called party
				if(jsonHistoryItem.has(INITIAL_CALLED_KEY)) {
					// parseContact returns null when the nested object fails to parse, so this can
					// store null.
					callWallItem.setInitialCalled(parseContact(jsonHistoryItem, INITIAL_CALLED_KEY));
				}
				
				// Call status reason
				if(jsonHistoryItem.has(REASON_KEY)) {
					// Unlisted reason strings map to RedirectReason.UNKNOWN rather than failing.
					callWallItem.setRedirectReason(getRedirectReason(jsonHistoryItem.getString(REASON_KEY)));
				}
				
				if(jsonHistoryItem.has(WHO_FINALLY_ANSWERED_KEY)) {
					callWallItem.setWhoAnswered(parseContact(jsonHistoryItem, WHO_FINALLY_ANSWERED_KEY));
				}
				
				// outgoing call answered by someone else than the initially called party:
				// show the initially called party as the contact
				if(callWallItem.getContacts().size() == 1) {
					Contact contact = callWallItem.getContacts().get(0);
					// Example: an outgoing call to A answered by B has contacts [B] and
					// initialCalled A, so B becomes whoAnswered and the contacts become [A].
					if(callWallItem.getInitialCalled() != null
							&& !callWallItem.getInitialCalled().isEmpty()
							&& ! callWallItem.getInitialCalled().equals(contact)
							&& callWallItem.isOutgoing()) {
						// This replaces any answering contact set from
						// participantWhoFinallyAnswered above.
						callWallItem.setWhoAnswered(contact);
						// Clearing before adding keeps the list at exactly one contact.
						callWallItem.getContacts().clear();
						callWallItem.getContacts().add(callWallItem.getInitialCalled());
					}
				}
				
				return callWallItem;
				
			} else if(type.equalsIgnoreCase(IM_TYPE)) {
				
				// Create the IMWallItem
				final PastWallItem pastWallItem = new IMWallItem();
				
				// populates the item
				populateItem(pastWallItem, jsonHistoryItem);

				// we set the call id for the im
				((IMWallItem) pastWallItem).setCallId(jsonHistoryItem.getString(ID));
				
				return pastWallItem;
				
			}
			
		}		
		// Reached for a null entry or a type other than audio or im, so getWallItem returns null.
		OLog.getLogger().error(TAG, "parseJSONHistoryItem(OtcJsonObject jsonHistoryItem) : WallItem is null!!");
		return null;
	}
	
	/**
	 * Dates and id are set before participants, so they are kept even when the participants array
	 * fails to parse.
	 */
	private void populateItem(final WallItem wallItem, final OtcJsonObject jsonHistoryItem) {
		
		wallItem.setBeginDate(jsonHistoryItem.getString(BEGIN_DATE_KEY));

		wallItem.setEndDate(jsonHistoryItem.getString(END_DATE_KEY));
		
		wallItem.setId(jsonHistoryItem.getString(ID));
		
		try {
			wallItem.setContacts(new OnParticipantMgrEvent(jsonHistoryItem.getJSONArray("participants")).getContacts());
		} catch (JSONException e) {
			// The error is only logged, and the item keeps the contacts it had before.
			OLog.getLogger().error(TAG, e.toString()); 
		}
	}
	
	/**
	 * Parses the value under key as a nested JSON object and keeps only the first contact built
	 * from it; returns null on JSONException.
	 */
	private Contact parseContact(final OtcJsonObject jsonHistoryItem, final String key) {
		Contact contact = null;
		try {
			final OtcJsonObject jsonContact = new OtcJsonObject(jsonHistoryItem.getString(key));
			contact = new OnParticipantMgrEvent(jsonContact).getContacts().get(0);
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
		}
		return contact;
	}
	
	/**
	 * Parsing happens eagerly here, and subclasses reach it through super.
	 */
	OnHistoryMgrEvent(OtcJsonObject jsonHistoryItem) {
		this.wallItem = parseHistoryItem(jsonHistoryItem);
	}

	WallItem getWallItem() {
		return wallItem;
	}

	void setWallItem(WallItem wallItem) {
		this.wallItem = wallItem;
	}
	
	/**
	 * Compares the status ignoring case against each known reason, so "busy" gives BUSY and "HELD"
	 * gives UNKNOWN.
	 */
	public RedirectReason getRedirectReason(String status){
		RedirectReason rr;
		if(status.equalsIgnoreCase(ABANDONED_REASON)){
			rr=RedirectReason.ABANDONED;
		}else if(status.equalsIgnoreCase(ALL_TRUNK_BUSY_REASON)){
			rr=RedirectReason.ALL_TRUNK_BUSY;
		}else if(status.equalsIgnoreCase(BUSY)){
			rr=RedirectReason.BUSY;
		}else if(status.equalsIgnoreCase(CLEARED_REASON)){
			rr=RedirectReason.CLEARED;
		}else if(status.equalsIgnoreCase(CONFERENCED_REASON)){
			rr=RedirectReason.CONFERENCED;
		}else if(status.equalsIgnoreCase(INVALID_NUMBER_REASON)){
			rr=RedirectReason.INVALID_NUMBER;
		}else if(status.equalsIgnoreCase(FORWARDED_REASON)){
			rr=RedirectReason.FORWARDED;
		}else if(status.equalsIgnoreCase(PICKED_UP_REASON)){
			rr=RedirectReason.PICKED_UP;
		}else if(status.equalsIgnoreCase(REDIRECTED_REASON)){
			rr=RedirectReason.REDIRECTED;
		}else if(status.equalsIgnoreCase(TRANSFERRED_REASON)){
			rr=RedirectReason.TRANSFERRED;
		}else if(status.equalsIgnoreCase(VOICEMAIL_REASON)){
			rr=RedirectReason.VOICEMAIL;
		}else {
			rr=RedirectReason.UNKNOWN;
		}
		return rr;
	}
}
