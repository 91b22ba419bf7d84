package com.cyrero.common.numbering;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.cyrero.common.numbering.logger.Logger;

import java.util.PropertyResourceBundle;

/**
 * Turns a German number into "+49 (area) local", using area codes from the "a4980cnp_49_default"
 * bundle.
 */
public class AlcCNP_49 implements AlcCNP {

	final static int minNationalLength = 3;
	final static int maxNumberLength = 16;
	static Logger logger = Logger.getLogger(AlcCNP_49.class.getName());
	private boolean translateEnabled = true;
	private int maxAreaCodeLength = 0;
	private int areaCodeCount = 0;
	private AlcAreaCodeTree areaCodeTree;

	public AlcCNP_49() {
		if (logger.isDebugEnabled()) {
			logger.debug("AlcCNP_49()");
		}
		areaCodeTree = new AlcAreaCodeTree();

		try {
			PropertyResourceBundle cnpConfig = null;
			INumberingConfigLoader numberingConfigLoader = null;

			numberingConfigLoader = AlcNumberingConfig.getNumberingConfigLoader();

			if (numberingConfigLoader != null) {
				cnpConfig = numberingConfigLoader.getPropertyResourceBundle("a4980cnp_49_default");
			}

			// read the "Translate" property
			String translate = cnpConfig.getString("Translate");

			translateEnabled = translate.equals(new String("1"));

			StringBuffer strAreaCode = new StringBuffer(8);
			strAreaCode.append("AC_0000");
			String strOut;
			String areaCode;

			for (int i = 0; i < 9999; i++) {
				strOut = Integer.toString(i);
				strAreaCode.replace(7 - strOut.length(), 7, strOut);
				// The trimmed value is stored whole as the area code. Keys follow the same gapless
				// AC_0000 to AC_9998 scheme as the other plans.
				areaCode = cnpConfig.getString(strAreaCode.toString()).trim();

				if (areaCode.length() > maxAreaCodeLength) {
					maxAreaCodeLength = areaCode.length();
				}

				areaCodeTree.insert(areaCode);
				areaCodeCount++;
			}
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("AlcCNP_49 : " + e);
				logger.debug("AlcCNP_49 max length areacode : " + maxAreaCodeLength + " nb area code : " + areaCodeCount);
			}
		}
	}

	/**
	 * Runs at most two passes. The first looks at the number as dialed. The second strips the
	 * item's external prefix, or treats the number as local. If no pass formats the number, it
	 * comes back unchanged.
	 */
	public String wsp_Country_MakeCanonicalNumber(String strPhoneNumber, AlcDialRulesItem item) {
		int iLen;
		String strSeekArea;
		String strCodeArea;
		String strLocal;
		boolean bFormatted = false;

		if (logger.isDebugEnabled()) {
			logger.debug("wsp_Country_MakeCanonicalNumber('" + strPhoneNumber + "', '" + item + "')");
		}
		//
		// Si la longueur de la chaine pour le numero d'origine (strPhoneNumber)
		// est inferieure a la taille min possible on considere la chaine comme invalide
		// on renvoie la chaine d'origine sans modification.
		//
		String strClearPrefix = item.getExtPrefix();
		// The external prefix must be non-null. An empty prefix always matches at index 0 on the
		// second pass.
		int iSuppAccess = strClearPrefix.length();

		// The result stays the input unless a branch below overwrites it.
		String strCanPhoneNumber = strPhoneNumber.intern();

		// set once the access prefix has been removed or the number has been handled
		boolean bDone = false;
		boolean bFirstTime = true;

		while (bDone == false) {
			iLen = strPhoneNumber.length();
			// Numbers shorter than 3 characters are never formatted.
			if (iLen < minNationalLength) {
				break;
			}
			//         
			// detection si cle d'acces supp.
			//
			if ((bFirstTime == false) && (iLen >= (iSuppAccess + minNationalLength)) && (strPhoneNumber.indexOf(strClearPrefix) == 0)
					&& (iLen - iSuppAccess) <= maxNumberLength) {
				//
				// cle d'acces supprimee.
				//
				strSeekArea = strPhoneNumber.substring(iSuppAccess);
				// The prefix is stripped only on the second pass, and only if 3 to 16 digits
				// remain. Stripping it makes this the final pass.
				bDone = true;
				iLen = iLen - iSuppAccess;
			} else {
				strSeekArea = strPhoneNumber;
			}

			// On the first pass, a number without a leading 0 changes nothing, so the loop moves
			// on to the second pass. On the second pass with no prefix, the number is local and
			// gets the dialing-rule area code.
			if ((bFirstTime == false && bDone == false) || (strSeekArea.charAt(0) != '0')) {
				// ==== si le numéro ne commence pas par le préfixe national
				if (translateEnabled && bFirstTime == false) {
					//
					// Deduction de l'indicatif de zone
					//
					String areaCode = item.getAreaCode();
					// The dialing-rule area code must be non-null here.
					if (areaCode.length() != 0) {
						strCanPhoneNumber = "+49 (" + areaCode + ") " + strSeekArea;
					}
				}

			} else {
				boolean bHasAreaCode = false;
				//
				// supression du 0.
				//
				int iLenArea = iLen - 1;
				strLocal = strSeekArea.substring(1);

				// Requires a second digit other than 0, at least 3 digits after the 0, and at
				// least as many as the longest loaded area code. Numbers that fail this are not
				// formatted on this pass.
				if (iLenArea != 0 && strLocal.charAt(0) != '0' && iLenArea >= minNationalLength && iLenArea >= maxAreaCodeLength) {
					//
					// recherche du code area.
					//
					strCodeArea = areaCodeTree.extractAreaCode(strLocal);

					if (strCodeArea != null && strCodeArea.length() > 0) {
						if (logger.isDebugEnabled()) {
							if (strCodeArea.compareTo(strLocal) == 0) { // ambiguité de format : peut être un numéro local ou un indicatif national
								logger.debug("'" + strLocal + "' is an area code");
							} else { // ambiguité de format : peut être un numéro local qui commence par les mêmes caractères que l'indicatif national
										// trouvé
								logger.debug("'" + strLocal + "' isn't an area code, but begins with '" + strCodeArea + "' which is an area code");
							}
						}

						//
						// strCodeArea a ete trouvé, suppression du code area
						// pour la suite du traitement. Les ambiguites sont levées donc
						// nous avons le numéro de code area correspondant pour le format canonique :
						//
						strLocal = strLocal.substring(strCodeArea.length());
						bHasAreaCode = true;

					} else {
						//
						// ambiguite de format : impossible donc de trouver le code area
						// ambiguite de format dépend du contenu de strCodeArea
						//
						if (logger.isDebugEnabled()) {
							logger.debug("'" + strLocal + "' doesn't begin with a known area code");
						}
					}

					//
					// formatage dans tous les cas.
					//
					if (strLocal.length() >= minNationalLength) {
						// If the tree holds "711", "0711234567" gives "+49 (711) 234567". A
						// remainder shorter than 3 digits leaves bFormatted false, so another pass
						// follows.
						if (bHasAreaCode) { // Numéro national
							strCanPhoneNumber = "+49 (" + strCodeArea + ") " + strLocal;
						} else {

							// Nombre court

							String addZone = item.getAreaCode(); // Indicatif régional (zone de numérotation)

							// No known code matched, so the whole remainder is kept with the
							// dialing-rule area code.
							strCanPhoneNumber = "+49 (" + addZone + ") " + strLocal;
						}
						bFormatted = true;
					}
				}
			}

			// the second pass is always the last one
			if (bFormatted || bFirstTime == false) {
				bDone = true;
			}

			// The loop therefore never runs more than twice.
			bFirstTime = false;
		}

		return (strCanPhoneNumber);
	} // wsp_Country_MakeCanonicalNumber

	//
	// test
	//
	public static void main(String[] args) {
		AlcCNP_49 cnp = new AlcCNP_49();
		AlcDialRulesItem item = new AlcDialRulesItem("DE".intern(), "1", 5, "170", 0, "");

		System.out.println("Dialing rules : " + item);
		System.out.println("Local 76985411 -> " + cnp.wsp_Country_MakeCanonicalNumber("76985411", item));
		System.out.println("Local + prefixe 176985411 -> " + cnp.wsp_Country_MakeCanonicalNumber("176985411", item));
		System.out.println("National 0771176985411 -> " + cnp.wsp_Country_MakeCanonicalNumber("071176985411", item));
		System.out.println("National + prefixe 10771176985411 -> " + cnp.wsp_Country_MakeCanonicalNumber("1071176985411", item));
	}

}
