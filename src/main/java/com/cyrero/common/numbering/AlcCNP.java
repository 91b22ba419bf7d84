package com.cyrero.common.numbering;

/**
 * <code>AlcCNP</code> is the implementation of the interface which must
 * implement the Country Specific Number Processing interface for each specific country
 */
public interface AlcCNP
{
	/**
	 * Function to change number format
	 *
	 * @param canonicalForm : number to format
	 * @param rulesItem : dial rules 
	 * @return final formatted number
	 */
	String wsp_Country_MakeCanonicalNumber(String canonicalForm, AlcDialRulesItem rulesItem);
}
