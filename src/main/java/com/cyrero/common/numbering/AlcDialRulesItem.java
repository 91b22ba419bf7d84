package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines attributes to represent a "dial rules" object.
 */
public class AlcDialRulesItem 
{
	/**
	 * Logger for this class
	 */
	static Logger logger = Logger.getLogger (AlcDialRulesItem.class.getName ());
    /**
     * ISO-3166 two-letter country code.
     */
    private String  countryId;

    /**
     * The value to be added to the beginning of the telephone number.
     */
    private String  extPrefix;

    /**
     * The national (local) number length.
     */
    private int     localNbLength;

    /**
     * The area code.
     */
    private String  areaCode;

    /**
     * The area codes list
     */
    private List    areaCodesList;

    /**
     * The exception number length.
     */
    private int     exceptNbLength;

    /**
     * The beginning of the exception number.
     */
    private String  exceptNbBegin;


/**
   Default constructor.
   Creates an object with default values.
*/
	public AlcDialRulesItem () {
    	// The default constructor does not validate the country against the configuration.
    	this.countryId = "FR";
    	this.extPrefix = "";
    	this.localNbLength = 0;
        this.areaCode = "";
        // This also creates the area code list. An empty string splits into one empty entry, so
        // the list holds "".
        setAreaCode (this.areaCode);
    	this.exceptNbLength = 0;
    	this.exceptNbBegin = "";
    }

/**
   Constructor with parameters.
   @param      strCountryCode The alpha-2 ISO 3166 country code.
   @param      strExtPrefix   The value to be added to the beginning of the telephone
                              number.
   @param      iLocalNbLength The national (local) number length.
   @param      strAreaCode    The area code.
   @param      iExceptNbLength The exception number length.
   @param      strExceptNbBegin The beginning of the exception number.
   @exception  IllegalArgumentException
   @exception  AlcUnsupportedCountryException
*/
    public AlcDialRulesItem (
			String strCountryCode, 
			String strExtPrefix, int iLocalNbLength, String strAreaCode, 
			int iExceptNbLength, String strExceptNbBegin)
               throws IllegalArgumentException, AlcUnsupportedCountryException {
        // Only null and length are checked here. Support for the country is decided by the
        // configuration below.
        if ((strCountryCode == null) || (strCountryCode.length () != 2)) {
            throw new IllegalArgumentException ("'strCountryCode' parameter can not be null and must be an Alpha-2 ISO 3166 country code");
        }

        AlcNumberingConfig config = AlcNumberingConfig.getInstance ();

        // A missing configuration is reported as an unsupported country instead of failing with
        // NullPointerException.
        if (config == null) { // This error happens if the configuration was not loaded
            throw new AlcUnsupportedCountryException (strCountryCode, "Dialing rules configuration can not be loaded");
        }

        if (! config.validCountryCode (strCountryCode)) {
            throw new AlcUnsupportedCountryException (strCountryCode);
        }
        this.countryId = strCountryCode;

        if (strExtPrefix != null) {
            this.extPrefix = strExtPrefix;
        } else {
            this.extPrefix = "";
        }

        setAreaCode (strAreaCode);

        if (strExceptNbBegin != null) {
            this.exceptNbBegin = strExceptNbBegin;
        } else {
            this.exceptNbBegin = "";
        }

    	// Negative lengths are clamped to zero. For exceptNbLength, zero means any length matches.
    	if (iLocalNbLength < 0) {
        	this.localNbLength = 0;
        } else {
        	this.localNbLength = iLocalNbLength;
        }

    	if (iExceptNbLength < 0) {
        	this.exceptNbLength = 0;
        } else {
        	this.exceptNbLength = iExceptNbLength;
        }

    }

/**  
  Sets the country id.
  @param  strCountryCode The country code to be set. Must be a supported Alpha-2 ISO 3166 country code.
  @exception	IllegalArgumentException
  @exception  AlcUnsupportedCountryException
*/
    public void setCountryId(String strCountryCode) 
    throws IllegalArgumentException, AlcUnsupportedCountryException {
        if ((strCountryCode == null) || (strCountryCode.length () != 2)) {
            throw new IllegalArgumentException ("'strCountryCode' parameter can not be null and must be an Alpha-2 ISO 3166 country code");
        }

        AlcNumberingConfig config = AlcNumberingConfig.getInstance ();

        if (config == null) { // This error happens if the configuration was not loaded
            throw new AlcUnsupportedCountryException (strCountryCode, "Dialing rules configuration can not be loaded");
        }

        if (!config.validCountryCode (strCountryCode)) {
            throw new AlcUnsupportedCountryException (strCountryCode);
        }

        this.countryId = strCountryCode;
    }

/**  
   Returns the country id.
*/
    public String getCountryId() {
        return this.countryId;
    }

/**  
  Sets the external prefix.
  @param  strExtPrefix The external prefix to be set. If <code>null</code>, an empty
                       String is used as the external prefix.
*/
    public void setExtPrefix(String strExtPrefix) {
    	if (strExtPrefix == null)
        	this.extPrefix = "";
        else
            this.extPrefix = strExtPrefix;
    }

/**  
  Returns the external prefix.
*/
    public String getExtPrefix() {
        return this.extPrefix;
    }

/**  
  Sets the local number length.
  @param  iLocalNbLength
*/
    public void setLocalNbLength(int iLocalNbLength) {
        if (iLocalNbLength < 0) {
            this.localNbLength = 0;
        } else {
            this.localNbLength = iLocalNbLength;
        }
    }

/**  
  Returns the local number length.
  @return	The local number length.
*/
    public int getLocalNbLength() {
        return this.localNbLength;
    }

/**
  Sets the area code.
  Also pre-loads the area list associated to this dialing rule.
  @param  strAreaCode The area code to be set. IF <code>null</code>, an empty String
                      is used as the area code.
  @see    getAreaCodesList
*/
    public void setAreaCode(String strAreaCode) {
        // The list is created once and emptied on each call before the new entries are added,
        // while areaCode is replaced by the first entry of the latest string. A null string leaves
        // the list empty.
        if (areaCodesList == null) {
            areaCodesList = new ArrayList ();
        }
        areaCodesList.clear ();

        if (strAreaCode == null) {
        	this.areaCode = "";
        } else {
            // For example, " 495, 499" gives areaCode "495" and list entries "495" and "499".
            // split always returns at least one element.
            String areaCodes[] = strAreaCode.split (",");

            if ((areaCodes != null) && (areaCodes.length > 0)) {
                this.areaCode = areaCodes[0].trim ();

                for (int i = 0; i < areaCodes.length; i++) {
                    areaCodesList.add (areaCodes[i].trim ());
                }
            }
        }
    }

/**  
  Returns the area code.
*/
    public String getAreaCode() {
        return this.areaCode;
    }

