/*
 * Loads three property bundles through a pluggable loader into lookup tables for dialing rules,
 * number masks and per-country display-format switches, and serves them through a lazily built
 * singleton. The constructor reads dialing rules first, because the format-switch loader resolves
 * each country number through the primary-number table that those rules fill. The sorted
 * country-name list is built only when the rules load without error. Each loader catches its own
 * exceptions, logs them and returns false, so a bad bundle leaves its tables null, empty or partly
 * filled rather than failing construction.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.config.INumberingConfigLoader;
import com.cyrero.common.numbering.logger.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * Class handling numbering configuration : dialing rules, masks, activation of specific formats.
 */
public final class AlcNumberingConfig {
/*--------------------------------------CLASS CONSTANTS ----------------------------------------*/
public static final int MAX_PHONE_NUMBER_LENGTH   = 30 ;
/**
 * Longest country number accepted: mask-key codes and cnp_ numbers must be one to three
 * characters, and extractCountryNumber tries prefixes up to one digit longer.
 */
public static final int MAX_COUNTRY_NUMBER_LENGTH =  3 ;
public static final String DIALING_RULES_FILE = "dialingrules";
public static final String DIALING_RULES_DEFAULT_FILE = "dialingrules_default";
public static final String COUNTRY_MASKS_FILE = "wsp_cnp_mask";
public static final String COUNTRY_MASKS_DEFAULT_FILE = "wsp_cnp_mask_default";
public static final String SPECIFIC_FORMAT_FILE = "specific_format_activation";
public static final String SPECIFIC_FORMAT_DEFAULT_FILE = "specific_format_activation_default";
/*--------------------------------------CLASS VARIABLES  ---------------------------------------*/
static Logger logger = Logger.getLogger(AlcNumberingConfig.class.getName());
/**
 * Created on the first getInstance call and never replaced, so a loader set afterwards does not
 * reload the tables.
 */
private static AlcNumberingConfig instance = null;
/**
 * Source of all three bundles; it must be set before the first getInstance call, since only the
 * constructor reads through it; if it is null then, each loader fails on the call and logs the
 * exception.
 */
static INumberingConfigLoader numberingConfigLoader;
/*-----------------------------------------ATTRIBUTES-------------------------------------------*/
private String[] countryList;
/* country code = alpha2 code like "KR" or "DE" */
private Hashtable countryCodeByNumber = null;
/**
 * Country name, the sixth rule field, mapped to its alpha-2 code; a repeated name keeps whichever
 * code was enumerated last.
 */
private Hashtable countryCodeByName   = null;
/**
 * Alpha-2 code, which is the bundle key, mapped to the parsed AlcCountryRuleItem; validCountryCode
 * and the per-code getters read only this table.
 */
private Hashtable ruleByCountryCode   = null;
/**
 * Text between "Mask_" and the next underscore of each mask key, mapped to its non-empty mask
 * string.
 */
private Hashtable maskByCountryCode   = null;
/**
 * Country number held as an Integer, so "049" and "49" share one entry, mapped to the Boolean
 * display-format switch.
 */
private Hashtable specificFormatByCountryNumber = null;
/*------------------------------------------METHODS --------------------------------------------*/

public synchronized static void setNumberingConfigLoader(INumberingConfigLoader numberingConfigLoader) {
  AlcNumberingConfig.numberingConfigLoader = numberingConfigLoader;
}

public synchronized static INumberingConfigLoader getNumberingConfigLoader() {
  return numberingConfigLoader;
}

/**
 * Returns reference on the single instance of this class
 */
public synchronized static AlcNumberingConfig getInstance()  {
  // Being synchronized makes the null check and the construction one step, so concurrent first
  // callers share one instance and the tables load once.
  if (instance == null) {
    instance = new AlcNumberingConfig();
  }
  return(instance);
} // getInstance
/**
 * Private constructor
 * Called once by the singleton getInstance() method
 * Builds and tests rules table
 *
 */
private AlcNumberingConfig()
{
	// When dialing rules fail, countryList stays null and getCountryList returns null.
	if (loadDialingRules2()) {
		buildCountryList();
	}
	loadCountryMasks2();
	// Must follow loadDialingRules2, since it looks up each cnp_ number through
	// countryCodeByNumber.
	loadSpecificFormatActivation2();
} // <init>
/*----------------------------------------------------------------------------------------------*/
private void buildCountryList() {
  if (logger.isDebugEnabled())
    logger.debug("createListCountryDisplay()");

  int nb = countryCodeByName.size();
  int i, j;
  String key;

  // Keys of countryCodeByName are country names, so the list holds names, not codes.
  countryList = (String[]) countryCodeByName.keySet().toArray(new String[countryCodeByName.size()]);

  // sort array in alphabetical order
  for (i = 0 ; i < nb-1 ; i++) {
    for (j = i+1 ; j < nb ; j++ ) {
      // Exchange sort ignoring case: each position i ends with the smallest remaining name, e.g.
      // ["france","Austria"] swaps because "france" follows "Austria" when case is ignored.
      if (countryList[i].compareToIgnoreCase(countryList[j]) > 0) {
        key             = countryList[i];
        countryList[i]  = countryList[j];
        countryList[j]  = key;
      }
      }
  }
} // buildCountryList
/**
 * Reads the dialing-rules bundle, keyed by alpha-2 code with seven colon-separated fields per
 * value (number, three prefixes, max digits, name, primary flag), into the three rule tables.
 */
private boolean loadDialingRules2() {

  if (logger.isDebugEnabled())
    logger.debug("loadDialingRules()");
  boolean retcode = true;
  PropertyResourceBundle ruleTable;
   StringTokenizer rule;
   String key;
   String [] tableItem = new String[7];
   AlcCountryRuleItem Item;
   int i;

  try {
    // The tables are created only after the bundle is obtained, so a failed fetch leaves them
    // null.
    ruleTable = numberingConfigLoader.getPropertyResourceBundle(AlcNumberingConfig.DIALING_RULES_DEFAULT_FILE);

    countryCodeByNumber = new Hashtable();
    countryCodeByName   = new Hashtable();
    ruleByCountryCode   = new Hashtable();

    for (Enumeration e = ruleTable.getKeys(); e.hasMoreElements() ;) {
      key  = (String)e.nextElement();

      // Clears all seven slots so a value with fewer fields does not inherit trailing fields from
      // the previous key.
      for(i = 0; i < 7; tableItem[i++] = null);
      // At most seven tokens are kept and extra ones are ignored; StringTokenizer skips empty
      // fields, so "49::0" yields two tokens and shifts later fields left.
      for(rule = new StringTokenizer(ruleTable.getString(key),":"), i=0;
    		  												i<7 & rule.hasMoreTokens() ;
    		  												tableItem[i++]=rule.nextToken()) {
      }

      Item = new AlcCountryRuleItem(tableItem[0], // countryNumber
                                    tableItem[1], // international prefix
                                    tableItem[2], // national prefix
                                    tableItem[3], // long distance prefix
                                    tableItem[4], // max digits
                                    tableItem[5]  // country name
                                    );


      // A value without a seventh field leaves it null, so compareTo throws and the catch ends the
      // whole load with false, keeping the keys already stored.
      if (tableItem[6].compareTo("P")==0) {    // primary rule or not
        // Only rules flagged "P" enter the number table, so a number shared by several codes
        // resolves to a primary one, the last enumerated if several are primary.
        countryCodeByNumber.put(tableItem[0],key);
      }
      countryCodeByName.put(tableItem[5],key);

      ruleByCountryCode.put(key,Item);
    } // for

  }catch(Exception e) {
    logger.error("Exception : " + e);
    retcode = false;
  }

  return(retcode);
  } // loadDialingRules
/*----------------------------------------------------------------------------------------------*/

private boolean loadCountryMasks2() {


  if (logger.isDebugEnabled())
    logger.debug("loadCountryMasks()");

  // Created before the bundle fetch, so a failure leaves the table empty rather than null.
  maskByCountryCode = new Hashtable();

  String key;
  String code;
  String mask;
  int pos;
  boolean retcode = true;
  PropertyResourceBundle maskTable ;

  try {
    maskTable = numberingConfigLoader.getPropertyResourceBundle(AlcNumberingConfig.COUNTRY_MASKS_DEFAULT_FILE);

    int index = 0;
    for (Enumeration e = maskTable.getKeys(); e.hasMoreElements() ;) {
      key  = (String)e.nextElement();

      code = null;
      if (key.startsWith("Mask_")) {
        // search country code after "Mask_"
        pos = key.indexOf('_',5);
        // For "Mask_33_x", the underscore found at index 7 gives code "33"; a key with no second
        // underscore, such as "Mask_33", yields no code and is skipped.
        if (pos != -1) {
          code = key.substring(5, pos);
        }
      }

      // An empty code, as in "Mask__x", or one longer than three characters is skipped.
      if (code != null && code.length() > 0 && code.length() <= AlcNumberingConfig.MAX_COUNTRY_NUMBER_LENGTH) {
        mask = maskTable.getString(key);
        if (mask.length() > 0) {
          maskByCountryCode.put(code, mask);
          index++;
        }
      }
    } // for

    if (logger.isDebugEnabled ()) {
      logger.debug (index + " country masks loaded");
    }
  }catch(Exception e) {
    logger.error("Exception : " + e);
    retcode = false;
  }
  return(retcode);
} // loadCountryMasks

/*----------------------------------------------------------------------------------------------*/
/**
 * Load properties containing data using specific format to display telephone numbers
 *
 * @return true if ok
 */
private boolean loadSpecificFormatActivation2() {
  if (logger.isDebugEnabled())
    logger.debug("loadSpecificFormatActivation()");

  // Created before the fetch, so on failure every country falls back to the default of
  // isSpecificFormatActiveForCountry.
  specificFormatByCountryNumber = new Hashtable();

  Integer  countryNumber;
  String   number;
  String   key;
  String   countryCode;
  String   value;
  boolean  retcode = true;
  PropertyResourceBundle properties ;

  try {
      properties = numberingConfigLoader.getPropertyResourceBundle(AlcNumberingConfig.SPECIFIC_FORMAT_DEFAULT_FILE);

      for (Enumeration e = properties.getKeys(); e.hasMoreElements() ;) {
        key  = (String)e.nextElement();

        number = null;
        if (key.startsWith("cnp_")) {
          // search country number after "cnp_"
          number = key.substring(4);
        }
        if (number != null && number.length() > 0 && number.length() <= AlcNumberingConfig.MAX_COUNTRY_NUMBER_LENGTH) {
          countryNumber = null;
          countryCode = null;
          try {
            // Parsing drops leading zeros, so "cnp_049" looks up "49"; a non-numeric suffix throws
            // NumberFormatException and is treated as an unknown country.
            countryNumber = Integer.valueOf(number);
            countryCode = getCountryCodeFromNumber( countryNumber.toString());
          } catch (NumberFormatException ex) {
            countryCode = null;
          }

          // A number with no primary dialing rule is logged and ignored.
          if (countryCode != null) {
            value = properties.getString(key);
            if (value.length() > 0) {
              // Values match case-insensitively: true, on or 1 store true; false, off or 0 store
              // false; anything else is logged and stores nothing, and an empty value is skipped
              // silently.
              if (value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("on") == 0 || value.compareToIgnoreCase("1") == 0 ) {
                if (logger.isDebugEnabled())
                  logger.debug("Activating specific format for "+getCountryName(countryCode));
                specificFormatByCountryNumber.put(countryNumber, new Boolean(true));
              } else if (value.compareToIgnoreCase("false") == 0 || value.compareToIgnoreCase("off") == 0 || value.compareToIgnoreCase("0") == 0) {
                if (logger.isDebugEnabled())
                  logger.debug("Desactivating specific format for "+getCountryName(countryCode));
                specificFormatByCountryNumber.put(countryNumber, new Boolean(false));
              } else {
                if (logger.isDebugEnabled()) {
                  logger.debug("Invalid value for property 'cnp_"+countryNumber+"' : "+value);
                }
              }
            }
          } else if (logger.isDebugEnabled()) {
            logger.debug("Invalid property 'cnp_"+number+"'");
          }
        }
      } // for
  }catch(Exception e) {
    logger.error("Exception : " + e);
    retcode = false;
  }
  return(retcode);
}
/*----------------------------------------------------------------------------------------------*/

public boolean isSpecificFormatActiveForCountry(String countryNumber) {

  // Defaults to true, so a country without a switch, or a non-numeric argument, counts as active;
  // "033" parses to 33 and reads the entry stored for cnp_33.
  boolean retcode = true;
  try {
    countryNumber = String.valueOf(Integer.parseInt(countryNumber)); // raise exception if not an interger
    Boolean b=(Boolean)specificFormatByCountryNumber.get(new Integer(countryNumber));
    if (b != null) {
      retcode = b.booleanValue();
    }
  } catch (NumberFormatException e) {
  }
  return(retcode);
}
/*----------------------------------------------------------------------------------------------*/
public String getDefaultPattern(String countryCode) {
  String rc = null;

  // Unlike the rule getters, any non-empty string is looked up; null or empty returns null.
  if (countryCode != null && countryCode.length() != 0) {
    rc = (String)maskByCountryCode.get(countryCode);
  }

  return(rc);
} // getDefaultPattern

/*----------------------------------------------------------------------------------------------*/
public String[] getCountryList() {

  // Returns the field itself, which is null if dialing rules failed to load.
  return(countryList);
  } // getCountryList
/*----------------------------------------------------------------------------------------------*/
public String getCountryCodeFromName(String name) {
  String code = null;

  if (name != null && name.length() != 0) {
    // Exact, case-sensitive match against the name field of the rules.
    code = (String)countryCodeByName.get(name);
    }

  return(code);
  } // getCountryCodeFromName
/*----------------------------------------------------------------------------------------------*/
public String getCountryCodeFromNumber(String number) {
  String code = null;

  if (number != null && number.length() != 0) {
    // Only primary rules are reachable, and the text must match exactly, so "049" finds nothing
    // where "49" can.
    code = (String)countryCodeByNumber.get(number);
    }

  return(code);
  } // getCountryCodeFromNumber
/*----------------------------------------------------------------------------------------------*/
public String getCountryName(String countryCode) {
  String name = null;

  // The two-character guard rejects null and other lengths before the case-sensitive lookup.
  if (countryCode != null && countryCode.length() == 2) {
    AlcCountryRuleItem object = (AlcCountryRuleItem) ruleByCountryCode.get(countryCode) ;
    if (object != null) {
      name = object.getCountryName();
    }
  } // if

  return(name);
  } // getCountryName
/*----------------------------------------------------------------------------------------------*/
public String getCountryNumber(String countryCode) {
  String number = null;

  if (countryCode != null && countryCode.length() == 2) {
    AlcCountryRuleItem object = (AlcCountryRuleItem) ruleByCountryCode.get(countryCode) ;
    if (object != null) {
      number = object.getCountryNumber();
    }
  } // if

  return(number);
  } // getCountryNumber
/*----------------------------------------------------------------------------------------------*/
public boolean validCountryCode(String countryCode) {
  boolean retcode = false;

  // True only for a two-character code present as a dialing-rules key.
  if (countryCode != null && countryCode.length() == 2) {
    retcode = (ruleByCountryCode.get(countryCode) != null);
  } // if

  return(retcode);
  } // validCountryCode
/*----------------------------------------------------------------------------------------------*/
public AlcCountryRuleItem getCountryRule(String countryCode) {
  AlcCountryRuleItem object = null;

  if (countryCode != null && countryCode.length() == 2) {
    object = (AlcCountryRuleItem) ruleByCountryCode.get(countryCode) ;
  }
  return(object);
  } // getCountryRule
/*----------------------------------------------------------------------------------------------*/
/**
 * Returns the country number from the phone number.
 * The input parameter must not have any international or national prefix.
 * The function tries to match the leading digits (up to MAX_COUNTRY_NUMBER_LENGTH + 1) with international codes.
 *
 * @param number phone number to analyse
 * @return country number if found otherwise null
 */
public String extractCountryNumber(String number) {
  String  key = null;
  boolean found = false;

  if (number != null) {
    // Tries prefixes from the shortest and returns the first hit: for "4930123", "4" misses and
    // "49" hits, so "49" is returned even if a longer prefix would also match; at most four digits
    // are tried.
    for (int j=0; !found && j < number.length() &&  j <= AlcNumberingConfig.MAX_COUNTRY_NUMBER_LENGTH; j++) {
      if (countryCodeByNumber.get(number.substring(0,j+1)) != null) {
        found = true;
        key   = number.substring(0,j+1);
      }
    }
  }
  return(key);
  } // extractCountryNumber
}
