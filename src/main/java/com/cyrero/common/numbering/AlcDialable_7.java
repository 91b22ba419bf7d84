package com.cyrero.common.numbering;

/**
 * Implementation of rules for dialable in Russia.
 *
 */
public class AlcDialable_7 extends AlcDialable {

    /**
     * Constructor
     */    
    public AlcDialable_7 () {
        super();
    }

    /**
   * Computes the long distance dialable number, adding the national prefix
   * when the number lacks it.
   * @param natPrefix
   * @param number    telephone number
   * @param ctryItem
   * @param dbItem
   * @return the dialable number
   */
    @Override
    public StringBuffer makeLongDistDialableNumber (
                StringBuffer natPrefix,
                StringBuffer number,
                AlcCountryRuleItem ctryItem,
                AlcDialRulesItem dbItem) 
    {
       StringBuffer complNum = new StringBuffer (30);
	complNum.append (natPrefix.toString ());
	complNum.append (number.toString ());
	AlcNumberingConfig _config = AlcNumberingConfig.getInstance ();
        // Requires a country rule for "RU" in the configuration.
        AlcCountryRuleItem _countryRule = _config.getCountryRule ("RU");
	String nat_prefix = _countryRule.getLongDistPrefix ();
        int nat_pref_len = nat_prefix.length();
        // The prefix is added only when it brings the number to exactly 11 characters, e.g. a
        // one-character prefix and 10 digits. Other lengths are returned unchanged.
        if( (nat_pref_len + complNum.length() == AlcCNP_7.FULL_NUMBER_LENGTH )) {
            complNum.insert (0,nat_prefix);
        }
	return complNum;
    }
	
}
