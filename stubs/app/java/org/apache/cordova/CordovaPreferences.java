/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaPreferences: the <preference>
 * entries of res/xml/config.xml, which the app hands from the parser to the web view.
 */
package org.apache.cordova;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {

    private final Map<String, String> prefs = new HashMap<String, String>();

    /** Names are case-insensitive, as in config.xml. */
    public void set(String name, String value) {
        prefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }
}
