package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * This class defines the Numbering Plan for Russia (+7).
 */
public class AlcCNP_7 implements AlcCNP {

	private static AlcNumberingConfig config;

    private static final int AREA_CODE_LENGTH = 3;
    private static final int LOCAL_NUMBER_LENGTH = 7;
    protected static final int FULL_NUMBER_LENGTH = 11;  // including national prefix

    /**
     * The logger for this class.
     */
    static Logger logger = Logger.getLogger (AlcCNP_7.class.getName ());

    
    /**
     * Default constructor of the AlcCNP_7 class.
     */
    public AlcCNP_7 () {
        // The config field is static and shared by every instance. Each construction reassigns it,
        // and it must be set before wsp_Country_MakeCanonicalNumber runs.
        config = AlcNumberingConfig.getInstance ();
    }

    /**
     * Transforms the given number into a Canonical Number.
     * <p>
     * @param	number	string to make canonical
     * @param	dialRule	item from which additional information is taken
     *				about the particular rules relative to the user.
     * @return	<code>String</code> which contains the canonical number or the number itself.
     */
    @Override
    public String wsp_Country_MakeCanonicalNumber (String number, AlcDialRulesItem dialRule) {
        if (logger.isDebugEnabled ()) {
            logger.debug ("wsp_Country_MakeCanonicalNumber('"+number+"', '"+dialRule+"')");
        }

        // number and dialRule must not be null. getExtPrefix and getAreaCode never return null,
        // because AlcDialRulesItem maps null to an empty string.
        int len = number.length ();
        String outsidePrefix = dialRule.getExtPrefix ();
        int outsidePrefixLen = outsidePrefix.length ();
        String nat_prefix = config.getCountryRule ("RU").getLongDistPrefix ();
        int nat_prefix_len = nat_prefix.length ();

        // Branch order matters. An 11-character number is kept as is, so only longer numbers reach
        // the external-prefix stripping branch.
        if (len == FULL_NUMBER_LENGTH) {
            // Already fully qualified, judge by number length only 
        }
        else if ( (nat_prefix_len + len == FULL_NUMBER_LENGTH) && 
                  (!dialRule.isLocalNumber2  (number)) &&
                  (!dialRule.isExceptionNumber2 (number)) ) 
        {
            // National number with absent prefix 
            if (logger.isDebugEnabled ()) {
                logger.debug ("National number without national prefix detected : '"+number+"'");
            }

            // For example, a one-digit national prefix plus a 10-digit number that is neither
            // local nor an exception makes 11 characters.
            number = nat_prefix + number;
            len = FULL_NUMBER_LENGTH;
        }
        else if( ((len - outsidePrefixLen) == FULL_NUMBER_LENGTH) && 
                 number.startsWith(outsidePrefix))
        {
            // National number with 'outsidePrefix' 
            if (logger.isDebugEnabled ()) {
                logger.debug ("National number with external prefix detected : '"+number+"'");
            }

            number = number.substring (outsidePrefixLen);
            len = FULL_NUMBER_LENGTH;
        }
        else if(len == LOCAL_NUMBER_LENGTH) { // local number without area code
            String aCode;
            aCode = dialRule.getAreaCode();
            // Only a three-character area code completes a 7-digit local number. Otherwise the
            // number is returned unchanged.
            if (aCode.length() == AREA_CODE_LENGTH) {
                number = nat_prefix + aCode + number;
                len = FULL_NUMBER_LENGTH;
            }
        }

        // The character at index 0 is always dropped, characters 1 to 3 become the area code and
        // the rest the local part, e.g. "84951234567" becomes "+7 (495) 1234567".
        if (len == FULL_NUMBER_LENGTH) {
            // Make canonical string from fully qualified number 
            number = "+7 (" + 
                number.substring (1, 4) + ") " +
                number.substring (4);
        }

        return  number;
    }

} // end of class AlcCNP_7
