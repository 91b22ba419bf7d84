/*
 * Stands for the device's TabHost (registered in src/test/resources/robolectric.properties, over
 * Robolectric's own ShadowTabHost, which records the tabs and puts their indicators in the TabHost
 * itself, where they take no tap): the framework's TabHost runs as on a device, its indicators in
 * the TabWidget, a tap on one selecting its tab. TabSpec goes with it.
 */
package com.lorrero.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowDeviceTabHost extends ShadowViewGroup {

    /** The framework's TabSpec, in place of Robolectric's recording one. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowDeviceTabSpec {
    }
}
