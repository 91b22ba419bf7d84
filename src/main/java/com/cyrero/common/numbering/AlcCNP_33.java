/*
 * Formats French numbers as "+33 (first digit) rest" once they are ten characters long, first
 * completing or trimming numbers of other lengths. The long-distance prefix comes from the shared
 * configuration's "FR" country rule. The external prefix comes from the dial rules passed in.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * <code>AlcCNP_33</code> implements the country specific number formatting for France.
 */
public class AlcCNP_33 implements AlcCNP
{
	static Logger		log = Logger.getLogger(AlcCNP_33.class.getName());  
	static final int	TEN_DIGITS = 10;

	/**
	 * This is static, so each new instance replaces it for all instances.
	 */
	private static AlcNumberingConfig numberingConfig;

	public AlcCNP_33()
	{
		if (log.isDebugEnabled())
		{
			log.debug("AlcCNP_33()");
		}

		numberingConfig = AlcNumberingConfig.getInstance();
	}
	
	public String wsp_Country_MakeCanonicalNumber(String canonicalForm, AlcDialRulesItem rulesItem)
	{
		String				ret, longDistPrefix, rulesItemExtPrefix;
		int						codeLen, rulesItemExtPrefixLen;
		int						longDistPrefixLen;
		AlcCountryRuleItem		frDialRulesItem;

		if (log.isDebugEnabled())
		{
			log.debug("wsp_Country_MakeCanonicalNumber('" + canonicalForm + "', '" + rulesItem + "')");
		}

		codeLen = canonicalForm.length();
		ret = canonicalForm;

		rulesItemExtPrefix = rulesItem.getExtPrefix();
		rulesItemExtPrefixLen = rulesItemExtPrefix.length();

		frDialRulesItem = numberingConfig.getCountryRule("FR");
		longDistPrefix = frDialRulesItem.getLongDistPrefix();
		longDistPrefixLen = longDistPrefix.length();

		if (codeLen != TEN_DIGITS)
		{
			// A number one prefix short of ten gets the long-distance prefix, unless it already
			// starts with it or the dial rules mark it as local or exception. Otherwise, a number
			// that is ten long after the external prefix loses that prefix. Example with prefix
			// "0": "123456789" becomes "0123456789", then "+33 (0) 123456789".
			if ((codeLen + longDistPrefixLen == TEN_DIGITS) && ! ret.startsWith(longDistPrefix)
				&& ! rulesItem.isLocalNumber2(ret) && ! rulesItem.isExceptionNumber2(ret))
			{
				ret = longDistPrefix + ret;
				codeLen = TEN_DIGITS;
				if (log.isDebugEnabled())
				{
					log.debug("National number without national prefix detected : '" + canonicalForm + "'");
				}
			}
			else
			{
				if ((codeLen - rulesItemExtPrefixLen == TEN_DIGITS) && ret.startsWith(rulesItemExtPrefix))
				{
					ret = canonicalForm.substring(rulesItemExtPrefixLen);
					codeLen = TEN_DIGITS;
					if (log.isDebugEnabled())
					{
						log.debug("National number with external prefix detected : '" + canonicalForm + "'");
					}
				}
			}
		}

		if (codeLen == TEN_DIGITS)
		{
			ret = ("+33 (" + ret.charAt(0) + ") " + ret.substring(1));
		}

		return ret;
	}
}
