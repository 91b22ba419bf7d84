/*
 * Holds system parameters: an IM length limit, audio and web password policy, time zones and a
 * list of invitation phones. The constructor sets every numeric field to -1, which getters return
 * until a setter runs. Each of the four web password requirements is kept as an int, with a
 * boolean view that is true only for exactly 1. Invitation phones are added one at a time or
 * replaced as a whole list, and a filter returns only entries whose format is "SIP_URI".
 */
package com.lorrero.otc.infra.data_model;

import java.util.ArrayList;
import java.util.List;

/**
 * The "SystemParameters" holds the system parameters.
 */
public class SystemParameters  {

	/**
	 * The initializer gives 0, but the constructor overwrites it with -1, so a new instance
	 * reports -1.
	 */
	int maxImLength = 0;

	int audioPasswordMinLength = -1;
	int webPasswordMinLength = -1;
	/**
	 * These four have no initializer; the constructor sets each to -1.
	 */
	int webPasswordDigitNeeded;
	int webPasswordLowerCaseNeeded;
	int webPasswordSpecialCharNeeded;
	int webPasswordUpperCaseNeeded;

	String defaultTimeZone = "";
	List<String> timezones = new ArrayList<String>();

	List<InvitationPhone> invitationPhones = new ArrayList<InvitationPhone>();

	/**
	 * An inner, non-static class, so each InvitationPhone is created through an enclosing
	 * SystemParameters instance, as addInvitation does.
	 */
	public class InvitationPhone{

		String phone = "";
		String name = "";
		String language = "";
		String format = "";
		
		/**
		 * A null argument leaves that field as the empty string, so no getter returns null. For
		 * example, a null format later fails the "SIP_URI" match rather than throwing.
		 */
		public InvitationPhone(String phone, String name, String language, String format){
			if (phone != null) this.phone = phone;
			if (name != null) this.name = name;
			if (language != null) this.language = language;
			if (format != null) this.format = format;
		}
		
		public String getPhone() {
			return phone;
		}
		public String getName() {
			return name;
		}
		public String getFormat() {
			return format;
		}
		public String getLanguage() {
			return language;
		}
	}

	public SystemParameters()
	{
		this.maxImLength        = -1;
		this.audioPasswordMinLength = -1;
		this.webPasswordMinLength= -1;
		this.webPasswordDigitNeeded         = -1;
		this.webPasswordLowerCaseNeeded     = -1;
		this.webPasswordSpecialCharNeeded   = -1;
		this.webPasswordUpperCaseNeeded     = -1;
		this.defaultTimeZone = "";
		this.timezones = new ArrayList<String>();
		this.invitationPhones = new ArrayList<InvitationPhone>();
	}

	/**
	 * Appends to the end of the list in call order. Duplicates are kept.
	 */
	public void addInvitation(String phone, String name, String language, String format){
		invitationPhones.add(new InvitationPhone(phone, name, language, format));
	}
	
	/**
	 * Returns -1 until a value is set.
	 */
	public int getMax_im_length() {
		return this.maxImLength;
	}
	
	public void setMax_im_length(int max_im_length) {
    	this.maxImLength = max_im_length;
    }
	
	public int getAudioPasswordMinLength() {
		return audioPasswordMinLength;
	}
	
	public void setAudioPasswordMinLength(int audioPasswordMinLength) {
		this.audioPasswordMinLength = audioPasswordMinLength;
	}
	
    public int getWebPasswordMinLength() {
    	return webPasswordMinLength;
    }
    
    public void setWebPasswordMinLength(int webPasswordMinLength) {
    	this.webPasswordMinLength = webPasswordMinLength;
    }
    
	/**
	 * Only the stored value 1 counts as needed. For example, -1 (the unset default), 0 or 2 all
	 * give false.
	 */
	public boolean isWebPasswordDigitNeeded() {
        return webPasswordDigitNeeded == 1 ? true : false;
    }

    public boolean isWebPasswordLowerCaseNeeded() {
        return webPasswordLowerCaseNeeded == 1 ? true : false;
    }

    public boolean isWebPasswordSpecialCharNeeded() {
        return webPasswordSpecialCharNeeded == 1 ? true : false;
    }

    public boolean isWebPasswordUpperCaseNeeded() {
        return webPasswordUpperCaseNeeded == 1 ? true : false;
    }
	
    
	public String getDefaultTimeZone() {
		return defaultTimeZone;
	}
	
	public void setDefaultTimeZone(String timezone) {
		this.defaultTimeZone = timezone;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller alter this object's list.
	 */
	public List<InvitationPhone> getInvitationPhones()
	{
		return this.invitationPhones;
	}
	
	/**
	 * Builds a new list each call and keeps the original order. The match is exact and
	 * case-sensitive. For example, entries with formats "SIP_URI", "sip_uri" and "" yield only the
	 * first. Removing items from the result does not change the stored list.
	 */
	public List<InvitationPhone> getInvitationPhonesSipUri()
	{
		List<InvitationPhone> invitationPhonesSipUri = new ArrayList<InvitationPhone>();
		for(InvitationPhone invitationPhone: invitationPhones)
		{
			if("SIP_URI".equals(invitationPhone.getFormat()))
				invitationPhonesSipUri.add(invitationPhone);
		}
		return invitationPhonesSipUri;
	}
	
	/**
	 * Stores the given reference. A null list here makes later calls to addInvitation and
	 * getInvitationPhonesSipUri throw.
	 */
	public void setInvitationPhones(List<InvitationPhone> list){
		this.invitationPhones = list;
	}

	public List<String> getTimezones() {
		return timezones;
	}
	
	public void setTimezones(List<String> timezones) {
		this.timezones = timezones;
	}
	
	/**
	 * Returns the raw int: -1 when unset, otherwise whatever was last passed to the setter.
	 */
	public int getWebPasswordDigitNeeded() {
        return webPasswordDigitNeeded;
    }

    public void setWebPasswordDigitNeeded(int webPasswordDigitNeeded) {
        this.webPasswordDigitNeeded = webPasswordDigitNeeded;
    }

    public int getWebPasswordLowerCaseNeeded() {
        return webPasswordLowerCaseNeeded;
    }

    public void setWebPasswordLowerCaseNeeded(int webPasswordLowerCaseNeeded) {
        this.webPasswordLowerCaseNeeded = webPasswordLowerCaseNeeded;
    }

    public int getWebPasswordSpecialCharNeeded() {
        return webPasswordSpecialCharNeeded;
    }
    
    public void setWebPasswordSpecialCharNeeded(int webPasswordSpecialCharNeeded) {
        this.webPasswordSpecialCharNeeded = webPasswordSpecialCharNeeded;
    }

    public int getWebPasswordUpperCaseNeeded() {
        return webPasswordUpperCaseNeeded;
    }

    public void setWebPasswordUpperCaseNeeded(int webPasswordUpperCaseNeeded) {
        this.webPasswordUpperCaseNeeded = webPasswordUpperCaseNeeded;
    }
    
}
