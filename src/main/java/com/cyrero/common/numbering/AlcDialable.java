package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * The AlcDialable class defines functionalities to make dialable number
 * from the canonical number using the country rules.
 * <p>
 * To apply specific rules or particularities, methods in an <code>AlcDialable_"Country Code"</code> 
 * overrides the inherited default ones.
 */
public class AlcDialable {

    static Logger logger = Logger.getLogger (AlcDialable.class.getName ());

    /**
     * Default constructor.
     */
    public AlcDialable () {
    }

    /**
     * Makes a dialable number at the international level.
     * <p>
     * Builds: international prefix + full number (if the rule contains 'E')
     * + national prefix (if the rule contains 'F') + number.
     * @param fullNum is the full number used to find the destination country
     * @param natPrefix is the national prefix
     * @param number is the number to complete
     * @param ctyRule is to retrieve the rules about the use of prefixes
     * @return the dialable number
     */
	public StringBuffer makeInternationalDialableNumber (StringBuffer fullNum, 
					StringBuffer natPrefix, StringBuffer number, AlcCountryRuleItem ctyRule) {

        // The order is: international prefix, then fullNum if the rule has 'E', then the national
        // prefix if it has 'F', then number.
        StringBuffer complNum = new StringBuffer (30) ;
		complNum.append (ctyRule.getInternatPfx ());
		if (ctyRule.getInternatRule ().indexOf('E') != -1) 
			complNum.append (fullNum.toString ());
		if (ctyRule.getInternatRule ().indexOf('F') != -1) { 
			// Drop the national prefix when it is the one of the destination country
            // looking for the prefix of the complete number           
            AlcNumberingConfig _config = AlcNumberingConfig.getInstance ();
            // The national prefix is dropped only when it equals the non-empty long-distance
            // prefix of the country found from fullNum. An unknown country keeps it.
            String _countryCode = _config.getCountryCodeFromNumber (fullNum.toString ());
		    if ( _countryCode != null ) {
			    AlcCountryRuleItem _countryRule = _config.getCountryRule (_countryCode);
			            				    			    		
			    if ( _countryRule != null ) { // Extraction of national prefix 
				    String _natPfx = _countryRule.getLongDistPrefix ();			    				    
				    if ( _natPfx.length() > 0  
					    && natPrefix.toString().compareTo (_natPfx) == 0 ) {			  
					    // Only the local reference is replaced, so the caller's buffer is not
					    // modified.
					    natPrefix = new StringBuffer ();
					}
				}
			}
			complNum.append (natPrefix.toString ());
	    }
	    complNum.append (number.toString ());
        return complNum ;
    }

    /**
     * Adds a national prefix to the number depending on the country rule item, 
     * (ctryItem.getLongDistRule () - long distance rule).
     *
     * @param natPrefix National prefix to use if it is present in the rule
     * @param number given telephone number
     * @param ctryItem country rule holding the long distance rule
     * @param dbItem dialing rules of the user
     * @return formatted telephone number
     */
 	public StringBuffer makeLongDistDialableNumber (
			StringBuffer natPrefix, 
			StringBuffer number,
			AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem) {
        String rule ;
        int l;
        StringBuffer resultNumber = new StringBuffer (30) ;
        resultNumber.append (number.toString());
        rule = ctryItem.getLongDistRule();
        l = rule.length();

        // An empty long distance rule returns the number unchanged.
        if (l > 0) {
            int startIndex = 0;

            String natPfx = ctryItem.getLongDistPrefix ();

            // The national prefix is put in front before the prefix check below, so the check sees
            // it.
            if (ctryItem.getLongDistRule().indexOf('F') != -1) { //National Prefix needs to be put
                resultNumber.insert (0, natPrefix.toString ());
            }

            if ((ctryItem.getLongDistRule().indexOf('F') != -1) 
                    || (ctryItem.getLongDistRule().indexOf('I') != -1)) {
                // Makes the result start with the long-distance prefix by inserting every prefix
                // character that differs from the one at the same position. For example, prefix
                // "0" with "123" gives "0123", while "0123" stays as is. charAt throws if the
                // result runs out before the prefix does.
                startIndex = natPfx.length();
                char prefixChar;
                
                for(int i = 0 ;i < startIndex ;i++) {
                    prefixChar = natPfx.charAt (i) ;
                    if(prefixChar != resultNumber.charAt (i)) {
                        resultNumber.insert (i,prefixChar);
                    }
                }
            }
        }
		return resultNumber;
    }

    /**
    Adds a local prefix to the number depending on the country rule item, 
    (ctryItem.getLocalRule () - local dialing rule).
    @param natPrefix
    @param number
    @param ctryItem
    @param dbItem
    @return formatted telephone number
     */
	public StringBuffer makeLocalDialableNumber (
			StringBuffer natPrefix, StringBuffer number, 
			AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem) {
        String rule ;
        int l;
        StringBuffer resultNumber = new StringBuffer (30) ;
        resultNumber.append (number.toString());
        rule = ctryItem.getLocalRule();
        l = rule.length();

        if (l > 0) {
            int startIndex = 0;

            // The same steps as the long distance case, but driven by the local rule and the local
            // prefix.
            if (ctryItem.getLocalRule ().indexOf('F') != -1) { //National Prefix needs to be put
                resultNumber.insert (0, natPrefix.toString ());
            }

            if((ctryItem.getLocalRule ().indexOf('F')!=-1) ||
                    (ctryItem.getLocalRule ().indexOf('I')!=-1)) {
                // The local prefix comes from the text before 'F' or 'I' in the local rule. An
                // empty prefix adds nothing.
                String localPfx = ctryItem.getLocalDistPrefix () ;
                startIndex = localPfx.length();
                char prefixChar;
                for(int i = 0 ;i < startIndex ;i++){
                    prefixChar = localPfx.charAt (i) ;
                    if(prefixChar != resultNumber.charAt (i)) {
                        resultNumber.insert (i,prefixChar);
                    }
                }
            }
        }
        return resultNumber;
    }

} // end of AlcDialable class
