package com.cyrero.common.numbering;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.cyrero.common.numbering.logger.Logger;

import java.util.PropertyResourceBundle;

/**
 * <code>AlcCNP_43</code> implements the country specific number formatting for Austria.
 * Format a number like this : +43 (area code) suffix
 */
public class AlcCNP_43 implements AlcCNP
{
	static final int				MIN_LENGTH = 3;
	static final int				MAX_SUFFIX_LENGTH = 16;
	private boolean				translate;
	private int					maxAreaCodeLength;
	private int					areaCodeCount;
	private AlcAreaCodeTree		areaCodeTree;

	static Logger log = Logger.getLogger(AlcCNP_43.class.getName());

	public AlcCNP_43()
	{
		PropertyResourceBundle		resBundle;
		StringBuffer				key;
		int							i;
		String						areaCode, codePlus;

		// Defaults kept if loading fails before "Translate" is read.
		translate = true;
		maxAreaCodeLength = 0;
		areaCodeCount = 0;

		if (log.isDebugEnabled())
		{
			log.debug("AlcCNP_43()");
		}
		
		areaCodeTree = new AlcAreaCodeTree();

		/*
		 * Numbers shorter than this are not searched for an area code
		 */
		maxAreaCodeLength = 4;

		// Every failure here ends loading in the catch below, keeping the codes read so far. This
		// includes having no loader, since no bundle is then available. maxAreaCodeLength starts
		// at 4 and only grows to the longest loaded code.
		try
		{
			resBundle = null;
			/*
			 * The area codes are loaded through the numbering config loader, if one is set.
			 */
			INumberingConfigLoader numberingConfigLoader = AlcNumberingConfig.getNumberingConfigLoader();
			if(numberingConfigLoader != null)
			{
				resBundle = numberingConfigLoader.getPropertyResourceBundle("a4980cnp_43_default");
			}

			translate = resBundle.getString("Translate").equals("1");
			key = new StringBuffer(8);
			key.append("AC_0000");
			for (i=0;i<9999;i++)
			{
				codePlus = Integer.toString(i);
				key.replace(7-codePlus.length(), 7, codePlus);
				// Values are inserted whole, so a non-digit character throws NumberFormatException
				// and stops loading.
				areaCode = resBundle.getString(key.toString());
				if (areaCode.length() > maxAreaCodeLength)
				{
					maxAreaCodeLength = areaCode.length();
				}
				areaCodeTree.insert(areaCode);
				areaCodeCount++;
			}
		}
		catch (Exception e)
		{
			if (log.isDebugEnabled())
			{
				log.debug("AlcCNP_43 : " + e);
				log.debug("AlcCNP_43 max length areacode : " + maxAreaCodeLength + " nb area code : " + areaCodeCount);
			}
		}
	}
	
