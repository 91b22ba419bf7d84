/*
 * Holds a language name as its own type, so the adapter shows it as a language row, not a header.
 */
package com.lorrero.otc.gui.details.meeting;

public class SipUriLanguage {
	private String language;
	
	public SipUriLanguage(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
