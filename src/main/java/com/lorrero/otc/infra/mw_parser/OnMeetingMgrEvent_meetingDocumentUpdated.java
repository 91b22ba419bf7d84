/*
 * Parses a meeting-document update into a MeetingItem that carries only the call id and at most
 * one document, plus a DocumentError for any error block. The constructor creates both objects
 * before parsing, so the getters never return null, and absent keys leave the defaults in place.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.MeetingItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnMeetingMgrEvent_meetingDocumentUpdated extends OnMiddlewareMgrEvent {

	private final String DOCUMENT_KEY = "document";
	private final String MEETING_CALL_ID = "meetingCallId";
	private final String ERROR = "error";
	private final String RESULT_CODE = "resultCode";
	private final String COMMENT = "comment";
	/**
	 * Hides the inherited TAG, using the same text as the simple class name.
	 */
	private final String TAG = "OnMeetingMgrEvent_meetingDocumentUpdated";
	
	MeetingItem meetingItem;
	DocumentError documentError;
	
	public OnMeetingMgrEvent_meetingDocumentUpdated(OtcJsonObject body) {
		meetingItem = new MeetingItem();
		documentError = new DocumentError();
		parseUpdate(body);
	}
	
	private void parseUpdate(OtcJsonObject body) {
		if (body.has(MEETING_CALL_ID)) {
			meetingItem.setId(body.getString(MEETING_CALL_ID));
		}
		// The document list is set even if parsing fails, and in that case it is empty.
		if (body.has(DOCUMENT_KEY)) {
			List<Document> listDocuments = new ArrayList<Document>();
			try {
				listDocuments.add(new OnPresentationMgrEvent().fillMeetingDocument(new OtcJsonObject(body.getString(DOCUMENT_KEY)), null));
			} catch (JSONException E) {
				OLog.getLogger().error(TAG, E.toString());
			}
			meetingItem.setListDocuments(listDocuments);
		}
		if (body.has(ERROR)) {
			try {
				JSONObject errorJson = body.getJSONObject(ERROR);
				// The result code is read first. A missing code leaves both fields empty, while a
				// missing comment keeps the code and leaves the comment empty.
				documentError.setResultCode(errorJson.getString(RESULT_CODE));
				documentError.setComment(errorJson.getString(COMMENT));
			} catch (JSONException e) {
				OLog.getLogger().error(TAG, e.toString());
			}
		}
	}
	
	public MeetingItem getMeeting() {
		return meetingItem;
	}
	
	public DocumentError getError() {
		return documentError;
	}
	
	/**
	 * Inner non-static class, so each instance belongs to the enclosing event; both fields start
	 * as empty strings.
	 */
	public class DocumentError {
		String resultCode = "";
		String comment = "";
		
		public String getResultCode() {
			return resultCode;
		}
		
		public void setResultCode(String resultCode) {
			this.resultCode = resultCode;
		}
		
		public String getComment() {
			return comment;
		}
		
		public void setComment(String comment) {
			this.comment = comment;
		}
	}
}
