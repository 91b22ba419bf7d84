package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.util.List;

/**
 * NumberingRules is a Singleton which contains all services to manage E164
 * numbers or 'local' numbers in or from a given or deduced country.
 * <p>
 * The possible operations are:
 * <ul>
 * <li>Check/validate a phone number</li>
 * <li>Transform a phone number in local number (format used by final user)</li>
 * <li>Transform a phone number in E164 compliant format</li>
 * <li>Transform a E164 number in national or local number (using country name)
 * </li>
 * </ul>
 * </p>
 */
@SuppressWarnings({ "rawtypes" })
public final class AlcNumberingRules {
	/** Logger Singleton Instance */
	static Logger logger = Logger.getLogger(AlcNumberingRules.class.getName());

	// The singleton instance of this class

	private static AlcNumberingRules instance = null;
	/** Configuration data */
	private static AlcNumberingConfig config;

	/** Number Separators Characters */
	private static final String NUMBER_SEPARATORS = " ()-.";

	/** SpecialCharacters */
	private static final String SPECIAL_CHARS = "*#";

	// **********************************************************************
	//
	// P U B L I C R E G I O N
	// 
	// **********************************************************************

	/**
	 * Private constructor : please make use of the getInstance() static method
	 * to get the instance of the Singleton object
	 * 
	 * @see #getInstance()
	 */
	private AlcNumberingRules() {
		if (logger.isDebugEnabled()) {
			logger.debug("AlcNumberingRules()");
		}
		// The configuration sits in a static field set when the singleton is first built.
		config = AlcNumberingConfig.getInstance();
	}

	/**
	 * Returns the single Instance of the AlcNumberingRules
	 * 
	 * @return AlcNumberingRules
	 */
	public synchronized static AlcNumberingRules getInstance() {
		// Synchronized so concurrent first calls build only one instance.
		if (instance == null) {
			instance = new AlcNumberingRules();
		}
		return instance;
	}

	// --------------------------------
	//
	// Access to the ALCNumberingConfig
	//
	// --------------------------------

	/**
	 * Gets the list of country's names
	 * 
	 * @return The list of country's names in a alphabetically ordered
	 */
	public String[] getCountryList() {
		return config.getCountryList();
	}

	/**
	 * Sears the country's code (E164) for a given country's name
	 * 
	 * @param countryName
	 *            The name of the country
	 * @return The country code (E164) or <b>null</b> if no country code is
	 *         found for that country name
	 */
	public String getCountryCode(final String countryName) {
		return config.getCountryCodeFromName(countryName);
	}

	/**
	 * Sears the country's name for a given country's code (E164)
	 * 
	 * @param countryCode
	 *            The MCC (E212) of the country
	 * @return The name of the country
	 */
	public String getCountryName(final String countryCode) {
		return config.getCountryName(countryCode);
	}

	// -------------------------------
	//
	// Country : Canonical/Trunk Types
	//
	// -------------------------------


	/**
	 * Creates a new Canonical Number according to the rules given in paramater.
	 * If there is no rule for the given country the strPhoneNumber parameter is
	 * returned without treatment excepted for the strPhoneNumber starting with
	 * '+', in that case, the canonical number is formated as to be readable
	 * according to the specified pattern.
	 * 
	 * <p>
	 * The possible patterns are
	 * <ul>
	 * <li><b>C</b> : the character C is replaced by the country number.</li>
	 * <li><b>A</b> : the character A is replaced by the area code.</li>
	 * <li><b>a</b> : the character a is replaced by the area code if this area
	 * code is different to the trunk prefix
	 * <li>
	 * <li><b>x</b> : the character x is replaced by the rest of the number.</li>
	 * <li>other char : all other chars than C, A, a or x are copied in the
	 * result.</li>
	 * </ul>
	 * </p>
	 * 
	 * <p>
	 * If the parameter pattern is null, the default pattern for the country is
	 * used if defined
	 * </p>
	 * 
	 * @param dialPlan
	 *            the dial plan
	 * @param phoneNumber
	 *            The phone dialedNumber (can be in extension format)
	 * @param pattern
	 *            The pattern to use to format the number
	 * @return The phone dialedNumber corresponding to the given parameters
	 * @exception IllegalArgumentException
	 *                Thrown if a parameter is null or empty string.
	 */
	public String makeCanonicalNumber(final AlcDialRulesItem dialPlan, final String phoneNumber, final String pattern)
			throws IllegalArgumentException {
		return makeCanonicalNumber(dialPlan, phoneNumber, pattern, false);
	}

