/*
 * Keeps one country's dialing rule strings and derives the long distance and local prefixes from
 * them at construction. getNationalPrefix and getLongDistPrefix both return the same derived
 * value.
 */
package com.cyrero.common.numbering;

/**
 *
 * This class defines attributes to represent a country rule definition.
 */
public class AlcCountryRuleItem {

  private String  countryNumber;
    private String  internatPfx;
    private String  internatRule;
    private String  longDistRule;
    private String  localRule;
    private String  countryName;
    private String  longDistPrefix;
    private String  localDistPrefix;

    /**
     * longDistRule and localRule must be non-null, since both are searched here; only longDistRule
     * is trimmed, so spaces in localRule stay in its prefix.
     */
    public AlcCountryRuleItem(
		String countryNumber, String internatPfx, String internatRule, String longDistRule,
		String localRule, String countryName) {

        this.countryNumber = countryNumber;
        this.internatPfx  = internatPfx;
        this.internatRule = internatRule;
        this.longDistRule = longDistRule.trim();
        this.localRule = localRule;
        this.countryName = countryName;        

        int index;

        // The prefix is the text before the first 'F', or, if there is no 'F', before the first
        // 'I'. For example "8F" gives "8", "0I" gives "0", and a rule with neither letter gives an
        // empty prefix.
        index = this.longDistRule.indexOf('F');
        if (index != -1)
            this.longDistPrefix = this.longDistRule.substring(0, index);
        else if ((index = this.longDistRule.indexOf('I')) != -1) 
            this.longDistPrefix = this.longDistRule.substring(0, index);
        else
            this.longDistPrefix = "";

        // The same derivation, applied to the untrimmed local rule.
        index = this.localRule.indexOf('F');            
        if (index != -1)
            this.localDistPrefix = this.localRule.substring(0, index);
        else if ((index = this.localRule.indexOf('I')) != -1) 
            this.localDistPrefix = this.localRule.substring(0, index);
        else
            this.localDistPrefix = "";            
    }

    public String getCountryNumber() {
        return this.countryNumber;
    }

    public String getInternatPfx() {
        return this.internatPfx;
    }

    public String getInternatRule() {
        return this.internatRule;
    }

    public String getLongDistRule() {
        return this.longDistRule;
    }

    public String getLocalRule() {
        return this.localRule;
    }

    public String getNationalPrefix() {
        return this.longDistPrefix;
    }

    public String getLongDistPrefix() {
        return this.longDistPrefix;
    }
    
    public String getLocalDistPrefix() {
        return this.localDistPrefix;
    }
    
    public String getCountryName() {
        return this.countryName;
    }    

} // end of AlcCountryRuleItem class
