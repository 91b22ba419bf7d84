/*
 * Stand-in for Apache Cordova's org.apache.cordova.ConfigXmlParser: reads the app's
 * res/xml/config.xml (found by name, as xml/config of the app's package):
 *   <widget>
 *     <feature name="SERVICE">
 *       <param name="android-package" value="PLUGIN CLASS"/>
 *       <param name="onload" value="true"/>        (optional)
 *     </feature>
 *     <preference name="NAME" value="VALUE"/>
 *   </widget>
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigXmlParser {

    private static final String TAG = "ConfigXmlParser";

    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
    private final CordovaPreferences prefs = new CordovaPreferences();

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing!");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String service = null;
            String pluginClass = null;
            boolean onload = false;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = xml.getName();
                    if (tag.equals("feature")) {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                        onload = false;
                    } else if (tag.equals("param") && service != null) {
                        String name = xml.getAttributeValue(null, "name");
                        String value = xml.getAttributeValue(null, "value");
                        // Only a param named android-package sets the class here. Cordova's own
                        // parser also accepts one named package.
                        if ("android-package".equals(name)) {
                            pluginClass = value;
                        } else if ("onload".equals(name)) {
                            onload = "true".equals(value);
                        }
                    } else if (tag.equals("preference")) {
                        prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                    }
                } else if (event == XmlPullParser.END_TAG && xml.getName().equals("feature")) {
                    if (pluginClass != null) {
                        pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                    }
                    service = null;
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "res/xml/config.xml cannot be read", e);
        } catch (IOException e) {
            Log.e(TAG, "res/xml/config.xml cannot be read", e);
        } finally {
            xml.close();
        }
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public CordovaPreferences getPreferences() {
        return prefs;
    }
}
