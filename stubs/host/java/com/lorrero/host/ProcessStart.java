/*
 * Stands for the start of the app's process: each application the host creates (one per test, in
 * one JVM) starts with the static state of a new process. Robolectric calls it before it creates
 * the application (a TestEnvironmentLifecyclePlugin, listed in META-INF/services); it forgets the
 * SIP engine service (SqualeServiceImpl's instance) a former application started, which the new
 * application's SipMgr would otherwise take, already started, from its first moment.
 */
package com.lorrero.host;

import com.cyrero.squale.api.impl.SqualeServiceImpl;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class ProcessStart implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = SqualeServiceImpl.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