	/**
	 * Creates a new Canonical Number according to the rules given in parameter.
	 * if there is no rule for the given country the strPhoneNumber parameter is
	 * returned without treatment excepted for the strPhoneNumber starting with
	 * '+', in that case, the canonical number is formated as to be readable
	 * according to the specified pattern.
	 * 
	 * <p>
	 * The possible patterns are
	 * <ul>
	 * <li><b>C</b> : the character C is replaced by the country number.</li>
	 * <li><b>A</b> : the character A is replaced by the area code.</li>
	 * <li><b>a</b> : the character a is replaced by the area code if this area
	 * code is different to the trunk prefix
	 * <li>
	 * <li><b>x</b> : the character x is replaced by the rest of the number.</li>
	 * <li>other char : all other chars than C, A, a or x are copied in the
	 * result.</li>
	 * </ul>
	 * </p>
	 * 
	 * <p>
	 * If the parameter pattern is null, the default pattern for the country is
	 * used if defined
	 * </p>
	 * 
	 * @param dialPlan
	 *            the dial plan
	 * @param phoneNumber
	 *            The phone dialedNumber (can be in extension format)
	 * @param pattern
	 *            The pattern to use to format the number
	 * @param fromIncomingCall
	 *            true if the called number is decoded from an incoming call
	 * @return The phone dialedNumber corresponding to the given parameters or
	 *         <b>null</b> if an error occurs
	 * @exception IllegalArgumentException
	 *                Thrown if a parameter is null or empty string.
	 */
	public String makeCanonicalNumber(final AlcDialRulesItem dialPlan, final String phoneNumber, final String pattern, final boolean fromIncomingCall)
			throws IllegalArgumentException {

		final String nullDialRules = "'myAlcDialRulesItem' parameter can not be null";
		final String nullPhoneNumber = "'strPhoneNumber' parameter can not be null";
		final String emptyPhoneNumber = "'strPhoneNumber' parameter can not be empty";

		if (dialPlan == null) {
			throw new IllegalArgumentException(nullDialRules);
		}
		if (phoneNumber == null) {
			throw new IllegalArgumentException(nullPhoneNumber);
		}
		if (phoneNumber.length() == 0) {
			throw new IllegalArgumentException(emptyPhoneNumber);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("MakeCanonicalNumber with : " + phoneNumber);
		}
		String phoneNumberToConvert;

		// From an incoming call an extension prefix must be configured, otherwise the result is
		// null. A leading prefix is stripped; other numbers pass unchanged.
		if (fromIncomingCall) {
			if (dialPlan.getExtPrefix() != null && dialPlan.getExtPrefix().length() > 0) {
				if (phoneNumber.startsWith(dialPlan.getExtPrefix())) {
					phoneNumberToConvert = phoneNumber.substring(dialPlan.getExtPrefix().length());
				} else {
					phoneNumberToConvert = phoneNumber;
				}
			} else {
				// No extension prefix defined
				return null;
			}
		} else {
			phoneNumberToConvert = phoneNumber;
		}
		// Set to 1 once the number is known to be in national form. Only then can a number without
		// '+' get the default canonical form when the country has no CNP.
		int nationalPlus = 0;
		AlcDialRulesItem dialRules = dialPlan;
		try {

			String validatedPhoneNumber = validNumber(phoneNumberToConvert);
			// Read from the first parenthesised part; for '+' numbers this is the one validNumber
			// inserts.
			String areaCode = extractAreaCodeOrNatPrefix2(validatedPhoneNumber);

			String canonicalCountryNumber = null;
			String subscriberNumber;
			if (validatedPhoneNumber.charAt(0) != '+') {
				/* Check is number contains unauthorised character. */
				StringBuffer auxNumber = new StringBuffer(30);

				int segment;
				// Only the part before a '|' is checked and kept; anything after it is left out of
				// the subscriber digits.
				int index = validatedPhoneNumber.indexOf('|');

				if (index == -1) {
					segment = validatedPhoneNumber.length();
				} else {
					segment = index;
				}

				boolean notValid = true;

				// notValid stays true while each character is a digit or one of NUMBER_SEPARATORS.
				// The first other character stops the scan and the call throws.
				for (int i = 0; i < segment && notValid; i++) {
					if (Character.isDigit(validatedPhoneNumber.charAt(i))) {
						auxNumber.append(validatedPhoneNumber.charAt(i));
					} else if (NUMBER_SEPARATORS.indexOf(validatedPhoneNumber.charAt(i)) == -1) {
						notValid = false;
					}
				}
				if (!notValid) {
					if (logger.isDebugEnabled()) {
						logger.debug("MakeCanonical : wrong character in number : " + validatedPhoneNumber);
					}
					// This exception is not caught below, so callers get it instead of a null
					// result.
					throw new IllegalArgumentException("'strPhoneNumber' parameter is not a phone number");
				}

				String countryCode = null;

				countryCode = dialRules.getCountryId();
				subscriberNumber = auxNumber.toString();

				AlcCountryRuleItem rule = config.getCountryRule(countryCode);

				String intPfx = rule.getInternatPfx();
				// The length test counts the raw input, separators included, not just the digits.
				boolean isLocalPhoneNumber = isLocalNumber(dialRules, phoneNumberToConvert);

				if (isLocalPhoneNumber) {
					// With an international prefix, the digits after it are split into a country
					// number and the rest. With prefix "00", digits "0033123456789" and a country
					// number "33" whose long distance prefix is "0", the subscriber becomes
					// "0123456789".
					if (phoneNumberToConvert.startsWith(intPfx)) {
						int lgth = intPfx.length();

						String countryNumber = config.extractCountryNumber(auxNumber.substring(lgth));
						countryCode = config.getCountryCodeFromNumber(countryNumber);
						if (countryCode != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("International number detected : '" + auxNumber + "' with CountryCode '" + countryCode + "'");
							}
							subscriberNumber = config.getCountryRule(countryCode).getLongDistPrefix() + auxNumber.substring(countryNumber.length() + lgth);

							// The caller's plan is replaced by a bare plan for the detected
							// country. The later local and exception checks and the CNP formatting
							// then use that country.
							dialRules = new AlcDialRulesItem(countryCode, "", 0, "", 0, "");
							nationalPlus = 1;
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("International number detected but no country code was found '" + phoneNumberToConvert + "'");
							}
							// Keep the country of the dial rules
							countryCode = dialRules.getCountryId();
						}

					} else {
						String longDistPfx = rule.getLongDistPrefix();

						if (longDistPfx.length() != 0) {
							if (phoneNumberToConvert.startsWith(longDistPfx)) {
								nationalPlus = 1;
								if (logger.isDebugEnabled()) {
									logger.debug("National number detected '" + phoneNumberToConvert + "'");
								}
							}

						} else {
							String locRule = rule.getLocalRule();
							String longRule = rule.getLongDistRule();
							// With no long distance prefix, a number counts as national when the
							// long distance rule is empty and the local rule is "G", or when both
							// rules are equal.
							if ((longRule.compareTo("") == 0 && locRule.compareTo("G") == 0) || longRule.compareTo(locRule) == 0) {
								nationalPlus = 1;
								if (logger.isDebugEnabled()) {
									logger.debug("There is no difference between local and national phone number format'" + phoneNumberToConvert + "'");
								}
							}
						}
					}
				}
				canonicalCountryNumber = countryCode;
			} else {
				// For a '+' number the country number is the digit run after '+'. If the number is
				// all digits, or the run is not a known country number, the configuration splits
				// the digits instead.
				String countryNumber = extractCountryNumber2(validatedPhoneNumber);
				if (countryNumber == null) {
					countryNumber = config.extractCountryNumber(validatedPhoneNumber.substring(1));
				} else {
					if (config.getCountryCodeFromNumber(countryNumber) == null) {
						countryNumber = config.extractCountryNumber(countryNumber);
					}
				}

				canonicalCountryNumber = config.getCountryCodeFromNumber(countryNumber);
				if (canonicalCountryNumber == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("No country code found for country number '" + countryNumber + "'");
					}
					// An unknown country number makes the original input, extension prefix
					// included, the result.
					subscriberNumber = phoneNumber;
				} else {
					subscriberNumber = "";
					// Starts past '+' and the country digits and keeps every later digit, the area
					// code included.
					int i = countryNumber.length() + 1;

					while (i < validatedPhoneNumber.length()) {
						subscriberNumber = Character.isDigit(validatedPhoneNumber.charAt(i)) ? subscriberNumber + validatedPhoneNumber.charAt(i) : subscriberNumber;
						i++;
					}
					dialRules = new AlcDialRulesItem(canonicalCountryNumber, "", 0, "", 0, "");
					AlcCountryRuleItem rule = config.getCountryRule(canonicalCountryNumber);
					AlcDialable dialable;
					dialable = AlcDialableManager.getInstance().getDialable(countryNumber);
					// The subscriber digits are turned into the long distance dialable form of
					// that country, with an empty area code.
					subscriberNumber = dialable.makeLongDistDialableNumber(new StringBuffer(), new StringBuffer(subscriberNumber), rule, dialRules).toString();
					nationalPlus = 1;
				}

			}
			// Format subscriberNumber
			if (canonicalCountryNumber != null) {
				AlcCNP cnp = AlcCNPManager.getInstance().getCNP(canonicalCountryNumber);

				// Local or exception numbers given without '+' and without the extension prefix
				// are left as they are. An empty extension prefix matches every number, so then
				// this branch is never taken.
				if ((dialRules.isLocalNumber2(subscriberNumber) || dialRules.isExceptionNumber2(subscriberNumber))
						&& (!subscriberNumber.startsWith(dialRules.getExtPrefix()) && validatedPhoneNumber.charAt(0) != '+')) {
					// No need to translate
					if (logger.isDebugEnabled()) {
						logger.debug("Nothing to do for" + subscriberNumber);
					}

				} else {
					if (cnp == null) {

						if (logger.isDebugEnabled()) {
							logger.debug("No special format defined for country " + canonicalCountryNumber);
						}
						if (validatedPhoneNumber.charAt(0) == '+') {

							subscriberNumber = generateDefaultCanonicalNumber2(subscriberNumber, canonicalCountryNumber, areaCode);
						} else {
							// Without a CNP, a number not starting with '+' is only made canonical
							// when known to be national; otherwise the bare digits are returned.
							if (nationalPlus == 1) {
								subscriberNumber = generateDefaultCanonicalNumber2(subscriberNumber, canonicalCountryNumber, null);
							} else {
								if (logger.isDebugEnabled()) {
									logger.debug("Can't translate to a canonical phone number : we don't known if '" + subscriberNumber
											+ "' is a local or national phone number");
								}
							}

						}

					} else {
						subscriberNumber = cnp.wsp_Country_MakeCanonicalNumber(subscriberNumber, dialRules);
					}
				}
			} else {
				// No canonical code : use validated string as canonical string
				subscriberNumber = validatedPhoneNumber;
			}
			// charAt(0) on an empty result throws IndexOutOfBoundsException, which the catch below
			// turns into null.
			if (subscriberNumber == null) {
				return subscriberNumber;
			} else if (subscriberNumber.charAt(0) == '+') {
				// Format
				subscriberNumber = formatCanonicalNumber2(subscriberNumber, pattern);
			}
			return subscriberNumber;
		} catch (IndexOutOfBoundsException e) {
			logger.error("Internal error : " + e + " - DialRules = '" + dialRules + "',  PhoneNumber = '" + phoneNumberToConvert + "', Pattern = '" + pattern + "'", e);
			return null;
		} catch (NullPointerException e) {
			logger.error("Internal error : " + e + " - DialRules = '" + dialRules + "',  PhoneNumber = '" + phoneNumberToConvert + "', Pattern = '" + pattern + "'", e);
			return null;
		}
	}

	/**
	 * Creates a new GSM conform Canonical Number according to the rules given
	 * in parameter.
	 * 
	 * <p>
	 * The number is first made canonical with the default pattern of the
	 * country; if it starts with '+', the separators are removed and the area
	 * code is dropped when it equals the long distance prefix.
	 * </p>
	 * 
	 * @param dialPlan
	 *            the dial plan
	 * @param phoneNumber
	 *            The phone dialedNumber (can be in extension format)
	 * @param fromIncomingCall
	 *            true if the called number is decoded from an incoming call
	 * @return The phone dialedNumber corresponding to the given parameters or
	 *         <b>null</b> if an error occurs
	 * @exception IllegalArgumentException
	 *                Thrown if a parameter is null or empty string.
	 */
	public String makeGSMCanonicalNumber(final AlcDialRulesItem dialPlan, final String phoneNumber, final boolean fromIncomingCall)
			throws IllegalArgumentException {
		String result;
		result = makeCanonicalNumber(dialPlan, phoneNumber, null, fromIncomingCall);
		if (result != null) {
			// Only a '+' result that still holds "(" and ")" after pattern formatting is reduced
			// to GSM form; a default pattern that drops them leaves the formatted result.
			if (result.charAt(0) == '+') {
				return formatToGSMCanonicalNumber2(result);
			}
		}
		return result;
	}
	// ---------------------
	//
	// Access to CNP package
	//
	// ---------------------

	/**
	 * Creates a dialedNumber from a E164/E212 compliant dialedNumber. The
	 * dialedNumber is not formated according to any country. This method is
	 * only usefull to prepare a dialedNumber to be sent to outband interface
	 * not necessarily country dependent.
	 * 
	 * @param dialPlan
	 *            the dial plan
	 * @param strPhoneNumber
	 *            the dialedNumber to translate can be canonical or non
	 *            canonical
	 * @return The dialedNumber without formatting or <b>null</b> if an error
	 *         occurs
	 * @exception IllegalArgumentException
	 *                Thrown if a parameter is null or empty string.
	 */
	public String makePhoneNumber(final AlcDialRulesItem dialPlan, String strPhoneNumber) throws IllegalArgumentException {
		String result = null;
		boolean containsSpecialCharacter = false;
		// Check parameters
		if (dialPlan == null) {
			throw new IllegalArgumentException("'myAlcDialRulesItem' parameter can not be null");
		}
		if (strPhoneNumber == null) {
			throw new IllegalArgumentException("'strPhoneNumber' parameter can not be null");
		}
		if (strPhoneNumber.length() == 0) {
			throw new IllegalArgumentException("'strPhoneNumber' parameter can not be empty");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("makePhoneNumber with : " + strPhoneNumber);
		}
		String strPrefix = dialPlan.getExtPrefix();
		boolean prefixRequired;
		// The extension prefix is later forced onto the result when the input carried it or
		// started with '+'.
		if (!(strPrefix.length() == 0)) {
			if ((!strPhoneNumber.startsWith(strPrefix)) && (!strPhoneNumber.startsWith("+"))) {
				prefixRequired = false;
			} else {
				prefixRequired = true;
			}
		} else {
			prefixRequired = false;
		}
		try {
			// With no extension prefix, numbers not starting with '+' are only filtered by
			// checkPhoneNumber2, not converted.
			if (strPrefix.length() == 0) {
				strPhoneNumber = strPhoneNumber.trim();
				if (!strPhoneNumber.startsWith("+")) {
					return checkPhoneNumber2(strPhoneNumber);
				}
			}
			if (strPhoneNumber.charAt(0) != '+') {

				// Check if the number contains special characters
				containsSpecialCharacter = false;
				// Only numbers without '+' are scanned; the loop stops at the first '*' or '#'.
				for (int i = 0; i < strPhoneNumber.length() && !containsSpecialCharacter; i++) {
					if (SPECIAL_CHARS.indexOf(strPhoneNumber.charAt(i)) != -1) {
						// This character is a special one
						containsSpecialCharacter = true;
					} else {
						containsSpecialCharacter = false;
					}
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("containsSpecialCharacter : " + containsSpecialCharacter);
			}

			String newNumber = null;
			// Numbers containing '*' or '#' skip canonical conversion and keep those characters.
			if (!containsSpecialCharacter) {
				// The number does not contain any special char.
				// Check if the number is compliant
				String newCanonical = makeCanonicalNumber(dialPlan, strPhoneNumber, null);
				if (newCanonical != null) {
					newNumber = makeDialableNumber2(dialPlan, newCanonical);
				}
			} else {
				// the string contains special characters
				newNumber = checkPhoneNumber2(strPhoneNumber);
			}

			if (newNumber != null) {
				// A result at least as long as a local number and not an exception always gets the
				// extension prefix prepended. Otherwise the prefix is added only when required and
				// missing.
				if (this.isLocalNumber(dialPlan, newNumber)) {
					// it's local
					result = dialPlan.getExtPrefix() + newNumber;
				} else {
					if (prefixRequired == true) {
						if (!newNumber.startsWith(dialPlan.getExtPrefix())) {
							result = dialPlan.getExtPrefix() + newNumber;
						} else {
							result = newNumber;
						}
					} else {
						result = newNumber;
					}
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// On these failures the result stays null.
			logger.error("Internal error : " + e + " - DialRules = '" + dialPlan + "',  PhoneNumber = '" + strPhoneNumber + "'", e);
		} catch (NullPointerException e) {
			logger.error("Internal error : " + e + " - DialRules = '" + dialPlan + "',  PhoneNumber = '" + strPhoneNumber + "'", e);
		}
		return result;
	}

	/**
	 * Creates a CLID from a E164/E212 compliant dialedNumber, according to a
	 * given profile.
	 * 
	 * @param dialPlan
	 *            Dialplan
	 * @param strPhoneNumber
	 *            The canonical phone dialedNumber
	 * @return The corresponding CLID
	 * @exception IllegalArgumentException
	 *                Thrown if a parameter is null or empty string.
	 */
	public AlcClid makeClid(final AlcDialRulesItem dialPlan, final String strPhoneNumber) throws IllegalArgumentException {
		final String nullDialRules = "'myAlcDialRulesItem' parameter can not be null";
		final String nullPhoneNumber = "'strPhoneNumber' parameter can not be null";
		final String emptyPhoneNumber = "'strPhoneNumber' parameter can not be empty";
		// Check parameters
		if (dialPlan == null) {
			throw new IllegalArgumentException(nullDialRules);
		}
		if (strPhoneNumber == null) {
			throw new IllegalArgumentException(nullPhoneNumber);
		}
		if (strPhoneNumber.length() == 0) {
			throw new IllegalArgumentException(emptyPhoneNumber);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("makeClid with : " + strPhoneNumber);
		}

		// validate number
		String validatedString = makeCanonicalNumber(dialPlan, strPhoneNumber, null);
		if (validatedString != null) {

			// A result without '+' is taken as a private number and used unchanged.
			if (validatedString.charAt(0) != '+') {
				return new AlcClid(validatedString, AlcEnumOrigin.PRIVATE);
			}
			String countryNumber = extractCountryNumber2(validatedString);
			String areaCode = extractAreaCodeOrNatPrefix2(validatedString);
			String mycountryNumber;
			String mycountryLongDistPrefix;
			String clidDigits = "";
			String extension;
			extension = extractExtension2(validatedString);
			AlcEnumOrigin origin;

			// Both a country number and an extension are needed, otherwise null is returned.
			if (countryNumber != null && extension != null) {
				// Get universal country number
				mycountryNumber = config.getCountryNumber(dialPlan.getCountryId());

				// Get country long distance prefix
				mycountryLongDistPrefix = config.getCountryRule(dialPlan.getCountryId()).getLongDistPrefix();
				// In the same country, an area code equal to the long distance prefix, or
				// different from the plan's area code, gives NATIONAL; only the latter keeps the
				// area code in the digits. The plan's own area code gives PUBLIC with the
				// extension alone.
				if (mycountryNumber.compareTo(countryNumber) == 0) {
					// Same country
					if (areaCode != null) {
						if (areaCode.compareTo(mycountryLongDistPrefix) == 0) {
							// National call
							origin = AlcEnumOrigin.NATIONAL;
						} else {
							// National call but in e164
							if (areaCode.compareTo(dialPlan.getAreaCode()) != 0) {
								clidDigits += areaCode;
								origin = AlcEnumOrigin.NATIONAL;
							} else {
								// Same area code
								origin = AlcEnumOrigin.PUBLIC;
							}
						}
					} else {
						origin = AlcEnumOrigin.NATIONAL;
					}
					clidDigits += extension;
				} else {
					// International call
					origin = AlcEnumOrigin.INTERNATIONAL;
					// International digits are country number, area code and extension. The area
					// code is dropped only when it equals the long distance prefix of the plan's
					// country, so "+44 (20) 79460000" gives "442079460000".
					if (areaCode != null) {
						if ((mycountryLongDistPrefix != null) && (mycountryLongDistPrefix.length() > 0)) {
							if (areaCode.compareTo(mycountryLongDistPrefix) != 0) {
								countryNumber += areaCode;
							}
						} else {
							countryNumber += areaCode;
						}
					}
					clidDigits = countryNumber + extension;
				}
				return new AlcClid(clidDigits, origin);
			}
		}
		return null;
	}

	// **********************************************************************
	//
	// P R I V A T E R E G I O N
	// 
	// **********************************************************************

	/**
	 * Checks whether the number is at least as long as a local number and is
	 * not an exception number of the dial plan.
	 * 
	 * @param phoneNumber
	 *            a dialedNumber
	 * @return true if the number is local
	 */
	private boolean isLocalNumber(final AlcDialRulesItem dialPlan, final String phoneNumber) {

		// A null plan makes every number non-local.
		return dialPlan != null && ((phoneNumber.length() >= dialPlan.getLocalNbLength()) && !dialPlan.isExceptionNumber2(phoneNumber));
	}

	/**
	 * This method takes a canonical dialedNumber and returns the dialable
	 * dialedNumber according to country --- Don't use directly
	 * 
	 * @param strPhoneNumber
	 *            phoneNumber is a canonical phone dialedNumber
	 * @return the dialable format
	 */
	private String makeDialableNumber2(final AlcDialRulesItem dialPlan, final String strPhoneNumber) {
		String countryCode = dialPlan.getCountryId();
		List areaCodesList = dialPlan.getAreaCodesList();
		if (logger.isDebugEnabled()) {
			logger.debug("makeDialableNumber('" + countryCode + "', '" + areaCodesList + "', '" + strPhoneNumber + "')");
		}
		StringBuffer phoneNumber = new StringBuffer(30);
		AlcCountryRuleItem rule;
		int i;
		String newNumber;

		rule = config.getCountryRule(countryCode);
		if (rule != null) {
			boolean separatorsDetected;
			StringBuffer countryNumber = new StringBuffer(5);
			StringBuffer areaCode = new StringBuffer(5);
			StringBuffer number = new StringBuffer(20);
			int length = strPhoneNumber.length();
			// Numbers not starting with '+' or a space are returned unchanged.
			if ((strPhoneNumber.charAt(0) != '+') && (strPhoneNumber.charAt(0) != ' ')) {
				phoneNumber.append(strPhoneNumber); // Copy strPhoneNumber in
				// buffer
				newNumber = phoneNumber.toString();
			} else {
				// looking for the countryNumber
				for (i = 1; !Character.isDigit(strPhoneNumber.charAt(i)) && i < 30 && i < length; i++) {
					// Skip all separators until next digit
				}

				separatorsDetected = false;
				while (separatorsDetected == false && i < 30 && i < length) {
					if (!Character.isDigit(strPhoneNumber.charAt(i))) {
						separatorsDetected = true;
					} else {
						countryNumber.append(strPhoneNumber.charAt(i));
					}
					i++;
				}

				// looking for the prefix
				separatorsDetected = false;
				while (separatorsDetected == false && i < 30 && i < length) {
					if (Character.isDigit(strPhoneNumber.charAt(i))) {
						separatorsDetected = true;
					} else {
						i++;
						// Skip all separators until next digit
					}
				}
				// The area code is read only when both parentheses are present. Otherwise it stays
				// empty and all remaining digits go into number.
				if ((strPhoneNumber.indexOf('(') != -1) && (strPhoneNumber.indexOf(')') != -1)) {
					// Prefix
					separatorsDetected = false;
					while (separatorsDetected == false && i < 30 && i < length) {
						if (Character.isDigit(strPhoneNumber.charAt(i))) {
							areaCode.append(strPhoneNumber.charAt(i));
							i++;
						} else {
							separatorsDetected = true;
						}
					}
					// Je passe les caracteres non numerik
					separatorsDetected = false;
					while (separatorsDetected == false && i < 30 && i < length) {
						if (Character.isDigit(strPhoneNumber.charAt(i))) {
							separatorsDetected = true;
						} else {
							i++;
						}
					}
				}

				// Parsing stops at index 30, so a number of 30 or more characters ends with i at
				// 30 and yields null; so does one with no subscriber digits.
				while (i < 30 && i < length) {
					if (Character.isDigit(strPhoneNumber.charAt(i))) {
						number.append(strPhoneNumber.charAt(i));
					}
					i++;
				} // Now look if number is local or international
				if (logger.isDebugEnabled()) {
					logger.debug("Country : '" + countryNumber + "', Area/Nat Pfx : '" + areaCode + "', Number : '" + number + "'");
				}

				AlcDialable dialable = AlcDialableManager.getInstance().getDialable(rule.getCountryNumber());

				if ((i < 30) && (number.length() != 0)) {
					// A country number different from the plan's country gives the international
					// form. Otherwise the call is local only when the area code is in the plan's
					// area code list.
					if (rule.getCountryNumber().compareTo(countryNumber.toString()) != 0) {
						// international call
						if (logger.isDebugEnabled()) {
							logger.debug("AlcNumberingRules : makePhoneNumber International");
						}

						phoneNumber = dialable.makeInternationalDialableNumber(countryNumber, areaCode, number, rule);
					} else {
						// Search if this is a locale call
						if (!(areaCodesList.contains(areaCode.toString()))) {
							// long distance
							if (logger.isDebugEnabled()) {
								logger.debug("AlcNumberingRules : makePhoneNumber Long Distance");
							}

							phoneNumber = dialable.makeLongDistDialableNumber(areaCode, number, rule, dialPlan);
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("AlcNumberingRules : makePhoneNumber locale");
							}

							phoneNumber = dialable.makeLocalDialableNumber(areaCode, number, rule, dialPlan);
						}
					}
					// Returns the phonenumber
					newNumber = phoneNumber.toString();

				} else {
					// number not compliant
					newNumber = null;
				}
			}
		} else {
			// No country rule for this country
			if (logger.isDebugEnabled()) {
				logger.debug("AlcNumberingRules:makePhoneNumber no rules defined for this country : " + countryCode);
			}
			// Without a country rule the canonical number is returned unchanged.
			newNumber = strPhoneNumber;

		}
		return newNumber;
	}

	/**
	 * Replaces a leading whitespace by '+' and, for a number beginning with
	 * '+', formats it as <code>+country (area) number</code>
	 * 
	 * @param strPhoneNumber
	 *            the dailedNumber
	 * @return the formatted dailedNumber
	 */
	private String validNumber(final String strPhoneNumber) {
		String phoneNumberToValidate = strPhoneNumber;
		String resultat;
		int valid;
		StringBuffer result;

		// format the dialedNumber with a whitespace after a countrycode
		// test if there is a '+' after a possible first whitespace

		if (phoneNumberToValidate.charAt(0) == ' ') {
			// A leading space is read as a '+', so " 33 1 2345" is handled like "+33 1 2345".
			phoneNumberToValidate = "+" + phoneNumberToValidate.substring(1);
		} else {
			phoneNumberToValidate = phoneNumberToValidate.intern();
		}

		resultat = phoneNumberToValidate.trim();

		int i = 0;
		int length = resultat.length();
		// format the country code and area code if the number begins with '+'
		if ((length > 1) && (resultat.charAt(i) == '+')) {
			// The number is rebuilt only when three digit groups are found. "+33-1-2345 6789"
			// becomes "+33 (1) 23456789", while "+33 1" or "+331234" keep their trimmed input.
			// After the area code only spaces are removed; other separators are kept.
			result = new StringBuffer(30);
			result.insert(0, '+');
			i++;
			valid = i;
			while (i < length && Character.isDigit(resultat.charAt(i))) {
				result.insert(valid, resultat.charAt(i));
				i++;
				valid++;
			}

			if (i < length) {
				// create a whitespace before the area code if we detect a separator
				while (i < length && (!Character.isDigit(resultat.charAt(i)))) {
					i++;
				}

				if (i < length) {
					result.insert(valid, ' ');
					result.insert(valid + 1, '(');
					int index = valid + 2;
					while (i < length && Character.isDigit(resultat.charAt(i))) {
						result.insert(index, resultat.charAt(i));
						i++;
						index++;
					}
					if (i < length) {
						// create a ) after the area code and a whitespace
						while ((i < length && (!Character.isDigit(resultat.charAt(i))))) {
							i++;
						}
						if (i < length) {
							result.insert(index, ')');
							result.insert(index + 1, ' ');
							if (logger.isDebugEnabled()) {
								logger.debug("ValidNumber CountryCode + AreaCode : " + result.toString());
							}
							while (i < resultat.length()) {
								if (resultat.charAt(i) != ' ') {
									result.append(resultat.charAt(i));
								}
								i++; // Process next characters
							}
							resultat = result.toString();
						}
					}
				}
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("validNumber before : " + strPhoneNumber + ", after : " + resultat);
		}

		return resultat;
	}

	/**
	 * Takes a phone dialedNumber and checks for the countrycode Format
	 * <code>+33 (1) 5678 90</code>, where 33 is the country code
	 * 
	 * @param strPhoneNumber
	 *            the phone dialedNumber
	 * @return the country code
	 */
	private String extractCountryNumber2(final String strPhoneNumber) {
		String number = null;
		String countryNumber;
		int i;

		if (logger.isDebugEnabled()) {
			logger.debug("extractCountryNumber('" + strPhoneNumber + "')");
		}

		// Check parameters
		if ((strPhoneNumber != null) && (strPhoneNumber.length() != 0) && (strPhoneNumber.charAt(0) == '+')) {
			// Initialize the country number
			countryNumber = "";

			// "+33 (1) 2345" gives "33", "+33" gives null because the digits reach the end, and "+
			// 33" gives an empty string.
			for (i = 1; i < strPhoneNumber.length() && strPhoneNumber.charAt(i) >= '0' && strPhoneNumber.charAt(i) <= '9'; i++) {
				countryNumber += strPhoneNumber.charAt(i);
			}

			if (i != strPhoneNumber.length()) // If we go until the end of the
				// string, then we didn't detect
				// a countryNumber
				number = countryNumber;

		}
		return number;
	}

	/**
	 * This method returns the area code or the national prefix.
	 * 
	 * @param number
	 *            phoneNumber is a phone dialedNumber
	 * @return the areaCode or trunks prefix (null if not found)
	 */
	private String extractAreaCodeOrNatPrefix2(final String number) {
		if (logger.isDebugEnabled()) {
			logger.debug("extractAreaCodeOrNatPrefix('" + number + "')");
		}

		String result = null;
		if (number != null && number.length() != 0) {
			int i;
			int j;
			i = number.indexOf('(');
			j = number.indexOf(')');
			// Uses the first '(' and the first ')'. The '(' must not be the first character and at
			// least one character must sit between them, so "+33 () 2" gives null.
			if ((i > 0) && (j > (i + 1))) {
				result = number.substring(i + 1, j);
			}
		}
		return result;
	}

	/**
	 * Returns the digits following the area code (or the first whitespace),
	 * or null if none are found.
	 */
	private String extractExtension2(final String number) {
		String extension;
		int i;

		if (logger.isDebugEnabled()) {
			logger.debug("extractExtension('" + number + "')");
		}
		if (number != null && number.length() != 0) {
			i = number.indexOf(')');
			if (i == -1) {
				i = number.indexOf(' ');
			}
			if (i != -1) {
				// Jump to next number
				i++;
				// Skips only characters below '0' (space, parentheses, '-', '.'), then gathers
				// every digit up to the end. So "+33 (1) 2345 6789" gives "23456789", "+33 2345"
				// gives "2345", and a number with neither ')' nor a space gives null.
				while (i < number.length() && (number.charAt(i) < '0' && number.charAt(i) <= '9')) {
					i++;
				}
				if (i < number.length()) {
					// Found a number (extension)
					extension = "";
					while (i < number.length()) {
						if (number.charAt(i) >= '0' && number.charAt(i) <= '9') {
							extension += number.charAt(i);
						}
						i++;
					}
					return extension;
				}
			}
		}
		return null;
	}

	/**
	 * This method can be use when there is no canonical number management. It
	 * builds a number in the format
	 * <code>+countryNumber (areaCode or national prefix) phoneNumber</code>,
	 * or <code>+countryNumber phoneNumber</code> when there is neither.
	 * 
	 * @param phoneNumber
	 *            the phone number
	 * @param countryCode
	 *            is the MCC E.212 of the phone number country
	 * @param areaCode
	 *            the area Code of the phone number
	 * @return the num phone dialedNumber
	 */
	private String generateDefaultCanonicalNumber2(final String phoneNumber, final String countryCode, final String areaCode) {
		String result = null;
		if (logger.isDebugEnabled()) {
			logger.debug("generateDefaultCanonicalNumber('" + phoneNumber + "', '" + countryCode + "', '" + areaCode + "')");
		}
		// null is returned when the phone number or country code is null, or when the country code
		// is not valid.
		if (phoneNumber != null && countryCode != null && config.validCountryCode(countryCode)) {
			AlcCountryRuleItem rule = config.getCountryRule(countryCode);
			String countryNumber = config.getCountryNumber(countryCode);
			String longDistPrefix = rule.getLongDistPrefix();
			String finalAreaCode;
			// The area code is kept only when the long distance rule contains 'F'; otherwise the
			// long distance prefix takes its place.
			if (rule.getLongDistRule().indexOf('F') == -1) {
				finalAreaCode = null;
			} else {
				finalAreaCode = areaCode;
			}
			String finalPhoneNumber = phoneNumber;
			if ((longDistPrefix != null) && (!longDistPrefix.isEmpty())) {
				if (phoneNumber.startsWith(longDistPrefix)) {
					finalPhoneNumber = phoneNumber.substring(longDistPrefix.length());
				}
				if ((finalAreaCode != null) && (!finalAreaCode.isEmpty()) && (finalAreaCode.startsWith(longDistPrefix))) {
					finalAreaCode = finalAreaCode.substring(longDistPrefix.length());
				}
			}
			if ((finalAreaCode != null) && (!finalAreaCode.isEmpty())) {
				if (finalPhoneNumber.startsWith(finalAreaCode)) {
					finalPhoneNumber = finalPhoneNumber.substring(finalAreaCode.length());
				}
			} else if ((longDistPrefix == null) || (longDistPrefix.isEmpty())) {
				finalAreaCode = null;
			} else {
				finalAreaCode = longDistPrefix;
			}
			// With country number "33" and long distance prefix "0", "0123456789" without 'F'
			// gives "+33 (0) 123456789". With 'F' and area "01" it gives "+33 (1) 23456789".
			if ((finalAreaCode != null) && (!finalAreaCode.isEmpty())) {
				result = "+" + countryNumber + " (" + finalAreaCode + ") " + finalPhoneNumber;
			} else {
				result = "+" + countryNumber + " " + finalPhoneNumber;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("generateDefaultCanonicalNumber result : '" + result + "'");
		}
		return result;
	}

	/**
	 * Formats a canonical number according to the given pattern, or to the
	 * default pattern of its country if the pattern is null.
	 * 
	 * @param phoneNumber
	 *            the canonical number
	 * @param pattern2
	 *            the pattern, may be null
	 * @return the formatted number, or the given number if it can't be
	 *         formatted
	 */

	private String formatCanonicalNumber2(final String phoneNumber, final String pattern2) {
		String pattern = pattern2;
		int i = 1;
		int j;
		int pos;
		if (logger.isDebugEnabled()) {
			logger.debug("formatCanonicalNumber('" + phoneNumber + "', '" + pattern + "')");
		}

		if ((phoneNumber.indexOf(')') == -1) || (phoneNumber.indexOf('(') == -1)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Can't apply pattern to number : '" + phoneNumber + "'");
			}
		} else {
			int currentPatternLength;
			try {

				// initialize var
				StringBuffer countryCode = new StringBuffer(5);
				StringBuffer areaCode = new StringBuffer(10);
				StringBuffer formattedNumber = new StringBuffer(300);
				// pos points past ") ", so the subscriber part must follow ')' after exactly one
				// character. The country code is read from index 1 up to the first space.
				pos = phoneNumber.indexOf(')') + 2;
				j = phoneNumber.indexOf('(') + 1;
				int number_length = phoneNumber.length();

				// If pattern is null, we take the default one
				if (pattern == null) {
					// With no pattern, the default is looked up by the trimmed text between '+'
					// and '(', and a missing default leaves the number unchanged.
					pattern = config.getDefaultPattern(phoneNumber.substring(1, j - 1).trim());
					if (pattern == null) {
						return phoneNumber;
					}
				}
				currentPatternLength = pattern.length();
				while (phoneNumber.charAt(i) != ' ') {

					countryCode.append(phoneNumber.charAt(i));
					i++;
				}
				String countryCodeOfNnumber = countryCode.toString().trim();

				// extract the areaCode
				while (phoneNumber.charAt(j) != ')') {
					areaCode.append(phoneNumber.charAt(j));
					j++;
				}
				String areaCodeOfNumber = areaCode.toString().trim();

				// statement for each letters of the pattern
				for (i = 0; i < currentPatternLength; i++) {
					switch (pattern.charAt(i)) {
						// copy the countryCode
						case 'C':
							formattedNumber.append(countryCodeOfNnumber);
							break;
						// Sauvegarde du numero
						case 'x':
							if (pos < number_length) {

								// Check if in table the char to copy is a
								// space
								// if the char is not a space we «paste» this
								// char
								if (phoneNumber.charAt(pos) != ' ') {
									formattedNumber.append(phoneNumber.charAt(pos));
								}
								// Process next characters
								pos++;
							}
							break;

						/// no area code rule
						case 'a':

							// look if areacode is not null
							if (areaCodeOfNumber != null) {
								// Look up the country code
								String prefix = config.getCountryCodeFromNumber(countryCodeOfNnumber);
								if (prefix == null) {
									formattedNumber.append(areaCodeOfNumber);
								} else {
									// 'a' omits the area code only when it equals the national
									// prefix of the country found from the country number. When no
									// country is found, the area code is written.
									String longDistPrefix = config.getCountryRule(prefix).getNationalPrefix();
									// Check if the areacode = national prefix
									if (areaCodeOfNumber.compareTo(longDistPrefix) != 0) // no
										// simplification
									{
										formattedNumber.append(areaCodeOfNumber);
									}
								}
							}
							break;
						case 'A':
							formattedNumber.append(areaCodeOfNumber);
							break;
						default:
							formattedNumber.append(pattern.charAt(i));
							break;
					}
				}
				// Lets check if we have still chars to copy to our string
				// formattedNumber
				if (pos < number_length) {
					formattedNumber.append(phoneNumber.substring(pos, number_length));
				}
				return formattedNumber.toString();
			} catch (Exception e) {
				// Any failure while parsing, such as a missing space after the country number, is
				// logged and the input is returned unformatted.
				logger.error("formatCanonicalNumber : Exception = " + e);
			}
		}
		return phoneNumber;
	}

	/**
	 * checkPhoneNumber - This method just check if the parameter is a phone
	 * dialedNumber or not.
	 * 
	 * @param strPhoneNumber
	 *            The phone dialedNumber to check
	 * @return the validated number or <b>null</b> if the number is not valid
	 *         E164 dialedNumber
	 */
	private String checkPhoneNumber2(final String strPhoneNumber) {
		int i = 0;
		String strNumber = "";
		boolean notValid = true;
		// loop through the characters of the number
		while (i < strPhoneNumber.length() && notValid) {
			// Keeps digits, '*' and '#', drops separators and gives null at the first other
			// character. "01-23*4" gives "0123*4", "01a2" gives null and an empty input gives "".
			if (Character.isDigit(strPhoneNumber.charAt(i))) {
				strNumber += strPhoneNumber.charAt(i);
				notValid = true;
			} else {
				if (NUMBER_SEPARATORS.indexOf(strPhoneNumber.charAt(i)) == -1) {
					// special caracters allowed in dialedNumber.
					if (SPECIAL_CHARS.indexOf(strPhoneNumber.charAt(i)) == -1) {
						notValid = false;
					} else {
						strNumber += strPhoneNumber.charAt(i);
					}
				}
			}
			i++;
		}
		if (!notValid) {
			// Not a valid number.
			strNumber = null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("checkPhoneNumber('" + strPhoneNumber + "') returns '" + strNumber + "'");
		}

		return strNumber;
	}

	/**
	 * Removes the separators of a canonical number and drops the area code
	 * when it equals the long distance prefix of the country.
	 */
	private String formatToGSMCanonicalNumber2(final String strPhoneNumber2) {
		String countryNumber;
		String areaCode;
		int i = 1;
		int j;
		int pos;
		String strPhoneNumber = strPhoneNumber2;

		if (logger.isDebugEnabled()) {
			logger.debug("formatToGSMCanonicalNumber('" + strPhoneNumber + "'");
		}

		if (strPhoneNumber.indexOf(')') == -1 || strPhoneNumber.indexOf('(') == -1) {
			if (logger.isDebugEnabled()) {
				logger.debug("Can't apply pattern to number : '" + strPhoneNumber + "'");
			}
		} else {

			try {
				countryNumber = "";
				areaCode = "";
				// The text after ") " is copied unchanged, so separators in it stay. "+33 (0)
				// 123456789" with long distance prefix "0" gives "+33123456789", and "+33 (1) 23
				// 45" gives "+33123 45".
				pos = strPhoneNumber.indexOf(')') + 2;
				j = strPhoneNumber.indexOf('(') + 1;
				int strPhoneNumberLength = strPhoneNumber.length();

				// looking for the country Code
				while (strPhoneNumber.charAt(i) != ' ') {
					countryNumber = countryNumber + strPhoneNumber.charAt(i);
					i++;
				}

				// looking for the area
				while (strPhoneNumber.charAt(j) != ')') {
					areaCode = areaCode + strPhoneNumber.charAt(j);
					j++;
				}

				AlcNumberingConfig myALCNumbering = AlcNumberingConfig.getInstance();
				AlcCountryRuleItem myCountryRuleItem = myALCNumbering.getCountryRule(myALCNumbering.getCountryCodeFromNumber(countryNumber.toString()));

				// drop the area code if it is the long distance prefix
				if (myCountryRuleItem.getLongDistPrefix().compareTo(areaCode.toString()) == 0) {
					areaCode = "";
				}

				// Generate gsm syntax - copy all the remaining digits
				strPhoneNumber = "+" + countryNumber + areaCode + strPhoneNumber.substring(pos, strPhoneNumberLength);

			} catch (Exception e) {
				// Any failure, such as a missing space after the country number, returns the input
				// unchanged.
				logger.error("formatCanonicalNumber : Exception = " + e);
			}
		}
		return strPhoneNumber;
	}

}
