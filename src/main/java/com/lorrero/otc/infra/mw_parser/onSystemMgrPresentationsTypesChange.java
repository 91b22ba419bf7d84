/*
 * Records which presentation file types the system allows, as one Boolean for each extension key
 * found in the payload. The eleven keys are each checked separately, and absent ones are left out
 * of the map.
 */
package com.lorrero.otc.infra.mw_parser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class onSystemMgrPresentationsTypesChange extends OnMiddlewareMgrEvent {

	/**
	 * A missing extension gives null from get, not false, so callers must tell "not sent" apart
	 * from "not allowed".
	 */
	HashMap<String,Boolean> presentationsTypesAllowed = new HashMap<String, Boolean>();

	public onSystemMgrPresentationsTypesChange(JSONObject data) throws JSONException {
		
		if (data.has("ppt")) {		
			// JSONObject.getBoolean accepts true, false or those words as strings; any other value
			// throws JSONException and stops the parse.
			presentationsTypesAllowed.put("ppt", data.getBoolean("ppt"));
		}
		
		if (data.has("xls")) {
			presentationsTypesAllowed.put("xls", data.getBoolean("xls"));
		}	
		
		if (data.has("doc")) {
			presentationsTypesAllowed.put("doc", data.getBoolean("doc"));
		}	
		
		if (data.has("pptx")) {
			presentationsTypesAllowed.put("pptx", data.getBoolean("pptx"));
		}	
		
		if (data.has("xlsx")) {
			presentationsTypesAllowed.put("xlsx", data.getBoolean("xlsx"));
		}	
		
		if (data.has("docx")) {
			presentationsTypesAllowed.put("docx", data.getBoolean("docx"));
		}	
		
		if (data.has("pdf")) {
			presentationsTypesAllowed.put("pdf", data.getBoolean("pdf"));
		}	
		
		if (data.has("jpg")) {
			presentationsTypesAllowed.put("jpg", data.getBoolean("jpg"));
		}	
		
		if (data.has("jpeg")) {
			presentationsTypesAllowed.put("jpeg", data.getBoolean("jpeg"));
		}	
		
		if (data.has("png")) {
			presentationsTypesAllowed.put("png", data.getBoolean("png"));
		}	
		
		if (data.has("gif")) {
			presentationsTypesAllowed.put("gif", data.getBoolean("gif"));
		}
	}

	/**
	 * Returns the live map, so changes made by a caller show up in this object.
	 */
	public HashMap<String, Boolean> getPresentationsTypesAllowed() {
		return presentationsTypesAllowed;
	}
}
