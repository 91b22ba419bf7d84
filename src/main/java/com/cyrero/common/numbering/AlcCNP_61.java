package com.cyrero.common.numbering;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.cyrero.common.numbering.logger.Logger;

import java.util.PropertyResourceBundle;

/**
 * Turns an Australian number into "+61 ...". Only lengths of exactly 10, 8 or 6 are rewritten; all
 * others come back unchanged.
 */
public class AlcCNP_61 implements AlcCNP {

	//
	// constantes
	//
	final static int localLength = 8;
	final static int fullLength = 10;
	final static int shortLength = 6;
	static Logger logger = Logger.getLogger(AlcCNP_61.class.getName());
	private boolean translateEnabled = true;
	private int maxAreaCodeLength = 0;
	private AlcAreaCodeTree areaCodeTree;

	public AlcCNP_61() {
		if (logger.isDebugEnabled()) {
			logger.debug("AlcCNP_61()");
		}
		areaCodeTree = new AlcAreaCodeTree();
		// Area code values are not trimmed here, so any spaces in a value become part of the
		// stored code.
		maxAreaCodeLength = 1;

		int areaCodeCount = 0;

		try {
			PropertyResourceBundle cnpConfig = null;
			INumberingConfigLoader numberingConfigLoader = null;

			numberingConfigLoader = AlcNumberingConfig.getNumberingConfigLoader();

			if (numberingConfigLoader != null) {
				cnpConfig = numberingConfigLoader.getPropertyResourceBundle("a4980cnp_61_default");
			}

			// read the "Translate" property
			String translate = cnpConfig.getString("Translate");

			translateEnabled = translate.equals(new String("1"));

			StringBuffer strAreaCode = new StringBuffer(8);
			strAreaCode.append("AC_0000");
			String strOut;
			String areaCode;

			// Same gapless AC_0000 to AC_9998 key scheme. A missing key ends loading.
			for (int i = 0; i < 9999; i++) {
				strOut = Integer.toString(i);
				strAreaCode.replace(7 - strOut.length(), 7, strOut);
				areaCode = cnpConfig.getString(strAreaCode.toString());

				if (areaCode.length() > maxAreaCodeLength) {
					maxAreaCodeLength = areaCode.length();
				}

				areaCodeTree.insert(areaCode);
				areaCodeCount++;
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("AlcCNP_61 : " + e);
				logger
						.debug("AlcCNP_61 max length areacode : "
								+ maxAreaCodeLength + " nb area code : "
								+ areaCodeCount);
			}
		}
	}

	public String wsp_Country_MakeCanonicalNumber(String strPhoneNumber,
			AlcDialRulesItem item) {
		String strCanPhoneNumber = strPhoneNumber;

		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber('" + strPhoneNumber
					+ "', '" + item + "')");
		}

		// Ten digits are either national numbers with a leading 0, or 1300 or 1800 numbers. Any
		// other 10-digit number stays unchanged.
		if (strPhoneNumber.length() == fullLength) {
			//
			// pour un numero qui commence par 0, la logique consiste à distinguer les numeros
			// nationaux des numeros locaux. On considere que l'utilisateur donne un numero national
			// lorsqu'il a tapé un code area valide. Sinon on considere que l'utilisateur a tapé 
			// le numéro local aves un 0 prefixe.
			// Dans le cas ou le numero commence par un 0 on supprime le 0 pour extraire le code area.
			//
			if (strPhoneNumber.startsWith("0")) {
				//
				// Supression du 0 du debut
				//
				boolean bFoundAreaCode = false;
				String strSeekArea = strPhoneNumber.substring(1);
				String strCodeArea;

				strCodeArea = areaCodeTree.extractAreaCode(strSeekArea);

				if (strCodeArea != null && strCodeArea.length() > 0) {
					if (logger.isDebugEnabled()) {
						if (strCodeArea.compareTo(strSeekArea) == 0) {
							logger.debug("'" + strSeekArea
									+ "' is an area code");
						} else {
							logger
									.debug("'"
											+ strSeekArea
											+ "' isn't an area code, but begins with '"
											+ strCodeArea
											+ "' which is an area code");
						}
					}

					// If the tree returns "2" for "0212345678", the result is "+61 (2) 12345678".
					bFoundAreaCode = true;

					//
					// strCodeArea a ete trouve, suppression du code area
					// pour la suite du traitement. Les ambiguites sont levees donc
					// nous avons le numero de code area corrspondant pour le format canonique :
					//
					strSeekArea = strSeekArea.substring(strCodeArea.length());
				} else {
					//
					// ambiguite de format : impossible donc de trouver le code area
					// ambiguite de format depend du contenu de strCodeArea
					//
					if (logger.isDebugEnabled()) {
						logger.debug("'" + strSeekArea
								+ "' doesn't begin with a known area code");
					}
				}

				//
				// formatage dans tous les cas.
				//
				if (bFoundAreaCode == true) {
					strCanPhoneNumber = "+61 (" + strCodeArea + ") "
							+ strSeekArea;
				} else {
					// "(0)" marks a national number whose area code is unknown.
					strCanPhoneNumber = "+61 (0) " + strSeekArea;
				}
			} else if (strPhoneNumber.startsWith("1300")) {
				// "1300123456" gives "+61 1300 123456".
				strCanPhoneNumber = "+61 1300 "
						+ strPhoneNumber.substring(4);
			} else if (strPhoneNumber.startsWith("1800")) {
				strCanPhoneNumber = "+61 1800 "
						+ strPhoneNumber.substring(4);
			}
		} else if (strPhoneNumber.length() == localLength) {
			// Eight digits form a local number. The dialing-rule area code must be non-null, and
			// it is added only when it is non-empty.
			if (translateEnabled) {
				int iLenCodeArea = 0;
				String areaCode = item.getAreaCode();
				iLenCodeArea = areaCode.length();
				if (iLenCodeArea != 0) {
					strCanPhoneNumber = "+61 (" + areaCode + ") "
							+ strPhoneNumber;
				}
			}
		} else if (strPhoneNumber.length() == shortLength) {
			if (strPhoneNumber.startsWith("13")) {
				// Six digits starting with "13" give "+61 13 xxxx", so "131234" gives "+61 13
				// 1234". Other six-digit numbers stay unchanged.
				strCanPhoneNumber = "+61 13 "
						+ strPhoneNumber.substring(2);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber returns '"
					+ strCanPhoneNumber + "'");
		}

		return strCanPhoneNumber;
	}

}
