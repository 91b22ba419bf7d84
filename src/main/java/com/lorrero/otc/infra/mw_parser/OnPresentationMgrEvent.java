/*
 * Copies fields of incoming JSON messages into app objects. fillMeetingDocument fills a Document
 * with page, download, status and naming data, fillAnnotation builds a drawing Annotation from a
 * point list and style fields, and the read methods store the call, document and page ids.
 * Subclass constructors call these on the incoming event, then expose the results through the
 * getters. Each instance owns one Document and one Annotation that the fill methods update in
 * place, so only keys present in a message overwrite values and absent keys keep what was there.
 */
package com.lorrero.otc.infra.mw_parser;

import android.text.Html;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Annotation;
import com.lorrero.otc.infra.data_model.Document;
import com.lorrero.otc.infra.data_model.Document.DocStatus;
import com.lorrero.otc.infra.data_model.PointAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class OnPresentationMgrEvent extends OnMiddlewareMgrEvent {

	// Labels of JSON message tags
	protected final static String CALL_ID = "callId";
	protected final static String SERVER = "server";
	protected final static String DOC_ID = "docId";
	protected final static String ID = "id";
	protected final static String WIDTH = "width";
	protected final static String OPACITY = "opacity";
	protected final static String FORMAT = "format";
	protected final static String COLOR = "color";
	protected final static String DEF = "def";
	protected final static String SHAPE = "shape";
	protected final static String MEETING_DOC = "meetingDoc";
	protected final static String DRAW = "draw";
	protected final static String URL_PATTERN = "urlPattern";
	protected final static String DOWNLOAD_URL = "downloadUrl";
	protected final static String DOWNLOADABLE = "downloadable";
	protected final static String CUR_PAGE_NAME = "curPageName";
	protected final static String CUR_PAGE = "curPage";
	protected final static String PAGES = "pages";
	protected final static String NAME = "name";
	protected final static String PAGE_NUMBER = "pageNumber";
	protected final static String PAGES_URLS = "pagesUrls";
	protected final static String STATUS = "status";
	protected final static String TYPE = "type";
	protected final static String ERROR_CODE = "errorCode";
	protected final static String VERSION = "version";

	/**
	 * Status values rather than tag names, compared case-insensitively by parseDocStatus to choose
	 * a DocStatus.
	 */
	protected final static String READY = "ready";
	protected final static String QUEUED = "queued";
	protected final static String PREPARING = "preparing";

	/**
	 * Created once per event and updated in place by fillMeetingDocument, which returns this same
	 * instance.
	 */
	protected Document meetingDocument = new Document();
	/**
	 * Filled in place by fillAnnotation; fields absent from the message keep the Annotation
	 * defaults.
	 */
	protected Annotation annotationDraw = new Annotation();

	/**
	 * Each holds its initial empty string until the matching read method runs, so a getter for an
	 * id the subclass never read returns that.
	 */
	protected String callId = "";
	protected String docId = "";
	protected String pageNumber = "";

	/**
	 * Getter for the read Document
	 * @return the document object
	 */
	public Document getMeetingDocument() {
		return meetingDocument;
	}

	/**
	 * Fill annotationDraw
	 */
	public void fillAnnotation(OtcJsonObject messageData) throws JSONException {
		if (messageData.has(ID))
			annotationDraw.setId(messageData.getString(ID));
		if (messageData.has(DEF)) {
			ArrayList<PointAnnotation> def = new ArrayList<PointAnnotation>();

			// Regex to take all in brackets [ ]
			Pattern pattern = Pattern.compile("\\[([0-9]+),([0-9]+)\\]");
			Matcher matcher = pattern.matcher(messageData.getString(DEF));
			// Each match is one bracketed pair of unsigned integers with no spaces; for
			// "[[10,20],[30,40]]" the loop adds points (10,20) then (30,40) in that order. Text
			// such as "[10, 20]" or "[-1,5]" does not match and is skipped, and a digit run too
			// big for int makes Integer.parseInt throw NumberFormatException.
			while (matcher.find()) {
				def.add(new PointAnnotation(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))));
			}
			// The new list replaces any earlier point list; a def with no matching pairs sets an
			// empty list.
			annotationDraw.setDef(def);
		}
		if (messageData.has(COLOR))
			annotationDraw.setColor(messageData.getString(COLOR));
		if (messageData.has(WIDTH))
			annotationDraw.setWidth(messageData.getInt(WIDTH));
		// Opacity is read as text and parsed with Float.valueOf, so a non-numeric value throws
		// NumberFormatException rather than JSONException.
		if (messageData.has(OPACITY))
			annotationDraw.setOpacity(Float.valueOf(messageData.getString(OPACITY)));
		if (messageData.has(FORMAT))
			annotationDraw.setFormat(messageData.getString(FORMAT));
		if (messageData.has(TYPE))
			annotationDraw.setType(messageData.getString(TYPE));
		if (messageData.has(VERSION))
			annotationDraw.setVersion(messageData.getString(VERSION));
		if (messageData.has(SHAPE))
			annotationDraw.setShape(messageData.getString(SHAPE));
	}

	/**
	 * Fill meetingDocument
	 */
	public Document fillMeetingDocument(OtcJsonObject messageData, JSONArray pagesUrls) throws JSONException {
		// A null array leaves the page URL list as it was; otherwise every element is read as a
		// string, in order, into a new list.
		if (pagesUrls != null) {
			final List<String> list = new ArrayList<String>();
			for (int i = 0; i < pagesUrls.length(); i++) {
				list.add(pagesUrls.getString(i));
			}
			meetingDocument.setPagesUrls(list);
		}
		if (messageData.has(CUR_PAGE))
			meetingDocument.setCurPage(messageData.getInt(CUR_PAGE));

		if (messageData.has(CUR_PAGE_NAME))
			meetingDocument.setCurPageName(messageData.getString(CUR_PAGE_NAME));
		if (messageData.has(DOWNLOADABLE))
			meetingDocument.setDownloadable(messageData.getBoolean(DOWNLOADABLE));
		if (messageData.has(DOWNLOAD_URL))
			meetingDocument.setDownloadUrl(messageData.getString(DOWNLOAD_URL));
		if (messageData.has(ID))
			meetingDocument.setId(messageData.getString(ID));
		if (messageData.has(NAME))
		    meetingDocument.setName(Html.fromHtml(messageData.getString(NAME)).toString());
		if (messageData.has(PAGES))
			meetingDocument.setPages(messageData.getInt(PAGES));
		if (messageData.has(SERVER))
			meetingDocument.setServer(messageData.getString(SERVER));
		if (messageData.has(TYPE))
			meetingDocument.setType(messageData.getString(TYPE));
		if (messageData.has(URL_PATTERN))
			meetingDocument.setUrlPattern(messageData.getString(URL_PATTERN));

		//Status-related fields
		if (messageData.has(ERROR_CODE))
			meetingDocument.setErrorCode(messageData.getString(ERROR_CODE));
		// parseDocStatus never returns null; unrecognised text maps to UNKNOWN.
		if (messageData.has(STATUS))
		    meetingDocument.setStatus(parseDocStatus(messageData.getString(STATUS)));

		//Building the curPageUrl if all needed elements are present:
		if (messageData.has(SERVER) && messageData.has(DOC_ID) && messageData.has(ID) && messageData.has(CUR_PAGE_NAME))
		    meetingDocument.setCurPageUrl("https://" 
		        + meetingDocument.getServer() 
		        + "/slides/" 
		        + messageData.getString(DOC_ID) 
                + "/" 
                + meetingDocument.getId() 
                + "/" 
                + meetingDocument.getCurPageName());
		
		// Returns the shared meetingDocument field itself, not a copy.
		return meetingDocument;
	}

	/**
	 * Get the callId of the event
	 */
	protected void readCallId(OtcJsonObject messageData) throws JSONException {
		// There is no has() guard here, unlike in the fill methods, so the key is read
		// unconditionally.
		this.callId = messageData.getString(CALL_ID);
	}

	/**
	 * Get the docId of the event
	 */
	protected void readDocId(OtcJsonObject messageData) throws JSONException {
		this.docId = messageData.getString(DOC_ID);
	}

	/**
	 * Get the pageNumber of the event
	 */
	protected void readPageNumber(OtcJsonObject messageData) throws JSONException {
		this.pageNumber = messageData.getString(PAGE_NUMBER);
	}

	/**
	 * Convert the received string into an appropriate value of DocStatus (<u>app specificity</u>).
	 * <br/> "preparing","queued" and "ready" are known states hence the default is UNKNOWN
	 */
	private DocStatus parseDocStatus(final String caseInsensitiveDocStatus) {
	    final DocStatus result;
	    // The comparison ignores case, so "Ready" or "READY" both map to READY; anything else,
	    // null included, logs a warning and maps to UNKNOWN.
	    if (PREPARING.equalsIgnoreCase(caseInsensitiveDocStatus)) {
	        result = DocStatus.PREPARING;
	    } else if (QUEUED.equalsIgnoreCase(caseInsensitiveDocStatus)) {
	        result = DocStatus.QUEUED;
	    } else if (READY.equalsIgnoreCase(caseInsensitiveDocStatus)) {
	        result = DocStatus.READY;
	    } else {
	        OLog.getLogger().warn(TAG,
	                "getDocStatusFromString : unknown doc state received from MW.");
	        result = DocStatus.UNKNOWN;
	    }
	    return result;
	}

	/**
	 * Get the callId of the event
	 */
	public String getCallId() {
		return callId;
	}

	/**
	 * Get the docId of the event
	 */
	public String getDocId() {
		return docId;
	}

	/**
	 * Get the pageNumber of the event
	 */
	public String getPageNumber() {
		return pageNumber;
	}

	/**
	 * Get the annotation draw of the event
	 */
	public Annotation getAnnotationDraw() {
		return annotationDraw;
	}
}
