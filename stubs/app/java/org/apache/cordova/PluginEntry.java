/*
 * Stand-in for Apache Cordova's org.apache.cordova.PluginEntry: one <feature> of
 * res/xml/config.xml, i.e. the service name the page uses, the plugin's class, and whether the
 * plugin is created when the web view starts (onload) or at its first exec call.
 */
package org.apache.cordova;

public class PluginEntry {

    public final String service;
    public final String pluginClass;
    public final boolean onload;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }
}
