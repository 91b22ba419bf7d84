/*
 * Parses an offline instant message into an IMWallItem that holds one sender contact and one
 * message and is marked offline. The payload sits under imDatas: parseImWall unwraps it and
 * parseWallItem builds the item. Null results when the key is absent or parsing fails, so
 * getIMWallItem can return null.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.IMItem;
import com.lorrero.otc.infra.data_model.IMWallItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OnOfflineIMCommunicationItem extends OnMiddlewareMgrEvent {

	/**
	 * Hides the inherited TAG, so logs use this text rather than the class name.
	 */
	private String TAG = "OnIMCommunicationItem";	

	private String CALL_ID = "callid";
	private String ID = "id";
	private String IM_DATAS = "imDatas";
	
	private String SENDER_PARTICIPANT = "senderParticipant";
	private String DATE = "msSinceFirstOf1970";
	private String MESSAGE = "message";
	private IMWallItem imWallItem;
	
	
	public OnOfflineIMCommunicationItem(OtcJsonObject body) {
		imWallItem = parseImWall(body);
	}
	
	public IMWallItem getIMWallItem() {
		return imWallItem;
	}

	private IMWallItem parseImWall(OtcJsonObject body) {
		IMWallItem myIMWallItem = null;
		try {
			if (body.has(IM_DATAS)) {
				myIMWallItem = parseWallItem(new OtcJsonObject(body.getString(IM_DATAS)));
			} 
		} catch (JSONException E) {
			OLog.getLogger().error(TAG, E.toString());
		}
		return myIMWallItem;
		
	}

	private IMWallItem parseWallItem(OtcJsonObject body) {
		IMWallItem myIMWallItem = new IMWallItem();
		try {
			List<Contact> contacts = new ArrayList<Contact>();
			// Only the first contact parsed from the sender object is used, both as the wall
			// contact and as the message author.
			Contact myContact = new OnParticipantMgrEvent(new OtcJsonObject(body.getString(SENDER_PARTICIPANT))).getContacts().get(0);
			contacts.add(myContact);
			
			myIMWallItem.setCallId(body.getString(CALL_ID));
			myIMWallItem.setId(body.getString(ID));
			myIMWallItem.setContacts(contacts);		
			
			// Begin and end both take the same timestamp string, so the wall spans a single
			// instant.
			myIMWallItem.setBeginDate(body.getString(DATE));
			myIMWallItem.setEndDate(body.getString(DATE));
			
			IMItem imItem = new IMItem(myContact,
				body.getString(DATE),
				body.getString(MESSAGE));				
			List<IMItem> listIM = new ArrayList<IMItem>();
			listIM.add(imItem); 
			myIMWallItem.updateIMHistoryLog(listIM);			
			myIMWallItem.setOffline(true);
			return myIMWallItem;
		} catch (JSONException E) {
			OLog.getLogger().error(TAG, E.toString());
			// A failure discards the partly built item and returns null.
			return null;
		}
	}

}
