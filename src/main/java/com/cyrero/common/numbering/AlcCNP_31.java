/*
 * Formats Netherlands numbers as "+31 (area) subscriber". The constructor fills an AlcAreaCodeTree
 * from a resource bundle of numbered area codes. Formatting then strips a leading 0 and asks the
 * tree for the longest known area code at the start of what remains. Numbers without a leading 0
 * only get the dial rules' area code, and only when translate is on.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * <code>AlcCNP_31</code> implements the country specific number formatting for Netherlands.
 */
public class AlcCNP_31 implements AlcCNP
{
	static final int			MIN_LENGTH = 6;
	static final int			MAX_SUFFIX_LENGTH = 16;
	/**
	 * Set from the bundle's Translate entry, and true only for "1"; it stays true when the bundle
	 * cannot be read.
	 */
	private boolean				translate;
	private int					maxAreaCodeLength;
	private int					areaCodeCount;
	private AlcAreaCodeTree		areaCodeTree;

	static Logger		log = Logger.getLogger(AlcCNP_31.class.getName());  

	public AlcCNP_31()
	{
		PropertyResourceBundle		resBundle;
		StringBuffer				key;
		int							i, j;
		String						areaCode, codePlus;

		if (log.isDebugEnabled())
		{
			log.debug("AlcCNP_31()");
		}
		
		translate = true;
		maxAreaCodeLength = 0;
		areaCodeCount = 0;

		areaCodeTree = new AlcAreaCodeTree();

		try
		{
			try
			{
				// The site-specific bundle wins; the default bundle is used only when the specific
				// one is missing.
				resBundle = (PropertyResourceBundle)PropertyResourceBundle.getBundle("a4980cnp_31");
			}
			catch (MissingResourceException mre)
			{
				log.info("No specific configuration file for Netherlands");
				resBundle = (PropertyResourceBundle)PropertyResourceBundle.getBundle("a4980cnp_31_default");
			}

			translate = resBundle.getString("Translate").equals("1");
			key = new StringBuffer(8);
			key.append("AC_0000");
			// Keys run AC_0000, AC_0001 and so on, because the digits of i overwrite the tail of
			// the buffer, so i = 12 gives "AC_0012". The first missing key makes getString throw,
			// and the outer catch ends loading, so the codes must be numbered without gaps.
			for (i=0;i<9999;i++)
			{
				codePlus = Integer.toString(i);
				key.replace(7-codePlus.length(), 7, codePlus);
				areaCode = resBundle.getString(key.toString());
				codePlus = "";
				// Only the leading digits of each value are kept, so "12abc" inserts "12".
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
				log.debug("AlcCNP_31 : " + e);
				log.debug("AlcCNP_31 max length areacode : " + maxAreaCodeLength + " nb area code : " + areaCodeCount);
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
		if (len >= MIN_LENGTH)
		{
			if (nationalNumber.charAt(0) == '0')
			{
				isAreaCode = false;

				nationalNumber = nationalNumber.substring(1);
				len--;

				// Example: with "20" known, "0201234567" becomes "+31 (20) 1234567". With no
				// match, the result keeps the digits after the 0, as in "+31 (0) 201234567".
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
					nationalNumber = "+31 (" + areaCode + ") " + nationalNumber;
				}
				else
				{
					nationalNumber = "+31 (0) " + nationalNumber;
				}
			}
			else
			{
				if (translate)
				{
					areaCode = rulesItem.getAreaCode();
					if (areaCode != null && areaCode.length() > 0)
					{
						nationalNumber = "+31 (" + areaCode + ") " + nationalNumber;
					}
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
