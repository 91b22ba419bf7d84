package com.cyrero.common.numbering;

/**
 * Implementation of rules for dialable in Australia (+61).
 * - "0" is prepended unless the number starts with "1" or "0".
 */
public class AlcDialable_61 extends AlcDialable
{
    /**
     * Constructor
     */
    public AlcDialable_61 () {
        super();
    }

    /**
     * add 0 for 61 country code
     */
    @Override
    public StringBuffer makeLongDistDialableNumber (
			StringBuffer natPrefix,
			StringBuffer number,
			AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem)
	{
        StringBuffer complNum = new StringBuffer (30);
        complNum.append (natPrefix.toString ());
        complNum.append (number.toString ());
        // For example, "212345678" becomes "0212345678", and numbers starting with "0" or "1" are
        // unchanged. An empty prefix and number throw at charAt(0).
        if (!complNum.toString().startsWith("1") && complNum.charAt(0) != '0')  {
            complNum.insert (0,"0");
        }
        return complNum;
    }

}
