/*
 * Turns participant JSON from the middleware into Contact objects and keeps them in one list. The
 * constructors pass either a single participant object or an array of serialized participants to
 * addContact, which runs parseContact on a fresh Contact and appends the result. parseContact
 * reads the plain fields first, then hands each optional list to a dedicated parser. Each parser
 * maps an entry's type string to a Contact enum, and logs and skips entries whose type it does not
 * know. Subclasses reuse parseContact and getPresence for their own payloads, and some add to the
 * package-visible contacts list directly.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.common.tool.log.OLog;
import com.lorrero.otc.infra.data_model.Contact;
import com.lorrero.otc.infra.data_model.Presence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnParticipantMgrEvent extends OnMiddlewareMgrEvent {

	 
	    /**
	     * Key names looked up in the participant JSON. PHOTO and IMG_SRC hold the same key, and
	     * parseContact reads it through IMG_SRC.
	     */
	    protected final static String EMAIL ="email" ;
	    protected final static String LOGIN ="login" ;
	    protected static final String NUMBER = "number" ;
	    protected static final String PHOTO = "imgSrc" ;
	    protected static final String PRESENCE = "presence" ;
	    protected static final String FAVOURITE = "isFavourite" ;
        protected static final String PHONE_NUMBER = "phoneNumber" ;
        protected static final String CANONICAL_NUMBER = "canonicalNumber" ;
        protected static final String USER_ID = "userid" ;
        protected static final String FIRST_NAME = "firstName" ; 
        protected static final String LAST_NAME = "lastName" ;
        protected static final String NICKNAME = "nickname" ;
        protected static final String USER_NOTE = "userNote" ;
        protected static final String COMPANY_NAME = "companyName" ;
        protected static final String JOB_TITLE = "jobTitle" ;
        protected static final String IMG_SRC = "imgSrc" ;
        protected static final String MANAGER_ASSISTANT_ROLE = "managerAssistantRole" ;
        protected static final String CLIR_MODE = "clirMode" ;
        protected static final String CALENDAR_PRESENCE = "calendarPresence";
        protected static final String STATE = "state";
        protected static final String END_DATE = "endDate";
        protected static final String COMPANY_MOBILE = "companyMobile" ;
        
        /**
         * Keys of the optional nested lists, plus values found inside list entries. BUSINESS, HOME
         * and OTHER are values of an entry's "type" field, MAIN is a boolean flag on phone
         * entries, and OT, XMPP and NOT_USEABLE_IN_OT are type values for IM entries.
         */
        protected static final String IM_CAPABILITIES  = "imCapabilities" ;
        protected static final String SHARING_CAPABILITY    = "sharingCapability" ;
        protected static final String PHONE_NUMBER_LIST  = "phoneNumberList" ;
        protected static final String MOBILE_NUMBER_LIST = "mobileNumberList" ;
        protected static final String FAX_NUMBER_LIST    = "faxNumberList" ;
        protected static final String POSTAL_ADDRESS_LIST= "postalAddressList" ;
        protected static final String EMAIL_LIST         = "emailList" ;
        protected static final String IM_ADDRESS_LIST    = "imAddressList" ;
        protected static final String BUSINESS           = "business" ;
        protected static final String IS_LEADER          = "isLeader" ;
        protected static final String HOME               = "home" ;
        protected static final String OTHER              = "other" ;
        protected static final String MAIN               = "main" ;
        protected static final String IS_SHARED          = "isShared" ;
        protected static final String OT                 = "OT" ;
        protected static final String XMPP               = "XMPP" ;
        protected static final String NOT_USEABLE_IN_OT  = "NOT_USEABLE_IN_OT" ;
        protected static final String IM_OTC             = "imOTC" ;
        protected static final String IM_FEDERATED_USER  = "imFederatedUser" ;
        protected static final String TYPE               = "type" ;
        protected static final String UNKNOWN            = "UNKNOWN" ;
                
	 
    /**
     * Filled by addContact and, in subclasses, by direct add calls. getContacts hands back this
     * same list object, and setContacts swaps the reference.
     */
    List<Contact> contacts = new ArrayList<Contact>();

    /*-----------------------------------------------------------
     *  Constructor 
     *-----------------------------------------------------------*/

    public OnParticipantMgrEvent() {
        super();
    }

    /**
     * A JSONException from parsing the participant propagates, so construction fails instead of
     * yielding an empty event.
     */
    OnParticipantMgrEvent( OtcJsonObject participant) throws JSONException {
        super();
        addContact( participant);
    }

    /**
     * Cannot throw JSONException, because addContacts catches it per element; the result may hold
     * fewer contacts than the array has entries.
     */
    OnParticipantMgrEvent( JSONArray participants) {
        super();
        addContacts( participants);
    }


    /*-----------------------------------------------------------
     *  Getters & Setters 
     *-----------------------------------------------------------*/
    public List<Contact> getContacts() {
        return contacts;
    }

    /**
     * Later addContact calls append to the list passed here, not to the previous one.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /*-----------------------------------------------------------
     *  args is {participant 0, participant 1, ...}
     *  with participant as [JSON Object]
     *-----------------------------------------------------------*/
    private void addContacts( JSONArray jsonContacts) {
        // Each element is read with getString and parsed again into an OtcJsonObject. An element
        // that fails is logged and the loop goes on, so one bad participant does not drop the
        // rest.
        for ( int i=0; i < jsonContacts.length(); i++) {
            try {
                addContact(new OtcJsonObject(jsonContacts.getString( i)));
            } catch ( JSONException jsone) {
                OLog.getLogger().error(TAG, jsone.toString());
            }
        }
    }

    /**
     * A null object is ignored; otherwise exactly one contact is appended per call.
     */
    private void addContact( OtcJsonObject jsonContact) throws JSONException {
        if ( jsonContact != null ) {
            Contact contact = parseContact( new Contact(), jsonContact);
            contacts.add(contact);
        }
    }

    /**
     * Fills the given contact in place and returns that same object, which lets a subclass pass in
     * a User. Keys guarded by has() are optional, and the others are read unconditionally. A null
     * json returns the contact untouched.
     */
    Contact parseContact(Contact contact, OtcJsonObject json) throws JSONException {
        if ( json != null ) {
            
            // retrieving basic information
            contact.setFavourite( json.getBoolean( FAVOURITE));
            
            contact.setOtFirstName( json.getString( FIRST_NAME));
            contact.setOtLastName( json.getString( LAST_NAME));
            contact.setOtNickname( json.getString( NICKNAME));
            contact.setOtLogin( json.getString( LOGIN));
            
            // The userid set here can be overwritten later by parseImAddresses when an OT entry is
            // present.
            if ( json.has( USER_ID)) {
                contact.setUserid(json.getString( USER_ID));
            }
            contact.setOtImgSrc( json.getString( IMG_SRC));
            contact.setOtType( json.getString( TYPE));
            
            // Unrecognised presence strings become an UNKNOWN presence, not an error.
            contact.setOtPresence(getPresence(json.getString(PRESENCE)));
            
            contact.setOtMoodMessage(json.getString(USER_NOTE));
            contact.setOtCompanyName(json.getString(COMPANY_NAME));
            contact.setOtJobTitle(json.getString(JOB_TITLE));
            
            // The list key wins over the single number. For example,
            // {"phoneNumberList":[],"phoneNumber":"123"} adds no phone at all, because the empty
            // list is skipped and the else branch is never reached. The single phoneNumber is
            // stored as WORK.
            if ( json.has( PHONE_NUMBER_LIST)) {
                JSONArray phoneNumberList = json.getJSONArray( PHONE_NUMBER_LIST);
                if ( phoneNumberList.length()!= 0) {
                    this.parsePhoneNumbers(contact, phoneNumberList);
                }
            } else if ( json.has( PHONE_NUMBER)) {
            	contact.addOtPhoneNumber(json.getString( PHONE_NUMBER), Contact.PhoneType.WORK);
            } 
         
            // The mobile, fax, email and IM lists are all optional; a missing key or an empty
            // array adds nothing.
            if ( json.has( MOBILE_NUMBER_LIST)) {
                JSONArray mobileNumberList  = json.getJSONArray( MOBILE_NUMBER_LIST);
                if ( mobileNumberList.length()!= 0) {
                    this.parseMobileNumbers(contact, mobileNumberList);
                }
            }
  
            if ( json.has( FAX_NUMBER_LIST)) {
                JSONArray faxNumberList     = json.getJSONArray( FAX_NUMBER_LIST);
                if ( faxNumberList.length()!= 0) {
                    this.parseFaxNumbers(contact, faxNumberList);
                }
            }
            
            if ( json.has( EMAIL_LIST)) {
                JSONArray emailAddressList  = json.getJSONArray( EMAIL_LIST);
                if ( emailAddressList.length()!= 0) {
                    this.parseEmails(contact, emailAddressList);
                }
            }

            if ( json.has( IM_ADDRESS_LIST)) {
                JSONArray imAddressList = json.getJSONArray( IM_ADDRESS_LIST);
                if ( imAddressList.length()!= 0) {
                    // The whole participant is passed as well, so an OT entry can prefer the
                    // top-level userid.
                    this.parseImAddresses(contact, imAddressList, json); 
                 }
            }

            if ( json.has( IM_CAPABILITIES)) {
                JSONObject imJSONObject = json.getJSONObject( IM_CAPABILITIES);
                // Reachable by IM if either flag is true, and a missing flag counts as false. For
                // example, {"imOTC":false,"imFederatedUser":true} gives true, and an empty object
                // gives false.
                contact.setJoignableByIM( (imJSONObject.has( IM_OTC) ? imJSONObject.getBoolean( IM_OTC)  : false)
                                         |
                                         (imJSONObject.has( IM_FEDERATED_USER) ? imJSONObject.getBoolean( IM_FEDERATED_USER)  : false));
            }
            
            // The calendar state uses the same string mapping as presence. The end date is stored
            // as the raw string, without any date parsing.
            if (json.has(CALENDAR_PRESENCE)) {
				JSONObject calendarPresenceJson = json.getJSONObject(CALENDAR_PRESENCE);
				if (calendarPresenceJson.has(STATE)) {
					contact.setCalendarPresence(getPresence(calendarPresenceJson.getString(STATE)));
				}

				if (calendarPresenceJson.has(END_DATE)) {
					contact.setCalendarPresenceEndDate(calendarPresenceJson.getString(END_DATE));
				}
			}
        
        }
        return contact;
    }

    
    //-----------------------------------------------------------//
    //                  PHONE NUMBER LIST PARSER                 //
    //-----------------------------------------------------------//
    private void parsePhoneNumbers(Contact contact, JSONArray phoneNumberList) throws JSONException {
        // Entries that are null or lack a type are skipped. A true main flag overrides the type
        // string entirely: {"type":"foo","main":true} becomes COMPANY_MAIN, while {"type":"foo"}
        // is logged and skipped. A list element that is not a JSONObject fails the cast with
        // ClassCastException.
        for (int i=0; i< phoneNumberList.length(); i++) {
            Contact.PhoneType phoneType;
            JSONObject phoneInfo = (JSONObject)phoneNumberList.get(i);
            if ( phoneInfo!= null && phoneInfo.has( TYPE)) { 
                String sType= phoneInfo.getString(TYPE);  
                boolean isMain = phoneInfo.has(MAIN)?phoneInfo.getBoolean(MAIN):false;

                if ( isMain ) {
                    phoneType= Contact.PhoneType.COMPANY_MAIN ;
                } else {

                    if (BUSINESS.equals(sType)) {
                        phoneType= Contact.PhoneType.WORK ;
                    } else if (HOME.equals(sType)) {
                        phoneType= Contact.PhoneType.HOME ;
                    } else if (OTHER.equals(sType)) {
                        phoneType= Contact.PhoneType.OTHER ;
                    }	else	{
                        phoneType= Contact.PhoneType.UNKNOWN ;
                        OLog.getLogger().error(TAG, "Unknown PhoneType: " + sType);
                        // Skips the add, so a number with an UNKNOWN phone type is never stored on
                        // the contact.
                        continue;
                    }       
                }
                contact.addOtPhoneNumber( phoneInfo.getString( NUMBER), phoneType);
            }

        }       
    }

    //-----------------------------------------------------------//
    //                 MOBILE NUMBER LIST PARSER                 //
    //-----------------------------------------------------------//
    private void parseMobileNumbers(Contact contact, JSONArray mobileNumberList) throws JSONException {
        // Same rules as phone numbers, but business maps to WORK_MOBILE and home maps to MOBILE;
        // main still gives COMPANY_MAIN.
        Contact.PhoneType phoneType;

        for (int i=0; i< mobileNumberList.length(); i++) {
            JSONObject mobileInfo = (JSONObject)mobileNumberList.get(i);
            if ( mobileInfo!= null && mobileInfo.has( TYPE)) { 
                String sType = mobileInfo.getString(TYPE);
                boolean isMain = mobileInfo.has(MAIN)?mobileInfo.getBoolean(MAIN):false;

                if ( isMain ) {
                    phoneType= Contact.PhoneType.COMPANY_MAIN ;
                } else {
                    if (BUSINESS.equals(sType)) {
                        phoneType= Contact.PhoneType.WORK_MOBILE ;
                    } else if (HOME.equals(sType)) {
                        phoneType= Contact.PhoneType.MOBILE ;
                    } else if (OTHER.equals(sType)) {
                        phoneType= Contact.PhoneType.OTHER ;
                    }   else    {
                        phoneType= Contact.PhoneType.UNKNOWN ;
                        OLog.getLogger().error(TAG, "Unknown PhoneType: " + sType);
                        continue;
                    }       
                }
                contact.addOtPhoneNumber(mobileInfo.getString( NUMBER), phoneType);
            }

        }       
    }   
    //-----------------------------------------------------------//
    //                   FAX NUMBER LIST PARSER                  //
    //-----------------------------------------------------------//
    private void parseFaxNumbers(Contact contact, JSONArray faxNumberList) throws JSONException {
        // Fax entries have no main flag. Business maps to FAX_WORK, home to FAX_HOME, and other
        // falls into the generic OTHER phone type, so it cannot be told apart from other-typed
        // phone numbers afterwards.
        Contact.PhoneType phoneType;
        for (int i=0; i< faxNumberList.length(); i++) {
            JSONObject faxInfo = (JSONObject)faxNumberList.get(i);
            if ( faxInfo!= null && faxInfo.has( TYPE)) { 
                String sType = faxInfo.getString(TYPE);

                if (BUSINESS.equals(sType)) {
                    phoneType= Contact.PhoneType.FAX_WORK ;
                } else if (HOME.equals(sType)) {
                    phoneType= Contact.PhoneType.FAX_HOME ;
                } else if (OTHER.equals(sType)) {
                    phoneType= Contact.PhoneType.OTHER ;
                }  else	{
                    phoneType= Contact.PhoneType.UNKNOWN ;
                    OLog.getLogger().error(TAG, "Unknown PhoneType: " + sType);
                    continue;
                }       
                contact.addOtPhoneNumber(faxInfo.getString(NUMBER), phoneType);
            }

        }       
    }   

    //-----------------------------------------------------------//
    //                   EMAIL ADDRESS LIST PARSER               //
    //-----------------------------------------------------------//
    private void parseEmails(Contact contact, JSONArray emailAddressList) throws JSONException {
        // The address itself comes from the entry's "email" key; unknown types are logged and
        // skipped.
        Contact.EmailType emailType;
        for (int i=0; i< emailAddressList.length(); i++) {
            JSONObject emailInfo = (JSONObject)emailAddressList.get(i);
            if ( emailInfo!= null && emailInfo.has( TYPE)) { 
                String sType = emailInfo.getString(TYPE);

                if (BUSINESS.equals(sType)) {
                    emailType= Contact.EmailType.WORK ;
                } else if (HOME.equals(sType)) {
                    emailType= Contact.EmailType.HOME ;
                } else if (OTHER.equals(sType)) {
                    emailType= Contact.EmailType.OTHER ;
                }	else	{
                    emailType= Contact.EmailType.UNKNOWN ;
                    OLog.getLogger().error(TAG, "Unknown EmailType: " + sType);
                    continue;
                }       
                contact.addOtEmailAddress( emailInfo.getString( EMAIL), emailType);
            }

        }
    }
    //-----------------------------------------------------------//
    //                   IM ADDRESS LIST PARSER                  //
    //-----------------------------------------------------------//
    private void parseImAddresses(Contact contact, JSONArray imAddressList, OtcJsonObject json) throws JSONException {
        // OT and XMPP entries both become WORK addresses, and NOT_USEABLE_IN_OT becomes OTHER. The
        // address is read from each entry's "email" key.
        Contact.ImType imType;
        for (int i=0; i< imAddressList.length(); i++) {
            JSONObject imInfo = (JSONObject)imAddressList.get(i);
            if ( imInfo!= null && imInfo.has( TYPE)) { 
                String sType = imInfo.getString(TYPE);

                if (OT.equals(sType)) {
                    imType= Contact.ImType.WORK ;
                    // An OT entry also sets the userid. The top-level userid wins when present;
                    // otherwise the entry's email value is used. With several OT entries and no
                    // top-level userid, the last one decides.
                    if ( json.has( USER_ID)) {
                        contact.setUserid( json.getString( USER_ID));
                    } else {
                        contact.setUserid( imInfo.getString( EMAIL));
                    }
                } else if (XMPP.equals(sType)) {
                    imType= Contact.ImType.WORK ;
                } else if (NOT_USEABLE_IN_OT.equals(sType)) {
                    imType= Contact.ImType.OTHER ;
                }	else	{
                    imType= Contact.ImType.UNKNOWN ;
                    OLog.getLogger().error(TAG, "Unknown ImType: " + sType);
                    continue;
                }       
                contact.addOtImAddress(imInfo.getString( EMAIL), imType);
            }

        }
    }

    /**
     * Matches case-insensitively against a fixed set of strings, so "Busy" gives BUSY. Note the
     * non-obvious pairs: "berightback" gives COMING_SOON and "available" gives FREE. A null
     * argument throws NullPointerException at the first comparison.
     */
    public Presence getPresence(String presenceStatus) {
        if (presenceStatus.equalsIgnoreCase("online")) {
            // user is online
            return new Presence(Presence.PresenceStatus.ONLINE);
        }

        if (presenceStatus.equalsIgnoreCase("onthephone")) {
            // user is on the phone
            return new Presence( Presence.PresenceStatus.ONTHEPHONE);
        }

        if (presenceStatus.equalsIgnoreCase("offline")) {
            // user is offline
            return new Presence( Presence.PresenceStatus.OFFLINE);
        }

        if (presenceStatus.equalsIgnoreCase("berightback")) {
            // user is available soon
            return new Presence( Presence.PresenceStatus.COMING_SOON);
        }

        if (presenceStatus.equalsIgnoreCase("busy")) {
            // user is busy
            return new Presence( Presence.PresenceStatus.BUSY);
        }

        if (presenceStatus.equalsIgnoreCase("in-a-meeting")) {
            // user is in a meeting
            return new Presence( Presence.PresenceStatus.IN_A_MEETING);
        }

        if (presenceStatus.equalsIgnoreCase("available")) {
            // user is free
            return new Presence( Presence.PresenceStatus.FREE);
        }

        if (presenceStatus.equalsIgnoreCase("not-available")) {
            // user is not available
            return new Presence( Presence.PresenceStatus.NOT_AVAILABLE);
        }

       // Any other string, including an empty one, yields UNKNOWN.
       return new Presence( Presence.PresenceStatus.UNKNOWN);
    }
}
