/*
 * Formats Swiss numbers of nine or ten digits, optionally behind the dial rules' external prefix,
 * as "+41 (area) subscriber"; anything else comes back unchanged.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * <code>AlcCNP_41</code> implements the country specific number formatting for Swiss.
 */
public class AlcCNP_41 implements AlcCNP
{
	static final String		ZERO_ONE = "01";
	static final int			NINE_DIGITS = 9;
	static final int			TEN_DIGITS = 10;

	static Logger			log = Logger.getLogger(AlcCNP_41.class.getName());  

	public AlcCNP_41()
	{
		if (log.isDebugEnabled())
		{
			log.debug("AlcCNP_41()");
		}
	}

	public String wsp_Country_MakeCanonicalNumber(String areaCode, AlcDialRulesItem rulesItem)
	{
		String		extPrefix;
		String		ret;
		int				extPrefixLen;
		int				codeLen;
		
		if (log.isDebugEnabled())
		{
			log.debug("wsp_Country_MakeCanonicalNumber('" + areaCode + "', '" + rulesItem + "')");
		}
		
		extPrefix = rulesItem.getExtPrefix();
		extPrefixLen = extPrefix.length();

		ret = areaCode.intern();
		codeLen = areaCode.length();
		if (codeLen >= NINE_DIGITS)
		{
			// Other lengths must start with the external prefix and leave nine or ten digits after
			// it.
			if ((codeLen == NINE_DIGITS) || (codeLen == TEN_DIGITS))
			{
			}
			else
			{
				if ((areaCode.indexOf(extPrefix) != 0) || ((codeLen - extPrefixLen != NINE_DIGITS) && (codeLen - extPrefixLen != TEN_DIGITS)))
				{
					return ret;
				}
				areaCode = areaCode.substring(extPrefixLen);
				codeLen = areaCode.length();
			}
			// Nine digits are formatted only after "01", and ten only after a 0, so "0441234567"
			// becomes "+41 (44) 1234567". Otherwise the original input is returned, prefix
			// included.
			if (codeLen == NINE_DIGITS)
			{
				if (areaCode.indexOf(ZERO_ONE) == 0)
				{
					ret = "+41 (1) " + areaCode.substring(2);
				}
			}
			else if (codeLen == TEN_DIGITS)
			{
				if (areaCode.charAt(0) == '0')
				{
					ret = "+41 (" + areaCode.substring(1,3) + ") " + areaCode.substring(3);
				} 
			}
		}
		return ret;
	}
}
