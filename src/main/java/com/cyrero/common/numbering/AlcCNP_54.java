/*
 * Splits a dialed Argentine number into area code, local part and mobile flag, then renders it as
 * +54, an optional 9, (area) and local. A static initializer fills one area-code tree shared by
 * all instances and sets numberingConfig, both of which stripNbr relies on;
 * wsp_Country_MakeCanonicalNumber only formats what stripNbr returns. stripNbr removes, in order,
 * the country's long-distance prefix, a leading 9, a tree-matched area code and a following 15,
 * and falls back to the item's area code when no area code matches.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.cyrero.common.numbering.logger.Logger;

import java.util.PropertyResourceBundle;

public class AlcCNP_54 implements AlcCNP {

    final static int minLocalLength = 6;
    final static int maxLocalLength = 8;
    final static int maxNationalLength = 11;
    final static int maxNumberLength = 15;
    static Logger logger = Logger.getLogger(AlcCNP_54.class.getName());
    final static String mobileInternationalPrefix = "9";
    final static String mobileNationalPrefix = "15";
    private static AlcAreaCodeTree areaCodeTree = new AlcAreaCodeTree();
    private static AlcNumberingConfig numberingConfig;

    static {
        int maxAreaCodeLength = 0;
        int areaCodeCount = 0;

        try {
            PropertyResourceBundle cnpConfig = null;
            INumberingConfigLoader numberingConfigLoader = AlcNumberingConfig.getNumberingConfigLoader();
            if (numberingConfigLoader != null) {
                cnpConfig = numberingConfigLoader.getPropertyResourceBundle("a4980cnp_54_default");
            }
            // Keys run AC_0000, AC_0001 and so on; replace writes the decimal index right-aligned
            // over the trailing zeros, so i = 42 gives AC_0042.
            StringBuffer strAreaCode = new StringBuffer(8);
            strAreaCode.append("AC_0000");
            String strOut = "";
            String areaCode;
            // Loading ends at the first absent key, because getString throws
            // MissingResourceException and the catch below absorbs it; codes inserted before that
            // stay in the tree. With no loader, cnpConfig stays null and the tree stays empty.
            for (int i = 0; i < 9999; i++) {
                strOut = Integer.toString(i);
                strAreaCode.replace(7 - strOut.length(), 7, strOut);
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

        // Placed outside the try, so numberingConfig is set even when area-code loading fails.
        numberingConfig = AlcNumberingConfig.getInstance();
    }

    public AlcCNP_54() {
        if (logger.isDebugEnabled()) {
            logger.debug("AlcCNP_54()");
        }
    }

    public String wsp_Country_MakeCanonicalNumber(String strPhoneNumber, AlcDialRulesItem item) {
        String strCanPhoneNumber = strPhoneNumber;
        AlcStructNumber structNbr;

        if (logger.isDebugEnabled()) {
            logger.debug("wsp_Argentina_MakeCanonicalNumber('" + strPhoneNumber + "', '" + item + "')");
        }

        // A null result means the number could not be split; the number is then returned exactly
        // as dialed.
        structNbr = stripNbr(strCanPhoneNumber, item);
        if (structNbr != null) {
            strCanPhoneNumber =
                "+54 " + (structNbr.isMobile() ? "9 " : "") + "(" + structNbr.getAreaCode() + ") " + structNbr.getLocal();
            if (logger.isDebugEnabled()) {
                logger.debug("wsp_Argentina_MakeCanonicalNumber: strCanPhoneNumber=" + strCanPhoneNumber);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("wsp_Argentina_MakeCanonicalNumber: not possible to strip the number");
            }
        }

        return strCanPhoneNumber;
    }

    public static AlcStructNumber stripNbr(String strPhoneNumber, AlcDialRulesItem item) {
        int iLen;
        String strClearPrefix;
        String strSeekArea;
        String strCodeArea;
        String strLocal;
        boolean bIsMobile = false;
        AlcStructNumber retStruct;

        if (logger.isDebugEnabled()) {
            logger.debug("stripNbr('" + strPhoneNumber + "', '" + item + "')");
        }

        iLen = strPhoneNumber.length();
        strClearPrefix = numberingConfig.getCountryRule("AR").getLongDistPrefix();
        int iSuppAccess = strClearPrefix.length();
        String strDefaultAreaCode = item.getAreaCode();
       
        // Tested before any prefix handling: every 6- to 8-digit string is taken as local with the
        // item's area code and never marked mobile. Strings shorter than 6 fall through to the
        // prefix analysis below.
        if((iLen <= maxLocalLength) && (iLen >= minLocalLength)) {
            // no Area code
        	retStruct = new AlcStructNumber(strDefaultAreaCode, strPhoneNumber, false);
        	if(logger.isDebugEnabled()) logger.debug("Only local number");
        }
        else if(iLen > maxNumberLength) {
            retStruct = null;
        }
        else {
            if (strPhoneNumber.startsWith(strClearPrefix)) {
            	if(logger.isDebugEnabled()) logger.debug("number starts with national prefix:" + strClearPrefix);
            	strSeekArea = strPhoneNumber.substring(iSuppAccess);
            } else {
                strSeekArea = strPhoneNumber;
            }
                
            // A 9 after the prefix marks a mobile in international style: for a loaded area code A
            // and local part L, P9AL yields area A, local L and mobile, rendered +54 9 (A) L.
            if (strSeekArea.startsWith(mobileInternationalPrefix)) {
                if(logger.isDebugEnabled()) logger.debug("Mobile international prefix is found:" + mobileInternationalPrefix);
                strSeekArea = strSeekArea.substring(mobileInternationalPrefix.length());
                bIsMobile = true;
            }        
                
            strCodeArea = areaCodeTree.extractAreaCode(strSeekArea);
            if(strCodeArea != null && strCodeArea.length() > 0) {
                if(logger.isDebugEnabled()) logger.debug("Area code is found:" + strCodeArea);
                strLocal = strSeekArea.substring(strCodeArea.length());
                // The national mobile marker 15 follows the area code, so PA15L also yields area
                // A, local L and mobile.
                if (strLocal.startsWith(mobileNationalPrefix)) {
                    if(logger.isDebugEnabled()) logger.debug("Mobile national prefix is found:" + mobileNationalPrefix);
                    strLocal = strLocal.substring(mobileNationalPrefix.length());
                    bIsMobile = true;
                }
                retStruct = new AlcStructNumber(strCodeArea, strLocal, bIsMobile);
            }
            else { // Error of format or local mobile phone.
                // A 9 with no matching area code is rejected; this early return skips the debug
                // trace at the end.
                if(bIsMobile == true) {
                    if(logger.isDebugEnabled()) logger.debug("No area code found but prefix mobile international found before: bad format");
                    return null;
                }
                else {
                    // the local mobile prefix is searched in the number as given
                    if (strPhoneNumber.startsWith(mobileNationalPrefix)) {
                        if(logger.isDebugEnabled()) logger.debug("number starts with local mobile prefix:" + mobileNationalPrefix);
                        strSeekArea = strPhoneNumber.substring(mobileNationalPrefix.length());
                        bIsMobile = true;
                    }            
					retStruct = new AlcStructNumber(strDefaultAreaCode, strSeekArea, bIsMobile);
                }
            }
        }

        if(logger.isDebugEnabled()){
        	if (retStruct == null) logger.debug ("Argentina stripNumber returns null");
        	else logger.debug ("Argentina stripNumber returns " + retStruct.dump());
        }

        return (retStruct);
    } // stripNbr
}
