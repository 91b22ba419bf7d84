package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.util.Hashtable;

/**
 * This class defines a way to load and access to specific <code>AlcDialable</code>
 * classes by country.
 * <p>
 * As stated by the Singleton Pattern, there is only one instance of this class.
 */
public final class AlcDialableManager {

    /**
     * Created lazily in the synchronized getInstance.
     */
    private static AlcDialableManager                     instance;
    static Logger logger = Logger.getLogger (AlcDialableManager.class.getName ());    
    private Hashtable                                       dialables;    
    private AlcDialable                                   defaultDialable;
    
/**
  Default constructor. Creates an object member with default values.
*/
    private AlcDialableManager() {
		if(logger.isDebugEnabled()) logger.debug("AlcDialableManager()");		
		dialables       = new Hashtable();    	
        defaultDialable = new AlcDialable();
    }

/**
  Returns the unique instance of this class. Creates it if not already done.
  It is synchronized due to multithreading.
  @return     the <code>AlcDialableManager</code> instance.
*/
  public static synchronized AlcDialableManager getInstance() {
		if(logger.isDebugEnabled()) logger.debug("getInstance()");
    	if (instance == null) {
        	instance = new AlcDialableManager();         
    	}
    	return instance;
  }
    
    
/**
  Loads the <code>AlcDialable</code> child class for the given country.
  This method is called by <code>getDialable</code> to get the <code>AlcDialable</code>
  object to use for process.
  @param      isoCountryCode The country code used as class name suffix.
  @return     the new <code>AlcDialable</code> object loaded.
  @see        getDialable
*/
    private AlcDialable loadDialableClass2(String isoCountryCode) {
    	if(logger.isDebugEnabled()) logger.debug("loadDialableClass('" + isoCountryCode + "')");
        // The shared default AlcDialable is used whenever no suitable country class can be loaded.
        AlcDialable   myDialable = this.defaultDialable;


        if (isoCountryCode != null) {
			String              namedClass;
			Class               classToLoad;
			Class               superclass;

			// The class name is built from the given code, e.g. "54" looks up AlcDialable_54.
			namedClass = "com.cyrero.common.numbering.AlcDialable_" + isoCountryCode;
			if(logger.isDebugEnabled()) logger.debug("Looking for class : "+namedClass);		

			try{
				classToLoad = Class.forName(namedClass);

				// Verifying that the class is a AlcDialable decendant class
				superclass = classToLoad.getSuperclass();
	            // The superclass is compared by name and must be AlcDialable itself. A class
	            // deriving from another country class falls back to the default.
	            if (superclass != null && superclass.getName().compareTo("com.cyrero.common.numbering.AlcDialable") == 0 ) {
					// newInstance needs an accessible no-argument constructor. Failures are caught
					// below and keep the default.
					myDialable = (AlcDialable)classToLoad.newInstance();
				} else {
					logger.debug("com.cyrero.common.numbering.AlcDialable is not the superclass of '" + namedClass + "' class");
		        }
			} catch(ClassNotFoundException cnfe) {
				// A missing class is logged only at debug level because falling back to the
				// default is the normal case.
				logger.debug("No class found for '" + isoCountryCode + "' country : " + cnfe);
			} catch(IllegalAccessException eAccess) {
				logger.error("Class or initializer is not accessible : " + eAccess);
			} catch(InstantiationException eInstant) {
				logger.error("Class object represents an abstract class, an interface, an array class, a primitive type, or void; or the instantiation fails for some other reason : " + eInstant);
			} catch(ExceptionInInitializerError eInit) {
				logger.error("The initialization provoked by this method fails : "+eInit);
			} catch (SecurityException eSec){
				logger.error("There is no permission to create a new instance : " + eSec);
			}
		}

		// The fallback is cached too, so a missing class is looked up only once per code.
		dialables.put (isoCountryCode, myDialable);

        return myDialable;
    }

/**
  Return the <code>AlcDialable</code> to use depending on the country code.
  @param      strCountryCode The country code.
  @return     the <code>AlcDialable</code> object associated with the given
              country.
*/
	public AlcDialable getDialable(String strCountryCode) {
        AlcDialable               myDialable = null;


        if(logger.isDebugEnabled()) logger.debug("getDialable('"+strCountryCode+"')");

        // Hashtable rejects null keys, so a null country code throws NullPointerException here.
        // This method is not synchronized: two threads may both load a class, and the later put
        // wins.
        myDialable = (AlcDialable)dialables.get(strCountryCode);

        if (myDialable == null) {
            myDialable = loadDialableClass2 (strCountryCode);
        }

        return myDialable;
    }

}
