package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * <code>AlcCNPManager</code> provides specific number processing class for
 * a country or implicitly check if there is one with a country code asking.
 */
public final class AlcCNPManager
{
	static Logger log = Logger.getLogger(AlcCNPManager.class.getName());

	/**
	 * Successfully loaded handlers, keyed by the upper-cased ISO code.
	 */
	private Hashtable			cnpByCountry;
	/**
	 * ISO codes whose handler could not be loaded; they are never tried again.
	 */
	private Vector			failedCountries;

	private static AlcCNPManager	instance;

	/**
	 * Constructor
	 */
	private AlcCNPManager()
	{
		if (log.isDebugEnabled())
		{
			log.debug("AlcCNPManager()");
		}

		cnpByCountry = new Hashtable();
		failedCountries = new Vector();
	}

	/**
	 * @return <code>AlcCNPManager</code>, the instance of this class.
	 */
	synchronized public static AlcCNPManager getInstance()
	{
		if (log.isDebugEnabled())
		{
			log.debug("getInstance()");
		}

		// Lazy creation; the synchronized modifier keeps two threads from each building an
		// instance.
		if (instance == null)
		{
			instance = new AlcCNPManager();
		}

		return(instance);
	}

	/**
	 * Helps to know if a class instance can be found for a specific country.
	 *
	 * @param country Country ISO code to check.
	 * @return <code>true</code> if <code>failedCountries</code> contains <code>country</code> and <code>false</code>
	 * otherwise.
	 */
	private boolean containsFailed(String country)
	{
		String			str;
		boolean			found;
		int				i;

		// Linear scan that stops at the first equal entry.
		for (i=0, found=false; (i<failedCountries.size() && !found); i++)
		{
			str = (String)failedCountries.elementAt(i);
			if (str.compareTo(country) == 0)
			{
				found = true;
			}
		}

		return found;
	}

	/**
	 * Loads (if avaible) the Country Specific Number Formatting class relative to the
	 * <code>country</code> number.
	 *
	 * @param country Country ISO code to get Country Specific Number Processing class
	 * @return an <code>AlcCNP</code> object associated with <code>country</code>
	 * and <code>null</code> if <code>country</code> is not a known country ISO code.
	 */
	private AlcCNP loadCNPClass2(String country)
	{
		String					className, countryNumber;
		Class						aClass;
		Class						aClassInterfaces[];
		AlcCNP					cnp;
		AlcNumberingConfig	nc;
		boolean					found;
		int							i;

		if (log.isDebugEnabled())
		{
			log.debug("loadCNPClass('" + country + "')");
		}

		cnp = null;
		// Null codes and codes shorter than two characters skip loading and are recorded as failed
		// below.
		if (country != null && country.length() >= 2)
		{
			/*
			 * We upper case the given country ISO code
			 */
			country = country.toUpperCase();

			/*
			 * We get the AlcNumberingConfig instance to retrieve data
			 */
			nc = AlcNumberingConfig.getInstance();

			/*
			 * We verify it is a supported country
			 */
			countryNumber = nc.getCountryNumber(country);
			// The handler class is named after the country number, not the ISO code: number "33"
			// gives com.cyrero.common.numbering.AlcCNP_33. A country unknown to the config, or
			// one whose specific format is off, is recorded as failed.
			if ((countryNumber != null) && nc.isSpecificFormatActiveForCountry(countryNumber))
			{
				/*
				 * We try to get the class associated to required country
				 */
				className = "com.cyrero.common.numbering.AlcCNP_" + countryNumber;
				if (log.isDebugEnabled())
				{
					log.debug("Looking for class : " + className);
				}

				try
				{
					/*
					 * We get the class for the given country
					 */
					aClass = Class.forName(className);

					/*
					 * We verify if the class implement the AlcCNP interface.
					 */
					aClassInterfaces = aClass.getInterfaces();
					// getInterfaces lists only interfaces the class declares itself, so a class
					// that inherits AlcCNP from a superclass is rejected.
					for (i=0, found=false; (i<aClassInterfaces.length && !found); i++)
					{
						if (aClassInterfaces[i].getName().compareTo("com.cyrero.common.numbering.AlcCNP") == 0)
						{
							found = true;
						}
					}

					/*
					 * We create a new instance of the AlcCNP_xx class
					 */
					if (found)
					{
						// Needs a public no-argument constructor.
						cnp = (AlcCNP)aClass.newInstance();
					}
					else
					{
						log.debug("Class '" + className + "' doesn't implement com.cyrero.common.numbering.AlcCNP interface");
						cnp = null;
					}
				}
				catch (ClassNotFoundException e)
				{
					// A missing class is the normal case for a country with no specific format, so
					// it is only logged at debug level.
					log.debug("No class found for '" + country + "' country : " + e);
				}
				catch (IllegalAccessException e)
				{
					log.error("Class or initializer is not accessible : " + e);
				}
				catch (InstantiationException e)
				{
					log.error("Class object represents an abstract class, an interface, an array class, a primitive type, or void; or the instantiation fails for some other reason : " + e);
				}
				catch (ExceptionInInitializerError e)
				{
					log.error("The initialization provoked by this method fails : " + e);
				}
				catch (SecurityException e)
				{
					log.error("There is no permission to create a new instance : " + e);
				}
			}
		}

		/*
		 * If the cnp instance is not null, we can store it in the <code>cnpByCountry</code> hashtable,
		 * this way, next call to get same country will be faster.
		 * If it is null we store the country ISO code into the <code>failedCountries</code> vector
		 * so next call for the same country doesn't try to load the class for this country again.
		 */
		if (cnp != null)
		{
			cnpByCountry.put(country, cnp);
		}
		else
		{
			// Every outcome is cached, so the class lookup and the config checks run at most once
			// per country.
			failedCountries.add(country);
		}

		return cnp;
	}

	/**
	 * Gets a class which allow to format the number for a country.
	 *
	 * @param country Country ISO code to get Country Specific Number Processing class
	 * @return an <code>AlcCNP</code> object associated with <code>country</code>
	 * and <code>null</code> if no such class is available for <code>country</code>.
	 */
	public AlcCNP getCNP(String country)
	{
		AlcCNP		cnp;

		if (log.isDebugEnabled())
		{
			log.debug("getCNP('" + country + "')");
		}

		// A cached handler is reused across calls and callers.
		cnp = (AlcCNP)cnpByCountry.get(country);

		/*
		 * If we don't have data for this country, we verify we haven't already try to
		 * load it the previous call.
		 */
		if (cnp == null && !containsFailed(country))
		{
			// Reached only once per country; later calls get the cached handler or null.
			cnp = loadCNPClass2(country);
		}

		return cnp;
	}
}
