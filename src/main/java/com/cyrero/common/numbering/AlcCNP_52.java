/*
 * Rewrites a dialed Mexican number as +52 (area) rest. Numbers of 7 or 8 digits take the area code
 * from the dialing-rules item, numbers over 14 are left as they are, and all others are tried
 * against four prefixes in a fixed order. Each prefix branch asks startsWithMajorCityCode whether
 * a 2-digit code (33, 55, 81) follows, and otherwise cuts 3 digits. A number that matches no
 * branch comes back as dialed.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

public class AlcCNP_52 implements AlcCNP {
	final static int localLengthShort = 7;
	final static int localLengthLong = 8; //Mexico City: 5 50 50 00 00
	final static int maxInternationalLength = 12; //Mexico City: 15 5 5000 0000
	final static int maxNumberLength = 14;

	//Long distance call (Including mobile phone)
	final static String nationalPrefix = "1";
	//Mexico City(domestic calle) Mobile to mobile:04 1 55 50 50 00 00
	final static String exitPrefixZeroZeroFour = "044";
	final static String exitPrefixZeroZeroFive = "045";

	//Major city 2-digit
	final static String[] majorCityCodes = {

			"33", // Zone Guadalajara, Jalisco
			"55", // Mexico City
			"81" // Zone Monterey, Nuevo Leon
	};

	static Logger logger = Logger.getLogger(AlcCNP_52.class.getName());
	/**
	 * Shared by all instances; each call reads the long-distance prefix from its MX country rule,
	 * not from the item.
	 */
	private static AlcNumberingConfig numberingConfig = AlcNumberingConfig.getInstance();

	public String wsp_Country_MakeCanonicalNumber(String strPhoneNumber, AlcDialRulesItem item) {

		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber('" + strPhoneNumber + "', '" + item + "')");
		}

		int iLen = strPhoneNumber.length();
		String strClearPrefix = numberingConfig.getCountryRule("MX").getLongDistPrefix();

		int iSuppAccess = strClearPrefix.length();
		String strIDD = item.getAreaCode();

		// Length is tested before any prefix, so 50500000 with item area 55 gives +52 (55)
		// 50500000 even if it happens to start with a prefix.
		if (iLen == localLengthLong || iLen == localLengthShort) {
			//------------------------<local number>-------------------------------------
			strPhoneNumber = "+52 (" + strIDD + ") " + strPhoneNumber;

		} else if (iLen > maxNumberLength) {
			//------------------------<bad number format>--------------------------------

			// Number left unchanged

		} else {
			//------------------------<normal number format>-----------------------------				

			if (strPhoneNumber.startsWith(strClearPrefix) && strPhoneNumber.startsWith(nationalPrefix, iSuppAccess)) {

				// The national 1 stays inside the parentheses: with P the configured prefix,
				// P15550500000 gives +52 (155) 50500000 and P12221234567 gives +52 (1222) 1234567;
				// the plain-prefix branch below would cut only 122, so this branch must be tried
				// first.
				if (startsWithMajorCityCode(strPhoneNumber.substring(iSuppAccess + nationalPrefix.length()))) {
					//Long distance call from 33, 55, 81 : Different area code length : 2 digits
					strPhoneNumber = "+52 " + "(" + strPhoneNumber.substring(iSuppAccess, iSuppAccess + nationalPrefix.length() + 2) + ") "
							+ strPhoneNumber.substring(iSuppAccess + nationalPrefix.length() + 2);
				} else if (iLen >= iSuppAccess + nationalPrefix.length() + 3) {
					//Long distance call from other area code regions : 3 digits
					strPhoneNumber = "+52 " + "(" + strPhoneNumber.substring(iSuppAccess, iSuppAccess + nationalPrefix.length() + 3) + ") "
							+ strPhoneNumber.substring(iSuppAccess + nationalPrefix.length() + 3);
				}
			} else if (strPhoneNumber.startsWith(exitPrefixZeroZeroFour)) {

				if (startsWithMajorCityCode(strPhoneNumber.substring(exitPrefixZeroZeroFour.length()))) {
					// No national 1 is dialed after 044, so a literal 1 is added: 0445550500000
					// gives +52 (155) 50500000; the 045 branch below works the same way.
					strPhoneNumber = "+52 " + "(1" + strPhoneNumber.substring(exitPrefixZeroZeroFour.length(), exitPrefixZeroZeroFour.length() + 2) + ") "
							+ strPhoneNumber.substring(exitPrefixZeroZeroFour.length() + 2);
				} else if (iLen >= exitPrefixZeroZeroFour.length() + 3) {
					// Reached only when at least three digits follow 044, so the cut stays inside
					// the string.
					strPhoneNumber = "+52 " + "(1" + strPhoneNumber.substring(exitPrefixZeroZeroFour.length(), exitPrefixZeroZeroFour.length() + 3) + ") "
							+ strPhoneNumber.substring(exitPrefixZeroZeroFour.length() + 3);
				}

			} else if (strPhoneNumber.startsWith(exitPrefixZeroZeroFive)) {

				if (startsWithMajorCityCode(strPhoneNumber.substring(exitPrefixZeroZeroFive.length()))) {
					strPhoneNumber = "+52 " + "(1" + strPhoneNumber.substring(exitPrefixZeroZeroFive.length(), exitPrefixZeroZeroFive.length() + 2) + ") "
							+ strPhoneNumber.substring(exitPrefixZeroZeroFive.length() + 2);
				} else if (iLen >= exitPrefixZeroZeroFive.length() + 3) {
					strPhoneNumber = "+52 " + "(1" + strPhoneNumber.substring(exitPrefixZeroZeroFive.length(), exitPrefixZeroZeroFive.length() + 3) + ") "
							+ strPhoneNumber.substring(exitPrefixZeroZeroFive.length() + 3);
				}

			} else if ((strPhoneNumber.startsWith(strClearPrefix))) {

				// No 1 is added here: P5550500000 gives +52 (55) 50500000.
				if (startsWithMajorCityCode(strPhoneNumber.substring(iSuppAccess))) {
					strPhoneNumber = "+52 " + "(" + strPhoneNumber.substring(iSuppAccess, iSuppAccess + 2) + ") " + strPhoneNumber.substring(iSuppAccess + 2);
				} else if (iLen >= iSuppAccess + 3) {
					strPhoneNumber = "+52 " + "(" + strPhoneNumber.substring(iSuppAccess, iSuppAccess + 3) + ") " + strPhoneNumber.substring(iSuppAccess + 3);

				}
			}

		}
		return strPhoneNumber;
	}

	/**
	 * Checks majorCityCodes in order and stops at the first match; the do-while reads an entry
	 * before testing the bound, so the array must not be empty.
	 */
	private boolean startsWithMajorCityCode(String strPhoneNumber) {
		int i = 0;
		boolean isMatched = false;

		do {
			isMatched = strPhoneNumber.startsWith(majorCityCodes[i++]);
		} while (i < majorCityCodes.length && !isMatched);

		return isMatched;
	}
}
