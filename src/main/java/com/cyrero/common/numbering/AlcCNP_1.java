/*
 * Turns a North American number into the form "+1 (area) subscriber", choosing the case by digit
 * count. Numbers of 7 and 8 digits take the area code from the dial rules, while numbers of 10 and
 * 11 digits carry their own three-digit area code. Any other length or digit pattern comes back
 * unchanged.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * <code>AlcCNP_1</code> implements the country specific number formatting for USA.
 */
public class AlcCNP_1 implements AlcCNP
{
	static final int				SEVEN_DIGITS = 7;
	static final int				EIGHT_DIGITS = 8;
	static final int				TEN_DIGITS = 10;
	static final int				ELEVEN_DIGITS = 11;

	static Logger	log = Logger.getLogger(AlcCNP_1.class.getName());  

	public AlcCNP_1()
	{
		if (log.isDebugEnabled())
		{
			log.debug("AlcCNP_1()");
		}
	}
	
	public String wsp_Country_MakeCanonicalNumber(String areaCode, AlcDialRulesItem rulesItem)
	{
		String			ret;
		int				codeLen, areaCodeLen;
		
		if (log.isDebugEnabled())
		{
			log.debug("wsp_Country_MakeCanonicalNumber('" + areaCode + "', '" + rulesItem + "')");
		}
		
		ret = areaCode.intern();
		codeLen = areaCode.length();
		// The 8 and 11 cases drop one leading 0 or 1 and fall through, with no break, into the 7
		// and 10 cases. Example: "12125551234" becomes "2125551234", then "+1 (212) 5551234".
		switch (codeLen)
		{
		case EIGHT_DIGITS:
			if ( (areaCode.charAt(0) == '0') || (areaCode.charAt(0) == '1') )
			{
				areaCode = areaCode.substring(1);
			}
			else
			{
				return(ret);
			}			
		case SEVEN_DIGITS:			
			/*
			 * Check the character 0/1
			 */
			if ( (areaCode.charAt(0) == '0') || (areaCode.charAt(0) == '1') )
			{
				return(ret);
			}
			areaCodeLen = rulesItem.getAreaCode().length();
			if (areaCodeLen == 0)
			{
				ret = ("+1 (?) " + areaCode);
				
			}
			else
			{
				ret = ("+1 (" + rulesItem.getAreaCode() + ") " + areaCode);
			}
			break;
			
		case ELEVEN_DIGITS:
			if ( (areaCode.charAt(0) == '0') || (areaCode.charAt(0) == '1') )
			{
				areaCode = areaCode.substring(1);
			}
			else
			{
				return(ret);
			}
		case TEN_DIGITS:
			// Neither the area code nor the exchange, which starts at index 3, may begin with 0 or
			// 1.
			if ( (areaCode.charAt(0) == '0') || (areaCode.charAt(0) == '1')
			|| (areaCode.charAt(3) == '0') || (areaCode.charAt(3) == '1') )
			{
				return(ret);
			}
			ret = ("+1 (" + areaCode.substring(0,3) + ") " + areaCode.substring(3));
			break;
		}
		return(ret);
	}
}
