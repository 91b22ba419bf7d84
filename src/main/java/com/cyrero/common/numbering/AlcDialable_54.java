package com.cyrero.common.numbering;

/**
 * Implementation of rules for dialable in Argentina (+54).
 */
public class AlcDialable_54 extends AlcDialable {

	/**
	 * Constructor
	 */
    public AlcDialable_54 () {
        super();
    }

	/**
	 * Builds the local or long distance dialable number, re-inserting "15" for mobiles.
	 */
	public StringBuffer makeLocalOrLongDistDialableNumber(StringBuffer natPrefix, StringBuffer num,
													   AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem)
	{
		StringBuffer resultNum = new StringBuffer (30);
		// The prefix and number are joined and split again by AlcCNP_54.stripNbr. When it returns
		// null, the joined string is returned as is.
		StringBuffer completeNum = new StringBuffer (natPrefix);
		completeNum.append (num);

		AlcStructNumber numberComponents = AlcCNP_54.stripNbr(completeNum.toString(), dbItem);

		if (numberComponents != null) {
			// The long-distance prefix and area code are added only when the area code differs
			// from the user's. For mobiles, "15" always comes right before the local part.
			if (numberComponents.getAreaCode() != null && numberComponents.getAreaCode().compareTo(dbItem.getAreaCode()) != 0) {
				//Different area code
				resultNum.append(ctryItem.getLongDistPrefix());
				resultNum.append(numberComponents.getAreaCode());
				if (numberComponents.isMobile()) resultNum.append("15");
			} else {
				//Same area code : re-insert only "15" for mobile
				if (numberComponents.isMobile()) resultNum.append("15");
			}
			resultNum.append(numberComponents.getLocal());
		} else {
			// Number could not be split, use full number with prefix and number
			resultNum = completeNum;
		}

		return resultNum;
	}

	/**
	 * Local and long distance numbers both use the same routine, so the country's local rule has
	 * no effect here.
	 */
	@Override
	public StringBuffer makeLongDistDialableNumber(StringBuffer natPrefix, StringBuffer num,
													   AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem)
	{
		return makeLocalOrLongDistDialableNumber(natPrefix, num, ctryItem, dbItem);
    }

	@Override
	public StringBuffer makeLocalDialableNumber(StringBuffer natPrefix, StringBuffer num,
												AlcCountryRuleItem ctryItem, AlcDialRulesItem dbItem)
	{
    	return makeLocalOrLongDistDialableNumber(natPrefix, num, ctryItem, dbItem);
	}
}
