package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.CallIdentifiers;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMItem;

import org.json.JSONException;

/**
 * One incoming or outgoing IM event. Only the callId is carried in CallIdentifiers, and its other
 * two values are empty strings.
 */
public class OnIMCommunicationItem extends OnMiddlewareMgrEvent {

	private String TAG = "OnIMCommunicationItem";

	private String callIdKey = "callId";

	private String allImDatasKey = "allImDatas";

	private String imDatasKey = "imDatas";

	private String senderKey = "senderParticipant";

	private String DATE = "msSinceFirstOf1970";

	private String MESSAGE = "message";

	private IMItem imItem;

	private CallIdentifiers callIdentifiers;
	
	public OnIMCommunicationItem(OtcJsonObject jsonObject) {
		// Set before parsing the IM so the call id is kept even when the IM data fails to parse.
		callIdentifiers = new CallIdentifiers(jsonObject.getString(callIdKey),"","");
		
		this.imItem = parseImDatas(jsonObject);
	}

	public IMItem getIMItem() {
		return imItem;
	}

	/**
	 * This method takes a jsonobject of an incoming/outgoing IM, parses its IM data
	 * and returns the corresponding IMItem.
	 * 
	 * @param jsonMessage the json object holding the IM data
	 * @return IMItem, or null if there is none
	 */
	private IMItem parseImDatas(OtcJsonObject jsonMessage) {
		IMItem item = null;
		OtcJsonObject individualIm;
		try {
			// An absent "imDatas" gives a null item with no log entry.
			if (jsonMessage.has(imDatasKey)){
				// The nested value is re-parsed from its string form.
				individualIm = new OtcJsonObject(jsonMessage.getString(imDatasKey));
				item = buildIMItem(individualIm);
			}
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
		}
		return item;
	}
	
	/**
	 * This method take an jsonobject as input and return an IMItem.
	 * 
	 * @param jsonMessageItem the json message
	 * @return IMItem, or null if parsing failed
	 */
	private IMItem buildIMItem(OtcJsonObject jsonMessageItem) {
		// Returns null if reading the sender, date or message throws. The sender is the first
		// contact of the nested participant.
		IMItem imItem = null;
		String message;
		String date;
		Contact contact;

		try {
			OtcJsonObject jsonSender = new OtcJsonObject(
					jsonMessageItem.getString(senderKey));
			contact = new OnParticipantMgrEvent(jsonSender).getContacts()
					.get(0);

			date = jsonMessageItem.getString(DATE);

			message = jsonMessageItem.getString(MESSAGE);

			imItem = new IMItem(contact, date, message);

		} catch (JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
		}
		return imItem;
	}
	
	/**
	 * @return the CallIdentifiers
	 */
	public CallIdentifiers getCallIdentifiers() {
		return callIdentifiers;
	}
}
