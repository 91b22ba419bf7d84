package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Result of loading the IM messages of one history item. The id comes from "historyItemId" and the
 * messages from the optional "messages" array.
 */
public class OnHistoryMgrLoadIMComplete extends OnMiddlewareMgrEvent {

	String id;

	private String TAG = "OnHistoryMgrLoadIMComplete";

	private String ID = "historyItemId";

	private String messagesKey = "messages";

	private String senderKey = "senderParticipant";

	private String DATE = "msSinceFirstOf1970";

	private String MESSAGE = "message";

	private List<IMItem> imList;

	public OnHistoryMgrLoadIMComplete(OtcJsonObject jsonObject) {
		id = jsonObject.getString(ID);
		loadMessages(jsonObject);
	}

	public List<IMItem> getAllIMs() {
		return imList;
	}

	/**
	 * This method takes a jsonobject, parses it and fills the imList list.
	 * It is used at the creation of the event object.
	 * 
	 * @param jsonMessageItemDatas the json object holding the messages
	 */
	private void loadMessages(OtcJsonObject jsonMessageItemDatas) {

		// After construction imList is never null; it stays empty when "messages" is absent. A
		// JSONException stops the loop but keeps the messages already added.
		imList = new ArrayList<IMItem>();

		try {
			if (jsonMessageItemDatas.has(messagesKey)) {
				final JSONArray jsonMessageItems = jsonMessageItemDatas
						.getJSONArray(messagesKey);
				for (int i = 0; i < jsonMessageItems.length(); i++) {
					OtcJsonObject jsonMessage = new OtcJsonObject(
							jsonMessageItems.getString(i));
				    // buildIMItem returns null on failure, so the list can hold null entries.
				    imList.add(buildIMItem(jsonMessage));
				}

			}

		} catch (JSONException e) {
			OLog.getLogger().error(TAG, e.toString());
		}
	}

	/**
	 * This method take an jsonobject as input and return an IMItem.
	 * 
	 * @param jsonMessageItem the json message
	 * @return the IMItem, or null if parsing failed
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

	public String getId() {
		return this.id;
	}
}
