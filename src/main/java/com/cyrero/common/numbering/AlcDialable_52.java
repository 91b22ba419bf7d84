package com.cyrero.common.numbering;

/**
 * Implementation of rules for dialable in Mexico (+52).
 * <p>
 * - If the national prefix starts with "1", it is replaced by "044" when the
 *   rest matches the area code of the dialing rule, else by "045".
 * - Otherwise the long distance prefix is put in front of the national prefix.
 */
public class AlcDialable_52 extends AlcDialable{

    static final String       MATCHING_AREA_PREFIX = "044";
    static final String       OTHER_AREA_PREFIX = "045";
    static final String       COUNTRY_CODE_PREFIX = "1" ;

    /**
     * Constructor
     */   
    public AlcDialable_52 () {
        super();
    }

    /**
     * Computes the long distance dialable number.
     * @param nationalPrefix
     * @param number    telephone number
     * @param ctryItem  country rule
     * @param dbItem    dialing rules of the user
     * @return the dialable number
     */
    @Override
    public StringBuffer makeLongDistDialableNumber(
    			StringBuffer nationalPrefix,
    			StringBuffer number,
    			AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem)
	{
		StringBuffer resultNum = new StringBuffer(30);

        // A null national prefix gives the number alone, with no prefix added.
        if (nationalPrefix != null) {
            String nationalPrefixStr = nationalPrefix.toString();
            // For example, national prefix "155" with the user's area code "55" gives "044" + "55"
            // + number. With area code "33" it gives "045" + "55" + number.
            if(nationalPrefixStr.startsWith(COUNTRY_CODE_PREFIX)){
                 String remainingStr = nationalPrefixStr.substring (COUNTRY_CODE_PREFIX.length ()) ;
			     if(remainingStr.compareTo(dbItem.getAreaCode ()) == 0)
				     resultNum.append(MATCHING_AREA_PREFIX);
			     else
				     resultNum.append(OTHER_AREA_PREFIX);
			     //The leading "1" is removed from the prefix
                 resultNum.append(nationalPrefix.toString ().substring (COUNTRY_CODE_PREFIX.length ())) ;
            }
            else{
                // Otherwise the country's long-distance prefix goes before the national prefix.
                resultNum.append (ctryItem.getLongDistPrefix());
                resultNum.append(nationalPrefix.toString ());
            }
        }
        resultNum.append(number.toString ());

        return resultNum;
    }

}
