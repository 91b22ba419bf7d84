/*
 * Formats Belgian numbers of at least nine digits as "+32 (area) subscriber". The constructor
 * loads numbered area codes from a resource bundle into an AlcAreaCodeTree. Formatting then looks
 * up the longest of these codes that starts the number once its leading 0 is removed. The dial
 * rules passed in are only logged, never read.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * <code>AlcCNP_32</code> implements the country specific number formatting for Belgium.
 */
public class AlcCNP_32 implements AlcCNP
{
	static final int			MIN_LENGTH = 9;
	/**
	 * These hold the length of the longest area code loaded and the number of codes loaded; both
	 * are only written to the debug log.
	 */
	private int					maxAreaCodeLength;
	private int					areaCodeCount;
	private AlcAreaCodeTree	areaCodeTree;

	static Logger log = Logger.getLogger(AlcCNP_32.class.getName());  

	public AlcCNP_32()
	{
		PropertyResourceBundle		resBundle;
		StringBuffer				key;
		int							i, j;
		String						areaCode, codePlus;

		if (log.isDebugEnabled())
		{
			log.debug("AlcCNP_32()");
		}
		
		maxAreaCodeLength = 0;
		areaCodeCount = 0;

		areaCodeTree = new AlcAreaCodeTree();

		try
		{
			try
			{
				// The default bundle is used only when the specific one is missing. If neither
				// loads, the tree stays empty and every number starting with 0 gets "(0)".
				resBundle = (PropertyResourceBundle)PropertyResourceBundle.getBundle("a4980cnp_32");
			}
			catch (MissingResourceException mre)
			{
				log.info("No specific configuration file for Belgium");
				resBundle = (PropertyResourceBundle)PropertyResourceBundle.getBundle("a4980cnp_32_default");
			}

			key = new StringBuffer(8);
			key.append("AC_0000");
			// Each pass writes the digits of i over the end of "AC_0000", so i = 7 gives "AC_0007"
			// and i = 123 gives "AC_0123". A missing key throws and the outer catch ends the loop,
			// so keys must be numbered from AC_0000 with no gaps.
			for (i=0;i<9999;i++)
			{
				codePlus = Integer.toString(i);
				key.replace(7-codePlus.length(), 7, codePlus);
				areaCode = resBundle.getString(key.toString());
				codePlus = "";
				// Keeps the digits that come before the first non-digit of the value.
				for (j=0;j<areaCode.length() && Character.isDigit(areaCode.charAt(j));j++)
				{
					codePlus = codePlus + areaCode.charAt(j);
				}
				if (codePlus.length() > maxAreaCodeLength)
				{
					maxAreaCodeLength = codePlus.length();
				}
				areaCodeTree.insert(codePlus);
				areaCodeCount++;
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("AlcCNP_32 : " + e);
				log.debug("AlcCNP_32 max length areacode : " + maxAreaCodeLength + " nb area code : " + areaCodeCount);
			}
		}
	}
	
	public String wsp_Country_MakeCanonicalNumber(String nationalNumber, AlcDialRulesItem rulesItem)
	{
		String						areaCode;
		int							len;
		boolean						isAreaCode;

		if (log.isDebugEnabled())
		{
			log.debug("wsp_Country_MakeCanonicalNumber('" + nationalNumber + "', '" + rulesItem + "')");
		}
		
		len = nationalNumber.length();
		/*
		 * Shorter numbers are returned unchanged
		 */
		if (len >= MIN_LENGTH )
		{
				
			/*
			 * If the first character is 0, we try to match an area code with the rest of the number.
			 * Otherwise the number is returned unchanged.
			 */
			if (nationalNumber.charAt(0) == '0')
			{
				isAreaCode = false;

				nationalNumber = nationalNumber.substring(1);
				len--;

				// Example: with "2" known and "21" not, "021234567" becomes "+32 (2) 1234567".
				areaCode = areaCodeTree.extractAreaCode(nationalNumber);
				if (areaCode != null && areaCode.length() > 0)
				{
					if (log.isDebugEnabled())
					{
						if (areaCode.compareTo(nationalNumber) == 0)
						{
							log.debug("'" + nationalNumber + "' is an area code");
						}
						else
						{
							log.debug("'" + nationalNumber + "' isn't an area code, but begins with '" + areaCode + "' which is an area code");
						}
					}
					nationalNumber = nationalNumber.substring(areaCode.length());
					isAreaCode = true;
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.debug("'" + nationalNumber + "' doesn't begin with a known area code");
					}
				}

				if (isAreaCode)
				{
					nationalNumber = "+32 (" + areaCode + ") " + nationalNumber;
				}
				else
				{
					nationalNumber = "+32 (0) " + nationalNumber;
				}
			}
		
			if (log.isDebugEnabled())
			{
				log.debug("wsp_Country_MakeCanonicalNumber returns '" + nationalNumber + "'");
			}
		}

		return nationalNumber;
	}
}
