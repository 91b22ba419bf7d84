package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

/**
 * Turns a New Zealand number into "+64 (area) local". The area code is taken from the number's
 * first digits or from the dialing rules, with no lookup tree.
 */
public class AlcCNP_64 implements AlcCNP {

	//
	// constantes
	//
	final static int minLength = 6;
	final static int localLength = 7;

	final static int kindOne = 1;
	final static int kindTwo = 2;
	final static int kindThree = 3;
	static Logger logger = Logger.getLogger(AlcCNP_64.class.getName());

	public AlcCNP_64() {
		if (logger.isDebugEnabled()) {
			logger.debug("AlcCNP_64()");
		}
	}

	/**
	 * Two passes as in the German plan. The first handles a leading 0, and the second strips the
	 * external prefix or treats the number as local. Numbers shorter than 6 come back unchanged.
	 */
	public String wsp_Country_MakeCanonicalNumber(String strPhoneNumber,
			AlcDialRulesItem item) {
		String strCanPhone;
		int iLen;
		String strSeekArea;
		String strCodeArea = null;
		String strNbUnit = null;
		boolean bFormatted = false;
		boolean bFirstTime = true;
		// set once the access prefix has been removed or the number has been handled
		boolean bDone = false;
		String strClearPrefix;

		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber('" + strPhoneNumber
					+ "', '" + item + "')");
		}

		//
		// Si la longueur de la chaîne pour le numéro d'origine (strPhoneNumber)
		// est inférieure à la taille min possible on considère la chaîne comme invalide
		// on renvoie la chaîne d'origine sans modification.
		//
		strClearPrefix = item.getExtPrefix();
		int iSuppAccess = strClearPrefix.length();

		strCanPhone = strPhoneNumber.intern();
		iLen = strPhoneNumber.length();

		String strIDD = item.getAreaCode();

		if (logger.isDebugEnabled()) {
			logger.debug("AlcCNP_64");
		}

		bFirstTime = true;
		while (bDone == false) {
			iLen = strPhoneNumber.length();
			if (iLen < minLength) {
				break;
			}

			// 1. second pass: removal of the access prefix
			if ((bFirstTime == false) && (iLen > localLength)
					&& (strPhoneNumber.indexOf(strClearPrefix) == 0)) {
				// cle d'acces supprimee.
				strSeekArea = strPhoneNumber.substring(iSuppAccess);
				// The prefix is stripped only from numbers longer than 7 characters. Stripping it
				// makes this the final pass.
				iLen = iLen - iSuppAccess;
				bDone = true;
			} else {
				strSeekArea = strPhoneNumber;
			}

			// 2. local number: area code from the dialing rules
			if ((bFirstTime == false) && (bDone == false)) {
				// A local number is rewritten only at 7 digits, or at 6 digits when the
				// dialing-rule area code starts with "2". strIDD must be non-null.
				strCodeArea = strIDD;
				strNbUnit = strSeekArea;

				if ((iLen == 6) && (strCodeArea.indexOf("2") == 0))
				{
					strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
				} 
				else if (iLen == 7)
				{
					strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
				}
				bFormatted = true;

			} else if (strSeekArea.charAt(0) == '0') {
				// 3. Area code analysis
				// supression du 0.
				iLen--;
				// Drops the leading 0, which iLen has already counted off.
				strSeekArea = strSeekArea.substring(1);

				if ((iLen != 0) && (strSeekArea.charAt(0) != '0') && (iLen >= minLength)) {
					// 4. recherche du code area.
					if ((iLen == 6) && (strIDD.indexOf("2") == 0)) 
					{
						strCodeArea = strIDD;
						strNbUnit = strSeekArea;
						strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
					} 
					else if (iLen == 7)
					{
						strCodeArea = strIDD;
						strNbUnit = strSeekArea;
						strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
					} 
					else if (iLen > 7)
					{
						// the area code length depends on its first digit
						switch (strSeekArea.charAt(0)) {
						// After the 0, '2' takes 2 digits when 8 or 9 remain, so "0211234567"
						// gives "+64 (21) 1234567". 3, 4, 6, 7 and 9 take 1 digit when exactly 8
						// remain, so "091234567" gives "+64 (9) 1234567". 5 and 8 always take 3.
						case '2':
							if (strSeekArea.length() == 8 || strSeekArea.length() == 9) {
								strCodeArea = strSeekArea.substring(0, 2);
								strNbUnit = strSeekArea.substring(2);
								strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
							}
							break;

						case '3':
						case '4':
						case '6':
						case '7':
						case '9':
							if (strSeekArea.length() == 8) {
								strCodeArea = strSeekArea.substring(0, 1);
								strNbUnit = strSeekArea.substring(1);
								strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
							}

							break;

						case '5':
						case '8':
							strCodeArea = strSeekArea.substring(0, 3);
							strNbUnit = strSeekArea.substring(3);
							strCanPhone = "+64 (" + strCodeArea + ") " + strNbUnit;
							break;

						default:
							break;
						}
					}
					// This is set even when no case above rewrote strCanPhone, so this pass ends
					// the loop and there is no second pass.
					bFormatted = true;
				}
			}

			// the second pass is always the last one
			if (bFormatted || bFirstTime == false) {
				bDone = true;
			}
			bFirstTime = false;
		}

		return strCanPhone;
	} 

}