	public String wsp_Country_MakeCanonicalNumber(String nationalNumber, AlcDialRulesItem rulesItem)
	{
		String						ret, areaCode, rulesItemExtPrefix, suffix, activeSuffix, subscriber;
		int							nationalNumberLen, rulesItemExtPrefixLen;
		boolean						isFormatted, isFirstPass, hasExternalPrefix, foundValidAreaCode, stop;

		if (log.isDebugEnabled())
		{
			log.debug("wsp_Country_MakeCanonicalNumber('" + nationalNumber + "', '" + rulesItem + "')");
		}

		isFormatted = false;
		rulesItemExtPrefix = rulesItem.getExtPrefix();
		rulesItemExtPrefixLen = rulesItemExtPrefix.length();
		ret = nationalNumber.intern();

		/*
		 * First pass : the number as given.
		 * Second pass (if the first one didn't format it) : the number without the external prefix.
		 */
		stop = false;
		// At most two passes. The first uses the number as given. The second runs only if the
		// first did not format it, and uses the number without its external prefix.
		isFirstPass = true;
		while (!stop)
		{
			nationalNumberLen = nationalNumber.length();
			if (nationalNumberLen < MIN_LENGTH)
			{
				break;
			}

			hasExternalPrefix = false;
			// The prefix is stripped only on the second pass, only if at least MIN_LENGTH digits
			// follow it, and only if the remainder is at most MAX_SUFFIX_LENGTH.
			if ( !isFirstPass && (nationalNumberLen >= rulesItemExtPrefixLen + MIN_LENGTH)
				&& (nationalNumber.indexOf(rulesItemExtPrefix) == 0) && (nationalNumberLen - rulesItemExtPrefixLen <= MAX_SUFFIX_LENGTH))
			{
				suffix = nationalNumber.substring(rulesItemExtPrefixLen);
				nationalNumberLen -= rulesItemExtPrefixLen;
				hasExternalPrefix = true;
			}
			else
			{
				suffix = nationalNumber;
			}

			// Numbers without a leading 0, and second-pass numbers without an external prefix,
			// take the dial-rules area code when translate is set. This sets ret but not
			// isFormatted, so a first pass here is followed by a second pass that may overwrite
			// it.
			if ((!isFirstPass && !hasExternalPrefix) || (suffix.charAt(0) != '0'))
			{
				/*
				 * Here we have a local number but we need to translate it anyway. If possible (e.g. we have an area code under
				 * the dialRules) then we add it otherwise we don't modify given number.
				 */
				if (translate) 
				{
					areaCode = rulesItem.getAreaCode();
					if (areaCode.length() != 0)
					{
						ret = "+43 (" + areaCode + ") " + suffix;
					}
				}
			}
			else
			{
				foundValidAreaCode = false;
				nationalNumberLen--;
				// After the leading 0 is dropped, nationalNumberLen equals the length of
				// activeSuffix. The zero-length test below must come before charAt, which would
				// throw on an empty string. A second 0 ("00...") is never searched.
				activeSuffix = suffix.substring(1);
				/*
				 * Area codes are not searched after two 0 in a row, nor in numbers
				 * shorter than MIN_LENGTH or than the longest known area code
				 */
				if ((nationalNumberLen != 0) && (activeSuffix.charAt(0) != '0')
				&& (nationalNumberLen >= 3) && (nationalNumberLen >= maxAreaCodeLength))
				{
					// Example with external prefix "9": "90316123456" fails the first pass, then
					// becomes "0316123456" and is searched as "316123456". If the tree yields
					// "316", the result is "+43 (316) 123456".
					areaCode = areaCodeTree.extractAreaCode(activeSuffix);
					if (areaCode != null && areaCode.length() > 0)
					{
						if (log.isDebugEnabled())
						{
							if (areaCode.compareTo(activeSuffix) == 0)
							{
								log.debug("'" + activeSuffix + "' is an area code");
							}
							else
							{
								log.debug("'" + activeSuffix + "' isn't an area code, but begins with '" + areaCode + "' which is an area code");
							}
						}
						foundValidAreaCode = true;
					}
					else
					{
						if (log.isDebugEnabled())
						{
							log.debug("'" + activeSuffix + "' doesn't begin with a known area code");
						}
					}
					if (!foundValidAreaCode)
					{
						/*
						 * Without a known area code, the first 4 digits are taken as area code
						 */
						areaCode = activeSuffix.substring(0,4);
					}
					// Without a known code, the first four digits are used instead: "1234567"
					// gives "+43 (1234) 567". Fewer than three subscriber digits leaves ret
					// unformatted.
					subscriber = activeSuffix.substring(areaCode.length());
					if (subscriber.length() >= 3)
					{
						ret = "+43 (" + areaCode + ") " + subscriber;
						isFormatted = true;
					}
				}
			}
			// Stops after a formatted first pass, and always after the second pass.
			if (isFormatted || !isFirstPass)
			{
				stop = true;
			}
			isFirstPass = false;
		}
		return ret;
	}

	/** 
	 * Test client.
	 * 
	 * @param args - mandatory
	 */
	public static void main(String[] args)
	{
		AlcCNP_43				cnp43;
		AlcDialRulesItem		dialRulesItem;

		cnp43 = new AlcCNP_43();

		dialRulesItem = new AlcDialRulesItem("AT", "1", 4, "1", 0, "");
		System.out.println("Dialing rules : " + dialRulesItem);
		
		System.out.println("Local 27722 -> " + cnp43.wsp_Country_MakeCanonicalNumber("27722", dialRulesItem));
		System.out.println("Local + prefixe 127722 -> " + cnp43.wsp_Country_MakeCanonicalNumber("127722", dialRulesItem));
		System.out.println("National 0127722 -> " + cnp43.wsp_Country_MakeCanonicalNumber("0127722", dialRulesItem));
		System.out.println("National + prefixe 10127722 -> " + cnp43.wsp_Country_MakeCanonicalNumber("10127722", dialRulesItem));
	}
}