    /**
     * Returns the list of area codes added by setAreaCode.
     * @see setAreaCode
     */
    public List getAreaCodesList () {
        // Returns the internal list itself, so changes made by the caller affect this item.
        return areaCodesList;
    }

/**
  Sets the exception number length.
  @param  iExceptNbLength
*/
    public void setExceptNbLength(int iExceptNbLength) {
        if (iExceptNbLength < 0)
        	this.exceptNbLength = 0;
        else
        	this.exceptNbLength = iExceptNbLength;
    }

/**  
  Returns the exception number length.
*/
	public int getExceptNbLength() {
    	return this.exceptNbLength;
    }

/**
  Sets the beginning of the exception number.
  @param  strExceptNbBegin The beginning of the exception number signature.
*/
    public void setExceptNbBegin(String strExceptNbBegin) {
		if (strExceptNbBegin == null)
        	this.exceptNbBegin = "";
        else
        	this.exceptNbBegin = strExceptNbBegin;
    }

/**
  Returns the beginning of the exception number signature.
*/
    public String getExceptNbBegin() {
        return this.exceptNbBegin;
    }


/**
  Return true if the number length is less than this.localNbLength.
  @param num	The number of which the length is tested
  @return       true if the number length is less than this.localNbLength.
*/
 	protected boolean isLocalNumber2(String num) {
		boolean result;

        // The comparison is strict. With localNbLength 0 no number is local, and a null num throws
        // NullPointerException.
        if (num.length() < this.localNbLength) {
            result = true;
        } else {
            result = false;
        }

        if (logger.isDebugEnabled ()) logger.debug ("isLocalNumber('"+num+"')="+result);
        return result;
	}


/** 
  If this rule matches the given number (within dialing rules).
  @param num        string of dialable number to be tested
  @return           <code>true</code> if the number is an exception number
*/

	protected boolean isExceptionNumber2 (String num) {
        boolean result = false;

        // An empty or null exceptNbBegin, or an empty number, disables exception matching.
        if ( (num == null) || (num.length() <= 0) || 
             (exceptNbBegin == null) || (exceptNbBegin.length() == 0) ) {
            result = false;
        } else if ((exceptNbLength == 0) && (num.startsWith (exceptNbBegin)) ) {
            result = true;
        } else if (num.length () == exceptNbLength) {
            if (num.startsWith (exceptNbBegin))
                result = true;
        } 

        if (logger.isDebugEnabled ()) logger.debug ("isExceptionNumber('"+num+"')="+result);
        return result;
    }

/**  
  Override of the toString method to display content of
  the internal AlcDialRulesItem object into a formatted string.
 */
    @Override
    public String toString() {
        String s;

        s = "CountryCode : '"+countryId+"', External Prefix : '"+extPrefix+"', Local length : "+localNbLength;
        s += ", AreaCode : '"+areaCode+"', Except length : "+exceptNbLength+", Except begin : '"+exceptNbBegin+"'";

        return s;
    }

}
