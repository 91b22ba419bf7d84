package com.cyrero.common.numbering;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.cyrero.common.numbering.logger.Logger;

import java.util.PropertyResourceBundle;

/**
 * Turns a UK number into the canonical form "+44 (area) local". The known area codes are read once
 * from the "a4980cnp_44_default" bundle.
 */
public class AlcCNP_44 implements AlcCNP {

	final static int minLocalLength = 6;
	final static int maxNumberLength = 16;
	static Logger logger = Logger.getLogger(AlcCNP_44.class.getName());
	private boolean translateEnabled = true;
	private int maxAreaCodeLength = 0;
	private int areaCodeCount = 0;
	private AlcAreaCodeTree areaCodeTree;

	public AlcCNP_44() {
		if (logger.isDebugEnabled()) {
			logger.debug("AlcCNP_44()");
		}
		areaCodeTree = new AlcAreaCodeTree();

		try {
			PropertyResourceBundle cnpConfig = null;
			INumberingConfigLoader numberingConfigLoader = null;

			numberingConfigLoader = AlcNumberingConfig.getNumberingConfigLoader();

			if (numberingConfigLoader != null) {
				cnpConfig = numberingConfigLoader.getPropertyResourceBundle("a4980cnp_44_default");
			}

			// A null loader leaves cnpConfig null. The exception thrown here is caught below, so
			// translation stays enabled and the tree stays empty.
			String translate = cnpConfig.getString("Translate");

			translateEnabled = translate.equals(new String("1"));

			StringBuffer strAreaCode = new StringBuffer(8);
			strAreaCode.append("AC_0000");
			String strOut = "";
			String areaCode;

			// Keys are read in order from AC_0000 to AC_9998. A missing key makes getString throw,
			// which ends loading, so the keys must run without gaps.
			for (int i = 0; i < 9999; i++) {
				strOut = Integer.toString(i);
				// Right-aligns the index into the four zero digits. For i = 42, "42" replaces
				// positions 5 to 7, giving "AC_0042".
				strAreaCode.replace(7 - strOut.length(), 7, strOut);
				strOut = cnpConfig.getString(strAreaCode.toString());

				areaCode = "";

				// Only the leading digits of the value become the area code. A value of "161 x"
				// stores "161".
				for (int j = 0; j < strOut.length() && Character.isDigit(strOut.charAt(j)); j++) {
					areaCode = areaCode + strOut.charAt(j);
				}

				if (areaCode.length() > maxAreaCodeLength) {
					maxAreaCodeLength = areaCode.length();
				}

				areaCodeTree.insert(areaCode);
				areaCodeCount++;
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("AlcCNP_44 : " + e);
				logger.debug("AlcCNP_44 max length areacode : " + maxAreaCodeLength + " nb area code : " + areaCodeCount);
			}
		}
	}

	/**
	 * Numbers shorter than 6 characters come back unchanged. A leading 0 gives the national form,
	 * and a leading 2 to 9 may get the dialing-rule area code. Any other first character leaves
	 * the number as it was.
	 */
	public String wsp_Country_MakeCanonicalNumber(String strPhoneNumber, AlcDialRulesItem item) {
		String strCanPhoneNumber = strPhoneNumber;
		boolean bFoundAreaCode = false;

		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber('" + strPhoneNumber + "', '" + item + "')");
		}

		int iLen = strPhoneNumber.length();

		//
		// Si la longueur de la chaine pour le numero d origine (strPhoneNumber)
		// est inferieure a la taille min possible on considere la chaine comme invalide
		// on renvoie la chaine d origine sans modification.
		//
		if (iLen < minLocalLength) {
			return strCanPhoneNumber;
		}

		//
		// pour un numero qui commence par 0, la logique consiste à distinguer les numeros
		// nationaux des numeros locaux. On considere que l utilisateur donne un numero national
		// lorsqu il a tappe un code area valide. Sinon on considere que l utilisateur a tappe 
		// le numero local
		// Dans le cas ou le numero commence par un 0 on supprime le 0 pour extraire le code area.
		//
		if (strPhoneNumber.charAt(0) == '0') {
			//
			// Supression du 0 du debut
			//
			String strSeekArea = strPhoneNumber.substring(1);
			String strCodeArea;
			int iLenArea = iLen - 1;

			// Null or empty means the digits after the 0 start with no known area code.
			strCodeArea = areaCodeTree.extractAreaCode(strSeekArea);

			if (strCodeArea != null && strCodeArea.length() > 0) {
				if (logger.isDebugEnabled()) {
					if (strCodeArea.compareTo(strSeekArea) == 0) {
						logger.debug("'" + strSeekArea + "' is an area code");
					} else {
						logger.debug("'" + strSeekArea + "' isn't an area code, but begins with '" + strCodeArea + "' which is an area code");
					}
				}

				// If the tree returns "20" for "02079460000", the local part becomes "79460000"
				// and the result is "+44 (20) 79460000".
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
					logger.debug("'" + strSeekArea + "' doesn't begin with a known area code");
				}
			}

			//
			// formatage dans tous les cas.
			//
			if (bFoundAreaCode) {
				strCanPhoneNumber = "+44 (" + strCodeArea + ") " + strSeekArea;
			} else {
				// "(0)" marks a national number whose area code is unknown. All digits after the 0
				// are kept together.
				strCanPhoneNumber = "+44 (0) " + strSeekArea;
			}

		} else if ((strPhoneNumber.charAt(0) >= '2') && (strPhoneNumber.charAt(0) <= '9')) {
			//
			// Deduction de l'indicatif de zone 
			//
			if (translateEnabled) {
				// Reached for numbers starting with 2 to 9. These are taken as local, and the
				// dialing-rule area code is added only if it is non-empty.
				String areaCode = item.getAreaCode();
				if (areaCode != null && areaCode.length() > 0) {
					strCanPhoneNumber = "+44 (" + areaCode + ") " + strPhoneNumber;
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber returns '" + strCanPhoneNumber + "'");
		}

		return strCanPhoneNumber;
	}

}
