/*
 * Stand-in for Apache Cordova's org.apache.cordova.CordovaInterface (the older API, before 10.x,
 * whose getActivity() returns android.app.Activity). The activity that hosts the web view
 * implements it (NoUIActivity, MainActivity). Its members are exactly those the app's
 * activities implement.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    /** Starts an activity whose result goes to the given plugin. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /** Names the plugin that receives the next activity result. */
    void setActivityResultCallback(CordovaPlugin plugin);

    /** The activity hosting the web view; plugins use it to reach the UI thread. */
    Activity getActivity();

    /** A message from a plugin or from the web view to the activity. */
    Object onMessage(String id, Object data);

    /** Threads on which plugins run their longer work. */
    ExecutorService getThreadPool();

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    boolean hasPermission(String permission);
}
